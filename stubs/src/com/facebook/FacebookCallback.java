// Stand-in for the Facebook SDK interface of this name, written for this app with only the members
// the app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
