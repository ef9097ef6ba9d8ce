/*
 * Unit tests for calculatePairwiseSettlements on ExpenseShareInfo lists built by share(payer,
 * amount, beneficiaries…). In each Settlement, the first id pays the second.
 */
package com.garretor.app.data

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettlementCalculatorTest {
    private fun share(payer: Long, amount: String, vararg beneficiaries: Long) =
        ExpenseShareInfo(payer, beneficiaries.toList(), BigDecimal(amount))

    @Test
    fun twoDebtsBetweenOnePairNetToOneTransfer() {
        // 2 owes 1 half of 100, which is 50, and 1 owes 2 half of 30, which is 15. The pair nets
        // to one transfer of 35 from 2 to 1.
        val settlements = calculatePairwiseSettlements(listOf(share(1, "100", 1, 2), share(2, "30", 1, 2)))
        assertEquals(listOf(Settlement(2, 1, BigDecimal("35.00"))), settlements)
    }

    @Test
    fun thePayersOwnShareCreatesNoDebt() {
        val settlements = calculatePairwiseSettlements(listOf(share(1, "90", 1, 2, 3)))
        assertEquals(
            listOf(Settlement(2, 1, BigDecimal("30.00")), Settlement(3, 1, BigDecimal("30.00"))),
            settlements
        )
    }

    @Test
    fun aNetWithinOneCentIsSettled() {
        // 2 owes 1 5.00; 1 owes 2 5.01.
        assertTrue(calculatePairwiseSettlements(listOf(share(1, "10.00", 1, 2), share(2, "10.02", 1, 2))).isEmpty())
    }

    @Test
    fun anExpenseWithNoBeneficiariesIsSkipped() {
        // The first expense has no beneficiaries and is ignored. 1 owes 2 half of 20, which is 10.
        val settlements = calculatePairwiseSettlements(listOf(share(1, "50"), share(2, "20", 1, 2)))
        assertEquals(listOf(Settlement(1, 2, BigDecimal("10.00"))), settlements)
    }
}
