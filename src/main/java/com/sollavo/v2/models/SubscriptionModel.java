/*
 * Drives one SKU's subscription through the store's in-app billing service. startClient builds the
 * ServiceConnection, which the screen binds using getBillingAction, getBillingPackage and
 * getConnectionService. Once connected, checkSubscription runs on a new thread: it finds the SKU's
 * owned purchase and compares it with the stored token, and report updates the two flags and tells
 * the listener. A purchase goes from subscribePressed to makeBillingRequest, to the buy intent the
 * listener launches, then to onActivityResult and sendToken, and the token is stored once the
 * server accepts it. setListener and setSKU must come before these calls, since they use the
 * listener and match purchases on the SKU.
 */
package com.sollavo.v2.models;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import com.android.vending.billing.IInAppBillingService;
import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.subscription.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.RegistrationActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.sollavo.v2.presenters.repository.RegistrationRepository;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The subscription of one SKU through the store's billing service (in-app billing API 3, bound by
 * the screen): whether the store has it, whether the server has taken its purchase token, the
 * purchase flow, and the subscribe prompt's texts and schedule. The listener hears on the main
 * thread.
 */
public class SubscriptionModel implements SubscriptionModelEvent {
    /**
     * Result code onActivityResult matches the registration screen's answer against.
     */
    public static final int REGISTRATION_REQUEST_CODE = 112;
    private static final String TAG = "SubscriptionModel";
    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_PACKAGE = "com.android.vending";
    private static final String MANAGE_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";
    /**
     * Every getPurchases and getBuyIntent call asks for version 3 of the billing API.
     */
    private static final int API_VERSION = 3;
    /**
     * Item type "subs" asks the store for subscriptions rather than one-time products.
     */
    private static final String ITEM_TYPE = "subs";
    private static final int BILLING_OK = 0;
    /**
     * Response code the store returns when the user already owns the SKU; makeBillingRequest then
     * restores it instead of buying.
     */
    private static final int ITEM_ALREADY_OWNED = 7;
    /**
     * Delay used by reScheduleDialog() with no argument.
     */
    private static final int DIALOG_INTERVAL_HOURS = 24;

    private final Context context;
    /**
     * Moves listener calls from binder and worker threads onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SubscriptionModelListener listener;
    private ServiceConnection connection;
    /**
     * Set from the connection callbacks and read on worker threads, so volatile makes the latest
     * value visible across threads; null means not bound.
     */
    private volatile IInAppBillingService service;
    private String sku;
    /**
     * Written by report on a worker thread and read by the getters on the main thread.
     */
    private volatile boolean subscriptionExists;
    private volatile boolean subscribed;

    public SubscriptionModel(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(SubscriptionModelListener listener) {
        this.listener = listener;
    }

    /**
     * Makes the connection the screen binds the billing service with; once bound, the
     * subscription is checked.
     */
    @Override
    public void startClient() {
        // Only builds the callbacks; the screen performs the bind. Calling startClient again
        // replaces the connection, so getConnectionService must be read after it.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, which is reported as not found.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    mainHandler.post(() -> listener.onServiceNotFound());
                    return;
                }
                // Runs on a new thread because getPurchases is a blocking call into the store's
                // process.
                new Thread(SubscriptionModel.this::checkSubscription).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With service null, later calls report not found or skip the check until the
                // service connects again.
                service = null;
                listener.onServiceDisconnected();
            }

