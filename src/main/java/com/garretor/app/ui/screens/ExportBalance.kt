/*
 * Ties a participant id and name to one exported BigDecimal balance.
 */
package com.garretor.app.ui.screens

data class ExportBalance(
    val participantId: Long,
    val name: String,
    val balance: java.math.BigDecimal
)
