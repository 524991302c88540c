package ru.dalmevex.dgyvpn.ui

import ru.dalmevex.dgyvpn.data.AppRepository

/** Повторное обновление данных с экрана локаций. */
internal class LocationsRetryRefreshAction(private val repo: AppRepository) :
    () -> Unit {
  /**
   * Retry calls the same full refresh as the normal locations refresh.
   */
  override fun invoke() = repo.refresh()
}
