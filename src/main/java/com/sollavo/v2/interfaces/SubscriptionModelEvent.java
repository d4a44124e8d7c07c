package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.ServiceConnection;
import android.text.Spanned;

/**
 * The subscription model as its presenter drives it: the store's billing service, the
 * subscription and token checks, and the subscribe prompt's texts and schedule.
 */
public interface SubscriptionModelEvent {
    void setListener(SubscriptionModelListener listener);

    void startClient();

    String getDialogTitle();

    String getMessage();

    String getPositiveButtonTitle();

    String getNegativeButtonTitle();

    /**
     * Schedules with the implementation's own default interval.
     */
    void reScheduleDialog();

    /**
     * The prompt may show again only after this many hours from now.
     */
    void reScheduleDialog(int hours);

    boolean canShowSubscriptionDialog();

    void cancelSubscription();

    void checkSubscription();

    Spanned fetchSubscriptionDescription();

    String translateString(String text);

    void logInPressed();

    void subscribePressed(String sku);

    boolean isSubscriptionExists();

    boolean isSubscribed();

    /**
     * Gets every screen result. The implementation picks its own by request code.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setSKU(String sku);

    void restoreSubscription();

    void makeBillingRequest(String sku);

    boolean isVendingAppInstalled();

    String getBillingAction();

    String getBillingPackage();

    /**
     * The screen binds the service through this connection, using getBillingAction and
     * getBillingPackage.
     */
    ServiceConnection getConnectionService();
}
