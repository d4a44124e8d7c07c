/*
 * Extension helpers that copy loosely typed values into an Android Bundle, picking the typed put
 * method from each value's runtime type. putMap walks a map and passes each entry, except two
 * reserved keys, through putAny.
 */
package com.sollavo.v2.extension

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import java.io.Serializable

fun Bundle.putAny(key: String, value: Any?) {
    // Branches are tried top to bottom, so a Serializable value is stored with putSerializable
    // even when a later branch would also match. Bundle is tested before Parcelable because a
    // Bundle is itself Parcelable. Null and types with no branch are dropped without error.
    when (value) {
        is Serializable -> this.putSerializable(key, value)
        is Bundle -> if (key.isNotEmpty()) this.putBundle(key, value) else this.putAll(value)
        is Parcelable -> this.putParcelable(key, value)
        is Int -> this.putInt(key, value)
        is IntArray -> this.putIntArray(key, value)
        is Long -> this.putLong(key, value)
        is LongArray -> this.putLongArray(key, value)
        is String -> this.putString(key, value)
        is Double -> this.putDouble(key, value)
        is DoubleArray -> this.putDoubleArray(key, value)
        is Float -> this.putFloat(key, value)
        is FloatArray -> this.putFloatArray(key, value)
        is Byte -> this.putByte(key, value)
        is ByteArray -> this.putByteArray(key, value)
        is Char -> this.putChar(key, value)
        is CharArray -> this.putCharArray(key, value)
        is IBinder -> this.putBinder(key, value)
        is Short -> this.putShort(key, value)
        is ShortArray -> this.putShortArray(key, value)
        is Size -> this.putSize(key, value)
        is SizeF -> this.putSizeF(key, value)
        is Boolean -> this.putBoolean(key, value)
        is BooleanArray -> this.putBooleanArray(key, value)
    }
}

fun Bundle.putMap(map: Map<String, Any?>) {
    map.entries.forEach {
        // Entries under these two keys are never copied into the bundle.
        if (!arrayOf("SOLLAVO_INTENT_ACTION", "SOLLAVO_INTENT_FLAGS").contains(it.key)) {
            putAny(key = it.key, value = it.value)
        }
    }
}
