/*
 * Runs a tic-tac-toe screen. It binds the layout's views, turns button and chip clicks into
 * view-model calls, and reacts to the view model's LiveData streams. A palette emission stores the
 * theme and asks for the board to be drawn. Each board emission builds a grid adapter. Every user
 * or AI move refreshes one cell and asks for a winner check. A winner emission either ends the
 * round with a dialog or asks for the next AI move. Field clicks are gated through the
 * FieldAdapter, so the user can only tap while it is their turn.
 */
package com.bralevio.rc.games.tictactoe.ui.fragment

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.bralevio.rc.games.SollavoGames
import com.bralevio.rc.games.R
import com.bralevio.rc.games.extension.showWinnerDialog
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.CROSS
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.DRAW
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.NOTHING
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType.NOUGHT
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel
import com.bralevio.rc.games.tictactoe.ui.adapter.FieldAdapter
import com.bralevio.rc.games.tictactoe.ui.adapter.TypeAdapter
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.Logger
import org.kodein.di.instance

internal class TicTacToeFragment : Fragment() {

    /**
     * Resolved from the SollavoGames.di container through the Kodein delegate, not created by this
     * fragment.
     */
    private val viewModel by SollavoGames.di.instance<TicTacGameViewModel>()

    private lateinit var field: RecyclerView
    private lateinit var typesList: RecyclerView
    private lateinit var startGameBtn: MaterialButton
    private lateinit var choosePlayerTitle: TextView
    private lateinit var chipGroup: ChipGroup
    private lateinit var fieldTypeTitle: TextView
    private lateinit var noughtPlayer: Chip
    private lateinit var crossPlayer: Chip
    private lateinit var processMessage: TextView
    private lateinit var testGameBtn: MaterialButton

