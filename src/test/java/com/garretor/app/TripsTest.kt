/*
 * Tests the trips list and the add-trip form through the UI, and TripsViewModel directly. It
 * covers creating a trip with the default currency and a default participant, validating the form
 * and cleaning a custom currency code, showing list totals, and swipe-to-delete with its undo
 * window and its error path. Time-based steps advance Robolectric's main looper and the compose
 * clock by hand instead of waiting in real time.
 */
package com.garretor.app

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garretor.app.viewmodel.TripsViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TripsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = clearDatabase()

    /**
     * Takes one snapshot of all stored trips.
     */
    private fun trips() = runBlocking { database().tripDao().getAllTrips().first() }

    private fun openAddTrip() {
        rule.onNodeWithText("رحلة جديدة", useUnmergedTree = true).performClick()
        rule.waitForText("اسم الرحلة *")
    }

    @Test
    fun createsATripWithMeAsItsParticipant() {
        openAddTrip()
        rule.onNodeWithText("اسم الرحلة *").performTextInput("عمرة")
        // The save button can lie below the visible part of the form, so it is scrolled into view
        // first.
        rule.onNodeWithText("حفظ").performScrollTo().performClick()

        // A new trip defaults to SAR and starts with a 0.00 total.
        rule.waitForText("الإجمالي: 0.00 SAR")
        rule.onNodeWithText("عمرة").assertExists()
        val trip = trips().single()
        assertEquals("SAR", trip.currency)
        val participants = runBlocking { database().participantDao().getParticipantsByTrip(trip.id).first() }
        // The creator is added as the trip's only participant, named "أنا".
        assertEquals(listOf("أنا"), participants.map { it.name })
    }

    @Test
    fun blankNameAndBlankCustomCodeAreFlaggedAndCustomCodeIsCleaned() {
        openAddTrip()
        // Tapping the selected SAR entry opens the currency list, and "أخرى" switches the form to
        // a custom code field.
        rule.onNodeWithText("🇸🇦  SAR  —  ريال سعودي").performClick()
        rule.onNodeWithText("✏️  أخرى").performScrollTo().performClick()
        rule.onNodeWithText("حفظ").performScrollTo().performClick()
        rule.onNodeWithText("يرجى إدخال اسم الرحلة", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("يرجى إدخال رمز العملة", useUnmergedTree = true).assertExists()

        rule.onNodeWithText("اسم الرحلة *").performTextInput("جنيف")
        rule.onNodeWithText("رمز العملة (مثال: CHF، JPY) *").performTextInput("c.h-f12xyz")
        // Only letters are kept, in upper case, up to five: "c.h-f12xyz" keeps c, h, f, x, y, z
        // and shows CHFXY.
        rule.onNodeWithText("CHFXY").assertExists()
        rule.onNodeWithText("حفظ").performScrollTo().performClick()

        rule.waitForText("الإجمالي: 0.00 CHFXY")
        assertEquals(listOf("CHFXY"), trips().map { it.currency })
    }

    @Test
    fun listShowsTotalsAndOpensTheTrip() {
        val seeded = seedTrip("دبي", "AED", "سارة", "علي")
        seedExpense(seeded.trip.id, "فندق", 100.0, seeded.participantIds[0], seeded.participantIds)
        seedExpense(seeded.trip.id, "عشاء", 20.5, seeded.participantIds[1], seeded.participantIds)
        // The two expenses add up to 100 + 20.5 = 120.50, shown to two decimals.
        rule.waitForText("الإجمالي: 120.50 AED")

        rule.openTrip("دبي")
        rule.waitForText("فندق")
    }

    private fun swipeAway(name: String) {
        rule.waitForText(name)
        // In a right-to-left layout the end is on the left: end to start is a swipe to the right.
        rule.onNodeWithText(name).performTouchInput { swipeRight() }
        rule.waitForText("سيتم حذف «$name»")
    }

    private fun passUndoWindow() {
        // Runs the main-looper tasks that fall due within the next seven seconds, which takes in
        // the undo delay. waitForIdle then lets compose catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        rule.waitForIdle()
    }

    @Test
    fun swipedTripIsDeletedWithItsParticipantsAndExpensesAfterTheUndoWindow() {
        val seeded = seedTrip("إسطنبول", "EUR", "سارة")
        seedExpense(seeded.trip.id, "متحف", 30.0, seeded.participantIds[0], seeded.participantIds)
        swipeAway("إسطنبول")
        // During the undo window the trip is still stored.
        assertEquals(1, trips().size)

        passUndoWindow()
        rule.waitFor { trips().isEmpty() }
        // The offer is withdrawn as the delete runs, long before its own duration would end.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("تم حذف «إسطنبول»").assertExists()
        rule.onAllNodesWithText("سيتم حذف", substring = true).assertCountEquals(0)
        runBlocking {
            // The trip's participants and expenses are gone along with it.
            assertTrue(database().participantDao().getParticipantsByTrip(seeded.trip.id).first().isEmpty())
            assertTrue(database().expenseDao().getExpensesByTrip(seeded.trip.id).first().isEmpty())
        }
    }

    @Test
    fun undoKeepsTheSwipedTrip() {
        seedTrip("القاهرة", "EGP", "سارة")
        swipeAway("القاهرة")
        // Undo is tapped while the offer is still showing.
        rule.onNodeWithText("تراجع").performClick()

        passUndoWindow()
        assertEquals(listOf("القاهرة"), trips().map { it.name })
        rule.onAllNodesWithText("سيتم حذف", substring = true).assertCountEquals(0)
        // The row stays back after the list is left and composed again.
        rule.onNodeWithContentDescription("حول التطبيق").performClick()
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("القاهرة")
        rule.onNodeWithText("القاهرة", useUnmergedTree = true).assertIsDisplayed()
        rule.openTrip("القاهرة")
    }

    @Test
    fun failedDeleteShowsTheErrorOnTheList() {
        seedTrip("الرياض", "SAR", "سارة")
        // A temporary trigger on the app's own connection aborts every DELETE on trips, so the
        // app's delete fails.
        database().openHelper.writableDatabase.execSQL(
            "CREATE TEMP TRIGGER keep_trips BEFORE DELETE ON trips BEGIN SELECT RAISE(ABORT, 'kept'); END"
        )
        try {
            swipeAway("الرياض")
            passUndoWindow()
            // The error queues behind the undo offer, which stays up until it times out.
            rule.mainClock.advanceTimeBy(10_000)
            rule.waitForText("حدث خطأ أثناء حذف الرحلة")
        } finally {
            // The trigger is dropped afterwards, because later deletes on the shared database,
            // including the clearing in tearDown, would abort too.
            database().openHelper.writableDatabase.execSQL("DROP TRIGGER temp.keep_trips")
        }
    }

    @Test
    fun updateTripTrimsTheNameAndRefusesABlankOne() {
        val trip = seedTrip("جدة", "SAR").trip
        val viewModel = TripsViewModel(rule.activity.application)

        // A blank name is refused at once: the error is already set when the call returns, and
        // nothing is written.
        viewModel.updateTrip(trip.copy(name = "   "))
        assertEquals("يرجى إدخال اسم الرحلة", viewModel.error.value)
        viewModel.updateTrip(trip.copy(name = "  أبها  "))
        // The update runs asynchronously and stores the trimmed name.
        rule.waitFor { trips().single().name == "أبها" }
    }

    @Test
    fun deleteTripNowDeletesAtOnce() {
        val trip = seedTrip("جدة", "SAR").trip
        // deleteTripNow removes the trip without a swipe or an undo window.
        TripsViewModel(rule.activity.application).deleteTripNow(trip)
        rule.waitFor { trips().isEmpty() }
    }

    @Test
    fun aboutPageShowsTheAppNameAndGoesBack() {
        rule.onNodeWithContentDescription("حول التطبيق").performClick()
        rule.waitForText("حول التطبيق")
        // The about page replaces the list rather than covering it, so the list title is no longer
        // in the tree.
        rule.onAllNodesWithText("رحلاتي").assertCountEquals(0)
        rule.onNodeWithText("مصاريفي").assertExists()
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.waitForText("رحلاتي")
    }
}
