/*
 * The encyclopedia and lesson screens through their real views: the 鱼种 and 学堂 tabs (hosted in a
 * plain activity), article list and detail, path exams, the daily quiz and float notes.
 */
package com.example.androidemptyproject.wiki

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.PathExamEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.idleUntilLoaded
import com.example.androidemptyproject.resetDatabase
import com.example.androidemptyproject.ui.fishery.FisheryBookActivity
import com.example.androidemptyproject.ui.journal.QuizActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.main.SchoolFragment
import com.example.androidemptyproject.ui.main.SpeciesFragment
import com.example.androidemptyproject.ui.school.FloatNoteListActivity
import com.example.androidemptyproject.ui.school.PathExamActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WikiScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so app.journalRepository() is called again on every use of repo.
     */
    private val repo get() = app.journalRepository()

    /**
     * Several tests count rows exactly (single(), size checks), so each depends on the state
     * resetDatabase leaves after the previous test.
     */
    @After fun tearDown() = resetDatabase()

    /**
     * setup() takes the activity through create, start and resume to visible; a null intent starts
     * it with the default intent.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * The fragment is placed in a bare AppCompatActivity under android.R.id.content, and commitNow
     * adds it before host returns, so its views can be found at once.
     */
    private fun host(f: Fragment) = open(AppCompatActivity::class.java).also {
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
    }

    /**
     * Lays the list out in a 1000×4000 px area so that every adapter position gets a view holder;
     * the !! fails the test when a position has none.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * These overloads search an Activity instead of a View and are otherwise the same as the two
     * above.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Asserts that [a] started [cls], with [extra] = [value] when given. */
    private fun assertOpened(a: Activity, cls: Class<*>, extra: String? = null, value: String? = null) =
        shadowOf(a).nextStartedActivity.let {
            assertEquals(cls.name, it.component!!.className)
            // The extra is checked only when extra is given; passing a name with a null value
            // expects that extra to be absent.
            if (extra != null) assertEquals(value, it.getStringExtra(extra))
        }

    @Test fun speciesTab_filtersChecksAndOpensArticleAndFisheryBook() {
        val f = SpeciesFragment()
        val a = host(f)
        val list = a.findViewById<RecyclerView>(R.id.name_list)
        // Five names are listed before any filter is applied.
        idleUntil { list.adapter!!.itemCount == 5 }
        // Both first loads (view and resume) must end before the check, or one may end after its reload.
        idleUntilLoaded(f)
        // Picking the second name leaves only that row bold (style 1).
        rows(list)[1].performClick()
        assertEquals(listOf(0, 1, 0, 0, 0), rows(list).map { it.findViewById<TextView>(R.id.name).typeface.style })
        val seg = a.findViewById<LinearLayout>(R.id.filter_segment)
        // Filter segments 1 and 2 narrow the list to 4 and then 3 names; after that the detail
        // shows 翘嘴, the first row.
        seg.getChildAt(1).performClick()
        assertEquals(4, list.adapter!!.itemCount)
        seg.getChildAt(2).performClick()
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("翘嘴", text(a, R.id.title))
        click(a, R.id.btn_check)
        // The check marks row 0, 翘嘴, with ✓ once it is stored.
        idleUntil { text(rows(list)[0], R.id.badge) == "✓" }
        // speciesCheckDao then holds one check, for the article id qiaozui.
        assertEquals("qiaozui", runBlocking { repo.speciesCheckDao().getAll().single().articleId })
        click(a, R.id.btn_full)
        assertOpened(a, ArticleDetailActivity::class.java, "id", "qiaozui")
        click(a, R.id.btn_fishery)
        assertOpened(a, FisheryBookActivity::class.java)
        // The fishery button keeps the book title as its text after the book is opened.
        assertEquals(a.getString(R.string.fishery_book_title), text(a, R.id.btn_fishery))
    }

    @Test fun schoolTab_showsProgressAndPassAndOpensScreens() {
        runBlocking {
            // Marking td_piao twice still shows as one read (1/3 below), so a repeated mark does
            // not raise the progress.
            repeat(2) { repo.readProgressDao().mark(ReadProgressEntity("td_piao")) }
            // A stored taidiao exam with score 100 marks that track as passed: the pass badge is
            // shown and the exam button is hidden.
            repo.pathExamDao().save(PathExamEntity("taidiao", 1L, 100))
        }
        val a = host(SchoolFragment())
        val list = a.findViewById<RecyclerView>(R.id.track_list)
        idleUntil { list.adapter!!.itemCount == 3 }
        // The first row is the taidiao track and the second is luya, as their extras below show;
        // the third row is not checked.
        val (passed, open) = rows(list)
        assertEquals("已读 1/3", text(passed, R.id.progress_label))
        assertEquals(View.VISIBLE, passed.findViewById<View>(R.id.pass_badge).visibility)
        assertEquals(View.GONE, passed.findViewById<View>(R.id.btn_exam).visibility)
        assertEquals("已读 0/3", text(open, R.id.progress_label))
        assertEquals(View.GONE, open.findViewById<View>(R.id.pass_badge).visibility)
        click(passed, R.id.btn_read)
        assertOpened(a, WikiArticlesActivity::class.java, "category", "taidiao")
        click(open, R.id.btn_exam)
        assertOpened(a, PathExamActivity::class.java, "category_id", "luya")
        click(a, R.id.btn_catalog)
        // The catalog button opens the article list titled 课时目录.
        assertOpened(a, WikiArticlesActivity::class.java, "title", "课时目录")
        click(a, R.id.float_entry)
        assertOpened(a, FloatNoteListActivity::class.java)
    }

    @Test fun articleList_marksReadArticlesAndSearches() {
        // Marks td_er as read, which shows up as the read mark on the second row.
        runBlocking { repo.readProgressDao().mark(ReadProgressEntity("td_er")) }
        val a = open(WikiArticlesActivity::class.java, WikiArticlesActivity.intent(app, "taidiao", "台钓入门", false))
        val list = a.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.adapter != null }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), rows(list).map { it.findViewById<View>(R.id.read_mark).visibility })
        rows(list)[0].performClick()
        // Tapping row 0 opens td_piao, so the category lists td_piao first.
        assertOpened(a, ArticleDetailActivity::class.java, "id", "td_piao")

        val s = open(WikiArticlesActivity::class.java, WikiArticlesActivity.intent(app, "taidiao", "搜索", true, "掠食"))
        val found = s.findViewById<RecyclerView>(R.id.list)
        idleUntil { found.adapter != null }
        // With search on and the query 掠食, the results are 翘嘴, 鳜鱼 and 海鲈 in that order, even
        // though the category passed is taidiao.
        assertEquals(listOf("翘嘴", "鳜鱼", "海鲈"), rows(found).map { text(it, R.id.title) })
    }

    @Test fun articleDetail_sectionsFavouriteReadLogAndCatches() {
        // An ended trip with two 鳜鱼 gives the line 本机已记录 2 尾.
        runBlocking { repo.saveTrip(TripEntity(status = "ended"), listOf(CatchEntity(species = "鳜鱼", count = 2))) }
        val a = open(ArticleDetailActivity::class.java, ArticleDetailActivity.intent(app, "guiyu"))
        assertEquals("鳜鱼", text(a, R.id.title))
        val sections = a.findViewById<LinearLayout>(R.id.article_sections)
        // guiyu has two sections, and while sections are shown the whole-body view stays hidden.
        assertEquals(listOf("习性", "钓法"), (0 until sections.childCount).map { text(sections.getChildAt(it), R.id.section_title) })
        assertEquals(View.GONE, a.findViewById<View>(R.id.article_body).visibility)
        idleUntil { text(a, R.id.tv_species_catch) == "本机已记录 2 尾" }
        // The first favourite label and read must be in before the taps change them.
        idleUntilLoaded(a)

        // Each tap flips the favourite; the label follows each stored state, 已收藏 and then 收藏
        // again.
        click(a, R.id.btn_fav)
        idleUntil { text(a, R.id.btn_fav) == "已收藏" }
        assertTrue(runBlocking { repo.favoriteDao().isFavorite("guiyu") })
        click(a, R.id.btn_fav)
        idleUntil { text(a, R.id.btn_fav) == "收藏" }

        click(a, R.id.btn_read)
        // Waits until the tap's read is stored before reading the newest entry.
        idleUntil { runBlocking { repo.readProgressDao().getAll().size } >= 3 }
        // getAll().first() is taken as the latest read; its readAt, passed through
        // ReadTimeFormat.formatReadAt, must match the status text.
        val latest = runBlocking { repo.readProgressDao().getAll().first() }
        assertEquals("guiyu", latest.articleId)
        idleUntil { text(a, R.id.tv_read_status) == "已读于 " + ReadTimeFormat.formatReadAt(latest.readAt) }

        click(a, R.id.btn_log)
        // The log button opens the trip editor with the species extra 鳜鱼.
        assertOpened(a, TripEditorActivity::class.java, "species", "鳜鱼")
    }

    @Test fun articleDetail_withoutSectionsShowsWholeBody() {
        val a = open(ArticleDetailActivity::class.java, ArticleDetailActivity.intent(app, "liuzongyuan"))
        // liuzongyuan has no sections, so only the body is shown, and the species catch line is
        // hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.article_sections).visibility)
        assertTrue(text(a, R.id.article_body).contains("独钓寒江雪"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_species_catch).visibility)
    }

    /** Runs an exam: on each question 下一题 without a pick, then its pick; returns the first prompt. */
    private fun exam(id: String, name: String, picks: List<Int>): String {
        val a = open(PathExamActivity::class.java, PathExamActivity.intent(app, id, name))
        // Read before any answer, so this is the first question's prompt.
        val prompt = text(a, R.id.prompt)
        picks.forEachIndexed { i, pick ->
            ShadowToast.reset()
            click(a, R.id.btn_next)
            assertEquals("请先选择一个答案", ShadowToast.getTextOfLatestToast())
            // A tap without a pick leaves the screen on question i + 1 of 3.
            assertEquals("第 ${i + 1} / 3 题", text(a, R.id.progress))
            // pick is a child index within the RadioGroup.
            a.findViewById<RadioGroup>(R.id.options).getChildAt(pick).performClick()
            click(a, R.id.btn_next)
        }
        // A second tap on the last question, while its result is being saved, is ignored.
        click(a, R.id.btn_next)
        idleUntil { a.isFinishing }
        return prompt
    }

    @Test fun pathExam_needsAPickAndStoresAPass() {
        // Picks 0, 1 and 0 pass the taidiao exam, which stores a score of 100.
        assertEquals("台钓第一步通常是？", exam("taidiao", "台钓入门", listOf(0, 1, 0)))
        assertEquals(100, runBlocking { repo.pathExamDao().get("taidiao") }!!.score)
    }

    @Test fun pathExam_fallbackForCategoryWithoutExamAndFailStoresNothing() {
        // Picking option 2 on each of luya's three questions scores 0, below the pass mark of 60,
        // so nothing is stored.
        assertEquals("路亚入门：结业首关先看什么？", exam("luya", "路亚入门", listOf(2, 2, 2)))
        assertEquals("得分 0，未达 60 分，再读读课文吧", ShadowToast.getTextOfLatestToast())
        assertNull(runBlocking { repo.pathExamDao().get("luya") })
    }

    @Test fun dailyQuiz_answerShowsResultAndReopeningShowsStoredResult() {
        // Loads the question set so that questionForToday returns the same question the activity
        // shows.
        QuizRepository.load(app)
        val q = QuizRepository.questionForToday()
        val a = open(QuizActivity::class.java)
        assertEquals(q.prompt, text(a, R.id.prompt))
        // (correctIndex + 1) % size always picks a wrong option: with 4 options and correct index
        // 3, it wraps to 0.
        a.findViewById<LinearLayout>(R.id.options).getChildAt((q.correctIndex + 1) % q.options.size).performClick()
        assertEquals("回答不对\n${q.explanation}", text(a, R.id.result))
        // The answer is stored under today's date key, which the reopened screen reads.
        idleUntil { runBlocking { repo.dailyQuizDao().get(QuizRepository.todayDateKey()) } != null }

        val again = open(QuizActivity::class.java)
        // A reopened quiz shows the stored result and hides the options.
        idleUntil { again.findViewById<View>(R.id.result).visibility == View.VISIBLE }
        assertEquals("回答不对\n${q.explanation}", text(again, R.id.result))
        assertEquals(View.GONE, again.findViewById<View>(R.id.options).visibility)
    }

    @Test fun floatNotes_refuseBlankAndListNewestFirst() {
        val a = open(FloatNoteListActivity::class.java)
        // The first, empty load must end before the adds, or it may end after a reload.
        idleUntilLoaded(a)
        val input = a.findViewById<EditText>(R.id.note_input)
        val list = a.findViewById<LinearLayout>(R.id.note_list)
        // Input of spaces only counts as blank and is refused.
        input.setText("   ")
        click(a, R.id.btn_add_note)
        assertEquals("笔记内容不能为空", ShadowToast.getTextOfLatestToast())
        listOf("鲫鱼顶漂两目", "换小钩后稳定").forEachIndexed { i, note ->
            Thread.sleep(5)
            input.setText(note)
            click(a, R.id.btn_add_note)
            // Waits for each note to appear before adding the next one.
            idleUntil { list.childCount == i + 1 }
        }
        // The second note added comes first; endsWith allows for text shown before the note in the
        // row.
        assertTrue((list.getChildAt(0) as TextView).text.endsWith("换小钩后稳定"))
        assertEquals(2, runBlocking { repo.floatNoteDao().count() })
    }
}