    /**
     * Assigned only in the mainColorLiveData observer. The board builder and the dialog both read
     * it, so either one running before the first palette emission would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var gameTheme: GameTheme

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.game_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views must be bound before setupUI touches them. The palette and field-type requests
        // come last, after every observer is registered.
        initUI(view)
        setupUI()
        setupObserver()
        viewModel.requestColorPalette()
        viewModel.requestFieldTypes()
    }

    private fun initUI(view: View) = with(view) {
        typesList = findViewById(R.id.gameTypesList)
        field = findViewById(R.id.gameField)
        startGameBtn = findViewById(R.id.startGame)
        noughtPlayer = findViewById(R.id.nought)
        crossPlayer = findViewById(R.id.cross)
        choosePlayerTitle = findViewById(R.id.playerTitle)
        chipGroup = findViewById(R.id.playerGroup)
        processMessage = findViewById(R.id.processMessage)
        testGameBtn = findViewById(R.id.testGame)
        fieldTypeTitle = findViewById(R.id.game_field_type)
    }

    private fun setupUI() {
        startGameBtn.text = viewModel.getLocalizedString(R.string.start_title)
        noughtPlayer.text = viewModel.getLocalizedString(R.string.nought_title)
        crossPlayer.text = viewModel.getLocalizedString(R.string.cross_title)
        choosePlayerTitle.text = viewModel.getLocalizedString(R.string.choose_player_title)
        processMessage.text = viewModel.getLocalizedString(R.string.ai_in_process_message)
        // Resolved from the current theme as a raw color int, not a resource id, so it goes
        // straight to setTextColor.
        val color = this.getAttributeValue(R.attr.gameSecondaryColor)
        fieldTypeTitle.setTextColor(color)


        startGameBtn.setOnClickListener { startNewGame() }
        testGameBtn.setOnClickListener { startNewGame() }
        crossPlayer.setOnClickListener { viewModel.selectPlayer(CROSS) }
        noughtPlayer.setOnClickListener { viewModel.selectPlayer(NOUGHT) }
        // No adapter exists yet at this point, so this call does nothing. Clicks become possible
        // only once a board adapter is installed and enabled.
        allowFieldClicks(false)
        typesList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    private fun getAttributeValue(attribute: Int): Int {
        val typedValue = TypedValue()
        val theme: Resources.Theme = requireContext().theme
        // The true flag follows references, so a theme attribute that points at a color resource
        // ends up with the final color value in data. If the attribute cannot be resolved, data
        // keeps its default of 0.
        theme.resolveAttribute(attribute, typedValue, true)
        return typedValue.data
    }

    private fun setupObserver() {
        with(viewModel) {
            fieldTypeLiveData.observe(viewLifecycleOwner) {
                // Each emission replaces the whole adapter. Tapping a type only forwards it to the
                // view model.
                typesList.adapter = TypeAdapter(it) { type -> viewModel.selectFieldType(type) }
            }
            startGameLiveData.observe(viewLifecycleOwner) {
                // the board is a fixed grid and must not scroll
                field.layoutManager = object : GridLayoutManager(context, it.first.rowCount) {
                    override fun canScrollVertically() = false
                }
                field.adapter = FieldAdapter(
                    it.first, it.second, ContextCompat.getColor(requireContext(), gameTheme.obtainFiledColor())
                ) { position -> viewModel.makeUserMove(position) }
                checkGameFinished()
            }
            finishGameLiveData.observe(viewLifecycleOwner) {
                // When the flag is true, the type list and the board lock, the start button
                // appears and the player chips unlock. When it is false, all of these reverse.
                typesList.isEnabled = !it
                allowFieldClicks(!it)
                startGameBtn.visibility = if (it) View.VISIBLE else View.INVISIBLE
                crossPlayer.isEnabled = it
                noughtPlayer.isEnabled = it
            }
            aiMoveLiveData.observe(viewLifecycleOwner) {
                // Only the cell at the AI's position is redrawn. The board is then unlocked for
                // the user before the winner check runs.
                field.adapter?.notifyItemChanged(it)
                allowFieldClicks(true)
                checkWinner()
            }
            userMoveLiveData.observe(viewLifecycleOwner) {
                // A position of -1 means the move was rejected. The board stays clickable so the
                // user can pick another cell.
                if (it == -1) {
                    Toast.makeText(context, "Can not make this movement", Toast.LENGTH_LONG).show()
                } else {
                    field.adapter?.notifyItemChanged(it)
                    // The board locks before the winner check, so no second tap lands while the
                    // AI's reply is pending.
                    allowFieldClicks(false)
                    checkWinner()
                }
            }
            winnerLiveData.observe(viewLifecycleOwner) {
                // The AI-progress message is hidden on every result, including the no-winner case.
                processMessage.visibility = View.GONE
                // Every value except NOTHING ends the round, including DRAW. For example, CROSS
                // formats winner_string with the cross_title text, and DRAW formats it with the
                // friendship message.
                if (it != NOTHING) {
                    val winnerName = String.format(
                        viewModel.getLocalizedString(R.string.winner_string),
                        playerTypeToString(it)
                    )
                    showFinalDialog(winnerName)
                    allowFieldClicks(false)
                    typesList.isEnabled = false
                    startGameBtn.visibility = View.VISIBLE
                    crossPlayer.isEnabled = true
                    noughtPlayer.isEnabled = true
                } else {
                    // With no result yet, the next turn belongs to the AI.
                    viewModel.makeAiMove()
                }
            }
            aiMovementLiveData.observe(viewLifecycleOwner) {
                // Shown here and hidden again by the next winner emission.
                processMessage.visibility = View.VISIBLE
            }
            mainColorLiveData.observe(viewLifecycleOwner) {
                Logger.logD("colorize screen into main app color")
                gameTheme = it

                val fieldColor = ContextCompat.getColor(requireContext(), gameTheme.obtainFiledColor())
                val backgroundColor = ContextCompat.getColor(requireContext(), gameTheme.obtainBackgroundColor())

                // These two colors are paired with the states array below. The first entry applies
                // to an unchecked chip, and the second to a chip that is checked but not pressed.
                val colorBackgroundState = intArrayOf(backgroundColor, fieldColor)

                // Requested only after gameTheme is set, because the board adapter built from
                // startGameLiveData reads its field color.
                viewModel.drawField()

                // The minus sign negates each state. A ColorStateList picks the first spec that
                // matches, so an unchecked chip takes backgroundColor with fieldColor text, and a
                // checked, unpressed chip takes fieldColor with backgroundColor text.
                val stateChecked = intArrayOf(-android.R.attr.state_checked)
                val statePressed = intArrayOf(-android.R.attr.state_pressed)
                val states = arrayOf(stateChecked, statePressed)

                val chooseText = intArrayOf(fieldColor, backgroundColor)
                val chooseBorder = intArrayOf(fieldColor, fieldColor)
                val textColor = ColorStateList(states, chooseText)
                val backColor = ColorStateList(states, colorBackgroundState)
                val strokeColor = ColorStateList(states, chooseBorder)

                // Converts 2 dp to pixels. On a density of 3.0 this gives a 6 px stroke.
                val strokeWidth = 2 * resources.displayMetrics.density

                crossPlayer.chipStrokeWidth = strokeWidth
                noughtPlayer.chipStrokeWidth = strokeWidth

                crossPlayer.chipIconTint = textColor
                noughtPlayer.chipIconTint = textColor

                crossPlayer.setTextColor(textColor)
                noughtPlayer.setTextColor(textColor)

                crossPlayer.chipStrokeColor = strokeColor
                noughtPlayer.chipStrokeColor = strokeColor

                noughtPlayer.chipBackgroundColor = backColor
                crossPlayer.chipBackgroundColor = backColor
            }
            startLiveData.observe(viewLifecycleOwner) {
                // Lets the view model open or close the board for taps directly.
                allowFieldClicks(it)
            }
        }
    }

    /**
     * Covers all four CrissCrossType values, so the when needs no else branch.
     */
    private fun playerTypeToString(player: CrissCrossType) = when (player) {
        NOTHING -> viewModel.getLocalizedString(R.string.message_winner_nobody)
        DRAW -> viewModel.getLocalizedString(R.string.message_winner_friendship)
        CROSS -> viewModel.getLocalizedString(R.string.cross_title)
        NOUGHT -> viewModel.getLocalizedString(R.string.nought_title)
    }

    /**
     * Only FieldAdapter supports click gating. With a null adapter or any other type, the call is
     * a silent no-op.
     */
    private fun allowFieldClicks(allowed: Boolean) = with(field.adapter) {
        if (this is FieldAdapter) {
            setClickAllowed(allowed)
        }
    }

    /**
     * Returns null and shows nothing when the fragment has no context. The dialog style comes from
     * the current theme, and only the positive button starts a new round.
     */
    private fun showFinalDialog(title: String) = context?.let {
        val styleId = gameTheme.requestDialogStyle()
        AlertDialog.Builder(it, styleId).showWinnerDialog(
            "", title, viewModel.getLocalizedString(R.string.winner_dialog_positive),
            viewModel.getLocalizedString(R.string.winner_dialog_negative)) { action ->
            if (action == DialogInterface.BUTTON_POSITIVE) {
                startNewGame()
            }
        }
    }

    private fun startNewGame() {
        // The view model starts the round, and the player chips stay locked until
        // finishGameLiveData or a winner unlocks them.
        viewModel.startGame()
        startGameBtn.visibility = View.INVISIBLE
        noughtPlayer.isEnabled = false
        crossPlayer.isEnabled = false
    }
}
