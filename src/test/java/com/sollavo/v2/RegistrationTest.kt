/*
 * Exercises the registration screen under Robolectric, reached through the main screen's sign-in
 * menu item. It covers email sign-up with a picked profile image, field validation, email sign-in,
 * each social sign-in button, and failures. Outcomes are read from the status text and from what
 * the server received. Registrations come from the server's logged requests, keeping only those of
 * type register and their args object; uploads come from its upload list and directory. Client
 * features are fetched only when the shared data store has none. Native graphics mode lets the
 * picked PNG decode into a real bitmap.
 */
package com.sollavo.v2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.google.android.material.textfield.TextInputLayout
import com.sollavo.ServerTest
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.RegistrationActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Registration and sign-in, opened from the main screen's menu: by email, and through the
 * Facebook, Twitter and Google stand-ins, whose sign-in results come back as Android delivers them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistrationTest : ServerTest() {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Every successful flow, sign-up or sign-in, ends with this status text.
     */
    private val success get() = context.getString(R.string.registration_success)

    /**
     * Each call builds a fresh main screen and registration screen. The menu item is clicked
     * through the shadow, and the registration screen is built from the intent that click started.
     */
    private fun openFromMainScreen(): RegistrationActivity {
        if (SollavoDataStore.getInstance().clientFeatures == null) {
            SollavoDataStore.getInstance().fetchClientFeatures()
            await { SollavoDataStore.getInstance().clientFeatures }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menuSignIn)
        return Robolectric.buildActivity(RegistrationActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
    }

    /**
     * Sets text through each layout's inner EditText; the !! fails if a layout has none.
     */
    private fun Activity.fill(vararg values: Pair<Int, String>) =
        values.forEach { (id, value) -> findViewById<TextInputLayout>(id).editText!!.setText(value) }

    /**
     * Null when the layout shows no error, which the validation test compares against.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.status() = findViewById<TextView>(R.id.registration_status).text.toString()
    /**
     * Sign-ups and sign-ins both appear here, told apart by their accountAction argument.
     */
    private fun registrations() = server.requests.filter { it.optString("type") == "register" }.map { it.getJSONObject("args") }

    @Test
    fun signUpByEmailWithAProfileImageThenSignIn() {
        val signUp = openFromMainScreen()
        // The switch moves the screen to sign-up, where name and surname are required.
        signUp.click(R.id.registration_switch)
        signUp.click(R.id.registration_image)
        // The image button starts a GET_CONTENT picker for a result.
        val picker = shadowOf(signUp).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val image = File(context.cacheDir, "me.png")
        // An 8 by 8 red PNG written to the cache is what the picker returns; its width is checked
        // once the view shows it.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker's answer is delivered as onActivityResult would receive it, with the file's
        // URI as data.
        shadowOf(signUp).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertEquals(8, (signUp.findViewById<ImageView>(R.id.registration_image).drawable as BitmapDrawable).bitmap.width)

        signUp.fill(R.id.registration_name_layout to "Ada", R.id.registration_surname_layout to "Lovelace",
            R.id.registration_email_layout to "ada@example.com", R.id.registration_password_layout to "secret-42",
            R.id.registration_repeat_layout to "secret-42")
        signUp.click(R.id.registration_submit)
        await { signUp.status().takeIf { it == success } }
        val upload = server.uploads.single()
        // The uploaded file is the picked PNG byte for byte, and the account's picture URL ends
        // with its stored name.
        assertArrayEquals(image.readBytes(), server.uploadDir.resolve(upload["storedName"]!!).toFile().readBytes())
        val account = registrations().single()
        // Email sign-up sends the password in the token field.
        assertEquals(listOf("email", "ada@example.com", "secret-42", "Ada", "Lovelace", "register"),
            listOf("type", "email", "token", "first_name", "last_name", "accountAction").map { account.getString(it) })
        assertTrue(account.getString("picture").endsWith("/uploads/" + upload["storedName"]))

        // a fresh screen, with no image picked
        val signIn = openFromMainScreen()
        signIn.fill(R.id.registration_email_layout to "ada@example.com", R.id.registration_password_layout to "secret-42")
        signIn.click(R.id.registration_submit)
        await { signIn.status().takeIf { it == success } }
        // The login's args include the first name given at sign-up, although this screen asked
        // only for email and password.
        val login = registrations().last()
        assertEquals(listOf("ada@example.com", "secret-42", "Ada", "login"),
            listOf("email", "token", "first_name", "accountAction").map { login.getString(it) })
    }

    @Test
    fun eachFieldTellsWhatIsWrong() {
        val activity = openFromMainScreen()
        activity.click(R.id.registration_switch)
        // An empty sign-up form flags name, surname, email and password, each with its own
        // message.
        activity.click(R.id.registration_submit)
        assertEquals(listOf(R.string.registration_error_name, R.string.registration_error_sename, R.string.email_cant_be_empty,
            R.string.registration_error_password).map { context.getString(it) },
            listOf(R.id.registration_name_layout, R.id.registration_surname_layout, R.id.registration_email_layout,
                R.id.registration_password_layout).map { activity.error(it) })

        // Valid names clear their errors. The malformed email, the short password and the
        // differing repeat each get their own message.
        activity.fill(R.id.registration_name_layout to "Ada", R.id.registration_surname_layout to "Lovelace",
            R.id.registration_email_layout to "ada@example", R.id.registration_password_layout to "short",
            R.id.registration_repeat_layout to "shorter")
        activity.click(R.id.registration_submit)
        assertEquals(listOf(null, null, context.getString(R.string.email_not_valid), context.getString(R.string.registration_error_password_short),
            context.getString(R.string.registration_error_repeat_password)),
            listOf(R.id.registration_name_layout, R.id.registration_surname_layout, R.id.registration_email_layout,
                R.id.registration_password_layout, R.id.registration_repeat_layout).map { activity.error(it) })

        // A 31-character password draws the too-long error, and the now valid email clears its
        // error.
        val long = "a".repeat(31)
        activity.fill(R.id.registration_email_layout to "ada@example.com", R.id.registration_password_layout to long,
            R.id.registration_repeat_layout to long)
        activity.click(R.id.registration_submit)
        assertEquals(context.getString(R.string.registration_error_password_large), activity.error(R.id.registration_password_layout))
        assertEquals(null, activity.error(R.id.registration_email_layout))
        // No form that failed validation reached the server.
        assertTrue(registrations().isEmpty())
    }

    @Test
    fun signInWithFacebookTwitterAndGoogle() {
        // Each pass opens a new screen, so its sign-in is the last register request when read.
        for ((button, type) in listOf(R.id.registration_facebook to "facebook", R.id.registration_twitter to "twitter",
                R.id.registration_google to "google")) {
            val activity = openFromMainScreen()
            activity.click(button)
            // the stand-in's sign-in answers with its test account, handed back as Android would
            val signIn = shadowOf(activity).nextStartedActivityForResult
            // The started intent is handed back as its own result data.
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent)
            await { activity.status().takeIf { it == success } }
            val account = registrations().last()
            assertEquals(listOf(type, "$type.listener@example.com", "Test", "Listener"),
                listOf("type", "email", "first_name", "last_name").map { account.getString(it) })
            // The token is not fixed here; it only has to be non-empty.
            assertTrue(account.getString("token").isNotEmpty())
        }
        // the app's consumer secret signs the request and is never written to the log
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("twitter-secret-42") })
    }

    @Test
    fun twitterSignsInWhereFacebookIsOff() {
        // Fetched here so the features can be edited before the screen opens; openFromMainScreen
        // then skips its own fetch and keeps the edited object.
        SollavoDataStore.getInstance().fetchClientFeatures()
        val features = await { SollavoDataStore.getInstance().clientFeatures }
        // client features with no Facebook app id
        ClientFeaturesModel::class.java.getDeclaredField("facebookApplicationId").apply { isAccessible = true }.set(features, "")
        // With the Facebook app id blanked, its button is gone, while Twitter still signs in.
        val activity = openFromMainScreen()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.registration_facebook).visibility)
        activity.click(R.id.registration_twitter)
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent)
        await { activity.status().takeIf { it == success } }
        assertEquals("twitter", registrations().single().getString("type"))
    }

    @Test
    fun aServerRefusalIsReported() {
        val activity = openFromMainScreen()
        // The server has no account for this address and refuses it; the request still goes out as
        // a login.
        activity.fill(R.id.registration_email_layout to "nobody@example.com", R.id.registration_password_layout to "secret-42")
        activity.click(R.id.registration_submit)
        await { activity.status().takeIf { it == context.getString(R.string.registration_failed) } }
        assertEquals("login", registrations().single().getString("accountAction"))
    }

    @Test
    fun aTwitterSignInThatCantReachTheServerIsReported() {
        val activity = openFromMainScreen()
        // The server stops after the screen is open, so the Twitter sign-in that follows cannot
        // reach it.
        server.stop()
        activity.click(R.id.registration_twitter)
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent)
        await { activity.status().takeIf { it == context.getString(R.string.registration_failed) } }
    }
}
