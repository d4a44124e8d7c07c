/*
 * Checks GameLocalization against its raw strings inside a Robolectric activity. Keys starting
 * with "::" are translated, while unknown keys and plain text come back unchanged; localise
 * returns its fallback for both. localize on a TextView keeps the original key in a tag, so a
 * second call translates from the key. showWinnerDialog passes the pressed button's id to its
 * callback.
 */
package com.bralevio.rc.games

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.rc.games.extension.localise
import com.bralevio.rc.games.extension.localize
import com.bralevio.rc.games.extension.showWinnerDialog
import com.bralevio.rc.games.utils.GameLocalization
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GameLocalizationTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity and
	 * localization.
	 */
	private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
	private val localization = GameLocalization(activity)

	@Test
	fun keysAreTranslatedFromTheRawFile() {
		assertEquals("Start", localization.getLocalizedString("::start_title"))
		assertEquals("::no_such_key", localization.getLocalizedString("::no_such_key"))
		assertEquals("plain text", localization.getLocalizedString("plain text"))
		assertEquals("Cross", "::cross_title".localise(localization))
		// Without a fallback, localise returns the key itself; with one, it returns the fallback,
		// even for text that is not a key.
		assertEquals("fallback", "::no_such_key".localise(localization, "fallback"))
		assertEquals("::no_such_key", "::no_such_key".localise(localization))
		assertEquals("fallback", "plain".localise(localization, "fallback"))
	}

	@Test
	fun aTextViewIsLocalizedAgainFromItsSavedKeys() {
		val view = TextView(activity)
		view.hint = "::choose_player_title"
		view.text = "::nought_title"
		view.localize(localization)
		assertEquals("Choose your player", view.hint.toString())
		assertEquals("Nought", view.text.toString())
		// Text set after the first call is replaced, because the key saved under textTag wins over
		// the current text.
		view.text = "stale"
		view.localize(localization)
		assertEquals("Nought", view.text.toString())
		assertEquals("::nought_title", view.getTag(R.string.textTag))
	}

	@Test
	fun theWinnerDialogReportsTheButtonPressed() {
		val clicks = mutableListOf<Int>()
		AlertDialog.Builder(activity).showWinnerDialog(
			title = "Game over", message = "The winner is: Cross",
			positiveTitle = "Play again", negativeTitle = "Close"
		) { clicks.add(it) }
		val dialog = ShadowDialog.getLatestDialog() as AlertDialog
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		// The dialog delivers button clicks as a message on the main looper, so the looper is run
		// before the check.
		ShadowLooper.idleMainLooper()
		assertEquals(listOf(DialogInterface.BUTTON_POSITIVE), clicks)
	}
}
