/*
 * The one entry point the screens use for stored journal data: trips with their catches, spots,
 * window schedules and the counts behind stats and badges, over the shared AppDatabase. The other
 * tables are reached through the DAO getters.
 */
package com.example.androidemptyproject.data

import android.content.Context
import androidx.room.withTransaction
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.data.local.WindowScheduleEntity

/** A trip with its catch lines. */
data class TripWithCatches(val trip: TripEntity, val catches: List<CatchEntity>)

/** Totals over every trip but planned ones and every catch; the weight sums only weighed catches. */
data class JournalSummary(val tripCount: Int, val totalFish: Int, val totalWeightKg: Double)

class JournalRepository(context: Context) {
    private val db = AppDatabase.getInstance(context)

    fun tripDao() = db.tripDao()
    fun spotDao() = db.spotDao()
    fun floatNoteDao() = db.floatNoteDao()
    fun closedSeasonNoteDao() = db.closedSeasonNoteDao()
    fun speciesCheckDao() = db.speciesCheckDao()
    fun pathExamDao() = db.pathExamDao()
    fun dailyQuizDao() = db.dailyQuizDao()
    fun readProgressDao() = db.readProgressDao()
    fun favoriteDao() = db.favoriteDao()

    /**
     * All trips in TripDao.getAll order; trips dated after now are left out unless [includeFuture].
     */
    suspend fun getTrips(includeFuture: Boolean = false): List<TripEntity> {
        val all = db.tripDao().getAll()
        if (includeFuture) return all
        val now = System.currentTimeMillis()
        return all.filter { it.dateMillis <= now }
    }

    suspend fun getPlannedTrips(): List<TripEntity> = db.tripDao().getPlanned()

    suspend fun getDraftTrips(): List<TripEntity> = db.tripDao().getDrafts()

    /** Returns null when no trip has this id. */
    suspend fun getTripWithCatches(id: Long): TripWithCatches? {
        val trip = db.tripDao().getById(id) ?: return null
        return TripWithCatches(trip, db.catchDao().forTrip(id))
    }

    /**
     * Inserts the trip when its id is 0, otherwise updates it, and replaces its catches with
     * [catches] (their tripId set to the trip's). The phase columns follow status: "planned" sets
     * plannedAt, "ended" sets endedAt, "draft" sets isDraft and startedAt, each to dateMillis; the
     * others are cleared. Returns the trip's id.
     */
    suspend fun saveTrip(trip: TripEntity, catches: List<CatchEntity>): Long = db.withTransaction {
        val stored = trip.copy(
            plannedAt = trip.dateMillis.takeIf { trip.status == "planned" },
            startedAt = trip.dateMillis.takeIf { trip.status == "draft" },
            endedAt = trip.dateMillis.takeIf { trip.status == "ended" },
            isDraft = trip.status == "draft",
        )
        val id = if (trip.id == 0L) {
            db.tripDao().insert(stored)
        } else {
            db.tripDao().update(stored)
            trip.id
        }
        db.catchDao().deleteForTrip(id)
        db.catchDao().insertAll(catches.map { it.copy(tripId = id) })
        id
    }

    /** Deletes the trip and its catches. */
    suspend fun deleteTrip(id: Long) = db.withTransaction {
        db.catchDao().deleteForTrip(id)
        db.tripDao().delete(id)
    }

    suspend fun allCatches(): List<CatchEntity> = db.catchDao().getAll()

    suspend fun summary(): JournalSummary {
        val catches = db.catchDao().getAll()
        return JournalSummary(
            tripCount = db.tripDao().getAll().count { it.status != "planned" },
            totalFish = catches.sumOf { it.count },
            totalWeightKg = catches.sumOf { it.totalWeightKg ?: 0.0 },
        )
    }

    /** Sum of the counts of catches whose species is exactly [title]. */
    suspend fun catchCountForSpecies(title: String): Int =
        db.catchDao().getAll().filter { it.species == title }.sumOf { it.count }

    /** [catchCountForSpecies] for each name, 0 for names never caught. */
    suspend fun speciesCatchCountsByTitle(names: List<String>): Map<String, Int> {
        val catches = db.catchDao().getAll()
        return names.associateWith { name -> catches.filter { it.species == name }.sumOf { it.count } }
    }

    suspend fun getSpots(): List<SpotEntity> = db.spotDao().getAll()

    suspend fun spotCount(): Int = db.spotDao().count()

    suspend fun floatNoteCount(): Int = db.floatNoteDao().count()

    suspend fun quizCorrectCount(): Int = db.dailyQuizDao().correctCount()

    suspend fun closedSeasonNoteCount(): Int = db.closedSeasonNoteDao().count()

    /**
     * Seeds TideWindowEngine's demo schedules while the table is empty, so only the first call
     * of a fresh install adds them, then lists every schedule newest first.
     */
    suspend fun getWindowSchedules(): List<WindowScheduleEntity> {
        val dao = db.windowScheduleDao()
        if (dao.count() == 0) dao.insertAll(TideWindowEngine.seedDefaultSchedules())
        return dao.getAll()
    }

    suspend fun saveWindowSchedule(entity: WindowScheduleEntity): Long = db.windowScheduleDao().insert(entity)

    suspend fun updateWindowSchedule(entity: WindowScheduleEntity) = db.windowScheduleDao().update(entity)
}
