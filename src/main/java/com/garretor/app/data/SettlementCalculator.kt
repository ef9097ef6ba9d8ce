/*
 * Turns shared expenses into direct payments between pairs of participants, without routing debts
 * through anyone else. It first sums the rounded shares each beneficiary owes each payer. It then
 * nets each pair's two directions into at most one settlement.
 */
package com.garretor.app.data

import java.math.BigDecimal
import java.math.RoundingMode

fun calculatePairwiseSettlements(expenses: List<ExpenseShareInfo>): List<Settlement> {
    if (expenses.isEmpty()) return emptyList()

    val debtMap = mutableMapOf<Pair<Long, Long>, BigDecimal>()

    expenses.forEach { expense ->
        if (expense.beneficiaryIds.isEmpty()) return@forEach

        // Shares are rounded half-up to 2 places. For example, 10.00 split 3 ways gives 3.33 each,
        // so the shares may not add up to the total. The payer's own share creates no debt.
        val shareAmount = expense.amount.divide(
            BigDecimal(expense.beneficiaryIds.size),
            2,
            RoundingMode.HALF_UP
        )

        expense.beneficiaryIds.forEach { beneficiaryId ->
            if (beneficiaryId != expense.payerId) {
                val key = Pair(beneficiaryId, expense.payerId)
                val currentDebt = debtMap[key] ?: BigDecimal.ZERO
                debtMap[key] = currentDebt.add(shareAmount)
            }
        }
    }

    val settlements = mutableListOf<Settlement>()
    val processedPairs = mutableSetOf<Pair<Long, Long>>()

    // Each pair is handled once, in whichever direction comes first. If the net amount is 0.01 or
    // less either way, no settlement is made. For example, 5.00 owed one way and 4.99 the other
    // nets 0.01, which is dropped.
    debtMap.forEach { (key, owedToCreditor) ->
        val (debtorId, creditorId) = key
        val reverseKey = Pair(creditorId, debtorId)

        if (reverseKey !in processedPairs) {
            processedPairs.add(key)
            val owedToDebtor = debtMap[reverseKey] ?: BigDecimal.ZERO

            val netAmount = owedToCreditor.subtract(owedToDebtor)
            
            val epsilon = BigDecimal("0.01")
            if (netAmount > epsilon) {
                settlements.add(Settlement(debtorId, creditorId, netAmount))
            } else if (netAmount < -epsilon) {
                settlements.add(Settlement(creditorId, debtorId, netAmount.negate()))
            }
        }
    }

    return settlements
}
