/*
 * Stand-in for the Facebook SDK's CallbackManager, a sign-in service that cannot be had here.
 * The activity hands its onActivityResult to it; it passes a result on to the callback registered
 * for that request code (see LoginManager.registerCallback).
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * @return true if a registered callback took the result
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
