/*
 * Resolves "::"-prefixed keys through a LocalizationString and applies them to a TextView's hint
 * and text. It keeps each key in a view tag so the view can be localized again. It also shows a
 * two-button dialog that reports either click to one callback.
 */
package com.bralevio.rc.games.extension

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.rc.games.R
import com.bralevio.rc.games.utils.LocalizationString

fun CharSequence.localise(localizationFile: LocalizationString): String {
    return localise(localizationFile, null)
}

fun CharSequence.localise(localizationFile: LocalizationString, fallback: String?): String {
    return if (startsWith("::")) {
        val string = localizationFile.getLocalizedString(toString())
        // A result that still starts with "::" means the key was not resolved, so the fallback or
        // the key itself is returned.
        if (string.startsWith("::")) fallback ?: toString() else string
    } else {
        fallback ?: this.toString()
    }
}

fun TextView.localize(localizationFile: LocalizationString) {
    hint?.takeIf { it.isNotEmpty() }?.let {
        (if (it.startsWith("::")) {
            setTag(R.string.hintTag, it)
            it
        } else {
            // Once the hint is localized it no longer holds the key, so the key saved in the tag
            // is used instead.
            getTag(R.string.hintTag) as? String ?: it
        }).localise(localizationFile).takeIf { it.isNotEmpty() }?.also {
            setHint(it)
        }
    }
    text?.takeIf { it.isNotEmpty() }?.let {
        (if (it.startsWith("::")) {
            setTag(R.string.textTag, it)
            it
        } else {
            (getTag(R.string.textTag) as? String) ?: it
        }).localise(localizationFile).takeIf { it.isNotEmpty() }?.also {
            setText(it)
        }
    }
}

fun AlertDialog.Builder.showWinnerDialog(
    title: String = "",
    message: String = "",
    positiveTitle: String = "",
    negativeTitle: String = "",
    completion: (Int) -> Unit
) {
    // Both buttons pass the dialog's which value, so completion can tell them apart: -1 for
    // positive, -2 for negative.
    this.setTitle(title).setMessage(message).setPositiveButton(positiveTitle) { _, click ->
        completion(click)
    }.setNegativeButton(negativeTitle) { _, click ->
        completion(click)
    }.show()
}
