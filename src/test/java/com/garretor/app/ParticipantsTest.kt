/*
 * Tests the participants page of a trip. Data is seeded straight into the shared database, and the
 * page is reached through the trips list. The tests check the paid and owed labels, the rules for
 * adding names, which participants can be deleted, and how shares are rounded. The rounding test
 * drives TripDetailViewModel directly and reads the balances from its state flow.
 */
package com.garretor.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garretor.app.viewmodel.TripDetailViewModel
import java.math.BigDecimal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ParticipantsTest {
    /**
     * The rule launches MainActivity before each test body runs, so trips seeded later must show
     * up on the live list. openTrip waits for that to happen.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = clearDatabase()

    /**
     * Takes one snapshot of the trip's participants from the DAO's flow, in the order the DAO
     * returns them.
     */
    private fun names(tripId: Long) =
        runBlocking { database().participantDao().getParticipantsByTrip(tripId).first() }.map { it.name }

    private fun openParticipants(seeded: SeededTrip) {
        rule.openTrip(seeded.trip.name)
        rule.onNodeWithContentDescription("المشاركون").performClick()
        rule.waitForText("ملخص المشاركين")
    }

    @Test
    fun showsEachParticipantsBalance() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي", "منى")
        // سارة paid 100 split between herself and علي, so she is owed 50 and he owes 50. منى is in
        // no expense and shows as even.
        val (sara, ali, _) = seeded.participantIds
        seedExpense(seeded.trip.id, "فندق", 100.0, sara, listOf(sara, ali))
        openParticipants(seeded)

        rule.waitForText("له 50.00")
        // The unmerged tree is searched because each label can be merged into its row's semantics.
        rule.onNodeWithText("عليه 50.00", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("متعادل", useUnmergedTree = true).assertExists()
    }

    @Test
    fun addsATrimmedNameAndRefusesBlankAndRepeatedNames() {
        val seeded = seedTrip("عمان", "SAR", "سارة")
        openParticipants(seeded)

        // Adding with an empty field shows the required-name error.
        rule.onNodeWithText("إضافة").performClick()
        rule.onNodeWithText("الاسم مطلوب", useUnmergedTree = true).assertExists()

        rule.onNodeWithText("الاسم").performTextInput("  منى  ")
        rule.onNodeWithText("إضافة").performClick()
        // The name is stored trimmed, so an exact match on "منى" finds it.
        rule.waitForText("منى")

        // A repeated name is refused. waitForIdle lets any insert land, and the stored list still
        // holds only the two names.
        rule.onNodeWithText("الاسم").performTextInput("سارة")
        rule.onNodeWithText("إضافة").performClick()
        rule.waitForIdle()
        assertEquals(listOf("سارة", "منى"), names(seeded.trip.id))
    }

    @Test
    fun participantsWithExpensesAreBlockedAndOthersNeedConfirmation() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي", "منى", "خالد")
        val (sara, ali, _, _) = seeded.participantIds
        // سارة is blocked from deletion as the payer and علي as a beneficiary. منى and خالد are in
        // no expense.
        seedExpense(seeded.trip.id, "فندق", 100.0, sara, listOf(ali))
        openParticipants(seeded)
        // Waiting for the balance makes sure every row is composed before the delete buttons are
        // collected. The buttons follow row order: سارة, علي, منى, خالد.
        rule.waitForText("له 100.00")
        val deleteButtons = rule.onAllNodesWithContentDescription("حذف")

        // The payer, then a beneficiary who paid nothing.
        for (index in 0..1) {
            deleteButtons[index].performClick()
            rule.waitForText("لا يمكن حذف المشارك")
            rule.onNodeWithText("حسناً").performClick()
        }
        deleteButtons[2].performClick()
        rule.waitForText("حذف المشارك")
        rule.onNodeWithText("إلغاء").performClick()
        // Cancelling the confirmation leaves all four participants stored.
        assertEquals(4, names(seeded.trip.id).size)

        deleteButtons[3].performClick()
        rule.waitForText("حذف المشارك")
        rule.onNodeWithText("حذف").performClick()
        // The delete runs asynchronously, so the stored names are polled until خالد is gone.
        rule.waitFor { names(seeded.trip.id) == listOf("سارة", "علي", "منى") }
    }

    @Test
    fun theLastParticipantCannotBeDeleted() {
        openParticipants(seedTrip("عمان", "SAR", "سارة"))
        // With a single participant left, the delete button is disabled.
        rule.onNodeWithContentDescription("حذف").assertIsNotEnabled()
    }

    @Test
    fun sharesRoundHalfUpAndExpensesWithoutBeneficiariesAreSkipped() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي", "منى")
        val (sara, ali, mona) = seeded.participantIds
        seedExpense(seeded.trip.id, "ماء", 0.05, sara, listOf(sara, ali))
        seedExpense(seeded.trip.id, "هدية", 50.0, mona, emptyList())
        val viewModel = TripDetailViewModel(rule.activity.application)
        // Collecting in the view model's own scope gives participantBalances a subscriber, and the
        // test then reads it only through value.
        viewModel.viewModelScope.launch { viewModel.participantBalances.collect {} }
        // The trip, its expenses and its beneficiary links are each loaded separately, and all
        // three feed the balances.
        viewModel.loadTrip(seeded.trip.id)
        viewModel.loadExpenses(seeded.trip.id)
        viewModel.loadExpenseParticipantsContinuous(seeded.trip.id)

        rule.waitFor { viewModel.participantBalances.value.size == 3 }
        // setScale(2) gives every balance the same scale, because BigDecimal equality also
        // compares scale.
        val balances = viewModel.participantBalances.value.associate { it.participantId to it.balance.setScale(2) }
        // 0.05 / 2 = 0.025, rounded half-up to 0.03.
        assertEquals(BigDecimal("0.02"), balances[sara])
        assertEquals(BigDecimal("-0.03"), balances[ali])
        // The 50 that منى paid with no beneficiaries still counts toward her balance, but no one
        // is charged a share of it.
        assertEquals(BigDecimal("50.00"), balances[mona])
    }
}
