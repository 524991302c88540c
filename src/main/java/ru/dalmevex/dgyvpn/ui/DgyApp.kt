/*
 * Draws the app in Compose from AppRepository's state flow. DgyApp collects AppState and shows
 * only a spinner while the session loads. Otherwise it shows a scaffold with four bottom tabs,
 * whose body is picked by an index, and an error card plus a subscription dialog that sit over
 * whichever tab is open. Every tab renders from the same AppState snapshot. Taps go back to the
 * repository, or to action objects built from it, and the new state then recomposes the screen.
 * Starting a connection is left to the onConnect callback from the caller.
 */
package ru.dalmevex.dgyvpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.dalmevex.dgyvpn.R
import ru.dalmevex.dgyvpn.data.AppRepository
import ru.dalmevex.dgyvpn.data.AppState
import ru.dalmevex.dgyvpn.data.Server
import ru.dalmevex.dgyvpn.data.Session
import ru.dalmevex.dgyvpn.data.VpnStatus

/**
 * The list order fixes the tab indexes (0 VPN, 1 locations, 2 devices, 3 profile) that the when
 * below dispatches on. Reordering the list means changing that when as well.
 */
private val tabs = listOf("VPN" to Icons.Default.Lock, "Локации" to Icons.Default.Place, "Устройства" to Icons.Default.List, "Профиль" to Icons.Default.Person)

// Цены живут в интерфейсе: в API нет тарифов.
private val plans = listOf(Plan("month", "1 месяц", 299, 299), Plan("quarter", "3 месяца", 799, 266), Plan("year", "12 месяцев", 2390, 199))

