// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls. Sign-in services are not rebuilt: there is no login screen; the intent it starts for
// a result carries a token of the stand-in's plain test account, and that intent handed back as the
// result's data (RESULT_OK) signs in, through the CallbackManager the app forwards results to.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public final class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.stand_in.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final String TOKEN = "access_token";
    private static final String USER_ID = "user_id";
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra(TOKEN) == null) {
                callback.onError(new FacebookException("the login gave no access token"));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(TOKEN), data.getStringExtra(USER_ID))));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) throw new FacebookException("The SDK has not been initialized");
        Intent login = new Intent(LOGIN_ACTION)
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra(TOKEN, "EAA" + UUID.randomUUID().toString().replace("-", ""))
                .putExtra(USER_ID, "1000042");
        activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }
}
