/*
 * Calls that SubscriptionModel makes to its presenter; subscriptionStateChanged, and
 * onServiceNotFound after binding, are posted to the main thread.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.IntentSender;

/**
 * What the subscription model tells its presenter.
 */
public interface SubscriptionModelListener {
    void billingServiceCreated(IntentSender intentSender);

    void onActivityStopped();

    void onRegistrationActivityCall(Intent intent);

    void onServiceDied();

    void onServiceDisconnected();

    void onServiceNotFound();

    void onSubscriptionFound(String tokenValue);

    void onSubscriptionNotFound();

    void onToastShow(String str);

    void subscribeLoginCompleted();

    /**
     * tokenExist: the stored token is the owned purchase's, or, with no purchase, some token is
     * stored.
     */
    void subscriptionStateChanged(boolean subscriptionExist, boolean tokenExist);
}
