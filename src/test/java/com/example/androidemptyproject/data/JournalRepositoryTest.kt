/*
 * Rules of the journal data layer, through JournalRepository on the app's real Room database:
 * trip phases, catch replacement, seeding, totals, favourites and stored preferences.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.DailyQuizEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.resetDatabase
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.MmkvBootstrap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * Every test works on a fresh repository over the real Application, and the database singleton is
 * dropped after each one.
 */
@RunWith(RobolectricTestRunner::class)
class JournalRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = JournalRepository(app)
    /**
     * Captured once per test instance; trip dates are offsets from it, so +86_400_000 ms is one
     * day ahead and the negative offsets are just past.
     */
    private val now = System.currentTimeMillis()

    /**
     * Without this, rows saved by one test would still be in the shared database when the next
     * test starts.
     */
    @After
    fun tearDown() = resetDatabase()

    @Test
    fun statusDecidesWhichPhaseListsATripIsIn() = runBlocking {
        // saveTrip returns the stored trip's id, which the list assertions compare against each
        // row's id.
        val planned = repo.saveTrip(TripEntity(dateMillis = now + 86_400_000, status = "planned"), emptyList())
        val draft = repo.saveTrip(TripEntity(dateMillis = now - 1_000, status = "draft"), emptyList())
        val ended = repo.saveTrip(TripEntity(dateMillis = now - 2_000, status = "ended"), emptyList())

        assertEquals(listOf(planned), repo.getPlannedTrips().map { it.id })
        assertEquals(listOf(draft), repo.getDraftTrips().map { it.id })
        assertEquals(listOf(ended), repo.tripDao().getEnded().map { it.id })
        // The planned trip is tomorrow: only includeFuture keeps it.
        assertEquals(setOf(draft, ended), repo.getTrips().map { it.id }.toSet())
        assertEquals(setOf(planned, draft, ended), repo.getTrips(includeFuture = true).map { it.id }.toSet())

        // Departing turns the plan into a draft: it leaves the planned list.
        val trip = repo.tripDao().getById(planned)!!
        // The copy keeps the original id, so this save updates the planned row instead of adding
        // one, and moving its date to now takes it out of the future.
        repo.saveTrip(trip.copy(status = "draft", dateMillis = now), emptyList())
        assertTrue(repo.getPlannedTrips().isEmpty())
        // Compared as sets, so the result does not depend on the order in which the DAO returns
        // drafts.
        assertEquals(setOf(planned, draft), repo.getDraftTrips().map { it.id }.toSet())
        // Ending the draft clears isDraft and sets endedAt.
        repo.saveTrip(repo.tripDao().getById(draft)!!.copy(status = "ended"), emptyList())
        // After the other draft ends, the former plan is the only draft left.
        assertEquals(listOf(planned), repo.getDraftTrips().map { it.id })
        assertEquals(setOf(draft, ended), repo.tripDao().getEnded().map { it.id }.toSet())
    }

    @Test
    fun savingAgainReplacesCatchesAndDeletingRemovesThem() = runBlocking {
        // A second trip with its own catch shows that replacing or deleting catches touches only
        // the trip being edited.
        val other = repo.saveTrip(TripEntity(status = "ended"), listOf(CatchEntity(species = "鲤鱼")))
        val id = repo.saveTrip(
            TripEntity(status = "ended", remark = "初记"),
            listOf(CatchEntity(species = "鲫鱼", count = 3), CatchEntity(species = "草鱼")),
        )
        // The new catch is passed with tripId 0, yet it reads back with the trip's id, so saveTrip
        // attaches catches to the saved trip.
        repo.saveTrip(
            TripEntity(id = id, status = "ended", remark = "改过"),
            listOf(CatchEntity(tripId = 0, species = "翘嘴", count = 2)),
        )

        // The saved state is read back after the database is closed and opened again.
        resetDatabase()
        val reopened = JournalRepository(app)
        val saved = reopened.getTripWithCatches(id)!!
        assertEquals("改过", saved.trip.remark)
        // One catch, not three: the first save's two catches were replaced rather than added to.
        assertEquals(listOf("翘嘴" to id), saved.catches.map { it.species to it.tripId })
        // Two trips, the other one and the edited one, so editing did not insert a new trip row.
        assertEquals(2, reopened.getTrips().size)

        reopened.deleteTrip(id)
        assertNull(reopened.getTripWithCatches(id))
        // Only the other trip's catch is left, so deleting a trip also removes its catches.
        assertEquals(listOf(other), reopened.allCatches().map { it.tripId })
    }

    @Test
    fun windowSchedulesAreSeededOnlyWhileTheTableIsEmpty() = runBlocking {
        // The first read on an empty table returns the seeded defaults.
        val seeded = repo.getWindowSchedules()
        assertEquals(TideWindowEngine.seedDefaultSchedules().size, seeded.size)

        // An id of 0 makes this an insert; the count rising by exactly one proves the second read
        // did not seed again.
        repo.saveWindowSchedule(seeded.first().copy(id = 0, scheduleTitle = "新排班"))
        assertEquals(seeded.size + 1, repo.getWindowSchedules().size)
    }

    @Test
    fun summaryAndCountsAddUpStoredRows() = runBlocking {
        repo.saveTrip(
            TripEntity(status = "ended"),
            listOf(
                CatchEntity(species = "鲫鱼", count = 3, totalWeightKg = 1.5),
                CatchEntity(species = "鲤鱼", count = 1, totalWeightKg = 2.0),
            ),
        )
        repo.saveTrip(TripEntity(status = "draft"), listOf(CatchEntity(species = "鲫鱼", count = 2)))
        // A plan is not an outing.
        repo.saveTrip(TripEntity(status = "planned"), emptyList())

        val summary = repo.summary()
        // The ended and draft trips count; the planned one does not.
        assertEquals(2, summary.tripCount)
        // 6 = 3 + 1 from the ended trip plus 2 from the draft.
        assertEquals(6, summary.totalFish)
        // 3.5 = 1.5 + 2.0.
        assertEquals(3.5, summary.totalWeightKg, 1e-9)
        // 5 = 3 + 2, summed over the ended and draft trips.
        assertEquals(5, repo.catchCountForSpecies("鲫鱼"))
        // A species with no catches appears with 0 instead of being left out.
        assertEquals(mapOf("鲫鱼" to 5, "草鱼" to 0), repo.speciesCatchCountsByTitle(listOf("鲫鱼", "草鱼")))

        // Correct answers are counted from the allCorrect column.
        repo.dailyQuizDao().save(DailyQuizEntity(dateKey = "2024-05-01", questionId = "q1", answeredCorrect = true))
        repo.dailyQuizDao().save(DailyQuizEntity(dateKey = "2024-05-02", questionId = "q2", answeredCorrect = false))
        // Only the 2024-05-01 answer was correct.
        assertEquals(1, repo.quizCorrectCount())
        assertTrue(repo.dailyQuizDao().get("2024-05-01")!!.answeredCorrect)
    }

    @Test
    fun favouritesToggleAndEveryReadIsKept() = runBlocking {
        val fav = repo.favoriteDao()
        fav.toggle("yulei_01")
        assertTrue(fav.isFavorite("yulei_01"))
        fav.toggle("yulei_01")
        assertFalse(fav.isFavorite("yulei_01"))

        repo.readProgressDao().mark(ReadProgressEntity("yulei_01", 0, readAt = 1_000))
        repo.readProgressDao().mark(ReadProgressEntity("yulei_01", 0, readAt = 2_000))
        // Both reads of the same article are kept as separate rows, listed newest first.
        assertEquals(listOf(2_000L, 1_000L), repo.readProgressDao().getAll().map { it.readAt })
    }

    @Test
    fun journalPrefsSurviveARestart() {
        JournalPrefs.nickname = "江边老王"
        // A restart loses the in-memory preference caches: values must come back from the files.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        // MMKV is set up again with a new package context, as a fresh process start would do
        // before reading the value.
        MmkvBootstrap.init(app.createPackageContext(app.packageName, 0))
        assertEquals("江边老王", JournalPrefs.nickname)
    }
}
