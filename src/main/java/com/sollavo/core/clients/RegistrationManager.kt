/*
 * Builds a JSON account from the sign-in details and sends it with RegistrationRequest. The caller
 * hears only true or false. A refusal is logged together with the reply content. The shorter
 * overload passes an empty accountAction, which keeps that key out of the request.
 */
package com.sollavo.core.clients

import com.sollavo.core.models.Model
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.RegistrationRequest
import com.sollavo.core.utils.Logger
import org.json.JSONObject

/**
 * Sends an account signed in by email or a social network to the app's server; the callback hears
 * on the main thread whether the server took it.
 */
class RegistrationManager {

    fun register(type: String, email: String, token: String, firstName: String, lastName: String,
                 picture: String, callback: (Boolean) -> Unit) =
        register(type, email, token, firstName, lastName, picture, "", callback)

    fun register(type: String, email: String, token: String, firstName: String, lastName: String,
                 picture: String, accountAction: String, callback: (Boolean) -> Unit) {
        val account = JSONObject()
            .put("type", type)
            .put("email", email)
            .put("token", token)
            .put("first_name", firstName)
            .put("last_name", lastName)
            .put("picture", picture)
        // An empty action is left out instead of being sent as an empty string, so a call through
        // the shorter overload carries no accountAction key.
        if (accountAction.isNotEmpty()) account.put("accountAction", accountAction)
        RegistrationRequest(account).send(object : ModelRequest.ResponseHandler {
            override fun onFailure(request: ModelRequest?, error: Throwable?, content: String?) {
                // The reply content is logged because the callback passes on only false.
                Logger.logE("RegistrationManager: the server refused the $type account: $content", error)
                callback(false)
            }

            override fun onSuccess(request: ModelRequest?, model: Model?) = callback(true)
        })
    }
}
