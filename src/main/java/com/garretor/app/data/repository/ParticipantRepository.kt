/*
 * Passes participant reads and writes straight through to ParticipantDao. insertParticipant throws
 * when the trip already has that name, and callers receive that exception.
 */
package com.garretor.app.data.repository

import com.garretor.app.data.dao.ParticipantDao
import com.garretor.app.data.entity.ParticipantEntity

class ParticipantRepository(private val participantDao: ParticipantDao) {
    fun getParticipantsByTrip(tripId: Long) = participantDao.getParticipantsByTrip(tripId)

    suspend fun getParticipantById(participantId: Long) = participantDao.getParticipantById(participantId)

    suspend fun insertParticipant(participant: ParticipantEntity): Long =
        participantDao.insertParticipant(participant)

    suspend fun deleteParticipant(participant: ParticipantEntity) =
        participantDao.deleteParticipant(participant)
}
