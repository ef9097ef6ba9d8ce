/*
 * Room access to a trip's participants. It offers an observable list in id order, a one-shot
 * lookup, an insert held in check by the unique trip-and-name index, and a delete.
 */
package com.garretor.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.garretor.app.data.entity.ParticipantEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ParticipantDao {
    @Query("SELECT * FROM participants WHERE trip_id = :tripId ORDER BY id")
    fun getParticipantsByTrip(tripId: Long): Flow<List<ParticipantEntity>>

    @Query("SELECT * FROM participants WHERE id = :participantId")
    suspend fun getParticipantById(participantId: Long): ParticipantEntity?

    /** A name that the trip already has breaks the unique index and throws. */
    @Insert
    suspend fun insertParticipant(participant: ParticipantEntity): Long

    /**
     * The cascading foreign key in expense_participants removes this participant's link rows with
     * it.
     */
    @Delete
    suspend fun deleteParticipant(participant: ParticipantEntity)
}
