/*
 * Holds one repository for the whole process, built on first access.
 */
package ru.dalmevex.dgyvpn

import android.app.Application
import ru.dalmevex.dgyvpn.data.AppRepository

class DgyApplication : Application() {
    val repository: AppRepository by lazy { AppRepository(this) }
}
