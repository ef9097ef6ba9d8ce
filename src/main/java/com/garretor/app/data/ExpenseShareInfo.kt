/*
 * Holds one expense: who paid, who shares it, and the total amount.
 */
package com.garretor.app.data

import java.math.BigDecimal

data class ExpenseShareInfo(
    val payerId: Long,
    val beneficiaryIds: List<Long>,
    val amount: BigDecimal
)
