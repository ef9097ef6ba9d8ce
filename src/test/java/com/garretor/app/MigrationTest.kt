/*
 * Writes an old-format database file by hand and checks that the app upgrades it on its first
 * open. It drops any database instance that an earlier test left open, then writes a trip with two
 * participants and one expense whose beneficiaries are not stored anywhere. Launching MainActivity
 * then makes the app open the file through Room. The test checks that the migrated data reaches
 * the screen, that the expense's beneficiaries are filled in from the trip's participants, and
 * that its category is null.
 */
package com.garretor.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garretor.app.data.GarretorDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MigrationTest {
    /**
     * An empty rule starts no activity, so the old file can be written before MainActivity opens
     * the database at its current version.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The database singleton is shared by every test, so its tables are emptied after each one.
     */
    @After
    fun tearDown() = clearDatabase()

    /**
     * Where getDatabase keeps the file. Under Robolectric the application context that it asks
     * for stays the first test's, so an instance that an earlier test opened tells the place.
     */
    private fun databaseFile(open: GarretorDatabase?): File = open?.openHelper?.writableDatabase?.path?.let(::File)
        ?: ApplicationProvider.getApplicationContext<Context>().getDatabasePath("garretor_database")

    /** The version-4 schema less what the three migrations add, where the app keeps its database. */
    private fun writeVersion1Database() {
        // Reflection reaches the singleton's static INSTANCE field, which holds the open instance
        // or null.
        val instance = GarretorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val open = instance.get(null) as GarretorDatabase?
        val file = databaseFile(open)
        // The instance is closed and the field cleared so that the next getDatabase opens the
        // rewritten file instead of reusing a connection to the deleted one.
        open?.close()
        instance.set(null, null)
        // deleteDatabase also removes the journal and write-ahead-log files beside the main file,
        // so no stale pages are carried into the new one.
        SQLiteDatabase.deleteDatabase(file)
        // On a fresh context the databases directory may not exist yet.
        file.parentFile!!.mkdirs()
        // use closes this handle before the app opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, currency TEXT NOT NULL)")
            db.execSQL(
                "CREATE TABLE participants (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, trip_id INTEGER NOT NULL, " +
                    "name TEXT NOT NULL, FOREIGN KEY(trip_id) REFERENCES trips(id) ON DELETE CASCADE)"
            )
            db.execSQL(
                "CREATE TABLE expenses (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, trip_id INTEGER NOT NULL, " +
                    "description TEXT NOT NULL, amount REAL NOT NULL, paidByParticipantId INTEGER NOT NULL, " +
                    "date INTEGER NOT NULL, FOREIGN KEY(trip_id) REFERENCES trips(id) ON DELETE CASCADE)"
            )
            // Fixed ids let the assertions below name trip 1 and expense 1.
            db.execSQL("INSERT INTO trips (id, name, currency) VALUES (1, 'العلا', 'SAR')")
            db.execSQL("INSERT INTO participants (id, trip_id, name) VALUES (1, 1, 'سارة'), (2, 1, 'علي')")
            db.execSQL(
                "INSERT INTO expenses (id, trip_id, description, amount, paidByParticipantId, date) " +
                    "VALUES (1, 1, 'فندق', 75.0, 1, 0)"
            )
            // A stored version of 1 is below the database's current version, so Room runs the
            // migrations when it opens the file.
            db.version = 1
        }
    }

    @Test
    fun upgradesAVersion1DatabaseAndBackfillsBeneficiaries() {
        writeVersion1Database()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The total appears only after the migrated rows have loaded, with 75.0 shown to two
            // decimals.
            rule.waitForText("الإجمالي: 75.00 SAR")
            runBlocking {
                // Both participants of trip 1 become beneficiaries of the expense. The ids are
                // sorted because the DAO's order is not what is being tested.
                assertEquals(listOf(1L, 2L), database().expenseParticipantDao().getParticipantIdsForExpense(1).sorted())
                // single() also fails if the migration duplicated or lost the one expense.
                assertNull(database().expenseDao().getExpensesByTrip(1).first().single().category)
            }
        }
    }
}
