// Stand-in for the Twitter Kit view of this name, written for this app with only the members the
// app calls: a plain button that hands activity results to its own auth client.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

public class TwitterLoginButton extends Button {
    private final TwitterAuthClient authClient = new TwitterAuthClient();

    public TwitterLoginButton(Context context) {
        super(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == authClient.getRequestCode()) authClient.onActivityResult(requestCode, resultCode, data);
    }
}
