package com.garretor.app.data.repository

import com.garretor.app.data.dao.TripDao
import com.garretor.app.data.entity.TripEntity

class TripRepository(private val tripDao: TripDao) {
    fun getAllTrips() = tripDao.getAllTrips()

    suspend fun getTripById(tripId: Long) = tripDao.getTripById(tripId)

    /** Returns the new trip's id. */
    suspend fun insertTrip(trip: TripEntity): Long = tripDao.insertTrip(trip)

    suspend fun updateTrip(trip: TripEntity) = tripDao.updateTrip(trip)

    /** The trip's participants and expenses go with it (cascading keys). */
    suspend fun deleteTrip(trip: TripEntity) = tripDao.deleteTrip(trip)
}
