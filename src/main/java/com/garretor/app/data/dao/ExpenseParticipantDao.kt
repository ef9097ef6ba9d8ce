/*
 * Room access to the link table between expenses and their beneficiaries. It offers a trip-wide
 * read that can be observed, a read of ids for one expense, a bulk insert, and a delete for one
 * expense, which ExpenseRepository pairs to replace links.
 */
package com.garretor.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.garretor.app.data.entity.ExpenseParticipantEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ExpenseParticipantDao {
    /**
     * The link table has no trip column, so the join through expenses picks out this trip's rows.
     */
    @Query(
        "SELECT ep.* FROM expense_participants ep " +
            "INNER JOIN expenses e ON e.id = ep.expense_id WHERE e.trip_id = :tripId"
    )
    fun getExpenseParticipantsForTrip(tripId: Long): Flow<List<ExpenseParticipantEntity>>

    @Query("SELECT participant_id FROM expense_participants WHERE expense_id = :expenseId")
    suspend fun getParticipantIdsForExpense(expenseId: Long): List<Long>

    /**
     * Plain insert: a pair that is already present breaks the composite primary key and throws.
     */
    @Insert
    suspend fun insertAll(expenseParticipants: List<ExpenseParticipantEntity>)

    @Query("DELETE FROM expense_participants WHERE expense_id = :expenseId")
    suspend fun deleteForExpense(expenseId: Long)
}
