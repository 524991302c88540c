package ru.dalmevex.dgyvpn.ui

import ru.dalmevex.dgyvpn.data.AppRepository

/** Обновление данных с экрана профиля. */
internal class ProfileRefreshAction(private val repo: AppRepository) :
    () -> Unit {
  /**
   * Profile screen callback; delegates straight to the shared repository refresh.
   */
  override fun invoke() = repo.refresh()
}
