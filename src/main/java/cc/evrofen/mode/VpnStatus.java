/*
 * The four tunnel states: Off, Connecting, On and Disconnecting.
 */
package cc.evrofen.mode;

public enum VpnStatus {
    Off,
    Connecting,
    On,
    Disconnecting
}
