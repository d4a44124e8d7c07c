/*
 * Drives sign-up and sign-in for a registration screen through Facebook, Twitter, Google and
 * email, turning each route into one JSON payload with shared field names that
 * sendRegistrationRequest hands to RegistrationManager. Setup comes first: setupSocialNetworks
 * prepares the Facebook and Google clients, and the Twitter client is created lazily when first
 * needed. Click handlers start each provider's flow, and onActivityResult routes the returned
 * Intents back by request code. Twitter needs an extra OAuth 1.0 signed call to fetch the email
 * and name, and email sign-up may first upload a picked picture. Results reach observers through
 * LiveData: registrationLiveData receives the outcome with postValue, and imagePathHolder receives
 * the picked bitmap.
 */
package com.sollavo.v2.presenters.repository

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Patterns

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.v2.activities.RegistrationActivity
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.v2.rc.R
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.identity.TwitterLoginButton

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.Key
import java.security.SecureRandom
import java.util.HashMap
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as its own FacebookCallback. configureFacebook registers this instance with LoginManager,
 * so onSuccess, onCancel and onError below get Facebook outcomes once callbackManager is fed the
 * activity result. A null clientFeaturesModel makes every login type, email included, report
 * unavailable.
 */
class RegistrationRepository(private val registrationManager: RegistrationManager,
                             private val clientFeaturesModel: ClientFeaturesModel?) :
    FacebookCallback<LoginResult> {

    enum class LoginType { FACEBOOK, TWITTER, GOOGLE, EMAIL }
    /**
     * SIGN_IN reuses stored user data and sends accountAction "login". SIGN_UP sends the typed
     * names with "register" and adds the name and repeat-password checks to makeValidation.
     */
    enum class EmailType { SIGN_IN, SIGN_UP }
    /**
     * Keys of the error map from makeValidation; each key holds one localized message for its form
     * field.
     */
    enum class ValidationResponse { USER_NAME, USER_SENAME, USER_EMAIL, USER_PASSWORD, USER_REPEAT_PASS }

    /**
     * Starts as SIGN_IN; only setEmailLoginTypeChanged changes it.
     */
    private var emailType = EmailType.SIGN_IN
    /**
     * Set by the image picker result. When non-null, email flows upload this picture before
     * registering instead of using the payload's picture field.
     */
    var imagePath: Uri? = null
    /**
     * Filled by a successful Twitter authorization and read by generateHeader and getSignature, so
     * both must be set before makeAdditionalTwitterRequest runs.
     */
    private var twitterToken: String? = null
    private var twitterTokenSecret: String? = null
    private var twitterAuthClient: TwitterAuthClient? = null

    private var twitterLoginButton: TwitterLoginButton? = null
    private var callbackManager: CallbackManager? = null
    private var loginManager: LoginManager? = null
    /**
     * Built by configureGoogle and stays null until setupSocialNetworks runs; its sign-in result
     * comes back under RC_SIGN_IN.
     */
    var mGoogleSignInClient: GoogleSignInClient? = null

    internal var profileTracker: ProfileTracker? = null
    /**
     * Receives the outcome from RegistrationManager's callback and false on Twitter request
     * failures. It is written with postValue because the OkHttp callbacks run off the main thread.
     */
    private val _registrationLiveData = MutableLiveData<Boolean>()
    private val _errorUserLiveData = MutableLiveData<String>()
    /**
     * Holds the decoded picked image. It is set with setValue, so onActivityResult must run on the
     * main thread.
     */
    private val _imagePathHolder = MutableLiveData<Bitmap>()
    internal var isSkipAvailable = false

    /* for validation */
    var userEmail = ""
    /**
     * These form fields are copied in by makeValidation and read later by makeEmailAuthorization;
     * userEmail is also the key for the picture upload.
     */
    var userName = ""
    var userSename = ""
    var userPassword = ""
    var userPassword2 = ""

    /**
     * Does nothing when the Facebook SDK reports it isn't initialized. loginManager then stays
     * null, so handleFacebookClick becomes a no-op and no Facebook callback is registered.
     */
    private fun configureFacebook() {
        if (SocialNetworksHelper.isFacebookInitialized()) {
            callbackManager = CallbackManager.Factory.create()
            loginManager = LoginManager.getInstance()
            loginManager?.registerCallback(callbackManager, this)
        }
    }

    private fun configureGoogle(context: Context) {
        // Requests email, profile and id because the RC_SIGN_IN branch reads account.email,
        // givenName, familyName, photoUrl and id.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
            requestEmail().
            requestProfile()
            .requestId()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
    }

    /**
     * Percent-encodes with URLEncoder, which turns a space into "+" and "=" into "%3D". The catch
     * only runs if UTF-8 were unsupported, which Java rules out, so "" is returned only for empty
     * input.
     */
    private fun encodeUrl(url: String): String {
        var result = ""
        try {
            result = URLEncoder.encode(url, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()

        }

        return result
    }


    /**
     * Encrypts with the transformation from getAlgorithm under a fresh 128-bit key from
     * generateSecretKey on each call. The result is Base64 with DEFAULT flags, which inserts line
     * breaks. Empty input returns "" without creating a cipher.
     */
    private fun encrypt(baseString: String): String {
        var text = baseString
        if (TextUtils.isEmpty(text) ) {
            return ""
        }

        val rawKey = generateSecretKey()
        val key = generateSomeKey(rawKey!!)
        val cipher = Cipher.getInstance(getAlgorithm())
        // The IV length follows the cipher's block size, which is 16 bytes for AES.
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(cipher.blockSize)))
        val ecryptor = cipher.doFinal(text.toByteArray(Charset.forName("utf-8")))
        text = Base64.encodeToString(ecryptor, Base64.DEFAULT)
        return text
    }


    /**
     * Builds the OAuth 1.0 Authorization header for a Twitter call. The signed parameter string
     * must list pairs in alphabetical key order, which is why include_email comes first and
     * oauth_token sits between oauth_timestamp and oauth_version. include_email is signed because
     * makeAdditionalTwitterRequest sends it as a query parameter. Any exception yields "".
     */
    private fun generateHeader(method: String, url: String): String {
        var oauth_consumer_key = SollavoDataStore.getInstance().clientFeatures.twitterKeys.twitterKey
        var oauth_token = twitterToken

        // The nonce and timestamp are new on each call, so every header and its signature is
        // single-use; the timestamp is in whole seconds.
        val oauth_nonce = UUID.randomUUID().toString()
        val oauth_timestamp = (System.currentTimeMillis() / 1000L).toString()
        val oauth_signature_method = "HMAC-SHA1"
        val oauth_version = "1.0"


        var headerParams: String

        try {
            val builder = StringBuilder()
            builder.append("include_email=")
                    .append("true").append("&")

            builder.append("oauth_consumer_key=")
                    .append(oauth_consumer_key).append("&")

            builder.append("oauth_nonce=")
                    .append(oauth_nonce).append("&")
            builder.append("oauth_signature_method=")
                    .append(oauth_signature_method).append("&")
            builder.append("oauth_timestamp=")
                    .append(oauth_timestamp).append("&")
            // Before a Twitter session exists, oauth_token is left out of both the signed string
            // and the header.
            if (!TextUtils.isEmpty(oauth_token)) {
                builder.append("oauth_token=")
                        .append(oauth_token).append("&")
            }
            builder.append("oauth_version=").append(oauth_version)

            val signature = getSignature(method, url, builder.toString())  // Create the signature

            // Pair order in the header is free, unlike the signed string; only the values must
            // match what was signed.
            val values = java.lang.StringBuilder()
            values.append("OAuth ")
                    .append("oauth_consumer_key").append("=").append("\"")
                    .append(oauth_consumer_key).append("\",")

                    .append("oauth_signature_method").append("=").append("\"")
                    .append(oauth_signature_method).append("\",")

                    .append("oauth_timestamp").append("=").append("\"")
                    .append(oauth_timestamp).append("\"").append(",")


                    .append("oauth_nonce").append("=").append("\"")
                    .append(oauth_nonce).append("\"").append(",")

                    .append("oauth_version").append("=").append("\"")
                    .append(oauth_version).append("\"").append(",")

                    .append("oauth_signature").append("=").append("\"")
                    .append(signature).append("\"")
            if (!TextUtils.isEmpty(oauth_token)) {
                values.append(",oauth_token=\"")
                        .append(oauth_token).append("\"")
            }


            headerParams = values.toString()

        } catch (ex: Exception) {
            ex.printStackTrace()
            headerParams = ""
        }

        return headerParams
    }


    private fun generateSomeKey(rawKey: SecretKey): Key {
        val raw = rawKey.encoded
        return SecretKeySpec(raw, getAlgorithm())

    }

    /**
     * Joins AL, "/", GO, "/" and RITHM into the transformation "AES/CBC/PKCS5Padding" passed to
     * Cipher.getInstance and SecretKeySpec.
     */
    private fun getAlgorithm(): String {
        return AL + char + GO + char + RITHM
    }

    private val char: String
        get() {
            return "/"
        }


    /**
     * Computes the HMAC-SHA1 OAuth signature. The base string is METHOD&enc(url)&enc(params), so
     * params "a=1&b=2" appear as "a%3D1%26b%3D2" after the second "&". The key is enc(consumer
     * secret)&enc(token secret); a missing token secret gives a key that ends in "&".
     */
    private fun getSignature(method: String, url: String, params: String): String {

        var oauthSignature = ""
        var oauth_consumer_secret = SollavoDataStore.getInstance().clientFeatures.twitterKeys.twitterSecret
        var oauth_token_secret = twitterTokenSecret

        if (oauth_token_secret == null)
            oauth_token_secret = ""

        val baseString = java.lang.StringBuilder()
        baseString.append(method).append("&")
        baseString.append(encodeUrl(url))
        baseString.append("&").append(encodeUrl(params))

        println("Stirng for oauth_signature generation:" + baseString)

        val stringKey = java.lang.StringBuilder(encodeUrl(oauth_consumer_secret))

        stringKey.append("&").append(encodeUrl(oauth_token_secret))


        //We create the key to sign
        val secretKeySpecKey: Key = SecretKeySpec(stringKey.toString().toByteArray(Charset.forName("UTF-8")), "HmacSHA1")

        //We have to pss here the "raw", basic signature to sign from the basic string generated
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(secretKeySpecKey)
        // The HMAC covers the UTF-8 bytes of the whole base string, so every byte must match what
        // the server rebuilds from the request.
        val rawHMAC = mac.doFinal(baseString.toString().toByteArray(Charset.forName("UTF-8")))

        //Encode
        oauthSignature = Base64.encodeToString(rawHMAC, Base64.NO_WRAP)
        oauthSignature = oauthSignature.replace("\r\n", "")

        oauthSignature = encodeUrl(oauthSignature)    //as sent within the request, we need to encode the base64 value

        return oauthSignature
    }

    /**
     * Creates the Twitter client lazily under a lock on RegistrationActivity's class, checking
     * again inside the lock so two threads create at most one. If Twitter is unavailable and no
     * client exists, the !! throws NullPointerException, so onActivityResult checks availability
     * first.
     */
    private fun getTwitterAuthClient(): TwitterAuthClient {
        if (isLogiAvailableWithType(RegistrationRepository.LoginType.TWITTER) && twitterAuthClient == null) {
            synchronized(RegistrationActivity::class.java) {
                if (twitterAuthClient == null) {
                    twitterAuthClient = TwitterAuthClient()
                }
            }
        }
        return twitterAuthClient!!
    }

    /**
     * Availability comes only from clientFeaturesModel. Facebook and Google each need a non-empty
     * id, Twitter needs both key and secret, and email is always true; a null model makes all four
     * false.
     */
    private fun isLogiAvailableWithType(type: LoginType): Boolean {
        var isAvailable = false
        if (clientFeaturesModel != null) {
            when (type) {
                RegistrationRepository.LoginType.FACEBOOK -> isAvailable =
                        !TextUtils.isEmpty(clientFeaturesModel.facebookApplicationId)
                RegistrationRepository.LoginType.TWITTER -> isAvailable =
                        clientFeaturesModel.twitterKeys != null && !TextUtils
                            .isEmpty(clientFeaturesModel.twitterKeys.twitterKey) &&
                                !TextUtils.isEmpty(clientFeaturesModel.twitterKeys.twitterSecret)
                RegistrationRepository.LoginType.GOOGLE -> isAvailable =
                        !TextUtils.isEmpty(clientFeaturesModel.googleAppIdKey)
                RegistrationRepository.LoginType.EMAIL -> isAvailable = true
            }
        }
        return isAvailable
    }

    /**
     * Fetches the Twitter account's name, email and picture with a signed GET, then registers as
     * TWITTER. The header is signed over the URL without its query string, and include_email is
     * among the signed parameters to match the query added here. The !! on toHttpUrlOrNull throws
     * if the resource string isn't an http or https URL.
     */
    private fun makeAdditionalTwitterRequest() {

        val client = OkHttpClient.Builder()
            .build()

        val verifyCredentialsUrl = SollavoApplication.getAppContext().getString(R.string.twitter_verify_credentials_url)
        val httpBuilder = verifyCredentialsUrl
            .toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("include_email", "true")
            .build()

        val request = Request.Builder()
            .addHeader("User-Agent", "OAuth gem v0.4.4")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Authorization", generateHeader("GET", verifyCredentialsUrl))
            .addHeader("Host", "api.twitter.com")
            .url(httpBuilder)
            .build()

        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: FAILED", e)
                _registrationLiveData.postValue(false)
            }

            // The status code is not read, so any body is parsed as JSON. A body that isn't JSON
            // lands in the catch and posts false, a missing body posts nothing, and the SUCCESS
            // log is written in every case.
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                responseBody?.let {
                    val responseString = it.string()
                    responseString?.let {
                        val jsonObject = JSONObject()
                        try {
                            val responseJson = JSONObject(responseString)
                            val userName = responseJson.optString("name")

                            // Splits on runs of whitespace. "Ada King Lovelace" gives first "Ada"
                            // and last "King", dropping the third part. "Ada" gives last
                            // "unknown". An empty name splits to [""], so the first name is "".
                            val divideName = userName.split("\\s+".toRegex()).toTypedArray()

                            jsonObject.put(RegistrationRepository.JSON_FIELD_EMAIL, responseJson.optString("email"))
                            // The Twitter session token, not the account id, is sent as the token
                            // field.
                            jsonObject.put(JSON_FIELD_TOKEN, twitterToken)
                            jsonObject.put(JSON_FIELD_FIRST_NAME, if (divideName.isNotEmpty()) divideName[0] else "unknown")
                            jsonObject.put(JSON_FIELD_LAST_NAME, if (divideName.size > 1) divideName[1] else "unknown")
                            jsonObject.put(JSON_FIELD_PICTURE, responseJson.optString("profile_image_url"))

                            sendRegistrationRequest(RegistrationRepository.LoginType.TWITTER, jsonObject)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            _registrationLiveData.postValue(false)
                        }
                    }


                }
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: SUCCESS")
            }
        })
    }

    /**
     * With a picked image, uploads it keyed by userEmail and registers with the URL the upload
     * returns as its body. Without one, registers with the payload's picture field. Registration
     * always uses type "email" and forwards accountAction. On upload failure only a log entry is
     * written and registrationLiveData gets no value.
     */
    private fun sendAdditionalImage(arguments: JSONObject) {
        // The lambda holds registration back until the image URL is known and reads arguments only
        // at that point.
        val register = { imageUrl: String ->
            registrationManager.register("email",
                    arguments.optString(RegistrationRepository.JSON_FIELD_EMAIL),
                    arguments.optString(JSON_FIELD_TOKEN),
                    arguments.optString(JSON_FIELD_FIRST_NAME),
                    arguments.optString(JSON_FIELD_LAST_NAME),
                    imageUrl,
                    arguments.optString(RegistrationRepository.JSON_FIELD_ACCOUNT_ACTION),
                    {_registrationLiveData.postValue(it)})
        }
        imagePath?.let {
            FilesUploader(FilesUploader.Type.EMAIL_IMAGE, object : FilesUploader.OnResponseListener {
                override fun onFailure() {
                    Logger.logD("RegistrationRepository: FAILED to uploaded user profile image")
                }

                override fun onSuccess(response: Response) {
                    val imageUrl = response.body?.string() ?: ""
                    Logger.logD("RegistrationRepository: Image uploaded successfully")
                    register(imageUrl)
                }
            }).sendBitmap(it, userEmail)
        } ?: register(arguments.optString(JSON_FIELD_PICTURE))
    }

    /**
     * Maps the type to the provider string the server receives, then sends email through
     * sendAdditionalImage and all other types straight to RegistrationManager. Both
     * PreferenceSettings stores run as soon as the request is started, before any answer, so they
     * keep this payload whatever the outcome.
     */
    private fun sendRegistrationRequest(type: LoginType, arguments: JSONObject) {
        val sType: String = when(type) {
            LoginType.FACEBOOK -> "facebook"
            LoginType.TWITTER -> "twitter"
            LoginType.GOOGLE -> "google"
            LoginType.EMAIL -> "email"
        }
        Logger.logD("RegistrationActivity: Send Log In data with type $sType to server")
        if (type == LoginType.EMAIL) {
            sendAdditionalImage(arguments)
        } else
            registrationManager.register(sType,
                arguments.optString(JSON_FIELD_EMAIL),
                arguments.optString(JSON_FIELD_TOKEN),
                arguments.optString(JSON_FIELD_FIRST_NAME),
                arguments.optString(JSON_FIELD_LAST_NAME),
                arguments.optString(JSON_FIELD_PICTURE),
                {_registrationLiveData.postValue(it)})

        Logger.logD("RegistrationActivity: Store User data")
        // storeUser receives the full payload and storeEmailUser receives it with the token
        // blanked; makeEmailAuthorization reads the latter back for SIGN_IN.
        PreferenceSettings.getInstance().storeUser(arguments.toString())
        // a copy: the image upload still reads the token from arguments
        PreferenceSettings.getInstance().storeEmailUser(JSONObject(arguments.toString()).put(JSON_FIELD_TOKEN, "").toString())
    }

    /**
     * Returns "" for a valid address and a localized message otherwise; -1 means "no error" until
     * a resource id is chosen. Null and "" both get the empty-email message.
     */
    private fun validateEmail(email: String?): String {
        var result = -1
        if (email.isNullOrEmpty()) {
            result = R.string.email_cant_be_empty
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            result = R.string.email_not_valid
        }
        return if (result != -1) LocaleUtils.getInstance().getString(result) else ""
    }

    /**
     * Email is left out because it is always offered; only the three social buttons depend on
     * clientFeaturesModel.
     */
    fun checkForButtonsVisibility(): Map<LoginType, Boolean> {
        return mapOf(LoginType.FACEBOOK to isLogiAvailableWithType(LoginType.FACEBOOK),
        LoginType.GOOGLE to isLogiAvailableWithType(LoginType.GOOGLE),
        LoginType.TWITTER to isLogiAvailableWithType(LoginType.TWITTER))
    }

    fun checkForReadPermission(): Boolean {
        return ContextCompat.checkSelfPermission(SollavoApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Stops the profile tracker and cancels Twitter authorization, but only when the social SDKs
     * report a successful init and a tracker was set. It expects twitterAuthClient to exist
     * whenever Twitter is available, since the !! throws otherwise.
     */
    fun destroy() {
        if (SocialNetworksHelper.isSuccessInit()) {
            profileTracker?.let {
                it.stopTracking()
                if (isLogiAvailableWithType(LoginType.TWITTER))
                    twitterAuthClient!!.cancelAuthorize()
            }
        }
    }

    /**
     * Produces a new 128-bit AES key from SecureRandom on each call; nothing here keeps it.
     */
    fun generateSecretKey(): SecretKey? {
        val random = SecureRandom()
        val keyGen = KeyGenerator.getInstance(AL)
        keyGen?.init(128, random)
        return keyGen?.generateKey()
    }

    /**
     * Does nothing if configureFacebook skipped setup. The result comes back through the default
     * branch of onActivityResult into callbackManager, which then calls onSuccess, onCancel or
     * onError.
     */
    fun handleFacebookClick(activity: Activity) {
        loginManager?.run {
            logInWithReadPermissions(activity, listOf("email", "public_profile"))
        }
    }

    /**
     * Only PERMISSION_REQUEST_CODE counts. Returning true requires every entry to be granted, and
     * an empty grantResults array also returns true because the loop never runs.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) return false
            }
            return true
        }
        return false
    }

    /**
     * Goes through getTwitterAuthClient, so Twitter must be available. On success the token and
     * secret are stored before makeAdditionalTwitterRequest, which signs with them. A null session
     * or a failure only logs and leaves registrationLiveData untouched.
     */
    fun handleTwitterClick(activity: Activity) {
        getTwitterAuthClient().authorize(activity,
            object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
                override fun failure(exception: TwitterException?) {
                    Logger.logE("RegistrationActivity: failed to twitter authorize", exception)
                }

                override fun success(result: Result<TwitterSession>) {
                    val session = result.data


                    if (session != null) {
                        Log.d("RegistrationActivity", "TWITTER. Success authorization. Access token is " + session.userId.toString() + "\n")

                        twitterToken = session.authToken.token
                        twitterTokenSecret = session.authToken.secret
                        makeAdditionalTwitterRequest()
                    }
                }
            })
    }

    /**
     * SIGN_IN takes the payload saved by the last registration (names, picture, blanked token) and
     * overwrites token, email and accountAction. SIGN_UP builds a fresh payload from the fields
     * makeValidation filled, with an empty picture so an imagePath upload can supply it.
     * makeValidation must run first. Exceptions only print a stack trace and post no result.
     */
    fun makeEmailAuthorization() {

        var jsonObject = JSONObject()
        try {

            if (emailType == EmailType.SIGN_IN) {
                // For login the user data stored on the last registration request is reused
                jsonObject = PreferenceSettings.getInstance().emailUser

                jsonObject.put(RegistrationRepository.JSON_FIELD_TOKEN, userPassword)
                jsonObject.put(RegistrationRepository.JSON_FIELD_EMAIL, userEmail)
                jsonObject.put(RegistrationRepository.JSON_FIELD_ACCOUNT_ACTION, "login")
            } else {
                jsonObject.put(RegistrationRepository.JSON_FIELD_EMAIL, userEmail)
                jsonObject.put(RegistrationRepository.JSON_FIELD_TOKEN, userPassword)
                jsonObject.put(RegistrationRepository.JSON_FIELD_FIRST_NAME, userName)
                jsonObject.put(RegistrationRepository.JSON_FIELD_LAST_NAME, userSename)
                jsonObject.put(RegistrationRepository.JSON_FIELD_PICTURE, "")
                jsonObject.put(RegistrationRepository.JSON_FIELD_ACCOUNT_ACTION, "register")
            }
            sendRegistrationRequest(LoginType.EMAIL, jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Copies the inputs into the fields makeEmailAuthorization reads, then returns one message per
     * failing field; an empty map means all input is valid. Name, surname and repeat-password
     * checks run only for SIGN_UP, while email and password checks always run.
     */
    fun makeValidation(name: String, seName: String, email: String,
                                  password: String, repeatPassword: String): Map<ValidationResponse, String> {
        userName = name
        userSename = seName
        userEmail = email
        userPassword = password
        userPassword2 = repeatPassword

        val isSignUp = emailType == EmailType.SIGN_UP
        val errorMap = HashMap<ValidationResponse, String>()
        if (isSignUp) {
            if (TextUtils.isEmpty(userName))
                errorMap[ValidationResponse.USER_NAME] =
                    LocaleUtils.getInstance().getString(R.string.registration_error_name)

            if (TextUtils.isEmpty(userSename))
                errorMap[ValidationResponse.USER_SENAME] =
                    LocaleUtils.getInstance().getString(R.string.registration_error_sename)

            if (!TextUtils.equals(userPassword, userPassword2))
                errorMap[ValidationResponse.USER_REPEAT_PASS] =
                    LocaleUtils.getInstance().getString(R.string.registration_error_repeat_password)
        }

        val text = validateEmail(userEmail)
        if (!TextUtils.isEmpty(text))
            errorMap[ValidationResponse.USER_EMAIL] = text

        // A password must be 6 to 30 characters: "abc12" (5) gets the short message and 31
        // characters get the large one. The empty check comes first, so "" gets only the
        // missing-password message.
        if (TextUtils.isEmpty(userPassword))
            errorMap[ValidationResponse.USER_PASSWORD] =
                LocaleUtils.getInstance().getString(R.string.registration_error_password)
        else if (userPassword.length > MAX_PASS_LENGTH)
            errorMap[ValidationResponse.USER_PASSWORD] =
                LocaleUtils.getInstance().getString(R.string.registration_error_password_large)
        else if (userPassword.length < 6)
            errorMap[ValidationResponse.USER_PASSWORD] =
                LocaleUtils.getInstance().getString(R.string.registration_error_password_short)

        return errorMap
    }

    /**
     * Routes results by request code. resultCode is used only in the default branch; the image and
     * Google branches rely on data alone.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            IMAGE_RESULT -> if (data != null) {
                // imagePath is set before decoding, so sendAdditionalImage uploads this Uri even
                // if decoding fails; an Intent without a Uri makes the !! throw. decodeStream
                // returns null for content it can't decode, and observers of imagePathHolder then
                // receive null.
                imagePath = data.data!!
                val inputStream = SollavoApplication.getAppContext()
                    .contentResolver.openInputStream(imagePath!!)
                val image = BitmapFactory.decodeStream(inputStream)
                _imagePathHolder.value = image
                inputStream?.close()
                Logger.logD("RegistrationRepository: Image selected")
            }

            RC_SIGN_IN -> {
                // getResult throws ApiException for a failed or cancelled sign-in. That is logged
                // and ends the flow without posting to registrationLiveData.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    val account = task.getResult(ApiException::class.java)
                    if (account != null) {
                        val jsonObject = JSONObject()
                        try {
                            jsonObject.put(RegistrationRepository.JSON_FIELD_EMAIL, account.email)
                            // The Google account id serves as the token. photoUrl is stored as a
                            // Uri object that optString later reads as its string form; a null
                            // photoUrl removes the key, so picture reads as "".
                            jsonObject.put(RegistrationRepository.JSON_FIELD_TOKEN, account.id)
                            jsonObject.put(RegistrationRepository.JSON_FIELD_FIRST_NAME, account.givenName)
                            jsonObject.put(RegistrationRepository.JSON_FIELD_LAST_NAME, account.familyName)
                            jsonObject.put(RegistrationRepository.JSON_FIELD_PICTURE, account.photoUrl)

                            sendRegistrationRequest(LoginType.GOOGLE, jsonObject)
                        } catch (e: JSONException) {
                            Logger.logE("RegistrationActivity: cannot put google data to JSON", e)
                        }

                    }
                } catch (e: ApiException) {
                    Logger.logE("RegistrationActivity: Cannot get Google SignIn Account", e)
                }

            }

            else -> {
                // Every other code goes to Facebook's callbackManager first, then to the Twitter
                // client only when its own request code matches.
                callbackManager?.onActivityResult(requestCode, resultCode, data)
                if (isLogiAvailableWithType(RegistrationRepository.LoginType.TWITTER))
                    if (requestCode == getTwitterAuthClient().requestCode) {
                        getTwitterAuthClient().onActivityResult(requestCode, resultCode, data)
                    }


                twitterLoginButton?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Cancel and error only log; registrationLiveData receives nothing on either path.
     */
    override fun onCancel() {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Cancel authorization")
    }

    override fun onError(error: FacebookException?) {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Authorization error", error)
    }

    /**
     * Must run before handleFacebookClick or a Google sign-in, since it creates loginManager and
     * mGoogleSignInClient; the Twitter client is created on demand.
     */
    fun setupSocialNetworks(context: Context) {
        configureFacebook()
        configureGoogle(context)
    }

    /**
     * Requests Graph fields named like the JSON_FIELD constants, so sendRegistrationRequest reads
     * first_name, last_name and email from the response directly. The token is added and the
     * picture object is reduced to its data.url string. A missing picture throws inside the try,
     * which is logged, and registration still proceeds.
     */
    override fun onSuccess(result: LoginResult?) {
        if (result != null) {
            val request = GraphRequest.newMeRequest(result.accessToken) { jsonResult, response ->
                Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Graph request onComplete. GraphObject: " + jsonResult)
                val accessToken = response.request.accessToken
                // The !! throws if the response's request carries no access token; an empty token
                // only logs, and nothing is sent.
                val userAccessToken: String = accessToken!!.getToken()
                Logger.logD("RegistrationActivity: Success authorization.\n\n")
                if (!TextUtils.isEmpty(userAccessToken)) {
                    try {
                        jsonResult.put(RegistrationRepository.JSON_FIELD_TOKEN, userAccessToken)
                        val obj = jsonResult.optJSONObject(RegistrationRepository.JSON_FIELD_PICTURE)
                        jsonResult.put(RegistrationRepository.JSON_FIELD_PICTURE, obj.optJSONObject("data").optString("url"))
                    } catch (e: Exception) {
                        Logger.logE("RegistrationActivity:Cannot put token", e)
                    }

                    sendRegistrationRequest(LoginType.FACEBOOK, jsonResult)
                } else {
                    Logger.logE("RegistrationActivity: Facebook login: GraphRequest User's token is empty. Cannot continue")
                }
            }
            val parameters = Bundle()
            parameters.putString("fields", "id, first_name, last_name, picture, email")
            request.parameters = parameters
            request.executeAsync()
        }
    }

    val errorUserLiveData: LiveData<String>
        get() = _errorUserLiveData

    val registrationLiveData: LiveData<Boolean>
        get() = _registrationLiveData

    val imagePathHolder: LiveData<Bitmap>
        get() = _imagePathHolder

    /**
     * Returns the current type, which equals newType after the call.
     */
    fun setEmailLoginTypeChanged(newType: EmailType): EmailType {
        if (emailType != newType)
            emailType = newType
        return emailType
    }

    fun setSkipAvailalbe(isAvailable: Boolean) {
        isSkipAvailable = isAvailable
    }

    companion object {
        /**
         * These codes must stay distinct so the when in onActivityResult can route them; any other
         * code falls through to the Facebook and Twitter handlers.
         */
        const val RC_SIGN_IN = 158
        const val IMAGE_RESULT = 159
        const val PERMISSION_REQUEST_CODE = 160

        /**
         * Key names shared by every provider's payload and by the stored user data; Facebook's
         * Graph fields use the same names.
         */
        const val JSON_FIELD_EMAIL = "email"
        const val JSON_FIELD_TOKEN = "token"
        const val JSON_FIELD_FIRST_NAME = "first_name"
        const val JSON_FIELD_LAST_NAME = "last_name"
        const val JSON_FIELD_PICTURE = "picture"
        const val JSON_FIELD_ACCOUNT_ACTION = "accountAction"

        /**
         * Upper password bound checked in makeValidation; the lower bound of 6 is written inline
         * there.
         */
        const val MAX_PASS_LENGTH = 30
        /**
         * getAlgorithm joins AL, GO and RITHM, while AL alone names the KeyGenerator algorithm.
         */
        const val AL = "AES"

        const val RITHM = "PKCS5Padding"
        const val GO = "CBC"
    }
}
