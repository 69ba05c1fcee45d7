/*
 * The fishery book's three pages as FisheryBookActivity hosts them: species checks, closed-season
 * notes and the trip calendar.
 */
package com.example.androidemptyproject.fishery

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpeciesCheckEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.idleUntilLoaded
import com.example.androidemptyproject.resetDatabase
import com.example.androidemptyproject.ui.fishery.*
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts [T] up to visible. */
inline fun <reified T : Activity> start(): T = Robolectric.buildActivity(T::class.java).setup().get()

/** Text of the TextView [id] below. */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Looks through the whole window's decor view, so any TextView in the activity is reachable,
 * including one inside a fragment page; the first view with that id in traversal order wins.
 */
fun Activity.text(id: Int) = window.decorView.text(id)

/** idleUntil that also moves the clock, for frames and the gateway's delays. */
fun settle(done: () -> Boolean) = idleUntil {
    // This runs on every check idleUntil makes. Each check first moves main-looper time 50 ms and
    // runs whatever comes due. Work posted with a delay, such as frames or the gateway's waits,
    // would otherwise stay queued in Robolectric's paused looper while the condition is polled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    done()
}

@RunWith(RobolectricTestRunner::class)
class FisheryBookTest {
    /**
     * The application Robolectric creates for this test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls journalRepository(app) again rather than keeping one reference
     * for the whole test.
     */
    private val repo get() = journalRepository(app)

    /**
     * Clears stored rows after each test, so one test's checks, notes and trips never show up in
     * another test's lists or counts.
     */
    @After fun tearDown() = resetDatabase()

    /**
     * Starts a fresh FisheryBookActivity on every call, so each test's page reads the rows that
     * test stored before calling it.
     */
    private inline fun <reified F : Fragment> page(pos: Int): View {
        val a = start<FisheryBookActivity>()
        // Passing false skips the smooth-scroll animation, so the pager lands on pos without
        // needing animation frames.
        a.findViewById<ViewPager2>(R.id.pager).setCurrentItem(pos, false)
        var f: F? = null
        // ViewPager2 adds its page fragments to the activity's fragment manager only once layout
        // has run. The lookup is therefore polled until a fragment of type F exists and has
        // created its view.
        settle { f = a.supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull(); f?.view != null }
        // The page's first load must end before a test adds rows, or it may end after their reload.
        idleUntilLoaded(f!!)
        // f was set inside the settle lambda, so the compiler cannot smart-cast it here and it
        // needs !!.
        return f!!.requireView()
    }

    @Test fun speciesPageListsChecksNewestFirstAndOpensTheArticle() {
        EncyclopediaRepository.load(app)
        // Destructuring needs at least two articles in that category. Which one is "older" is
        // decided only by the checkedAt values given below.
        val (older, newer) = EncyclopediaRepository.byCategory("yulei").take(2)
        runBlocking {
            // checkedAt values of 1000 and 2000 make newer the later check. The page must
            // therefore list it first even though it was inserted second.
            repo.speciesCheckDao().upsert(SpeciesCheckEntity(older.id, checkedAt = 1_000))
            repo.speciesCheckDao().upsert(SpeciesCheckEntity(newer.id, checkedAt = 2_000))
        }
        val v = page<FisherySpeciesTabFragment>(0)
        val list = v.findViewById<LinearLayout>(R.id.species_list)
        // Waits for exactly two rows, one for each stored check.
        settle { list.childCount == 2 }
        assertEquals(listOf(newer.title, older.title), (0..1).map { list.getChildAt(it).text(R.id.title) })
        list.getChildAt(0).performClick()
        // nextStartedActivity removes the intent from Robolectric's queue, so it can be read only
        // once.
        val started = shadowOf(app).nextStartedActivity
        // Comparing one pair checks the target screen and the "id" extra together, and a failure
        // shows both values.
        assertEquals(ArticleDetailActivity::class.java.name to newer.id, started.component?.className to started.getStringExtra("id"))
    }

    @Test fun closedPageRefusesBlankTitleAddsAndDeletes() {
        val v = page<FisheryClosedTabFragment>(1)
        val list = v.findViewById<LinearLayout>(R.id.closed_list)
        // With the title still empty the add is refused with a toast, before any row is written.
        v.findViewById<View>(R.id.btn_add).performClick()
        assertEquals(app.getString(R.string.fishery_closed_title_required), ShadowToast.getTextOfLatestToast())
        v.findViewById<EditText>(R.id.input_title).setText("长江禁渔期")
        v.findViewById<EditText>(R.id.input_body).setText("3月1日至6月30日")
        v.findViewById<View>(R.id.btn_add).performClick()
        // The row appears only after the insert and the list reload, hence the wait.
        settle { list.childCount == 1 }
        assertEquals("长江禁渔期", list.getChildAt(0).text(R.id.title))
        // Counting in the DAO shows the note was stored, not just drawn.
        assertEquals(1, runBlocking { repo.closedSeasonNoteDao().count() })
        list.getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
        settle { list.childCount == 0 }
        assertEquals(0, runBlocking { repo.closedSeasonNoteDao().count() })
    }

    @Test fun calendarShadesTripDayShowsTappedDayAndChangesMonth() {
        // The trip is dated one second before this test's "now", so the same instant drives both
        // the stored trip and the expected day of month.
        val now = System.currentTimeMillis() - 1_000
        runBlocking {
            repo.saveTrip(TripEntity(dateMillis = now, status = "ended", spotNameSnapshot = "东湖北岸"), emptyList())
        }
        val v = page<FisheryCalendarTabFragment>(2)
        val grid = v.findViewById<GridLayout>(R.id.calendar_grid)
        // Assumes every child of the grid is a TextView; the cast fails otherwise.
        fun cells() = (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
        // Takes the first cell whose text is exactly that number. Cells with any other text never
        // match.
        fun cell(day: Int) = cells().first { it.text.toString() == "$day" }
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val today = cal.get(Calendar.DAY_OF_MONTH)
        // Always a different day in the same month. For example, today 15 gives 1, and today 1
        // gives 2; every month has a second day.
        val other = if (today == 1) 2 else 1
        // A shaded day shows up as a non-null background. The wait ends once the trip's day is
        // shaded, and the other day must stay unshaded.
        settle { cell(today).background != null }
        assertNull(cell(other).background)
        cell(today).performClick()
        // Tapping the trip's day fills the summary with the trip's spot name snapshot.
        settle { "东湖北岸" in v.text(R.id.day_summary) }
        cell(other).performClick()
        // Moves the expected date to the other day, so the "no trip" text can be built from the
        // same yyyy-MM-dd format.
        cal.set(Calendar.DAY_OF_MONTH, other)
        val otherDay = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cal.time)
        settle { v.text(R.id.day_summary) == app.getString(R.string.fishery_no_trip_on_day, otherDay) }
        v.findViewById<View>(R.id.btn_next_month).performClick()
        // The day is 1 or 2 at this point, so adding a month never rolls over into the month
        // after.
        cal.add(Calendar.MONTH, 1)
        assertEquals(SimpleDateFormat("yyyy年M月", Locale.CHINA).format(cal.time),
            v.text(R.id.month_label))
        // After moving to the next month, no cell is shaded, because the only trip lies in the
        // month shown before.
        assertTrue(cells().all { it.background == null })
    }
}
