package com.garretor.app.ui.screens

/** The currencies a trip can be created with. */
object TripSupportedCurrencies {
    fun getAll(): List<CurrencyOption> = currencyOptions
}
