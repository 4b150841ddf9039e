// Stand-in for Play services' GooglePlayServicesRepairableException.
package com.google.android.gms.common;

/**
 * Takes only a message, where Play services' constructor also takes a status code and an Intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