            @Override
            public void onBindingDied(ComponentName name) {
                service = null;
                listener.onServiceDied();
            }
        };
    }

    private String text(int stringId) {
        return LocaleUtils.getInstance().getString(stringId);
    }

    @Override
    public String getDialogTitle() {
        return text(R.string.subscription_dialog_title);
    }

    @Override
    public String getMessage() {
        return text(R.string.subscription_dialog_message);
    }

    @Override
    public String getPositiveButtonTitle() {
        return text(R.string.subscription_subscribe);
    }

    @Override
    public String getNegativeButtonTitle() {
        return text(R.string.subscription_dialog_later);
    }

    @Override
    public void reScheduleDialog() {
        reScheduleDialog(DIALOG_INTERVAL_HOURS);
    }

    @Override
    public void reScheduleDialog(int hours) {
        // Example: reScheduleDialog(24) stores the current time plus 86,400,000 ms.
        PreferenceSettings.getInstance().setSubscriptionDialogTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours));
    }

    @Override
    public boolean canShowSubscriptionDialog() {
        // Never true while subscribed; otherwise true once the stored time has passed, including
        // the 0 stored before any rescheduling.
        return !subscribed && System.currentTimeMillis() >= PreferenceSettings.getInstance().getSubscriptionDialogTime();
    }

    /**
     * The store cancels subscriptions: this opens its page for the SKU. The subscription stays
     * until the store ends it.
     */
    @Override
    public void cancelSubscription() {
        // The page's query carries the SKU and this app's package name.
        Uri page = Uri.parse(String.format(MANAGE_URL, sku, context.getPackageName()));
        // FLAG_ACTIVITY_NEW_TASK lets the page start from a context that is not an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The SKU's purchase the store lists as owned, null when there is none.
     */
    private JSONObject ownedPurchase() throws RemoteException, JSONException {
        // A null continuation token asks for the first page of owned subscriptions.
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        // A non-OK response or a missing list counts as no purchase.
        if (owned.getInt("RESPONSE_CODE") != BILLING_OK || purchases == null) {
            return null;
        }
        for (String data : purchases) {
            JSONObject purchase = new JSONObject(data);
            // purchaseState 0 means purchased; a purchase of another SKU or in any other state is
            // skipped.
            if (purchase.optString("productId").equals(sku) && purchase.optInt("purchaseState") == 0) {
                return purchase;
            }
        }
        return null;
    }

    private void report(boolean subscriptionExist, boolean tokenExist) {
        // The flags are set before the post, so a getter called from the callback already sees
        // them; subscribed needs both flags true. Example: (true, false) means the store owns the
        // SKU but the server has no token for it.
        subscriptionExists = subscriptionExist;
        subscribed = subscriptionExist && tokenExist;
        mainHandler.post(() -> listener.subscriptionStateChanged(subscriptionExist, tokenExist));
    }

    /**
     * The stored token counts when it is the owned purchase's; with no purchase, any stored
     * token counts (the server holds a subscription the store no longer has).
     */
    @Override
    public void checkSubscription() {
        // Returns without telling the listener; the connection runs the check again once bound.
        if (service == null) {
            Logger.logD(TAG + ": billing service not bound yet, no check");
            return;
        }
        try {
            JSONObject purchase = ownedPurchase();
            String token = PreferenceSettings.getInstance().getSubsToken();
            if (purchase != null) {
                // A null stored token never equals the purchase token, so that reports (true,
                // false).
                report(true, purchase.optString("purchaseToken").equals(token));
            } else {
                // Example: no owned purchase and a stored token reports (false, true); with no
                // token it reports (false, false).
                report(false, token != null && !token.isEmpty());
            }
        } catch (RemoteException | JSONException e) {
            // On an error the flags keep their old values and the listener hears nothing.
            Logger.logE(TAG + ": cannot read the purchases", e);
        }
    }

    @Override
    public Spanned fetchSubscriptionDescription() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Terms from the client features win; the string resource is the fallback when they are
        // missing or empty.
        String terms = features != null ? features.getDetailedTerms() : null;
        if (terms == null || terms.isEmpty()) {
            terms = text(R.string.subscription_description);
        }
        return HtmlCompat.fromHtml(terms, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    @Override
    public String translateString(String text) {
        return LocaleUtils.getInstance().getString(text);
    }

    @Override
    public void logInPressed() {
        // The listener starts the screen; its answer comes back to onActivityResult with
        // REGISTRATION_REQUEST_CODE.
        listener.onRegistrationActivityCall(new Intent(context, RegistrationActivity.class));
    }

    @Override
    public void subscribePressed(String sku) {
        // The SKU is set first because the later purchase lookup matches on it.
        setSKU(sku);
        makeBillingRequest(sku);
    }

    @Override
    public boolean isSubscriptionExists() {
        return subscriptionExists;
    }

    @Override
    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * The store's purchase screen answers with the purchase, whose token goes to the server;
     * the registration screen's answer goes on to the subscription.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A registration result does not return here; it reaches the next check, which stops any
        // request other than the billing one.
        if (requestCode == REGISTRATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            listener.subscribeLoginCompleted();
        }
        if (requestCode != SubscriptionPresenter.BILLING_REQUEST_CODE) {
            return;
        }
        // A cancelled purchase, missing data or a non-OK store code all show the same failure
        // toast.
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", -1) != BILLING_OK) {
            listener.onToastShow(text(R.string.subscription_purchase_failed));
            return;
        }
        try {
            // getStringExtra returns null when the extra is missing, and new JSONObject(null) then
            // throws the NullPointerException caught below.
            sendToken(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")));
        } catch (JSONException | NullPointerException e) {
            Logger.logE(TAG + ": the purchase data cannot be read", e);
            listener.onToastShow(text(R.string.subscription_purchase_failed));
        }
    }

    /**
     * The server takes the purchase token; once it has, the token is stored and the user is
     * subscribed.
     */
    private void sendToken(JSONObject purchase) {
        // optString returns "" when the purchase has no token field.
        final String token = purchase.optString("purchaseToken");
        // the signed-in account's email, none until the user has signed in
        String email = PreferenceSettings.getInstance().getEmailUser().optString(RegistrationRepository.JSON_FIELD_EMAIL, null);
        new SubscribeTokenRequest(token, email).send(new ModelRequest.ResponseHandler() {
            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                listener.onToastShow(text(R.string.subscription_token_not_sent));
                // On failure the user counts as subscribed only when this same token was already
                // stored from an earlier success.
                report(true, token.equals(PreferenceSettings.getInstance().getSubsToken()));
            }

            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // The token is stored only after the server accepts it, then the listener hears,
                // then report sets subscribed.
                PreferenceSettings.getInstance().setSubsToken(token);
                listener.onSubscriptionFound(token);
                report(true, true);
            }
        });
    }

    @Override
    public void setSKU(String sku) {
        this.sku = sku;
    }

    @Override
    public void restoreSubscription() {
        // ownedPurchase runs on the calling thread and blocks it while the store answers.
        if (service == null) {
            listener.onServiceNotFound();
            return;
        }
        try {
            JSONObject purchase = ownedPurchase();
            if (purchase != null) {
                // An owned purchase is sent to the server again, which restores the stored token
                // and the subscribed state.
                sendToken(purchase);
            } else {
                listener.onSubscriptionNotFound();
            }
        } catch (RemoteException | JSONException e) {
            Logger.logE(TAG + ": cannot read the purchases", e);
        }
    }

    /**
     * Asks the store for the purchase screen of the SKU; one the user already owns is restored.
     */
    @Override
    public void makeBillingRequest(String sku) {
        if (service == null) {
            listener.onServiceNotFound();
            return;
        }
        try {
            // Blocking call into the store's process, like getPurchases.
            Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, null);
            int code = answer.getInt("RESPONSE_CODE");
            if (code == BILLING_OK) {
                // The store's pending intent for its purchase screen; the listener launches it,
                // and the answer returns to onActivityResult.
                PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                listener.billingServiceCreated(buyIntent.getIntentSender());
            } else if (code == ITEM_ALREADY_OWNED) {
                // Already owned: the owned purchase's token is sent instead of showing the
                // purchase screen.
                restoreSubscription();
            } else {
                // Any other code is logged with the SKU and shown to the user as a failed
                // purchase.
                Logger.logD(TAG + ": the store refused the purchase of " + sku + ", code " + code);
                listener.onToastShow(text(R.string.subscription_purchase_failed));
            }
        } catch (RemoteException e) {
            Logger.logE(TAG + ": cannot ask for the purchase", e);
            listener.onToastShow(text(R.string.subscription_purchase_failed));
        }
    }

    @Override
    public boolean isVendingAppInstalled() {
        try {
            // Throws NameNotFoundException when the store's package is not installed.
            context.getPackageManager().getPackageInfo(BILLING_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getBillingAction() {
        return BILLING_ACTION;
    }

    @Override
    public String getBillingPackage() {
        return BILLING_PACKAGE;
    }

    @Override
    public ServiceConnection getConnectionService() {
        // Null until startClient has run.
        return connection;
    }
}
