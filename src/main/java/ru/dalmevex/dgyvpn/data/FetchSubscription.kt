/*
 * Loads the subscription by handing the token to api.subscription, returning its result unchanged.
 */
package ru.dalmevex.dgyvpn.data

suspend fun AppRepository.fetchSubscription(token: String): Subscription =
    api.subscription(token)
