/*
 * Stand-in for Google Play services' OnCompleteListener, which needs the Google Play services app
 * and cannot be had here.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {

    void onComplete(@NonNull Task<TResult> task);
}
