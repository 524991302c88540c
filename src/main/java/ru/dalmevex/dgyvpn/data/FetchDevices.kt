/*
 * Loads the device list by handing the token to api.devices, returning its result unchanged.
 */
package ru.dalmevex.dgyvpn.data

suspend fun AppRepository.fetchDevices(token: String): List<Device> =
    api.devices(token)
