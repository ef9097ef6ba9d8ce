/*
 * One currency choice; isCustom defaults to false unless given.
 */
package com.garretor.app.ui.screens

data class CurrencyOption(val code: String, val name: String, val symbol: String, val isCustom: Boolean = false)
