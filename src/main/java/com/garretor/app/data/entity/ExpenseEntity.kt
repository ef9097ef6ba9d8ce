/*
 * Room entity for one expense row. A cascading foreign key ties it to its trip, so deleting the
 * trip removes its expenses.
 */
package com.garretor.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
    tableName = "expenses",
    foreignKeys = [ForeignKey(
        entity = TripEntity::class,
        parentColumns = ["id"],
        childColumns = ["trip_id"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * An id of 0 lets Room assign the key. paidByParticipantId has no foreign key. category holds an
 * ExpenseCategories key or null.
 */
data class ExpenseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "trip_id") val tripId: Long,
    val description: String,
    val amount: Double,
    val paidByParticipantId: Long,
    val date: Long,
    @ColumnInfo(defaultValue = "NULL") val category: String? = null
)
