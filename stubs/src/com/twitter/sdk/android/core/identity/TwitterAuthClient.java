// Stand-in for the Twitter Kit class of this name, written for this app with only the members the
// app calls. Sign-in services are not rebuilt: there is no authorization screen; the intent that
// authorize starts for a result carries an access token of the stand-in's plain test account, and
// that intent handed back as the result's data (RESULT_OK) authorizes.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {
    public static final String AUTHORIZE_ACTION = "com.twitter.stand_in.AUTHORIZE";
    private static final int REQUEST_CODE = 140;
    private final String consumerKey;
    private Callback<TwitterSession> callback;

    public TwitterAuthClient() {
        consumerKey = Twitter.getInstance().getAuthConfig().getConsumerKey();
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // A null callback is stored, not rejected as in Twitter Kit.
        if (this.callback != null) {
            callback.failure(new TwitterException("Authorize already in progress"));
            return;
        }
        this.callback = callback;
        Intent authorize = new Intent(AUTHORIZE_ACTION)
                .putExtra("consumer_key", consumerKey)
                .putExtra("tk", "42-" + UUID.randomUUID().toString().replace("-", ""))
                .putExtra("ts", UUID.randomUUID().toString().replace("-", ""))
                .putExtra("user_id", 42L)
                .putExtra("screen_name", "testlistener");
        activity.startActivityForResult(authorize, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> pending = callback;
        if (requestCode != REQUEST_CODE || pending == null) return;
        callback = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("tk") == null) {
            pending.failure(new TwitterException("Authorization failed, request was canceled."));
        } else {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts"));
            pending.success(new Result<>(new TwitterSession(token, data.getLongExtra("user_id", 0), data.getStringExtra("screen_name"))));
        }
    }

    public void cancelAuthorize() {
        callback = null;
    }
}
