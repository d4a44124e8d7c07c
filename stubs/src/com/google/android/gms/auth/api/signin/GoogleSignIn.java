// Stand-in for the Google Play services class of this name, written for this app with only the
// members the app calls: reads the signed-in account from the sign-in's result data (see
// GoogleSignInClient); no data or no account in it is the "sign-in cancelled" error, code 12501.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ID = "id";
    static final String EMAIL = "email";
    static final String GIVEN_NAME = "givenName";
    static final String FAMILY_NAME = "familyName";
    static final String PHOTO_URL = "photoUrl";

    private GoogleSignIn() {
    }

    /**
     * The context is ignored in this stub; the real client is bound to it.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(ID) == null) {
            return new Task<>(null, new ApiException(new Status(12501, "sign-in cancelled")));
        }
        String photo = data.getStringExtra(PHOTO_URL);
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(ID), data.getStringExtra(EMAIL),
                data.getStringExtra(GIVEN_NAME), data.getStringExtra(FAMILY_NAME), photo == null ? null : Uri.parse(photo)), null);
    }
}
