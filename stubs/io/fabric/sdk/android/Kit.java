/*
 * Stand-in for Fabric's Kit, a crash-reporting service that cannot be had here.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
