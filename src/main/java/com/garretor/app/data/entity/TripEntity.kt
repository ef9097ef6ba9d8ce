package com.garretor.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trips")
data class TripEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val currency: String
) {
    /** Derived from the currency code, never stored; a code without a known sign shows itself. */
    val currencySymbol: String
        get() = when (currency) {
            "SAR" -> "ر.س"
            "USD" -> "$"
            "EUR" -> "€"
            "AED" -> "د.إ"
            "KWD" -> "د.ك"
            "EGP" -> "ج.م"
            else -> currency
        }
}
