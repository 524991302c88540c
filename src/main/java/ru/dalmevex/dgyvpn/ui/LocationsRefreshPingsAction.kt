/*
 * Invoking it asks the repository to measure location pings again via refreshPings.
 */
package ru.dalmevex.dgyvpn.ui

import ru.dalmevex.dgyvpn.data.AppRepository

/** Повторное измерение пинга локаций. */
internal class LocationsRefreshPingsAction(private val repo: AppRepository) :
    () -> Unit {
  override fun invoke() = repo.refreshPings()
}
