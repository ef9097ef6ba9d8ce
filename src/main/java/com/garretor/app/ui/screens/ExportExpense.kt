/*
 * One exported expense, naming payer and beneficiaries both by id and by name.
 */
package com.garretor.app.ui.screens

data class ExportExpense(
    val id: Long,
    val description: String,
    val amount: Double,
    val paidBy: Long,
    val paidByName: String,
    val date: String,
    val beneficiaryIds: List<Long>,
    val beneficiaryNames: List<String>
)
