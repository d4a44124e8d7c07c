/*
 * Sits between a subscription model and a screen-level listener. The constructor registers this
 * object as the model's listener and starts the model's client. Model callbacks are mostly
 * forwarded to the listener unchanged. State reports are turned into a stored status, persisted
 * snooze settings and, when the user has no subscription, a delayed promotional dialog. Four kinds
 * of dialog share one dialog field: the promotional, cancel, error and invalid-token dialogs. A
 * stop signal dismisses the dialog, cancels the pending timer and clears the visibility flag,
 * which is set true only at construction, so no dialog is shown after a stop.
 */
package com.sollavo.v2.presenters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.bralevio.v2.rc.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SubscriptionPresenter implements SubscriptionModelListener
{

	public static final int BILLING_REQUEST_CODE = 111;
	private static final String TAG = "SubscriptionActivity";

	private SubscriptionModelEvent model;
	private OnSubscriptionEventsListener listener;

	private DialogInterface.OnClickListener dialogListener;
	/**
	 * Single slot shared by every dialog kind. The cancel, error and token dialogs only build a
	 * new one when this is null or not showing, and abortFiringTheDialog dismisses whichever one
	 * is here.
	 */
	private AlertDialog dialog;
	private Context context;

	private String skuId;
	/**
	 * Set false by onActivityStopped and never set back to true in this class, so after a stop
	 * every dialog path and requestToShowDialogIfNeeded bail out.
	 */
	private boolean activityVisible = true;
	/**
	 * Created lazily by requestToShowDialogIfNeeded and cancelled then nulled by
	 * abortFiringTheDialog, so at most one promotional dialog is pending at a time.
	 */
	private Timer fireDialogTimer;
	private TimerTask timerTask;
	/**
	 * Null until subscriptionStateChanged first runs; handleSubscriptionPressed treats null like
	 * any non-subscribed state.
	 */
	private SubscriptionState status;

	public SubscriptionPresenter(Context context, SubscriptionModelEvent model, OnSubscriptionEventsListener listener)
	{
		this.model = model;
		// The listener is attached before startClient so that callbacks raised while the client
		// starts already reach this presenter.
		this.model.setListener(this);
		this.listener = listener;
		this.context = context;
		this.activityVisible = true;
		model.startClient();
	}

	/**
	 * Allows the error dialog only when the current time is past the stored snooze time and fewer
	 * than 3 attempts are recorded. As a side effect, whenever attempts have reached 3 it writes
	 * the not-subscribed text into the stored token. Example: attempts 2 and time 0 gives true;
	 * one snooze makes attempts 3, giving false.
	 */
	private boolean canShowErrorDialog()
	{
		long errorDialogTime = PreferenceSettings.getInstance().getErrorDialogTime();
		long current = System.currentTimeMillis();
		int errorDialogAttempts = PreferenceSettings.getInstance().getErrorDialogAttempts();

		if (errorDialogAttempts >= 3)
		{
			PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
		}

		return current > errorDialogTime && errorDialogAttempts < 3;
	}

	/**
	 * Only a time gate with no attempt counter. A stored time of 0, written by
	 * subscriptionStateChanged, lets the dialog show at once.
	 */
	private boolean canShowTokenDialog()
	{
		long invalidTokenDialogTime = PreferenceSettings.getInstance().getInvalidTokenDialogTime();
		long current = System.currentTimeMillis();
		return current > invalidTokenDialogTime;
	}

	/**
	 * Builds the promotional dialog from the model's texts but does not show it; the caller shows
	 * it. When the activity is not visible, the dialog field is left unchanged.
	 */
	private void createDialog(Context context)
	{
		if (activityVisible)
		{
			createDialogListener();
			dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
					.setTitle(model.getDialogTitle())
					.setMessage(model.getMessage())
					.setPositiveButton(model.getPositiveButtonTitle(), dialogListener)
					.setNegativeButton(model.getNegativeButtonTitle(), dialogListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling by back press or outside touch reschedules through the
							// model just as a button press does.
							model.reScheduleDialog();
							dialogInterface.dismiss();
						}
					})
					.create();
		}
		else
		{
			Logger.logD(TAG + ": Activity is not visible. Avoid crating dialog");
		}
	}

	/**
	 * Any button reschedules through the model and dismisses. Only the positive button also tells
	 * the listener the user chose to subscribe.
	 */
	private void createDialogListener()
	{
		dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (DialogInterface.BUTTON_POSITIVE == which && listener != null)
				{
					listener.onSubscribePressed();
				}

				model.reScheduleDialog();
				dialog.dismiss();
			}
		};
	}

	// Random delay between 15 and 60 seconds
	private int generateRandomTime()
	{
		// nextInt(45000) yields 0 to 44999, so the result is 15000 to 59999 ms and exactly 60 s is
		// never produced.
		return new Random().nextInt(45000) + 15000;
	}

	/**
	 * Only dismisses; the reference is kept, so later isShowing checks see a dismissed dialog and
	 * allow a new one.
	 */
	private void removeDialogIfExists()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	/**
	 * Pushes the next error dialog 5 days out (432,000,000 ms) and increments the attempt count.
	 * The third snooze takes attempts from 2 to 3, which blocks canShowErrorDialog.
	 */
	private void snoozeSubsErrorTime()
	{
		long snoozeTimeInDays = TimeUnit.DAYS.toMillis(5);
		PreferenceSettings.getInstance().setErrorDialogTime(System.currentTimeMillis() + snoozeTimeInDays);
		int errorDialogAttempts = PreferenceSettings.getInstance().getErrorDialogAttempts();
		errorDialogAttempts++;
		PreferenceSettings.getInstance().setErrorDialogAttempts(errorDialogAttempts);
	}

	/**
	 * Pushes the next invalid-token dialog one day out (86,400,000 ms), without counting attempts.
	 */
	private void snoozeTokenTime()
	{
		long snoozeTimeInDays = TimeUnit.DAYS.toMillis(1);
		PreferenceSettings.getInstance().setInvalidTokenDialogTime(System.currentTimeMillis() + snoozeTimeInDays);
	}

	public void abortFiringTheDialog()
	{
		removeDialogIfExists();

		if (fireDialogTimer != null)
		{
			fireDialogTimer.cancel();
			// A cancelled Timer cannot schedule again, so the field is nulled to make
			// requestToShowDialogIfNeeded create a fresh one.
			fireDialogTimer.purge();
			fireDialogTimer = null;
		}
	}

	@Override
	public void billingServiceCreated(IntentSender intentSender)
	{
		listener.billingServiceCreated(intentSender);
	}

	public boolean canBeShown()
	{
		return model.canShowSubscriptionDialog();
	}

	public void cancelSubscription()
	{
		model.cancelSubscription();
	}

	/**
	 * Starts a new background-priority thread on every call, with no guard against overlapping
	 * checks; results come back through the model's listener callbacks.
	 */
	public void checkSubscriptionExists()
	{
		new Thread(() ->
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			model.checkSubscription();
		}).start();
	}

	/**
	 * Requires the app not to be in the background, the activity visible and no dialog showing.
	 * The positive button cancels the subscription, and either button also runs
	 * snoozeSubsErrorTime, moving the error dialog time and count.
	 */
	public void createCancelDialog()
	{
		if (!SollavoApplication.isAppBackground() && activityVisible)
		{
			if (dialog == null || !dialog.isShowing())
			{
				// This local listener shadows the field of the same name; inside it, this.dialog
				// is the presenter's field.
				DialogInterface.OnClickListener listener = (dialog, which) ->
				{
					if (DialogInterface.BUTTON_POSITIVE == which)
					{
						cancelSubscription();
					}
					else
					{
						if (DialogInterface.BUTTON_NEUTRAL == which)
						{
							Logger.logD("User doesn't want to cancel subscription");
						}
					}

					snoozeSubsErrorTime();
					this.dialog.dismiss();
				};

				String title = LocaleUtils.getInstance().getString(R.string.cancel_subscription_title);
				String message = LocaleUtils.getInstance().getString(R.string.cancel_subscription_message);
				String okText = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
				String cancelText = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);

				dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(okText, listener)
						.setNegativeButton(cancelText, listener)
						.setCancelable(false)
						.setOnCancelListener(DialogInterface::dismiss)
						.show();
			}
			else
			{
				Logger.logD(TAG + "SUBSCRIPTION Cancel Dialog is already visible to user. No need to show new one");
			}
		}
		else
		{
			Logger.logD(TAG + ": Cannot create Subscription Cancel dialog.");
		}
	}

	public void createErrorDialog()
	{
		// Three gates: app in the foreground, error snooze and attempt limit passed, and activity
		// visible.
		if (!GcmRegisterUtils.checkAppInForeground(context) || !canShowErrorDialog() || !activityVisible)
		{
			Logger.logD(TAG + ": Cannot create Error dialog.");
			return;
		}

		if (dialog == null || !dialog.isShowing())
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (DialogInterface.BUTTON_POSITIVE == which)
					{
						if (SubscriptionPresenter.this.listener != null)
						{
							SubscriptionPresenter.this.listener.checkSubscription();
						}
					}
					else
					{
						// The "never" button stores the not-subscribed token and sets attempts to
						// 5. The snooze below then makes it 6, keeping the dialog blocked until
						// subscriptionStateChanged zeroes the count.
						if (DialogInterface.BUTTON_NEUTRAL == which)
						{
							PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
							PreferenceSettings.getInstance().setErrorDialogAttempts(5);
						}
					}

					snoozeSubsErrorTime();
					SubscriptionPresenter.this.dialog.dismiss();
				}
			};

			String title = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_title);
			String message = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_message);
			String okText = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
			String cancelText = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
			String neverText = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_never_button);

			dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(okText, listener)
					.setNeutralButton(neverText, listener)
					.setNegativeButton(cancelText, listener)
					.setCancelable(false)
					.setOnCancelListener(DialogInterface::dismiss)
					.show();

		}
		else
		{
			Logger.logD(TAG + "SUBSCRIPTION ERROR Dialog is already visible to user. No need to show new one");
		}

	}

	/**
	 * The positive button asks the listener to start subscribing. Any button snoozes this dialog
	 * for one day and dismisses it through the clicked dialog's own interface.
	 */
	public void createTokenInvalidDialog()
	{
		if (!GcmRegisterUtils.checkAppInForeground(context) || !canShowTokenDialog() || !activityVisible)
		{
			Logger.logD(TAG + ": Cannot create Invalid token dialog.");
			return;
		}

		if (dialog == null || !dialog.isShowing())
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (DialogInterface.BUTTON_POSITIVE == which)
					{
						if (SubscriptionPresenter.this.listener != null)
						{
							SubscriptionPresenter.this.listener.onSubscribePressed();
						}
					}

					snoozeTokenTime();
					dialog.dismiss();
				}
			};

			String title = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_title);
			String message = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_message);
			String okText = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
			String cancelText = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);

			dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(okText, listener)
					.setNegativeButton(cancelText, listener)
					.setCancelable(false)
					.setOnCancelListener(dialog1 -> dialog1.dismiss())
					.show();
		}
		else
		{
			Logger.logD(TAG + "SUBSCRIPTION INVALID TOKEN Dialog is already visible to user. No need to show new one");
		}
	}

	public Spanned fetchSubscriptionDescription()
	{
		return model.fetchSubscriptionDescription();
	}

	/**
	 * Uses the field's current text as the lookup key for the model's translation. With isFormat,
	 * String.format fills one placeholder with an empty string, so "Price %s" becomes "Price ".
	 */
	public void getTranslation(TextView textField, boolean isFormat)
	{
		String originalText = textField.getText().toString();
		originalText = model.translateString(originalText);

		if (isFormat)
		{
			textField.setText(String.format(originalText, ""));
		}
		else
		{
			textField.setText(originalText);
		}
	}

	public void handleLogInPressed()
	{
		model.logInPressed();
	}

	/**
	 * When subscribed, the press offers cancellation instead of a purchase. Otherwise the given
	 * skuId, not the stored field, goes to the model.
	 */
	public void handleSubscriptionPressed(String skuId)
	{
		if (getStatus() == SubscriptionState.SUBSCRIBED)
		{
			createCancelDialog();
		}
		else
		{
			model.subscribePressed(skuId);
		}
	}

	public boolean isSubscriptionAvailable()
	{
		return model.isSubscriptionExists();
	}

	public boolean isUserSubscribed()
	{
		return model.isSubscribed();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		model.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityStopped()
	{
		removeDialogIfExists();
		abortFiringTheDialog();
		activityVisible = false;
	}

	@Override
	public void onRegistrationActivityCall(Intent intent)
	{
		listener.onRegistrationActivityCall(intent);
	}

	@Override
	public void onServiceDied()
	{
		listener.onServiceDied();
	}

	@Override
	public void onServiceDisconnected()
	{
		listener.onServiceDisconnected();
	}

	@Override
	public void onServiceNotFound()
	{
		listener.onServiceNotFound();
	}

	@Override
	public void onSubscriptionFound(String tokenValue)
	{
		listener.onSubscriptionFound(tokenValue);
	}

	/**
	 * The stored validity flag is cleared after the listener has been told.
	 */
	@Override
	public void onSubscriptionNotFound()
	{
		listener.onSubscriptionNotFound();
		PreferenceSettings.getInstance().setSubscriptionValid(false);
	}

	@Override
	public void onToastShow(String str)
	{
		listener.onToastShow(str);
	}

	/**
	 * Keeps the id locally and hands it to the model, which uses it for later requests.
	 */
	public void putSKUId(String skuId)
	{
		this.skuId = skuId;
		model.setSKU(skuId);
	}

	/**
	 * Replaces any pending request with a new one that fires after 15 to 60 s. The task runs on
	 * the Timer's own thread and checks foreground state and the model's permission before posting
	 * to the main looper, where the dialog is built and shown.
	 */
	public void requestToShowDialogIfNeeded()
	{
		if (!activityVisible)
		{
			return;
		}

		abortFiringTheDialog();

		if (fireDialogTimer == null)
		{
			fireDialogTimer = new Timer();
		}

		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (GcmRegisterUtils.checkAppInForeground(context) && canBeShown())
				{
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(() ->
					{
						// Foreground state is checked again on the main thread because it can
						// change between the post and the run.
						if (GcmRegisterUtils.checkAppInForeground(context))
						{
							createDialog(context);

							// createDialog may have skipped building, and visibility may have
							// changed, so both are checked before showing.
							if (dialog != null && activityVisible)
							{
								dialog.show();
							}
						}
					});
				}
			}
		};

		fireDialogTimer.schedule(timerTask, generateRandomTime());
	}

	public void rescheduleDialog(int retryTimeout)
	{
		// Cancels the local pending dialog and lets the model apply the retry timeout.
		abortFiringTheDialog();
		model.reScheduleDialog(retryTimeout);
	}

	public void restoreSubscription()
	{
		model.restoreSubscription();
	}

	public void startBillingRequest(String SKU)
	{
		model.makeBillingRequest(SKU);
	}

	@Override
	public void subscribeLoginCompleted()
	{
		listener.subscribeLoginCompleted();
	}

	/**
	 * Maps the two flags to a status. Both true gives SUBSCRIBED; only the subscription gives
	 * TOKEN_INVALID; only the token gives ERROR; neither gives UNSUBSCRIBED. The stored validity
	 * flag is true only in the first case.
	 */
	@Override
	public void subscriptionStateChanged(boolean subscriptionExist, boolean tokenExist)
	{
		PreferenceSettings.getInstance().setSubscriptionValid(subscriptionExist && tokenExist);

		if (subscriptionExist && tokenExist)
		{
			status = SubscriptionState.SUBSCRIBED;

			Logger.logD(TAG + "Subscription is valid. Clear ad");
			listener.onSubscriptionValid();
			// Zeroing the snooze times and attempt count removes old snoozes, so a later problem
			// can prompt the user immediately.
			PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
			PreferenceSettings.getInstance().setErrorDialogAttempts(0);
			PreferenceSettings.getInstance().setErrorDialogTime(0);
			ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
			// The client features and ads models may be absent, so each level is null-checked
			// before clearing the stored ad.
			if (clientFeaturesModel != null)
			{
				AdsModel adsModel = clientFeaturesModel.getFeatureAds();
				if (adsModel != null)
				{
					adsModel.clearAd();
				}
			}
			AdsManager.getInstance(this.context).clear();

		}
		else
		{
			if (subscriptionExist)
			{
				status = SubscriptionState.TOKEN_INVALID;

				Logger.logD(TAG + "Subscription exist, but token has been lost for some reason");
				listener.onTokenIsNotValid();
			}
			else
			{
				if (tokenExist)
				{
					status = SubscriptionState.ERROR;

					Logger.logD(TAG + "Subscription ERROR. Token exists, but no valid subscriptions found");
					listener.onSubscriptionProblem();
				}

				else
				{
					status = SubscriptionState.UNSUBSCRIBED;

					Logger.logD(TAG + "Subscription doesn't exist");
					// Resets the same snooze settings as the subscribed case, then schedules the
					// promotional dialog.
					PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
					PreferenceSettings.getInstance().setErrorDialogAttempts(0);
					PreferenceSettings.getInstance().setErrorDialogTime(0);
					listener.onSubscriptionNotExists();
					requestToShowDialogIfNeeded();
				}
			}
		}
	}

	/**
	 * Reports onServiceNotFound when the vending app is missing. When it is installed, binding is
	 * requested only if not yet verified, using an explicit intent with the model's action and
	 * package and the model's connection.
	 */
	public void tryToConnectToBillingService(boolean verified)
	{
		if (model.isVendingAppInstalled())
		{
			if (!verified)
			{
				Intent serviceIntent = new Intent(model.getBillingAction());
				serviceIntent.setPackage(model.getBillingPackage());
				listener.bindBillingService(serviceIntent, model.getConnectionService(), Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			listener.onServiceNotFound();
		}
	}

	/**
	 * Mirrors the connect call: unbinds the model's connection only when not verified.
	 */
	public void tryToDisconnectFromBillingService(boolean verified)
	{
		if (!verified)
		{
			listener.unbindBillingService(model.getConnectionService());
		}
	}

	public SubscriptionState getStatus()
	{
		return status;
	}

	/**
	 * Each value corresponds to one combination of the subscriptionStateChanged flags.
	 */
	public enum SubscriptionState
	{
		SUBSCRIBED, TOKEN_INVALID, ERROR, UNSUBSCRIBED
	}

	/**
	 * Callbacks to the hosting screen. Binding and unbinding the billing service are delegated
	 * here rather than done by the presenter.
	 */
	public interface OnSubscriptionEventsListener
	{
		void checkSubscription();

		void subscribeLoginCompleted();

		void onSubscribePressed();

		void onRegistrationActivityCall(Intent intent);

		void onSubscriptionFound(String str);

		void onSubscriptionNotExists();

		void onSubscriptionValid();

		void onSubscriptionProblem();

		void onTokenIsNotValid();

		void onSubscriptionNotFound();

		void onToastShow(String str);

		void onServiceNotFound();

		void onServiceDisconnected();

		void onServiceDied();

		void bindBillingService(Intent intent, ServiceConnection serviceConnection, int i);

		void unbindBillingService(ServiceConnection serviceConnection);

		void billingServiceCreated(IntentSender intentSender);
	}

}
