/*
 * Reads the current UI mode type from the system UiModeManager and checks whether it is the car
 * type.
 */
package com.sollavo.core.utils.car

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.sollavo.core.utils.SollavoApplication

/**
 * Whether the app runs in a car.
 */
object CarHelper {

    fun isFeatureAvailable(): Boolean {
        // Needs SollavoApplication.onCreate to have run, because that supplies the context.
        val uiModeManager = SollavoApplication.getAppContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
    }
}
