package ru.dalmevex.dgyvpn.ui

import ru.dalmevex.dgyvpn.data.AppRepository

/** Обновление данных с экрана устройств: `repo::refresh`. */
internal class DevicesRefreshAction(private val repo: AppRepository) :
    () -> Unit {
  /**
   * Gives the devices screen a plain () -> Unit bound to this repository.
   */
  override fun invoke() = repo.refresh()
}
