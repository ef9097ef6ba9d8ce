package com.garretor.app

import androidx.test.core.app.ApplicationProvider
import com.garretor.app.data.GarretorDatabase
import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.data.entity.ParticipantEntity
import com.garretor.app.data.entity.TripEntity
import kotlinx.coroutines.runBlocking

/** The app's database, as the view models open it. */
fun database(): GarretorDatabase = GarretorDatabase.getDatabase(ApplicationProvider.getApplicationContext())

/** The database singleton outlives Robolectric's per-test application: close and forget it. */
fun closeDatabase() {
    val field = GarretorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as GarretorDatabase?)?.close()
    field.set(null, null)
}

/** A stored trip and the ids of its participants, in the order given. */
class SeededTrip(val trip: TripEntity, val participantIds: List<Long>)

fun seedTrip(name: String, currency: String, vararg participants: String): SeededTrip = runBlocking {
    val tripId = database().tripDao().insertTrip(TripEntity(name = name, currency = currency))
    val ids = participants.map { database().participantDao().insertParticipant(ParticipantEntity(tripId = tripId, name = it)) }
    SeededTrip(TripEntity(tripId, name, currency), ids)
}

/** Stores an expense and its beneficiaries the way the app does; returns its id. */
fun seedExpense(tripId: Long, description: String, amount: Double, payer: Long, beneficiaries: List<Long>): Long = runBlocking {
    val db = database()
    val id = db.expenseDao().insertExpense(
        ExpenseEntity(tripId = tripId, description = description, amount = amount, paidByParticipantId = payer, date = 0L)
    )
    db.expenseParticipantDao().insertAll(beneficiaries.map { com.garretor.app.data.entity.ExpenseParticipantEntity(id, it) })
    id
}
