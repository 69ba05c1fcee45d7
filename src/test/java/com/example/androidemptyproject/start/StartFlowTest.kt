/*
 * Runs the app's start as the launcher does, through JournalApp and MainActivity: the first-run
 * consent dialog and its links, onboarding completion, the four tabs, and the 我的 tab's rows,
 * profile edit and reading history.
 */
package com.example.androidemptyproject.start

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.resetDatabase
import com.example.androidemptyproject.ui.almanac.WindowSchedulerActivity
import com.example.androidemptyproject.ui.journal.QuizActivity
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.ui.layer.LayerGuideActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.main.SchoolFragment
import com.example.androidemptyproject.ui.main.SpeciesFragment
import com.example.androidemptyproject.ui.main.SpotFragment
import com.example.androidemptyproject.ui.mine.BadgeListActivity
import com.example.androidemptyproject.ui.mine.EditProfileBottomSheet
import com.example.androidemptyproject.ui.mine.MineFragment
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    @After
    fun tearDown() = resetDatabase()

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Whatever fragment currently fills the container, which is null before the first one is
     * attached.
     */
    private fun MainActivity.tab() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** A start after onboarding, switched to the 我的 tab. */
    private fun openMine(): ActivityController<MainActivity> {
        // Marking onboarding done first means MainActivity starts without the consent dialog.
        OnboardingPrefs.markCompleted()
        val controller = launch()
        val main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_mine
        // The tab switch attaches the fragment later, so the wait lasts until its view exists.
        idleUntil { main.tab()?.view != null }
        return controller
    }

    /**
     * The latest dialog must be showing; every consent test relies on this check.
     */
    private fun consent(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    @Test
    fun firstStartAsksConsentAndItsLinksOpenTheirPages() {
        val main = launch().get()
        val dialog = consent()
        val agree = dialog.findViewById<View>(R.id.btn_agree)
        // Agree stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_agree).performClick()
        assertTrue(agree.isEnabled)

        listOf(
            Triple(R.id.tv_privacy_policy, AppConfig.PRIVACY_POLICY_URL, "隐私政策"),
            Triple(R.id.tv_user_agreement, AppConfig.USER_AGREEMENT_URL, "用户协议"),
        ).forEach { (link, url, title) ->
            dialog.findViewById<View>(link).performClick()
            // nextStartedActivity removes the intent from the queue, so each loop pass reads the
            // intent its own link started.
            val next = shadowOf(main).nextStartedActivity
            // Builds the web page from the exact intent the link sent, so its extras decide the
            // URL and title.
            val page = Robolectric.buildActivity(WebViewActivity::class.java, next).setup().get()
            // Expects the WebView to be the first child of the page's content container.
            val web = page.findViewById<ViewGroup>(R.id.content).getChildAt(0) as WebView
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            assertEquals(title, page.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())
        }
    }

    @Test
    fun agreeingOpensOnboardingWhoseExitEndsTheFirstRun() {
        val main = launch().get()
        val dialog = consent()
        dialog.findViewById<CheckBox>(R.id.cb_agree).performClick()
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        // Agreeing dismisses the dialog at once.
        assertFalse(dialog.isShowing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)

        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
        onboarding.findViewById<View>(R.id.btn_skip).performClick()
        // Skipping finishes onboarding.
        assertTrue(onboarding.isFinishing)

        val dialogsBefore = ShadowDialog.getShownDialogs().size
        val second = launch().get()
        // No new dialog is shown on the second start, so agreeing and skipping recorded the first
        // run as done.
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size)
        // A completed start opens on the spot tab.
        assertTrue(second.tab() is SpotFragment)
    }

    @Test
    fun disagreeingClosesTheApp() {
        val main = launch().get()
        consent().findViewById<View>(R.id.btn_disagree).performClick()
        // Declining finishes MainActivity itself.
        assertTrue(main.isFinishing)
    }

    @Test
    fun eachTabShowsItsFragment() {
        OnboardingPrefs.markCompleted()
        val main = launch().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // mapOf keeps insertion order. The spot tab, where MainActivity starts, comes last, so
        // each selection switches to a different tab.
        mapOf(
            R.id.tab_species to SpeciesFragment::class.java,
            R.id.tab_school to SchoolFragment::class.java,
            R.id.tab_mine to MineFragment::class.java,
            R.id.tab_spot to SpotFragment::class.java,
        ).forEach { (tab, fragment) ->
            nav.selectedItemId = tab
            // Waits for both the right fragment type and its view, because the swap is not
            // immediate.
            idleUntil { fragment.isInstance(main.tab()) && main.tab()?.view != null }
        }
    }

    @Test
    fun mineRowsOpenTheirScreens() {
        val main = openMine().get()
        mapOf(
            R.id.row_stats to StatsActivity::class.java,
            R.id.row_badges to BadgeListActivity::class.java,
            R.id.row_quiz to QuizActivity::class.java,
            R.id.row_layer to LayerGuideActivity::class.java,
            R.id.row_window to WindowSchedulerActivity::class.java,
        ).forEach { (row, screen) ->
            main.findViewById<View>(row).performClick()
            // Each row click must start its screen; popping the intent leaves the queue empty for
            // the next row.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
        // The badge row's label comes from the same string as the badge wall's title.
        assertEquals(main.getString(R.string.badge_wall_title), main.findViewById<TextView>(R.id.row_badges).text.toString())
    }

    @Test
    fun savedProfileShowsOnTheTab() {
        val main = openMine().get()
        main.findViewById<View>(R.id.btn_edit_profile).performClick()
        val fm = main.supportFragmentManager
        // The bottom sheet attaches later, so the wait lasts until it is found by its tag with a
        // view.
        idleUntil { fm.findFragmentByTag(EditProfileBottomSheet.TAG)?.view != null }
        val sheet = fm.findFragmentByTag(EditProfileBottomSheet.TAG)!!.requireView()
        sheet.findViewById<EditText>(R.id.input_nickname).setText("老周")
        sheet.findViewById<EditText>(R.id.input_bio).setText("只钓鲫鱼")
        sheet.findViewById<View>(R.id.btn_save).performClick()
        // Read right after Save with no wait, so the tab must update as soon as Save is clicked.
        assertEquals("老周", main.findViewById<TextView>(R.id.tv_nickname).text.toString())
        assertEquals("只钓鲫鱼", main.findViewById<TextView>(R.id.tv_bio).text.toString())
    }

    @Test
    fun readsJoinTheHistoryNewestFirstOnResume() {
        val app = RuntimeEnvironment.getApplication()
        EncyclopediaRepository.load(app)
        // Needs at least two articles; which one is "newer" is decided only by the read times
        // below.
        val (older, newer) = EncyclopediaRepository.articles.take(2)
        val reads = journalRepository(app).readProgressDao()
        runBlocking {
            // The first article is read twice, and one id matches no article at all.
            reads.mark(ReadProgressEntity(older.id, readAt = 1_000L))
            reads.mark(ReadProgressEntity(older.id, readAt = 1_200L))
            reads.mark(ReadProgressEntity("no-such-article", readAt = 1_500L))
        }
        val controller = openMine()
        val main = controller.get()
        val list = main.findViewById<RecyclerView>(R.id.read_history)
        // An article read twice is listed once; the unknown id is left out.
        idleUntil { list.adapter?.itemCount == 1 }

        // Read while the tab was away, as the article screen does.
        runBlocking { reads.mark(ReadProgressEntity(newer.id, readAt = 2_000L)) }
        // Pausing and resuming is the trigger for the tab to reload the history.
        controller.pause().resume()
        // Waits for both the adapter's count and the laid-out children, so getChildAt(0) exists.
        idleUntil { list.adapter?.itemCount == 2 && list.childCount == 2 }
        val top = list.getChildAt(0)
        assertEquals(newer.title, top.findViewById<TextView>(R.id.title).text.toString())
        top.performClick()
        // Intent has no structural equals, so the two intents are compared through their URI
        // forms, which include component and extras.
        assertEquals(
            ArticleDetailActivity.intent(main, newer.id).toUri(0),
            shadowOf(main).nextStartedActivity.toUri(0),
        )
    }
}
