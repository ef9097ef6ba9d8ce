package com.garretor.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garretor.app.data.GarretorDatabase
import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.data.entity.ParticipantEntity
import com.garretor.app.data.entity.TripEntity
import com.garretor.app.data.repository.ExpenseRepository
import kotlinx.coroutines.runBlocking

/** The app's database, as the view models open it. */
fun database(): GarretorDatabase = GarretorDatabase.getDatabase(ApplicationProvider.getApplicationContext())

/**
 * The database singleton outlives Robolectric's per-test application: every test shares it, and
 * empties it when done.
 */
fun clearDatabase() = runBlocking(kotlinx.coroutines.Dispatchers.IO) { database().clearAllTables() }

/** A stored trip and the ids of its participants, in the order given. */
class SeededTrip(val trip: TripEntity, val participantIds: List<Long>)

fun seedTrip(name: String, currency: String, vararg participants: String): SeededTrip = runBlocking {
    val tripId = database().tripDao().insertTrip(TripEntity(name = name, currency = currency))
    val ids = participants.map { database().participantDao().insertParticipant(ParticipantEntity(tripId = tripId, name = it)) }
    SeededTrip(TripEntity(tripId, name, currency), ids)
}

/** Stores an expense and its beneficiaries through the app's repository; returns its id. */
fun seedExpense(tripId: Long, description: String, amount: Double, payer: Long, beneficiaries: List<Long>): Long = runBlocking {
    val db = database()
    val repository = ExpenseRepository(db, db.expenseDao(), db.expenseParticipantDao())
    val id = repository.insertExpense(
        ExpenseEntity(tripId = tripId, description = description, amount = amount, paidByParticipantId = payer, date = 0L)
    )
    repository.insertExpenseParticipants(id, beneficiaries)
    id
}

/** Waits, with the main looper running, until [condition] holds. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition still not satisfied after 10 s" }
        waitForIdle()
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}

/** Waits until some node shows [text]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** How many nodes show exactly [text]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

/** From the trips list, opens the trip called [name] on its page. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.openTrip(name: String) {
    waitForText(name)
    onNodeWithText(name).performClick()
    waitForText("المصاريف")
}
