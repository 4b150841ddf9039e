package cc.evrofen.agent;

/**
 * 让一个 socket fd 绕过 VPN
 */
public interface FdProtector {
    boolean protectFd(int fd);
}
