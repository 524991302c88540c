package ru.dalmevex.dgyvpn.ui

/**
 * Тарифный план: полная цена [price] и стоимость одного месяца [monthly].
 */
internal data class Plan(val id: String, val title: String, val price: Int, val monthly: Int)
