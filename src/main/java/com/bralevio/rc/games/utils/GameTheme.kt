package com.bralevio.rc.games.utils

import androidx.annotation.ColorRes
import androidx.annotation.StyleRes

/**
 * The colours of a game screen and the style of its dialogs.
 */
class GameTheme(
	@ColorRes private val fieldColor: Int,
	@ColorRes private val backgroundColor: Int,
	@StyleRes private val dialogStyle: Int
) {

	/**
	 * Returns a colour resource id, not a colour value.
	 */
	fun obtainFiledColor() = fieldColor

	fun obtainBackgroundColor() = backgroundColor

	fun requestDialogStyle() = dialogStyle
}
