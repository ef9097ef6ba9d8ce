/*
 * Defines the Room database of trips, participants, expenses and the expense-participant link
 * table at schema version 4. It hands out one shared instance per process. getDatabase builds that
 * instance lazily under a lock. Its migrations bring an older file forward step by step: first the
 * link table, then unique participant names per trip, then an expense category column.
 */
package com.garretor.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.garretor.app.data.dao.ExpenseDao
import com.garretor.app.data.dao.ExpenseParticipantDao
import com.garretor.app.data.dao.ParticipantDao
import com.garretor.app.data.dao.TripDao
import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.data.entity.ExpenseParticipantEntity
import com.garretor.app.data.entity.ParticipantEntity
import com.garretor.app.data.entity.TripEntity

@Database(
    entities = [TripEntity::class, ParticipantEntity::class, ExpenseEntity::class, ExpenseParticipantEntity::class],
    version = 4,
    exportSchema = false
)
abstract class GarretorDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun participantDao(): ParticipantDao
    abstract fun expenseDao(): ExpenseDao
    abstract fun expenseParticipantDao(): ExpenseParticipantDao

    companion object {
        @Volatile
        private var INSTANCE: GarretorDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both foreign keys cascade, so deleting an expense or a participant also removes
                // its link rows.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `expense_participants` (
                        `expense_id` INTEGER NOT NULL,
                        `participant_id` INTEGER NOT NULL,
                        PRIMARY KEY(`expense_id`, `participant_id`),
                        FOREIGN KEY(`expense_id`) REFERENCES `expenses`(`id`) ON DELETE CASCADE,
                        FOREIGN KEY(`participant_id`) REFERENCES `participants`(`id`) ON DELETE CASCADE
                    )
                """)
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_expense_participants_expense_id` ON `expense_participants`(`expense_id`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_expense_participants_participant_id` ON `expense_participants`(`participant_id`)")
                
                // Backfills the links by joining each existing expense to every participant of the
                // same trip. For example, an expense in a trip with 3 participants gets 3 rows, so
                // earlier expenses stay shared by the whole trip.
                db.execSQL("""
                    INSERT INTO `expense_participants` (`expense_id`, `participant_id`)
                    SELECT e.`id`, p.`id`
                    FROM `expenses` e
                    INNER JOIN `participants` p ON p.`trip_id` = e.`trip_id`
                """)
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite rejects creating a unique index over rows that are already duplicates, so
                // this step fails if a trip holds two participants with the same name.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_participants_trip_id_name ON participants (trip_id, name)")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing expenses get a NULL category.
                db.execSQL("ALTER TABLE expenses ADD COLUMN category TEXT DEFAULT NULL")
            }
        }

        /**
         * After the first build, the fast path returns without taking the lock. Using the
         * application context keeps the database from holding a reference to an activity.
         */
        fun getDatabase(context: Context): GarretorDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it } // Another thread built it while this one waited.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    GarretorDatabase::class.java,
                    "garretor_database"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
