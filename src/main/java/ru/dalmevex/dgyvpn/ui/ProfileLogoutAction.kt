package ru.dalmevex.dgyvpn.ui

import ru.dalmevex.dgyvpn.data.AppRepository

/** Выход из аккаунта с экрана профиля. */
internal class ProfileLogoutAction(private val repo: AppRepository) :
    () -> Unit {
  /**
   * Logout goes through the repository; the screen only holds this callback.
   */
  override fun invoke() = repo.logout()
}
