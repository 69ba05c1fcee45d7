/*
 * Shows one quiz question for the day, headed by the current solar term, and stores the user's
 * answer so a later visit shows the outcome instead of the choices. onCreate builds one tappable
 * view per option synchronously. A coroutine then reads today's record from the daily quiz DAO
 * and, if it matches this question, shows the result and hides the options. A tap stores the
 * answer under today's date key and goes through the same showResult path.
 */
package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.DailyQuizEntity
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.util.SolarTermUtil
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * 每日答题：今日一题，已答过则直接展示结果与解析。
 */
class QuizActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "\u4eca\u65e5\u4e00\u9898"
        toolbar.setNavigationOnClickListener { finish() }

        val content = layoutInflater.inflate(
            R.layout.activity_quiz,
            findViewById(R.id.content),
            true
        )
        // Both sources are loaded before the question and term lookups below, since those lookups
        // read the loaded data.
        QuizRepository.load(this)
        SolarTermUtil.load(this)
        val term = SolarTermUtil.currentTerm()
        content.findViewById<TextView>(R.id.term_bar).text = "\u8282\u6c14\u5c0f\u6d4b \u00b7 ${term.name}"

        val q = QuizRepository.questionForToday()
        content.findViewById<TextView>(R.id.subject).text = q.subject
        content.findViewById<TextView>(R.id.prompt).text = q.prompt

        val optionsRoot = content.findViewById<LinearLayout>(R.id.options)
        val resultTv = content.findViewById<TextView>(R.id.result)

        lifecycleScope.launch {
            val dao = journalRepository().dailyQuizDao()
            val key = QuizRepository.todayDateKey()
            val record = dao.get(key)
            // A stored record only counts when its question id equals today's question, so a
            // record under the same date key for another question leaves the options visible.
            if (record != null && record.questionId == q.id) {
                showResult(resultTv, record.answeredCorrect, q.explanation)
                optionsRoot.isVisible = false
            }
        }

        // Option backgrounds cycle through these four colours by index, so the fifth option (index
        // 4) gets 4 % 4 = 0, which is the first colour again.
        val tints = listOf(
            R.color.lake_surface,
            R.color.card_background,
            R.color.accent_warm,
            R.color.brand_primary
        )
        q.options.forEachIndexed { idx, text ->
            val tv = layoutInflater.inflate(R.layout.item_quiz_option, optionsRoot, false) as TextView
            tv.text = text
            tv.setBackgroundColor(ContextCompat.getColor(this@QuizActivity, tints[idx % tints.size]))
            tv.setOnClickListener {
                val correct = idx == q.correctIndex
                // The insert runs in the lifecycle scope, and the result is shown just below
                // without waiting for the write to finish.
                lifecycleScope.launch {
                    val repo = journalRepository()
                    repo.dailyQuizDao().save(
                        DailyQuizEntity(
                            dateKey = QuizRepository.todayDateKey(),
                            questionId = q.id,
                            answeredCorrect = correct
                        )
                    )
                }
                showResult(resultTv, correct, q.explanation)
                optionsRoot.isVisible = false
            }
            optionsRoot.addView(tv)
        }
    }

    /**
     * Makes the result view visible and fills it with one of two headings chosen by correct,
     * followed by the explanation on a new line.
     */
    private fun showResult(tv: TextView, correct: Boolean, explanation: String) {
        tv.isVisible = true
        tv.text = if (correct) {
            "\u56de\u7b54\u6b63\u786e\n$explanation"
        } else {
            "\u56de\u7b54\u4e0d\u5bf9\n$explanation"
        }
    }
}
