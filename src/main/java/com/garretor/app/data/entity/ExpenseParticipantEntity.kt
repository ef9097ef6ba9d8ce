/*
 * Room entity for the many-to-many link between expenses and the participants who share them. It
 * is keyed by the pair, so each beneficiary appears at most once per expense.
 */
package com.garretor.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/** One beneficiary of one expense; the table is the one MIGRATION_1_2 creates. */
@Entity(
    tableName = "expense_participants",
    primaryKeys = ["expense_id", "participant_id"],
    foreignKeys = [
        ForeignKey(
            entity = ExpenseEntity::class,
            parentColumns = ["id"],
            childColumns = ["expense_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = ParticipantEntity::class,
            parentColumns = ["id"],
            childColumns = ["participant_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("expense_id"), Index("participant_id")]
)
/**
 * Both keys cascade, so removing either the expense or the participant removes the link. The
 * separate indexes serve those cascades and lookups by either id, such as
 * getParticipantIdsForExpense.
 */
data class ExpenseParticipantEntity(
    @ColumnInfo(name = "expense_id") val expenseId: Long,
    @ColumnInfo(name = "participant_id") val participantId: Long
)
