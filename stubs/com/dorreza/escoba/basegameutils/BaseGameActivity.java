// Stand-in for the Play Games sign-in base activity: there is no games service here, so a sign-in
// the user starts always succeeds at once.
package com.dorreza.escoba.basegameutils;

import android.app.Activity;

import api.ApiClient;

public abstract class BaseGameActivity extends Activity {
    private final ApiClient apiClient = new ApiClient();
    private boolean signedIn = false;

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    /** The stand-in writes no log. */
    public void enableDebugLog(boolean enabled) {
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void beginUserInitiatedSignIn() {
        signedIn = true;
        onSignInSucceeded();
    }
}
