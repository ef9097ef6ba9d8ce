/*
 * Room entity for a trip's participant. The cascading trip key and the unique (trip_id, name)
 * index mean a name can repeat only across different trips.
 */
package com.garretor.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "participants",
    foreignKeys = [ForeignKey(
        entity = TripEntity::class,
        parentColumns = ["id"],
        childColumns = ["trip_id"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index(value = ["trip_id", "name"], unique = true, name = "index_participants_trip_id_name")]
)
/**
 * An id of 0 lets Room assign the key. The unique index compares names exactly, so names that
 * differ only in case or spacing count as different.
 */
data class ParticipantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "trip_id") val tripId: Long,
    val name: String
)
