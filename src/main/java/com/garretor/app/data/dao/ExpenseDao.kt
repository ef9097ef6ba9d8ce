/*
 * Room queries and writes for the expenses table, scoped by trip id. The methods that return Flow
 * emit again whenever the table changes, while the suspend methods read or write once.
 */
package com.garretor.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.garretor.app.data.entity.ExpenseEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ExpenseDao {
    @Query("SELECT * FROM expenses WHERE trip_id = :tripId ORDER BY date DESC, id DESC")
    fun getExpensesByTrip(tripId: Long): Flow<List<ExpenseEntity>>

    /**
     * Sorted by id, not by date, so the most recently inserted expenses come first, capped at ten
     * rows.
     */
    @Query("SELECT * FROM expenses WHERE trip_id = :tripId ORDER BY id DESC LIMIT 10")
    suspend fun getRecentExpenses(tripId: Long): List<ExpenseEntity>

    /**
     * SUM over no rows gives SQL NULL, so a trip without expenses emits null, not 0.
     */
    @Query("SELECT SUM(amount) FROM expenses WHERE trip_id = :tripId")
    fun getTotalAmountByTrip(tripId: Long): Flow<Double?>

    @Query("SELECT * FROM expenses WHERE id = :expenseId")
    suspend fun getExpenseById(expenseId: Long): ExpenseEntity?

    @Insert
    suspend fun insertExpense(expense: ExpenseEntity): Long

    @Update
    suspend fun updateExpense(expense: ExpenseEntity)

    @Delete
    suspend fun deleteExpense(expense: ExpenseEntity)
}
