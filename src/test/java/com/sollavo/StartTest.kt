/*
 * The first test starts SplashActivity, checks that the activity it launches is MainActivity, and
 * builds that activity from the launch intent. It lays out the window at 1080×1920 until the home
 * list has more than one child, prints the visible texts, saves a drawing of the window to
 * target/start.png, and checks the texts and one pixel. The second test fetches the client
 * features itself and opens MainActivity. It taps the first tile with a show and expects a play
 * intent for that show's stream. It then presses the mini player's play button and expects a play
 * intent for the current show.
 */
package com.sollavo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.Constants
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start, and the start command (README): the launcher fetches the client features from
 * the server stand-in and opens the main screen, whose visible texts are printed and whose picture
 * goes to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : ServerTest() {

    /**
     * Collects texts depth-first in child order. A hidden or gone view is skipped along with
     * everything under it, so a visible TextView inside a hidden parent is left out; blank texts
     * are skipped too.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun theAppStartsOnTheHomeFeed() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // nextStartedActivity is removed from the queue when read, so await returns the first
        // launch seen.
        val main = await { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, main.component!!.className)

        // Built from the very intent the splash started, extras included.
        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.homeList)
        val root = activity.window.decorView
        // Robolectric lays out nothing by itself here, so each pass measures and lays out the
        // window by hand until the list has more than one child.
        await {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            list.childCount.takeIf { it > 1 }
        }
        val shown = texts(root)
        println("Visible texts:\n" + shown.joinToString("\n"))
        assertTrue(shown.isNotEmpty())

        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The target directory must already exist, or opening the output stream throws.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The current show's name is read from the store rather than written into the test.
        assertTrue(shown.containsAll(listOf("Latest Podcasts", "Rock Talk: Episode 12", SollavoDataStore.getInstance().currentShow.name)))
        // the hero's image, which can't be had, is the tiles' plain placeholder
        assertEquals(0xFF3F51B5.toInt(), picture.getPixel(540, 100))
    }

    @Test
    fun aTilePlaysItsShowAndTheMiniPlayerPlaysTheLiveShow() {
        // Without the splash, the features are fetched here, and the test waits until the store
        // holds them before opening MainActivity.
        SollavoDataStore.getInstance().fetchClientFeatures()
        await { SollavoDataStore.getInstance().clientFeatures }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val app = RuntimeEnvironment.getApplication()
        val list = activity.findViewById<RecyclerView>(R.id.homeList)
        // Waits until the adapter holds more than one item.
        await { list.measure(1080, 1920); list.layout(0, 0, 1080, 1920); list.adapter?.takeIf { it.itemCount > 1 } }
        val podcast = SollavoDataStore.getInstance().tilesFeed.getFilledSections().flatMap { it.relatedTiles }.first { it.show != null }
        activity.onTileClick(podcast, 0, null)
        // Pending main-looper work runs on each pass, and the first service started after the tap
        // must be the play request for that tile's show.
        val play = await { ShadowLooper.idleMainLooper(); shadowOf(app).nextStartedService }
        assertEquals(Constants.ACTION_PLAY, play.action)
        assertEquals(podcast.show.streamUrl, play.getStringExtra(Constants.STREAM_URL_KEY))

        // Waits until the store knows its current show before pressing play.
        await { SollavoDataStore.getInstance().currentShow }
        activity.findViewById<View>(R.id.miniPlayerPlay).performClick()
        // the tile's show stops first
        val live = await { ShadowLooper.idleMainLooper(); shadowOf(app).nextStartedService?.takeIf { it.action == Constants.ACTION_PLAY } }
        // Started services that are not a play are read and skipped until a play arrives, whose
        // stream must be the current show's.
        assertEquals(SollavoDataStore.getInstance().currentShow.streamUrl, live.getStringExtra(Constants.STREAM_URL_KEY))
    }
}
