/*
 * Subscription screen for the SKU named in the intent extra. All billing logic lives in
 * SubscriptionPresenter, and this activity is its listener. The presenter asks the activity to
 * bind and unbind the billing service and to launch the purchase and registration screens. It
 * reports state back through the callbacks, which set the status text and the subscribe button's
 * label. The connection is opened in onCreate and closed in onDestroy.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.sollavo.v2.models.SubscriptionModel
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.presenters.SubscriptionPresenter

/**
 * The subscription screen for the SKU it is opened with: binds the store's billing service, shows
 * whether the user is subscribed, subscribes (or cancels), restores a purchase and signs in first.
 */
class SubscriptionActivity : AppCompatActivity(), SubscriptionPresenter.OnSubscriptionEventsListener {
    lateinit var presenter: SubscriptionPresenter
    private lateinit var status: TextView
    private lateinit var subscribe: Button
    private lateinit var restore: Button
    /**
     * Null when the extra is absent; it is passed on to the presenter as it is.
     */
    private var sku: String? = null
    /**
     * True only while bindService has succeeded, so unbinding is skipped when binding failed.
     */
    private var bound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        sku = intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY)
        status = findViewById(R.id.subscription_status)
        subscribe = findViewById(R.id.subscription_subscribe)
        restore = findViewById(R.id.subscription_restore)
        presenter = SubscriptionPresenter(this, SubscriptionModel(this), this)
        presenter.putSKUId(sku)
        // putSKUId comes first, so the description is fetched for this SKU.
        findViewById<TextView>(R.id.subscription_description).text = presenter.fetchSubscriptionDescription()
        subscribe.setOnClickListener { onSubscribePressed() }
        restore.setOnClickListener { presenter.restoreSubscription() }
        findViewById<Button>(R.id.subscription_sign_in).setOnClickListener { presenter.handleLogInPressed() }
        presenter.tryToConnectToBillingService(false)
    }

    override fun onRestart() {
        super.onRestart()
        // back from the store's screens
        presenter.checkSubscriptionExists()
    }

    override fun onStop() {
        super.onStop()
        // a stopped presenter shows no more dialogs: only once the screen goes away
        if (isFinishing) presenter.onActivityStopped()
    }

    override fun onDestroy() {
        presenter.tryToDisconnectFromBillingService(false)
        super.onDestroy()
    }

    @Deprecated("the store's purchase screen answers here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both arguments are string resource ids, one for the status line and one for the subscribe
     * button's label.
     */
    private fun showState(state: Int, button: Int) {
        status.setText(state)
        subscribe.setText(button)
    }

    override fun checkSubscription() = presenter.checkSubscriptionExists()

    /**
     * After a sign-in that started from subscribing, the subscription is attempted again with the
     * same SKU.
     */
    override fun subscribeLoginCompleted() = onSubscribePressed()

    /**
     * The same handler serves subscribing and cancelling; only the button label changes with the
     * state, and the presenter decides which action to take.
     */
    override fun onSubscribePressed() = presenter.handleSubscriptionPressed(sku)

    @Suppress("DEPRECATION")
    override fun onRegistrationActivityCall(intent: Intent?) = startActivityForResult(intent, SubscriptionModel.REGISTRATION_REQUEST_CODE)

    /**
     * The string from the presenter is ignored; the toast always shows the valid-subscription
     * text.
     */
    override fun onSubscriptionFound(str: String?) = onToastShow(getString(R.string.subscription_status_valid))

    override fun onSubscriptionNotExists() = showState(R.string.subscription_status_none, R.string.subscription_subscribe)

    /**
     * A valid subscription turns the subscribe button into a cancel button.
     */
    override fun onSubscriptionValid() = showState(R.string.subscription_status_valid, R.string.subscription_cancel)

    override fun onSubscriptionProblem() {
        showState(R.string.subscription_status_problem, R.string.subscription_subscribe)
        presenter.createErrorDialog()
    }

    override fun onTokenIsNotValid() {
        showState(R.string.subscription_status_token, R.string.subscription_subscribe)
        presenter.createTokenInvalidDialog()
    }

    override fun onSubscriptionNotFound() = onToastShow(getString(R.string.subscription_not_found))

    override fun onToastShow(str: String?) = Toast.makeText(this, str, Toast.LENGTH_LONG).show()

    /**
     * Both buttons stay disabled; nothing on this screen enables them again.
     */
    override fun onServiceNotFound() {
        status.setText(R.string.subscription_store_missing)
        subscribe.isEnabled = false
        restore.isEnabled = false
    }

    override fun onServiceDisconnected() = status.setText(R.string.subscription_store_disconnected)

    /**
     * A died service gets the same status text as a disconnected one.
     */
    override fun onServiceDied() = onServiceDisconnected()

    override fun bindBillingService(intent: Intent?, serviceConnection: ServiceConnection?, i: Int) {
        // The flag records whether the bind succeeded. A failed bind is reported the same way as a
        // missing store.
        bound = bindService(intent!!, serviceConnection!!, i)
        if (!bound) onServiceNotFound()
    }

    override fun unbindBillingService(serviceConnection: ServiceConnection?) {
        // The flag is reset either way, so a second call does nothing.
        if (bound) unbindService(serviceConnection!!)
        bound = false
    }

    @Suppress("DEPRECATION")
    override fun billingServiceCreated(intentSender: IntentSender?) =
        startIntentSenderForResult(intentSender, SubscriptionPresenter.BILLING_REQUEST_CODE, Intent(), 0, 0, 0)
}
