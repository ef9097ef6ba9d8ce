/*
 * Wraps the expense DAO and the beneficiary DAO for view models, passing most calls through
 * unchanged. Saving a new expense takes two steps: insertExpense returns the id, and
 * insertExpenseParticipants then needs that id. Only the replacement of beneficiaries runs inside
 * a database transaction.
 */
package com.garretor.app.data.repository

import androidx.room.withTransaction
import com.garretor.app.data.GarretorDatabase
import com.garretor.app.data.dao.ExpenseDao
import com.garretor.app.data.dao.ExpenseParticipantDao
import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.data.entity.ExpenseParticipantEntity

class ExpenseRepository(
    private val database: GarretorDatabase,
    private val expenseDao: ExpenseDao,
    private val expenseParticipantDao: ExpenseParticipantDao
) {
    /**
     * Returns the DAO's Flow as is, so callers see every later change to the trip's expenses.
     */
    fun getExpensesByTrip(tripId: Long) = expenseDao.getExpensesByTrip(tripId)

    fun getExpenseParticipantsForTripFlow(tripId: Long) =
        expenseParticipantDao.getExpenseParticipantsForTrip(tripId)

    suspend fun getExpenseById(expenseId: Long) = expenseDao.getExpenseById(expenseId)

    suspend fun getParticipantIdsForExpense(expenseId: Long) =
        expenseParticipantDao.getParticipantIdsForExpense(expenseId)

    /** Returns the new expense's id. */
    suspend fun insertExpense(expense: ExpenseEntity): Long = expenseDao.insertExpense(expense)

    /**
     * Maps each id to one link row, so ids [3, 5] for expense 7 insert (7,3) and (7,5). An empty
     * list inserts nothing, and a repeated id throws on the composite key.
     */
    suspend fun insertExpenseParticipants(expenseId: Long, participantIds: List<Long>) =
        expenseParticipantDao.insertAll(participantIds.map { ExpenseParticipantEntity(expenseId, it) })

    suspend fun updateExpense(expense: ExpenseEntity) = expenseDao.updateExpense(expense)

    /** Replaces the expense's beneficiaries in one transaction. */
    suspend fun updateExpenseParticipants(expenseId: Long, participantIds: List<Long>) =
        database.withTransaction {
            // The delete must come first, or every id that is kept would hit the composite key on
            // insert. If the insert throws, the transaction rolls back this delete as well.
            expenseParticipantDao.deleteForExpense(expenseId)
            insertExpenseParticipants(expenseId, participantIds)
        }

    /** Its beneficiary rows go with it (cascading keys). */
    suspend fun deleteExpense(expense: ExpenseEntity) = expenseDao.deleteExpense(expense)
}
