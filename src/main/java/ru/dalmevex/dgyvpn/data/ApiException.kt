/*
 * An IOException that also carries a numeric status with its message.
 */
package ru.dalmevex.dgyvpn.data

import java.io.IOException

class ApiException(val status: Int, message: String) : IOException(message)
