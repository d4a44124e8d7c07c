package com.bralevio.rc.games

import android.content.Context
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel
import com.bralevio.rc.games.utils.GameLocalization
import org.kodein.di.DI
import org.kodein.di.bindProvider

/**
 * The games' dependencies. The host calls init before it shows a game; each screen gets its own
 * view model, so a new screen starts with a fresh game.
 */
object SollavoGames {

	private lateinit var appContext: Context

	fun init(context: Context) {
		// Application context, so no activity is held here.
		appContext = context.applicationContext
	}

	val di = DI {
		// Built anew on each lookup; it reads appContext, which throws before init.
		bindProvider { TicTacGameViewModel(GameLocalization(appContext)) }
	}
}
