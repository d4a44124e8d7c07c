/*
 * Tests the tic-tac-toe screen and the play reminder under Robolectric, whose main looper runs
 * nothing until a test advances it. Each game test builds GamesActivity from the intent that the
 * main screen's games item records, and opens the first game. It then clicks cells and advances
 * simulated time so that the computer's answer runs. Cells come from RecyclerView view holders, so
 * every lookup lays the window out first, and marks are compared by drawable resource id. The
 * reminder test uses reflection to fire the dialog without waiting for its timer.
 */
package com.sollavo.v2

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.ServerTest
import com.sollavo.v2.activities.GamesActivity
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.dialogs.game.GameReminderDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * The games, from the main screen's menu: tic-tac-toe against the computer, and the reminder to play.
 */
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class GamesTest : ServerTest() {

    private lateinit var games: GamesActivity

    /**
     * Runs the main-looper tasks that are due, so posted adapter changes land, then lays the
     * window out at exactly 1080 by 2400 pixels: 360dp by 800dp at xxhdpi's factor of 3.
     */
    private fun layOut() {
        ShadowLooper.idleMainLooper()
        games.window.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 2400)
        }
    }

    private fun <T : View> view(id: Int): T = games.findViewById(id)

    /**
     * The menu click only records an intent, and building GamesActivity from it passes on whatever
     * MainActivity put in it. The second layout makes the board's cells exist.
     */
    private fun openTicTacToe() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menuGames)
        games = Robolectric.buildActivity(GamesActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
        layOut()
        view<RecyclerView>(R.id.gamesList).getChildAt(0).performClick()
        layOut()
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, and the !!
     * turns that into a NullPointerException.
     */
    private fun cell(position: Int): View {
        layOut()
        return view<RecyclerView>(R.id.gameField).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun mark(position: Int) = shadowOf(cell(position).findViewById<ImageView>(R.id.imageType).drawable).createdFromResId

    private fun tap(position: Int) = cell(position).findViewById<View>(R.id.gameTypeCard).performClick()

    // the user's moves, each answered by the computer after its thought
    private fun play(vararg positions: Int) = positions.forEach {
        tap(it)
        // One simulated second runs every main-looper task due within it, the computer's delayed
        // move among them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    private fun start() {
        view<View>(R.id.startGame).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    private fun winnerDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theGamesListOpensTicTacToeAndCrossBeatsTheComputer() {
        openTicTacToe()
        assertEquals("Start", view<TextView>(R.id.startGame).text.toString())
        // The default board is 3 by 3, with its cells numbered row by row from 0, and the user
        // plays cross.
        assertEquals(9, view<RecyclerView>(R.id.gameField).adapter!!.itemCount)
        start()
        play(0)
        assertEquals(R.drawable.game_cross, mark(0))
        assertEquals(R.drawable.game_nought, mark(4))
        // After 0, 8, 6 and 3, cross holds 0, 3 and 6: the left column.
        play(8, 6, 3)
        val dialog = winnerDialog()
        assertEquals("The winner is: Cross", message(dialog))

        // Accepting the result clears all nine cells and leaves Start invisible.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.INVISIBLE, view<View>(R.id.startGame).visibility)
        assertEquals((0 until 9).map { android.R.color.transparent }, (0 until 9).map { mark(it) })
    }

    @Test
    fun aTakenCellIsRefusedAndTheComputerWins() {
        openTicTacToe()
        start()
        // Cross takes cell 1, and the computer has not answered yet when cell 5 is tapped.
        tap(1)
        // the board takes no taps while the computer thinks
        tap(5)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(android.R.color.transparent, mark(5))
        // Cell 4 holds the computer's nought, so this tap only raises the refusal toast.
        play(4)
        assertEquals("Can not make this movement", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.game_nought, mark(4))
        play(2, 3)
        assertEquals("The winner is: Nought", message(winnerDialog()))
        // After a computer win Start shows again, unlike after the accepted cross win in the first
        // test.
        assertEquals(View.VISIBLE, view<View>(R.id.startGame).visibility)
    }

    @Test
    fun aFullBoardWithoutALineIsADraw() {
        openTicTacToe()
        start()
        // Five crosses and the computer's four answers fill all nine cells with no line.
        play(4, 8, 1, 3, 6)
        assertEquals("The winner is: friendship", message(winnerDialog()))
    }

    @Test
    fun playingNoughtOnABiggerBoardLetsTheComputerStart() {
        openTicTacToe()
        // Choosing nought gives cross and the first move to the computer; the second board type
        // has 16 cells, 4 by 4.
        view<View>(R.id.nought).performClick()
        view<RecyclerView>(R.id.gameTypesList).getChildAt(1).performClick()
        assertEquals(16, view<RecyclerView>(R.id.gameField).adapter!!.itemCount)
        start()
        // Position 10 is row 2, column 2, counted from 0: 2 × 4 + 2.
        assertEquals(R.drawable.game_cross, mark(10))
        play(0)
        assertEquals(R.drawable.game_nought, mark(0))
        assertEquals(2, (0 until 16).count { mark(it) == R.drawable.game_cross })
    }

    @Test
    fun theReminderAsksAfterFiveMinutesUntilTheUserSaysNever() {
        // An empty JSON object has no canAsk key, and under it the reminder starts its timer, as
        // asserted below.
        PreferenceSettings.getInstance().setAskToPlay("{}")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val reminder = MainActivity::class.java.getDeclaredField("gameReminder").apply { isAccessible = true }.get(controller.get()) as GameReminderDialog
        val timer = GameReminderDialog::class.java.getDeclaredField("gameTimer").apply { isAccessible = true }
        assertNotNull(timer.get(reminder))
        // Running the tasks due now shows nothing, so the reminder does not ask as soon as the
        // main screen starts.
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())

        // what the timer runs once five minutes have passed
        val fire = GameReminderDialog::class.java.getDeclaredMethod("showDialog").apply { isAccessible = true }
        fire.invoke(reminder)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Take a break and play a game?", (ask.findViewById<TextView>(androidx.appcompat.R.id.alertTitle))!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(GamesActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        // When asked again, No stores canAsk as false.
        fire.invoke(reminder)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(JSONObject(PreferenceSettings.getInstance().askToPlay()).getBoolean("canAsk"))
        // Destroying the main screen clears the reminder's timer.
        controller.destroy()
        assertNull(timer.get(reminder))

        // A new main screen, with canAsk false stored, makes its reminder without a timer.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(timer.get(MainActivity::class.java.getDeclaredField("gameReminder").apply { isAccessible = true }.get(again.get())))
    }
}
