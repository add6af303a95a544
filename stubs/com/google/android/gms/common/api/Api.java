/*
 * Stand-in for Google Play services' Api, which needs the Google Play services app and cannot be
 * had here. It only names an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
