// Stand-in for the Google Play services class of this name, written for this app with only the
// members the app calls. Sign-in services are not rebuilt: there is no account chooser; the sign-in
// intent carries the parts of the stand-in's plain test account that the options ask for, and that
// intent handed back as the result's data (RESULT_OK) signs in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.stand_in.SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(SIGN_IN_ACTION);
        if (options.id) intent.putExtra(GoogleSignIn.ID, "110000000000000000042");
        if (options.email) intent.putExtra(GoogleSignIn.EMAIL, "google.listener@example.com");
        if (options.profile) {
            intent.putExtra(GoogleSignIn.GIVEN_NAME, "Test")
                    .putExtra(GoogleSignIn.FAMILY_NAME, "Listener")
                    .putExtra(GoogleSignIn.PHOTO_URL, "http://localhost/img/google-test.png");
        }
        return intent;
    }
}
