/*
 * Tests the subscription screen under Robolectric against a billing object that the tests give
 * purchases to and take them away from. It covers the unsubscribed state, the timed, token and
 * error dialogs with their snooze times in preferences, purchase after sign-up, restore,
 * cancelling in the store, and the missing store. installStore registers a store package and binds
 * the in-app billing intent to the billing object, so the screen's bindService reaches it; a test
 * that skips it sees no store. Every screen built through open is finished and destroyed after the
 * test. Helpers wait on the presenter's status before reading texts.
 */
package com.sollavo.v2

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.StandInBillingService
import com.bralevio.v2.rc.R
import com.sollavo.ServerTest
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.ui.ads.AdsManager
import com.google.android.material.textfield.TextInputLayout
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.activities.RegistrationActivity
import com.sollavo.v2.activities.SubscriptionActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.SubscriptionModel
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.presenters.SubscriptionPresenter
import com.sollavo.v2.presenters.SubscriptionPresenter.SubscriptionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * The subscription screen, opened from the premium podcasts' subscribe button, with the store's
 * billing stand-in bound as Android would bind the store's service.
 */
class SubscriptionTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created on first use, after the application exists; installStore and every purchase change
     * share this one instance.
     */
    private val billing by lazy { StandInBillingService(app) }
    /**
     * Lets closeScreens tear down every screen, including earlier ones that a later open replaced.
     */
    private val opened = mutableListOf<ActivityController<SubscriptionActivity>>()

    /**
     * Without an installed store package and a component bound to this intent, the screen finds no
     * billing service.
     */
    private fun installStore() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "BillingService"), billing)
    }

    /**
     * Goes through the premium podcasts screen's subscribe button with SKU sub1, then builds the
     * subscription screen from the intent that click started. The premium screen is not kept for
     * teardown.
     */
    private fun open(): SubscriptionActivity {
        val premium = Robolectric.buildActivity(PremiumPodcastsActivity::class.java,
            Intent().putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1")).setup().get()
        premium.findViewById<View>(R.id.premium_subscribe).performClick()
        val intent = shadowOf(premium).nextStartedActivity
        return Robolectric.buildActivity(SubscriptionActivity::class.java, intent).also { opened.add(it) }.setup().visible().get()
    }

    /** Taps the first premium podcast of the list's screen; returns the screen. */
    private fun tapPremiumPodcast(): PremiumPodcastsActivity {
        val premium = Robolectric.buildActivity(PremiumPodcastsActivity::class.java, Intent()
            .putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1")
            .putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, "backstage-premium")).setup().get()
        val list = premium.findViewById<RecyclerView>(R.id.premium_list)
        // Waits for the list to load from the server before laying it out.
        await { list.adapter!!.itemCount.takeIf { it > 0 } }
        // Measuring and laying out by hand at 1080 by 1920 gives the list a child view to click.
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()
        return premium
    }

    private fun status(activity: SubscriptionActivity) = activity.findViewById<TextView>(R.id.subscription_status).text.toString()

    /**
     * Waits until the presenter reports exactly the given status.
     */
    private fun await(activity: SubscriptionActivity, state: SubscriptionState) = await { activity.presenter.status.takeIf { it == state } }

    /**
     * Null when there is no latest dialog, when it is not an AlertDialog, or when it is no longer
     * showing, so await returns only once one is on screen.
     */
    private fun shownDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Runs the click's handlers and whatever they post before the caller continues.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Now plus the days, less a minute of slack for time already passed. For example, soon(1) lies
     * about 23 h 59 min ahead, so a snooze set one day after the click still exceeds it.
     */
    private fun soon(days: Long) = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days) - 60_000

    @After
    fun closeScreens() {
        // Each screen that open built is finished, then driven through pause, stop and destroy, in
        // the order it was opened.
        opened.forEach { it.get().finish(); it.pause().stop().destroy() }
    }

    @Test
    fun anUnpaidUserIsNotSubscribedAndPromptedOnSchedule() {
        installStore()
        val activity = open()
        await(activity, SubscriptionState.UNSUBSCRIBED)
        assertEquals("You are not subscribed yet", status(activity))

        // the prompt's timer fires
        val prompt = SubscriptionPresenter::class.java.getDeclaredField("timerTask").apply { isAccessible = true }
        (prompt.get(activity.presenter) as TimerTask).run()
        // Running the presenter's private timer task by reflection shows the prompt without
        // waiting for the timer.
        val dialog = await { shownDialog() }
        assertEquals("Subscribe", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        // Subscribe starts the billing intent sender with the presenter's request code.
        assertEquals(SubscriptionPresenter.BILLING_REQUEST_CODE, shadowOf(activity).lastIntentSenderRequest.requestCode)

        // answered: not again within the day
        assertTrue(PreferenceSettings.getInstance().subscriptionDialogTime > soon(1))
        (prompt.get(activity.presenter) as TimerTask).run()
        // Running the task again within the snooze shows no new dialog, so the latest dialog is
        // still the first.
        ShadowLooper.idleMainLooper()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aSignUpThenAPurchaseSubscribesClearsTheAdsAndReachesTheServer() {
        SollavoDataStore.getInstance().fetchClientFeatures()
        // The ads feature model is kept so the test can check, after the purchase, that its native
        // ad id was emptied.
        val ads = await { SollavoDataStore.getInstance().clientFeatures }.featureAds
        installStore()
        val activity = open()
        await(activity, SubscriptionState.UNSUBSCRIBED)
        // unpaid, a premium podcast offers the subscription instead of playing
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(tapPremiumPodcast()).nextStartedActivity.component!!.className)
        // signed up by email on the registration screen that its sign-in button opens
        activity.findViewById<View>(R.id.subscription_sign_in).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        // Signing in from here uses the registration request code, so the screen can tell this
        // result from a purchase.
        assertEquals(SubscriptionModel.REGISTRATION_REQUEST_CODE, asked.requestCode)
        // A sign-up completes on the registration screen built from the requested intent, which
        // then sets RESULT_OK.
        val signUp = Robolectric.buildActivity(RegistrationActivity::class.java, asked.intent).setup().get()
        signUp.findViewById<View>(R.id.registration_switch).performClick()
        listOf(R.id.registration_name_layout to "Ada", R.id.registration_surname_layout to "Lovelace", R.id.registration_email_layout to "ada@example.com",
            R.id.registration_password_layout to "secret-42", R.id.registration_repeat_layout to "secret-42")
            .forEach { (id, value) -> signUp.findViewById<TextInputLayout>(id).editText!!.setText(value) }
        signUp.findViewById<View>(R.id.registration_submit).performClick()
        await { shadowOf(signUp).resultCode.takeIf { it == Activity.RESULT_OK } }
        // back on the subscription screen, the purchase flow starts
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        // The OK result from registration starts the purchase through an intent sender.
        val flow = shadowOf(activity).lastIntentSenderRequest
        assertEquals(SubscriptionPresenter.BILLING_REQUEST_CODE, flow.requestCode)

        // Gives the billing object an owned sub1 with this token; the returned data goes back as
        // INAPP_PURCHASE_DATA below.
        val purchase = billing.setPurchase("sub1", "token-1")
        shadowOf(activity).callOnActivityResult(flow.requestCode, Activity.RESULT_OK,
            Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase))
        await(activity, SubscriptionState.SUBSCRIBED)
        assertEquals("You are subscribed", status(activity))
        assertEquals("Cancel subscription", activity.findViewById<TextView>(R.id.subscription_subscribe).text)
        // The server receives the token together with the email from the sign-up.
        assertEquals(listOf("token-1", "ada@example.com"), listOf("token", "accountEmail").map { server.purchases.single().getString(it) })
        assertEquals("", ads.advancedNativeAd)
        assertFalse(AdsManager.isAdInitialised.get())
        // subscribed, it plays
        shadowOf(app).clearStartedServices()
        // Started services and activities are cleared, so the checks below see only what the next
        // tap starts.
        shadowOf(app).clearNextStartedActivities()
        // Once subscribed, tapping a premium podcast opens no activity.
        assertEquals(null, shadowOf(tapPremiumPodcast()).nextStartedActivity)
        // The play service starts only after the main looper runs, so each poll idles the looper
        // first.
        val play = await { ShadowLooper.idleMainLooper(); shadowOf(app).nextStartedService }
        assertTrue(play.getStringExtra("STREAM_URL_KEY")!!.endsWith("/uploads/episode-p9.wav"))
        // it is the played show, which the main screen's mini player opens
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.miniPlayer).performClick()
        assertEquals(play.getStringExtra("STREAM_URL_KEY"), shadowOf(main).nextStartedActivity
            .getParcelableExtra<ShowModel>(ExpandedPlayerActivity.SHOW_MODEL_KEY)!!.streamUrl)
        // the played episode is a recent show
        assertEquals(listOf("Backstage: Tour Diaries, Part 1"), PreferenceSettings.getInstance().recentPosts.map { it.title })

        // a purchase screen left without buying
        shadowOf(activity).callOnActivityResult(flow.requestCode, Activity.RESULT_CANCELED, null)
        // A cancelled purchase result only shows this toast.
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSubscriptionIsRestoredAndCancelledInTheStore() {
        installStore()
        var activity = open()
        await(activity, SubscriptionState.UNSUBSCRIBED)
        // Restore with nothing owned in the store reports that there is nothing to restore.
        activity.findViewById<View>(R.id.subscription_restore).performClick()
        assertEquals("No subscription to restore", ShadowToast.getTextOfLatestToast())

        // bought on another device: the server has no token from this one yet
        billing.setPurchase("sub1", "token-2")
        // A new screen reads the store again. An owned SKU whose token the server lacks gives
        // TOKEN_INVALID.
        activity = open()
        await(activity, SubscriptionState.TOKEN_INVALID)
        // Declining the token dialog and then restoring sends the token and subscribes.
        press(await { shownDialog() }, DialogInterface.BUTTON_NEGATIVE)
        activity.findViewById<View>(R.id.subscription_restore).performClick()
        await(activity, SubscriptionState.SUBSCRIBED)
        // nobody has signed in: no account goes with it
        assertEquals(listOf("token-2", ""), listOf("token", "accountEmail").map { server.purchases.single().getString(it) })

        // Once subscribed, this button cancels: confirming opens a VIEW intent to the store with
        // sku sub1.
        activity.findViewById<View>(R.id.subscription_subscribe).performClick()
        press(shownDialog()!!, DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("sub1", store.data!!.getQueryParameter("sku"))

        // the store ends it; back on the screen
        billing.removePurchase("sub1")
        // Restarting the last screen makes it check the store again. With the purchase gone, the
        // status becomes ERROR.
        opened.last().pause().stop().restart().resume()
        await(activity, SubscriptionState.ERROR)
        assertEquals("Your subscription could not be found", status(activity))
    }

    @Test
    fun anInvalidTokenAndAnErrorShowTheirDialogsAndSnoozeThem() {
        installStore()
        billing.setPurchase("sub1", "token-3")
        var activity = open()
        await(activity, SubscriptionState.TOKEN_INVALID)
        val tokenDialog = await { shownDialog() }
        assertEquals("Your subscription has not reached us yet. Send it again?", tokenDialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Declining snoozes this dialog for about a day, saved in preferences.
        press(tokenDialog, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(PreferenceSettings.getInstance().invalidTokenDialogTime > soon(1))
        activity = open()
        await(activity, SubscriptionState.TOKEN_INVALID)
        // The next screen is TOKEN_INVALID again, but the snooze keeps a new dialog from showing.
        assertSame(tokenDialog, ShadowDialog.getLatestDialog())
        // the store answers that the SKU is owned, so its token is sent again
        activity.findViewById<View>(R.id.subscription_subscribe).performClick()
        // Subscribing while the SKU is owned sends its token again instead of buying.
        await(activity, SubscriptionState.SUBSCRIBED)
        assertEquals("token-3", server.purchases.single().getString("token"))

        billing.removePurchase("sub1")
        activity = open()
        await(activity, SubscriptionState.ERROR)
        // The error dialog is taken to be any shown dialog other than the token dialog.
        val errorDialog = await { shownDialog()?.takeIf { it !== tokenDialog } }
        press(errorDialog, DialogInterface.BUTTON_NEGATIVE)
        // Declining the error dialog snoozes it for more than five days and counts one attempt.
        assertTrue(PreferenceSettings.getInstance().errorDialogTime > soon(5))
        assertEquals(1, PreferenceSettings.getInstance().errorDialogAttempts)
        // snoozed, also on the next visit
        await(open(), SubscriptionState.ERROR)
        // No newer dialog, and the old one hidden, means the snooze held on the new screen.
        assertSame(errorDialog, ShadowDialog.getLatestDialog())
        assertFalse(errorDialog.isShowing)
    }

    @Test
    fun withoutTheStoreAppTheServiceIsNotFound() {
        // Without installStore nothing binds, so the screen shows the missing-store status and
        // disables subscribe.
        val activity = open()
        assertEquals("The store app is missing, so subscribing is not possible on this device", status(activity))
        assertFalse(activity.findViewById<View>(R.id.subscription_subscribe).isEnabled)
    }
}
