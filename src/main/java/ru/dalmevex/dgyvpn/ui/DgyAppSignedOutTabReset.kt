/*
 * Resets the shared tab index to 0 once the app state's session becomes signed out.
 */
package ru.dalmevex.dgyvpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import ru.dalmevex.dgyvpn.data.AppState
import ru.dalmevex.dgyvpn.data.Session

/**
 * Возвращает на первую вкладку при выходе из аккаунта.
 */
@Composable
internal fun dgyAppSignedOutTabReset(state: State<AppState>, tab: MutableIntState) {
  val session = state.value.session
  // Keyed on session, so the effect reruns only when the session value changes.
  LaunchedEffect(session) {
    if (state.value.session == Session.SIGNED_OUT) {
      tab.intValue = 0
    }
  }
}
