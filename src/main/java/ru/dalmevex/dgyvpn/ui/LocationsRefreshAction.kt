package ru.dalmevex.dgyvpn.ui

import ru.dalmevex.dgyvpn.data.AppRepository

/** Обновление данных с экрана локаций. */
internal class LocationsRefreshAction(private val repo: AppRepository) :
    () -> Unit {
  /**
   * Same repository refresh as other screens, exposed as a () -> Unit.
   */
  override fun invoke() = repo.refresh()
}
