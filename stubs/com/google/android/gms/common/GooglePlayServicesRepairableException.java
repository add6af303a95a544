/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException, which needs the Google
 * Play services app and cannot be had here. The stand-ins never throw it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