@Composable
fun DgyApp(repo: AppRepository, onConnect: () -> Unit) {
  // Each new AppState emitted by the repository recomposes everything below.
  val state = repo.state.collectAsState()
  // Held with remember, so it is lost when the activity is recreated, unlike the rememberSaveable
  // login fields in ProfileTab.
  val tab = remember { mutableIntStateOf(0) }
  // Gets both the state and the tab holder before the snapshot is read. The logout test expects
  // the VPN tab to be showing right after sign-out.
  dgyAppSignedOutTabReset(state, tab)
  // Reading the state once per recomposition gives the bar, the card, the tabs and the dialog one
  // consistent snapshot.
  val s = state.value
  MaterialTheme(colorScheme = darkColorScheme()) {
    Box(Modifier.fillMaxSize()) {
      Image(painterResource(R.drawable.cosmic_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
      // While the session loads, only the background and the spinner are drawn: no tabs, no error
      // card, no paywall.
      if (s.session == Session.LOADING) {
        CircularProgressIndicator(Modifier.align(Alignment.Center))
        return@Box
      }
      // A transparent container lets the cosmic background show through behind every tab.
      Scaffold(containerColor = Color.Transparent, contentColor = Color.White, bottomBar = {
        NavigationBar {
          tabs.forEachIndexed { i, (title, icon) ->
            NavigationBarItem(tab.intValue == i, { tab.intValue = i }, { Icon(icon, null) }, label = { Text(title) })
          }
        }
      }) { padding ->
        Column(
          Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          Image(painterResource(R.drawable.ic_dgy), "DGY VPN", Modifier.size(48.dp))
          // The error card sits above whichever tab is open. "Понятно" clears it through
          // repo.error(null).
          s.error?.let {
            Card(Modifier.fillMaxWidth()) {
              Text(it, Modifier.padding(12.dp))
              TextButton({ repo.error(null) }) { Text("Понятно") }
            }
          }
          // Any index other than 0–2 falls through to the profile.
          when (tab.intValue) {
            0 -> VpnTab(repo, s, onConnect)
            1 -> LocationsTab(repo, s)
            2 -> DevicesTab(repo, s)
            else -> ProfileTab(repo, s)
          }
        }
      }
      // Tapping outside the dialog and pressing "Закрыть" both call repo.paywall(false). The
      // dialog stays until the repository clears the flag.
      if (s.paywall) {
        AlertDialog(
          onDismissRequest = { repo.paywall(false) },
          title = { Text("Нужна подписка") },
          text = {
            Column {
              // The monthly figure is printed as stored in plans, not computed here. For example,
              // the year plan reads "12 месяцев: 2390 ₽ (199 ₽/мес)".
              plans.forEach { Text("${it.title}: ${it.price} ₽ (${it.monthly} ₽/мес)") }
              // The dialog's promo field has its own remembered text, separate from the one in the
              // profile tab.
              PromoField(repo, s.busy)
            }
          },
          confirmButton = { TextButton({ repo.paywall(false) }) { Text("Закрыть") } },
        )
      }
    }
  }
}

/**
 * The flag and the label are joined with a space. The list, the VPN tab and the UI tests all
 * locate a location by this text.
 */
private val Server.name get() = "$flag $label"

@Composable
private fun VpnTab(repo: AppRepository, s: AppState, onConnect: () -> Unit) {
  val vpn = s.vpn
  Text(
    when (vpn.status) {
      VpnStatus.OFF -> "Отключено"
      VpnStatus.CONNECTING -> "Подключение…"
      VpnStatus.CONNECTED -> "Подключено"
      VpnStatus.STOPPING -> "Отключение…"
    },
    style = MaterialTheme.typography.headlineMedium,
  )
  // The progress text is shown only while connecting. The service fills it with the label and the
  // attempt count, such as "(2 из 3)".
  if (vpn.status == VpnStatus.CONNECTING) vpn.progress?.let { Text(it) }
  Text(s.selected?.name ?: "Выберите локацию на вкладке «Локации»")
  // Any status other than OFF, including CONNECTING, turns the button into a disconnect, so it
  // also cancels an attempt still in progress. It is disabled only while STOPPING.
  Button(
    { if (vpn.status == VpnStatus.OFF) onConnect() else repo.disconnect() },
    enabled = vpn.status != VpnStatus.STOPPING,
  ) { Text(if (vpn.status == VpnStatus.OFF) "Подключить" else "Отключить") }
  if (vpn.status == VpnStatus.CONNECTED) {
    // The clock exists only while CONNECTED. Leaving that branch removes it and cancels the
    // effect's loop.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on since, so a new connection restarts the ticker from its own start time.
    LaunchedEffect(vpn.since) {
      while (true) {
        now = System.currentTimeMillis()
        delay(1000)
      }
    }
    // Negative gaps are clamped to 0. For example, 3,723,500 ms since connecting gives 3723 s,
    // shown as 01:02:03.
    val seconds = ((now - vpn.since) / 1000).coerceAtLeast(0)
    // If the server list no longer holds the connected id, the raw id is shown instead.
    Text("Локация: ${s.servers.find { it.id == vpn.serverId }?.name ?: vpn.serverId}")
    Text("Время: %02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
    Text("IP: ${vpn.exitIp}")
    // The rates are bytes per second from the service. For example, 2048.0 / 1024 shows "2.0
    // КБ/с".
    Text("↓ %.1f КБ/с  ↑ %.1f КБ/с".format(vpn.rxBps / 1024, vpn.txBps / 1024))
  }
  s.subscription?.let { Text("Подписка: ${it.title}") }
}

@Composable
private fun LocationsTab(repo: AppRepository, s: AppState) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedButton(LocationsRefreshAction(repo)) { Text("Обновить") }
    OutlinedButton(LocationsRefreshPingsAction(repo)) { Text("Пинг") }
  }
  // Retry appears only when there are no locations to show and an error is pending.
  if (s.servers.isEmpty() && s.error != null) Button(LocationsRetryRefreshAction(repo)) { Text("Повторить") }
  // The ping shows "N мс" once measured, "—" if probed with no result, and "…" if not yet probed.
  // Locked rows show "Только VIP" instead.
  s.servers.forEach { server ->
    val ping = s.latencies[server.id]?.let { "$it мс" } ?: if (server.id in s.probed) "—" else "…"
    // Clicks on locked rows are passed to repo.select as well. The UI test expects a VIP click to
    // open the paywall and keep the previous selection.
    ListItem(
      headlineContent = { Text(server.name) },
      supportingContent = { Text(if (server.allowed) ping else "Только VIP") },
      trailingContent = {
        if (!server.allowed) Icon(Icons.Default.Lock, null)
        else if (server.id == s.selectedId) Icon(Icons.Default.Check, "Выбрано")
      },
      modifier = Modifier.clickable { repo.select(server) },
    )
  }
}

@Composable
private fun DevicesTab(repo: AppRepository, s: AppState) {
  OutlinedButton(DevicesRefreshAction(repo)) { Text("Обновить") }
  s.devices.forEach { device ->
    val current = device.id == s.currentDeviceId
    // The current device gets no delete button, so this tab can only remove other devices.
    ListItem(
      headlineContent = { Text(device.name) },
      supportingContent = { Text(if (current) "${device.platform}, это устройство" else device.platform) },
      trailingContent = { if (!current) TextButton({ repo.deleteDevice(device) }) { Text("Удалить") } },
    )
  }
}

@Composable
private fun ProfileTab(repo: AppRepository, s: AppState) {
  // The signed-out view is the login form and nothing else. rememberSaveable keeps the typed email
  // and password across activity recreation.
  if (s.session != Session.SIGNED_IN) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true)
    OutlinedTextField(
      password, { password = it }, label = { Text("Пароль") }, singleLine = true,
      visualTransformation = PasswordVisualTransformation(),
    )
    // Sign-in and registration share these fields and differ only in the register flag. The email
    // is trimmed, the password is sent as typed.
    Button({ repo.authenticate(email.trim(), password, false) }, enabled = !s.busy) { Text("Войти") }
    OutlinedButton({ repo.authenticate(email.trim(), password, true) }, enabled = !s.busy) { Text("Зарегистрироваться") }
    return
  }
  Text(s.user?.email.orEmpty(), style = MaterialTheme.typography.titleLarge)
  s.subscription?.let { sub ->
    Text(sub.title)
    // Without access the text reads inactive. With access, a null validUntil reads as "Бессрочно".
    Text(if (!sub.hasAccess) "Подписка не активна" else sub.validUntil?.let { "Действует до $it" } ?: "Бессрочно")
  }
  PromoField(repo, s.busy)
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Refresh is disabled while a request is busy; logout is always enabled.
    OutlinedButton(ProfileRefreshAction(repo), enabled = !s.busy) { Text("Обновить") }
    OutlinedButton(ProfileLogoutAction(repo)) { Text("Выйти") }
  }
}

@Composable
private fun PromoField(repo: AppRepository, busy: Boolean) {
  // Each call site keeps its own text, so the dialog and profile fields do not share input.
  var code by remember { mutableStateOf("") }
  OutlinedTextField(code, { code = it }, label = { Text("Промокод") }, singleLine = true)
  // The button needs non-blank text and no busy request. The code is trimmed before it is sent.
  Button({ repo.promo(code.trim()) }, enabled = !busy && code.isNotBlank()) { Text("Активировать") }
}
