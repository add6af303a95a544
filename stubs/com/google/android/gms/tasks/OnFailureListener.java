/*
 * Stand-in for Google Play services' OnFailureListener, which needs the Google Play services app
 * and cannot be had here.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {

    void onFailure(@NonNull Exception e);
}
