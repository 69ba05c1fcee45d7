/*
 * Declares the Room database behind the journal, with eleven tables and one DAO getter per table.
 * Callers get the shared instance from getInstance and then work through its DAOs.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        TripEntity::class,
        CatchEntity::class,
        SpotEntity::class,
        FloatNoteEntity::class,
        WindowScheduleEntity::class,
        ClosedSeasonNoteEntity::class,
        SpeciesCheckEntity::class,
        ReadProgressEntity::class,
        DailyQuizEntity::class,
        PathExamEntity::class,
        FavoriteSpotEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun catchDao(): CatchDao
    abstract fun spotDao(): SpotDao
    abstract fun floatNoteDao(): FloatNoteDao
    abstract fun windowScheduleDao(): WindowScheduleDao
    abstract fun closedSeasonNoteDao(): ClosedSeasonNoteDao
    abstract fun speciesCheckDao(): SpeciesCheckDao
    abstract fun readProgressDao(): ReadProgressDao
    abstract fun dailyQuizDao(): DailyQuizDao
    abstract fun pathExamDao(): PathExamDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // Double-checked locking so only one database instance is ever built.
        fun getInstance(context: Context): AppDatabase =
            INSTANCE
                ?: synchronized(this) {
                    // The second null check runs inside the lock, so a thread that waited reuses
                    // the instance the first thread built. applicationContext keeps the singleton
                    // from holding an activity. No migrations are supplied, so opening a file with
                    // a schema version other than 2 drops and recreates every table, and stored
                    // rows are lost.
                    INSTANCE ?: Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "fishing_journal.db",
                    ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
                }
    }
}
