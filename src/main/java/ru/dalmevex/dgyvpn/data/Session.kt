/*
 * Enumerates three sign-in states: still loading, signed out and signed in.
 */
package ru.dalmevex.dgyvpn.data

enum class Session { LOADING, SIGNED_OUT, SIGNED_IN }
