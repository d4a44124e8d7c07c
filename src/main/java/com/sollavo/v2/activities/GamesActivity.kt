/*
 * Builds a two-column grid of game tiles from a fixed list. A tile's holder calls back with its
 * GameType, and openGame turns that type into a fragment. The fragment replaces the content of
 * gamesContainer as a back-stack transaction. SollavoGames is initialised with this activity
 * before the layout is set.
 */
package com.sollavo.v2.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.GameType
import com.bralevio.rc.games.SollavoGames
import com.bralevio.rc.games.tictactoe.ui.fragment.TicTacToeFragment
import com.bralevio.v2.rc.R
import com.sollavo.v2.game.`object`.GameObject
import com.sollavo.v2.viewholder.GameViewHolder

/**
 * The games list, opened from the main screen's menu: a picked game opens over it, and back
 * returns to the list.
 */
class GamesActivity : AppCompatActivity() {

    /**
     * Each entry holds a game's type, image and title. The adapter's item count and positions come
     * straight from this list, so a new game needs an entry here and a branch in openGame.
     */
    private val games = listOf(GameObject(GameType.TIC_TAC_TOE, R.drawable.game_tic_tac_toe, R.string.game_tic_tac_toe))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including after recreation, and always before any tile can
        // open a game.
        SollavoGames.init(this)
        setContentView(R.layout.activity_games)
        val list = findViewById<RecyclerView>(R.id.gamesList)
        list.layoutManager = GridLayoutManager(this, 2)
        list.adapter = object : RecyclerView.Adapter<GameViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                GameViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)) { openGame(it) }

            override fun onBindViewHolder(holder: GameViewHolder, position: Int) = holder.onBind(position, games[position])

            override fun getItemCount() = games.size
        }
    }

    private fun openGame(type: GameType) {
        // The when is an expression with no else, so it must cover every GameType. A new type will
        // not compile until it gets a fragment here.
        val game = when (type) {
            GameType.TIC_TAC_TOE -> TicTacToeFragment()
        }
        // Because of addToBackStack(null), Back undoes the replace. Opening another game while one
        // shows stacks a second entry.
        supportFragmentManager.beginTransaction().replace(R.id.gamesContainer, game).addToBackStack(null).commit()
    }
}
