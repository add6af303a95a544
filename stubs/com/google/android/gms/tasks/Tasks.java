/*
 * Stand-in for Google Play services' Tasks, which needs the Google Play services app and cannot be
 * had here. Makes finished tasks for the stand-ins that hand out a Task.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<TResult>(null, e);
    }
}
