/*
 * Groups a trip's name, currency and export time string with its participants, expenses, balances
 * and settlements.
 */
package com.garretor.app.ui.screens

data class ExportData(
    val tripName: String,
    val currency: String,
    val exportedAt: String,
    val participants: List<ExportParticipant>,
    val expenses: List<ExportExpense>,
    val balances: List<ExportBalance>,
    val settlements: List<ExportSettlement>
)
