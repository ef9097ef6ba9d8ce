/*
 * A BigDecimal amount going from one participant to another, each given by id and name.
 */
package com.garretor.app.ui.screens

data class ExportSettlement(
    val fromId: Long,
    val fromName: String,
    val toId: Long,
    val toName: String,
    val amount: java.math.BigDecimal
)
