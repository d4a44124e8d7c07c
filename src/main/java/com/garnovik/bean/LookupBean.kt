/*
 * Holds one key/value string pair; @Keep keeps it through code shrinking.
 */
package com.garnovik.bean

import androidx.annotation.Keep

@Keep
data class LookupBean(
    var key: String? = "",
    val value: String? = ""
)
