/*
 * Immutable settings record whose nested Builder fills any field left unset with an empty string.
 */
package com.garnovik

data class GarnoVikConfig(
    val apiKey: String? = "",
    val clientId: String = "",
    val applicationId: String = "",
    val appPackageName: String = "",
    val applicationVersion: String = ""
) {

    /**
     * apiKey can be given only through the constructor. Each setter returns the builder through
     * apply so calls can be chained before build.
     */
    class Builder(private val apiKey: String? = "") {
        private var clientId: String = ""
        private var applicationId: String = ""
        private var appPackageName: String = ""
        private var applicationVersion: String = ""

        fun setClientId(clientId: String) = apply { this.clientId = clientId }

        fun setApplicationId(appId: String) = apply { this.applicationId = appId }

        fun setPackageName(packageName: String) = apply { this.appPackageName = packageName }

        fun setApplicationVersion(version: String) = apply { this.applicationVersion = version }

        fun build() = GarnoVikConfig(apiKey, clientId, applicationId, appPackageName, applicationVersion)
    }
}
