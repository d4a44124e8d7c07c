/*
 * Binds the record screen's views to RecordVoicePresenter and carries out its callbacks. Taps,
 * marker drags, permission results, Up and Back all go to the presenter. The presenter answers
 * through the RecordVoiceListener methods, which set the button state, hints, markers, time and
 * toasts. The button state also decides which controls show. onStop and onDestroy pass the
 * lifecycle on to the presenter.
 */
package com.sollavo.v2.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.google.android.material.button.MaterialButton
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.v2.presenters.RecordVoicePresenter
import com.sollavo.v2.view.visualizer.EditMarkerView
import com.sollavo.v2.view.visualizer.RecordButton
import com.sollavo.v2.view.visualizer.RecordButton.RecordState
import com.sollavo.v2.view.visualizer.VisualizerView

/**
 * The voice message screen: records a message, plays it, trims it with two markers and sends it
 * with a text. The presenter does the work; this screen shows what it says, on the main thread.
 */
class RecordVoiceActivity : AppCompatActivity(), RecordVoicePresenter.RecordVoiceListener {

    private lateinit var presenter: RecordVoicePresenter
    private lateinit var header: TextView
    private lateinit var timeText: TextView
    private lateinit var visualizer: VisualizerView
    private lateinit var leftMarker: EditMarkerView
    private lateinit var rightMarker: EditMarkerView
    private lateinit var recordButton: RecordButton
    private lateinit var hints: List<TextView>
    private lateinit var playRevertButton: ImageButton
    private lateinit var editApplyButton: ImageButton
    private lateinit var sendButton: MaterialButton

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_voice)
        title = getString(R.string.record_voice_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        header = findViewById(R.id.record_header)
        timeText = findViewById(R.id.record_time)
        visualizer = findViewById(R.id.record_visualizer)
        leftMarker = findViewById(R.id.record_left_marker)
        rightMarker = findViewById(R.id.record_right_marker)
        recordButton = findViewById(R.id.record_button)
        playRevertButton = findViewById(R.id.record_play_revert)
        editApplyButton = findViewById(R.id.record_edit_apply)
        sendButton = findViewById(R.id.record_send)
        // the presenter picks each caption by the view's tag
        hints = listOf(header, findViewById(R.id.record_button_hint), findViewById(R.id.record_play_revert_hint), findViewById(R.id.record_edit_apply_hint))
        // The tags are the indexes 0 to 3: header, record hint, play/revert hint and edit/apply
        // hint. playRevertCallback and applyEditCallback write to hints[2] and hints[3] by the
        // same order.
        hints.forEachIndexed { tag, view -> view.tag = tag }

        // The visualizer and markers are attached before any listener can reach the presenter.
        presenter = RecordVoicePresenter(this)
        presenter.attachVisualizer(visualizer)
        presenter.attachEditSelectors(leftMarker, rightMarker)
        presenter.translateTitle(sendButton)
        // The click passes the state from before the tap, and the presenter decides the next one.
        recordButton.setOnClickListener { presenter.handleRecordButtonClick(recordButton.state) }
        playRevertButton.setOnClickListener { presenter.handlePlayRevertButton() }
        editApplyButton.setOnClickListener { presenter.handleEditApplyButton() }
        sendButton.setOnClickListener { presenter.openMessageDialog() }
        // Only down and move reach the presenter, with the raw screen x. Up is ignored. Returning
        // true keeps the gesture's later events coming to this marker.
        val dragMarker = View.OnTouchListener { marker, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> presenter.startEditRecord(marker as EditMarkerView, event.rawX)
                MotionEvent.ACTION_MOVE -> presenter.moveEditRecord(marker as EditMarkerView, event.rawX)
            }
            true
        }
        leftMarker.setOnTouchListener(dragMarker)
        rightMarker.setOnTouchListener(dragMarker)
        // The screen starts with the markers hidden, the time empty and the state INITIAL, the
        // same as after a revert.
        revertToInitial()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The spread copies the array into an Array<String> for the presenter.
        presenter.handlePermissionsResponse(requestCode, arrayOf(*permissions), grantResults)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up and Back take the same path, and Back never calls super, so only closePage
            // finishes the screen.
            presenter.handleHomeButtonClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        presenter.handleHomeButtonClick()
    }

    override fun onStop() {
        // isFinishing tells the presenter whether this stop ends the screen or just sends it to
        // the background.
        presenter.stop(isFinishing)
        super.onStop()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun getButtonState(): RecordState = recordButton.state

    /**
     * runOnUiThread runs at once on the main thread and posts the work from any other thread.
     */
    override fun setButtonState(state: RecordState) = runOnUiThread {
        recordButton.state = state
        hints.forEach { presenter.setRecordHint(it, state) }
        val paused = state == RecordState.RECORD_PAUSED
        // RECORD_PAUSED, PAUSED_EDIT and PLAYING_EDIT show both control groups. Every other state
        // makes them INVISIBLE, which keeps their space in the layout.
        val controls = if (paused || state == RecordState.PAUSED_EDIT || state == RecordState.PLAYING_EDIT) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.record_play_revert_group).visibility = controls
        findViewById<View>(R.id.record_edit_apply_group).visibility = controls
        // Send shows only in RECORD_PAUSED.
        sendButton.visibility = if (paused) View.VISIBLE else View.INVISIBLE
    }

    /**
     * id 1 is the left marker and any other id the right. The x is stored as text in
     * contentDescription.
     */
    override fun updateAmplitudeSelector(xPos: Float, id: Int) {
        (if (id == 1) leftMarker else rightMarker).contentDescription = xPos.toString()
    }

    override fun callPermissionsRequest(permissions: Array<String>, requestCode: Int) {
        requestPermissions(permissions, requestCode)
    }

    /**
     * Index 2 is the play/revert hint set up in onCreate.
     */
    override fun playRevertCallback(source: Int, caption: String) = runOnUiThread {
        playRevertButton.setImageResource(source)
        hints[2].text = caption
    }

    /**
     * Unlike playRevertCallback, this does not switch to the main thread, so it must be called
     * there. isApplyState is not used.
     */
    override fun applyEditCallback(source: Int, caption: String, isApplyState: Boolean) {
        editApplyButton.setImageResource(source)
        hints[3].text = caption
    }

    override fun showToast(message: String, isLong: Boolean) = runOnUiThread {
        Toast.makeText(this, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    override fun getViewActivity(): Activity = this

    override fun displayRecordAmplitude() = showMarkers(View.INVISIBLE)

    override fun revertToInitial() = runOnUiThread {
        showMarkers(View.INVISIBLE)
        timeText.text = ""
        setButtonState(RecordState.INITIAL)
    }

    /**
     * This sets the view directly, so it must be called on the main thread.
     */
    override fun updateTimeText(timeText: String) {
        this.timeText.text = timeText
    }

    /**
     * The screen counts as live only while it is neither finishing nor destroyed.
     */
    override fun isLiveActivity() = !isFinishing && !isDestroyed

    /**
     * The markers start at the two ends of the visualizer. The left one sits at x 0, and the right
     * one at the visualizer's width minus its own: with a 1000 px visualizer and a 40 px marker, x
     * is 960.
     */
    override fun showCutScreen() {
        leftMarker.x = 0f
        rightMarker.x = (visualizer.width - rightMarker.width).toFloat()
        showMarkers(View.VISIBLE)
    }

    private fun showMarkers(visibility: Int) {
        leftMarker.visibility = visibility
        rightMarker.visibility = visibility
    }

    override fun permissionsGranted(granted: Boolean) {
        // A granted permission goes straight to RECORDING. A denial shows a short toast and leaves
        // the state as it is.
        if (granted) setButtonState(RecordState.RECORDING)
        else showToast(getString(R.string.record_permission_denied), false)
    }

    override fun stopPlayer() = PlaybackServiceHelper.stop(this, false)

    override fun onSuccessUpload() {}

    /**
     * A failed upload returns to RECORD_PAUSED, which shows the send button again.
     */
    override fun onFailedUpload() = setButtonState(RecordState.RECORD_PAUSED)

    override fun closePage() = finish()
}
