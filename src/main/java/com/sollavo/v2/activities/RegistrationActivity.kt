/*
 * Builds the sign-in and sign-up screen on a RegistrationRepository made from the stored client
 * features, and shows only the social buttons the repository allows. Taps, the mode switch and
 * submit go to the repository. Its two LiveData feed back the chosen profile bitmap and the
 * registration outcome, and a success sets RESULT_OK for the caller. Permission answers and
 * activity results are handed back to the repository's own handlers. The repository is created in
 * onCreate and destroyed in onDestroy, so every handler relies on onCreate having run.
 */
package com.sollavo.v2.activities

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.bralevio.v2.rc.R
import com.google.android.material.textfield.TextInputLayout
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.v2.presenters.repository.RegistrationRepository
import com.sollavo.v2.presenters.repository.RegistrationRepository.EmailType
import com.sollavo.v2.presenters.repository.RegistrationRepository.LoginType
import com.sollavo.v2.presenters.repository.RegistrationRepository.ValidationResponse

/**
 * Sign-in and sign-up by email (with a profile image on sign-up), or through the Facebook, Twitter
 * and Google buttons that the client features allow; says whether the server took the account.
 */
class RegistrationActivity : AppCompatActivity() {

    private lateinit var repository: RegistrationRepository
    private lateinit var status: TextView
    /**
     * Starts in sign-in mode; it always holds the type the repository returned from
     * setEmailLoginTypeChanged, not simply the one requested.
     */
    private var emailType = EmailType.SIGN_IN
    /**
     * Ties each validation key to the layout that holds its input and shows its error. submit
     * reads and marks fields only through this map, and text() throws for a key that is missing
     * here.
     */
    private val fields = mapOf(
        ValidationResponse.USER_NAME to R.id.registration_name_layout,
        ValidationResponse.USER_SENAME to R.id.registration_surname_layout,
        ValidationResponse.USER_EMAIL to R.id.registration_email_layout,
        ValidationResponse.USER_PASSWORD to R.id.registration_password_layout,
        ValidationResponse.USER_REPEAT_PASS to R.id.registration_repeat_layout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        status = findViewById(R.id.registration_status)
        // The same feature object feeds the helper and the repository, and the helper is
        // initialized before the repository sets up its social networks.
        val features = SollavoDataStore.getInstance().clientFeatures
        SocialNetworksHelper.initialize(this, features)
        repository = RegistrationRepository(RegistrationManager(), features)
        repository.setupSocialNetworks(this)

        // A type missing from the map gives null, which showButton treats as not allowed, so that
        // button stays gone.
        val allowed = repository.checkForButtonsVisibility()
        showButton(R.id.registration_facebook, allowed[LoginType.FACEBOOK]) { repository.handleFacebookClick(this) }
        showButton(R.id.registration_twitter, allowed[LoginType.TWITTER]) { repository.handleTwitterClick(this) }
        showButton(R.id.registration_google, allowed[LoginType.GOOGLE]) {
            // The Google client must exist by the time this button is tapped; the sign-in answer
            // comes back through onActivityResult under RC_SIGN_IN.
            startActivityForResult(repository.mGoogleSignInClient!!.signInIntent, RegistrationRepository.RC_SIGN_IN)
        }
        findViewById<View>(R.id.registration_switch).setOnClickListener {
            setEmailType(if (emailType == EmailType.SIGN_IN) EmailType.SIGN_UP else EmailType.SIGN_IN)
        }
        findViewById<View>(R.id.registration_submit).setOnClickListener { submit() }
        findViewById<View>(R.id.registration_image).setOnClickListener { pickImage() }
        findViewById<View>(R.id.registration_skip).setOnClickListener { finish() }

        repository.imagePathHolder.observe(this) { findViewById<ImageView>(R.id.registration_image).setImageBitmap(it) }
        // On false only the status text changes. The activity result is left at its default,
        // RESULT_CANCELED, unless a success sets RESULT_OK.
        repository.registrationLiveData.observe(this) {
            status.setText(if (it) R.string.registration_success else R.string.registration_failed)
            if (it) setResult(RESULT_OK)
        }
        // Applies the starting mode through the repository, so both agree and the sign-up-only
        // views start hidden.
        setEmailType(EmailType.SIGN_IN)
    }

    override fun onDestroy() {
        repository.destroy()
        super.onDestroy()
    }

    /**
     * Only an explicit true shows the button; false or null removes it from the layout with GONE.
     * The click listener is set in both cases.
     */
    private fun showButton(id: Int, allowed: Boolean?, onClick: () -> Unit) {
        findViewById<View>(id).apply {
            visibility = if (allowed == true) View.VISIBLE else View.GONE
            setOnClickListener { onClick() }
        }
    }

    private fun setEmailType(type: EmailType) {
        // The repository's answer, not the requested type, becomes the mode that the views below
        // follow.
        emailType = repository.setEmailLoginTypeChanged(type)
        val signUp = emailType == EmailType.SIGN_UP
        val signUpOnly = if (signUp) View.VISIBLE else View.GONE
        // Email and password stay visible in both modes; the image, name, surname and
        // repeat-password views show only for sign-up.
        listOf(R.id.registration_image, R.id.registration_name_layout, R.id.registration_surname_layout,
            R.id.registration_repeat_layout).forEach { findViewById<View>(it).visibility = signUpOnly }
        // Clears every field's error, so messages from the other mode don't carry over.
        fields.values.forEach { findViewById<TextInputLayout>(it).error = null }
        findViewById<TextView>(R.id.registration_submit).setText(if (signUp) R.string.sign_up else R.string.sign_in)
        findViewById<TextView>(R.id.registration_switch)
            .setText(if (signUp) R.string.registration_to_sign_in else R.string.registration_to_sign_up)
    }

    /**
     * Throws if the key has no layout in the map, or if the layout holds no EditText.
     */
    private fun text(field: ValidationResponse) = findViewById<TextInputLayout>(fields.getValue(field)).editText!!.text.toString()

    private fun submit() {
        // All five texts are passed even in sign-in mode, hidden fields included; the repository's
        // validation decides which of them count.
        val errors = repository.makeValidation(text(ValidationResponse.USER_NAME), text(ValidationResponse.USER_SENAME),
            text(ValidationResponse.USER_EMAIL), text(ValidationResponse.USER_PASSWORD), text(ValidationResponse.USER_REPEAT_PASS))
        // A field with no entry in the map gets null, which clears an earlier error on it.
        fields.forEach { (field, id) -> findViewById<TextInputLayout>(id).error = errors[field] }
        if (errors.isEmpty()) {
            // Clears the previous outcome before a new attempt; the next one arrives through
            // registrationLiveData.
            status.text = ""
            repository.makeEmailAuthorization()
        }
    }

    private fun pickImage() {
        // the picker needs no storage permission from Android 13 on, where it can't be granted
        if (Build.VERSION.SDK_INT < 33 && !repository.checkForReadPermission()) {
            // The answer arrives in onRequestPermissionsResult, which calls pickImage again when
            // the repository reports the permission granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                RegistrationRepository.PERMISSION_REQUEST_CODE)
        } else {
            // Any image content provider can answer; its result returns under IMAGE_RESULT and
            // goes to the repository.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RegistrationRepository.IMAGE_RESULT)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (repository.handlePermissionsResult(requestCode, grantResults)) pickImage()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result, whatever its request code, goes to the repository.
        repository.onActivityResult(requestCode, resultCode, data)
    }
}
