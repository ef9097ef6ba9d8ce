/*
 * Compose UI tests that drive MainActivity through the expense flows: the trip page, adding,
 * validation, quick-add, editing and deleting. Each test seeds rows straight into the database and
 * moves around with finders keyed on visible text and content descriptions. It then checks both
 * the screen and the stored rows through the DAOs. The database is cleared after every test, so
 * tests do not share rows.
 */
package com.garretor.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExpensesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = clearDatabase()

    /**
     * Takes the Flow's first emission as a snapshot, and runBlocking holds the test thread until
     * it arrives. Rows come newest date first.
     */
    private fun expenses(tripId: Long) = runBlocking { database().expenseDao().getExpensesByTrip(tripId).first() }

    /**
     * Sorted so comparisons against the seeded id lists do not depend on row order.
     */
    private fun beneficiaries(expenseId: Long) =
        runBlocking { database().expenseParticipantDao().getParticipantIdsForExpense(expenseId) }.sorted()

    private fun openAddExpense() {
        rule.onNodeWithText("إضافة مصروف", useUnmergedTree = true).performClick()
        rule.waitForText("تفاصيل المصروف")
    }

    /**
     * The tests treat these toggleable nodes as the beneficiary checkboxes in participant order,
     * with index 0 as the first seeded participant.
     */
    private fun checkboxes() = rule.onAllNodes(isToggleable())

    /** Waits until the beneficiary boxes show [states], which the form fills asynchronously. */
    private fun waitForBoxes(vararg states: ToggleableState) = rule.waitFor {
        // Compares the states in screen order, so (Off, On) means only the second participant is
        // ticked.
        checkboxes().fetchSemanticsNodes().map { it.config[SemanticsProperties.ToggleableState] } == states.toList()
    }

    @Test
    fun tripPageShowsSummaryPayersAndBeneficiaries() {
        // Three participants, one expense shared by all and one shared by two, so both kinds of
        // beneficiary text appear.
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي", "منى")
        val (sara, ali, _) = seeded.participantIds
        seedExpense(seeded.trip.id, "فندق", 90.0, sara, seeded.participantIds)
        seedExpense(seeded.trip.id, "قهوة", 10.0, ali, listOf(sara, ali))
        rule.openTrip(seeded.trip.name)

        rule.waitForText("قهوة")
        // 90.0 + 10.0 gives the 100.00 total. The lone 2 and 3 are expected as the expense count
        // and participant count in the summary.
        rule.onNodeWithText("100.00 SAR", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("2", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("3", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("دفع: سارة", useUnmergedTree = true).assertExists()
        // The expense shared by all three shows one word in place of the names, while the
        // two-person expense lists the names joined by an Arabic comma.
        rule.onNodeWithText("المستفيدون: الجميع", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("المستفيدون: سارة، علي", useUnmergedTree = true).assertExists()

        // Goes to settlement and back, then to participants, to check that the top-bar buttons
        // navigate.
        rule.onNodeWithContentDescription("التصفية").performClick()
        rule.waitForText("🔄 التصفية")
        rule.onNodeWithText("→").performClick()
        rule.waitForText("قهوة")
        rule.onNodeWithContentDescription("المشاركون").performClick()
        rule.waitForText("ملخص المشاركين")
    }

    @Test
    fun addsAnExpenseSharedByEveryoneAndTheListTotalFollows() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي")
        rule.openTrip(seeded.trip.name)
        openAddExpense()
        rule.onNodeWithText("الوصف").performTextInput("غداء")
        rule.onNodeWithText("المبلغ (د.أ)").performTextInput("30.5")
        // The category field starts on its no-category label and opens a list, where the food
        // label is picked; it is stored as the key food.
        rule.onNodeWithText("بدون فئة").performClick()
        rule.onNodeWithText("🍽️ طعام").performClick()
        rule.onNodeWithText("حفظ المصروف").performScrollTo().performClick()

        rule.waitForText("غداء")
        rule.waitForIdle()
        // Coming back reloads the page: the loads it replaces are no failure.
        assertEquals(0, rule.onAllNodesWithText("حدث خطأ", substring = true).fetchSemanticsNodes().size)
        val expense = expenses(seeded.trip.id).single()
        assertEquals(30.5, expense.amount, 0.0)
        assertEquals(seeded.participantIds[0], expense.paidByParticipantId)
        assertEquals("food", expense.category)
        // Leaving the boxes untouched keeps every participant ticked, and the first participant is
        // the default payer.
        assertEquals(seeded.participantIds, beneficiaries(expense.id))

        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("الإجمالي: 30.50 SAR")
    }

    @Test
    fun invalidExpenseIsFlaggedAndNothingIsSaved() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي")
        rule.openTrip(seeded.trip.name)
        openAddExpense()
        rule.onNodeWithText("المبلغ (د.أ)").performTextInput("0")
        // Waits for the form to tick both boxes before unticking them; otherwise the clicks could
        // land before the asynchronous fill and be overwritten.
        waitForBoxes(ToggleableState.On, ToggleableState.On)
        checkboxes()[0].performScrollTo().performClick()
        checkboxes()[1].performScrollTo().performClick()
        checkboxes()[1].assertIsOff()
        // With an empty description, an amount of 0 and no beneficiary, all three messages must
        // show together and no row is written.
        rule.onNodeWithText("حفظ المصروف").performScrollTo().performClick()

        rule.onNodeWithText("يرجى إدخال وصف المصروف", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("يرجى إدخال مبلغ صحيح أكبر من صفر", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("يرجى اختيار مشارك واحد على الأقل", useUnmergedTree = true).assertExists()
        rule.waitForIdle()
        assertTrue(expenses(seeded.trip.id).isEmpty())
    }

    @Test
    fun quickAddChipFillsTheFormFromARecentExpense() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي")
        val ali = seeded.participantIds[1]
        seedExpense(seeded.trip.id, "تاكسي", 15.0, ali, listOf(ali))
        rule.openTrip(seeded.trip.name)
        openAddExpense()
        // The chip shows the description and the Double amount, hence 15.0. Picking it fills the
        // amount field as 15.
        rule.waitForText("تاكسي (15.0)")
        rule.onNodeWithText("تاكسي (15.0)").performClick()
        rule.onNodeWithText("15").assertExists()
        rule.onNodeWithText("الدافع").assert(hasText("علي"))
        // The copy carries the beneficiaries too: only the second box, for Ali, is ticked.
        waitForBoxes(ToggleableState.Off, ToggleableState.On)
        rule.onNodeWithText("حفظ المصروف").performScrollTo().performClick()

        // Polls because the save finishes asynchronously; the copy is the row with the larger id.
        rule.waitFor { expenses(seeded.trip.id).size == 2 }
        val copy = expenses(seeded.trip.id).maxBy { it.id }
        assertEquals("تاكسي", copy.description)
        assertEquals(ali, copy.paidByParticipantId)
        rule.waitFor { beneficiaries(copy.id) == listOf(ali) }
    }

    @Test
    fun editsAnExpenseAndReplacesItsBeneficiaries() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي")
        val (sara, ali) = seeded.participantIds
        val id = seedExpense(seeded.trip.id, "فندق", 90.0, sara, listOf(sara, ali))
        rule.openTrip(seeded.trip.name)
        rule.waitForText("فندق")
        rule.onNodeWithContentDescription("تعديل").performClick()
        rule.waitForText("تعديل مصروف")
        // Waits until the stored beneficiaries have loaded into the form, so the untick below is
        // not undone by the fill.
        waitForBoxes(ToggleableState.On, ToggleableState.On)
        rule.onNodeWithText("90").performTextClearance()
        rule.onNodeWithText("المبلغ (د.أ)").performTextInput("120")
        // Unticking Ali leaves only Sara, which updateExpenseParticipants stores by replacing the
        // links, not by adding to them.
        checkboxes()[1].performScrollTo().performClick()
        rule.onNodeWithText("حفظ التعديلات").performScrollTo().performClick()

        rule.waitFor { expenses(seeded.trip.id).single().amount == 120.0 }
        rule.waitFor { beneficiaries(id) == listOf(sara) }
        // The unchanged id shows the expense was updated in place, not deleted and inserted again.
        assertEquals(id, expenses(seeded.trip.id).single().id)
    }

    @Test
    fun deletesAnExpenseWithItsBeneficiaryRows() {
        val seeded = seedTrip("عمان", "SAR", "سارة", "علي")
        val id = seedExpense(seeded.trip.id, "فندق", 90.0, seeded.participantIds[0], seeded.participantIds)
        rule.openTrip(seeded.trip.name)
        rule.waitForText("فندق")
        rule.onNodeWithContentDescription("حذف المصروف").performClick()

        rule.waitFor { expenses(seeded.trip.id).isEmpty() }
        // The link rows go through the cascade on expense_id, with no explicit delete of them.
        assertTrue(beneficiaries(id).isEmpty())
    }

    @Test
    fun failedDeleteShowsTheErrorOnTheTripPage() {
        val seeded = seedTrip("عمان", "SAR", "سارة")
        seedExpense(seeded.trip.id, "فندق", 90.0, seeded.participantIds[0], seeded.participantIds)
        val db = database().openHelper.writableDatabase
        // A temporary trigger on this connection aborts every delete from expenses, which forces
        // the delete path to fail.
        db.execSQL("CREATE TEMP TRIGGER keep_expenses BEFORE DELETE ON expenses BEGIN SELECT RAISE(ABORT, 'kept'); END")
        try {
            rule.openTrip(seeded.trip.name)
            rule.waitForText("فندق")
            rule.onNodeWithContentDescription("حذف المصروف").performClick()
            rule.waitForText("حدث خطأ أثناء حذف المصروف")
        } finally {
            db.execSQL("DROP TRIGGER temp.keep_expenses")
        }
        // The row survives, which shows the error came from a delete that really failed.
        assertEquals(1, expenses(seeded.trip.id).size)
    }
}
