/*
 * Runs a single-pass multiple-choice exam for one category, whose id and name arrive as intent
 * extras. Questions come from the exam repository after both repositories are loaded, and one
 * inflated body view is reused throughout. Each question rebuilds the radio group. Next grades the
 * chosen option, advances the shared index and correct counters, then either shows the next
 * question or ends the exam. A score of 60 or more saves a result row for the category and reports
 * a pass, while a lower score is only shown to the user. In either case the screen then closes.
 */
package com.example.androidemptyproject.ui.school

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.PathExamEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.encyclopedia.PathExamRepository
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class PathExamActivity : AppCompatActivity() {
    var categoryId = ""
    private var categoryName = ""
    private lateinit var questions: List<PathExamRepository.ExamQuestion>
    /**
     * Index of the question on screen, which also equals the number answered so far once
     * incremented.
     */
    private var index = 0
    private var correct = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty()
        categoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME).orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.path_exam_title, categoryName)
        toolbar.setNavigationOnClickListener { finish() }
        val content = findViewById<ViewGroup>(R.id.content)
        val body = layoutInflater.inflate(R.layout.activity_path_exam, content, false)
        content.addView(body)

        EncyclopediaRepository.load(this)
        PathExamRepository.load(this)
        questions = PathExamRepository.fallbackFromQuiz(this, categoryId, categoryName).questions
        bindQuestion(body)
        body.findViewById<MaterialButton>(R.id.btn_next).setOnClickListener { onNext(body) }
    }

    private fun bindQuestion(root: View) {
        // An index past the end of the list leaves the view unchanged.
        val q = questions.getOrNull(index) ?: return
        root.findViewById<TextView>(R.id.progress).text = getString(R.string.path_exam_progress, index + 1, questions.size)
        root.findViewById<TextView>(R.id.prompt).text = q.prompt
        val group = root.findViewById<RadioGroup>(R.id.options)
        group.clearCheck()
        group.removeAllViews()
        q.options.forEachIndexed { i, text ->
            val rb = RadioButton(this).apply {
                this.text = text
                id = View.generateViewId()
                // The tag holds the option's position so onNext can compare it with correctIndex,
                // and the generated id lets the checked button be found again by id.
                tag = i
            }
            group.addView(rb)
        }
    }

    private fun onNext(root: View) {
        val group = root.findViewById<RadioGroup>(R.id.options)
        val checkedId = group.checkedRadioButtonId
        // View.NO_ID means no button is checked, so the user is prompted and the index does not
        // move.
        if (checkedId == View.NO_ID) {
            Toast.makeText(this, R.string.path_exam_pick_option, Toast.LENGTH_SHORT).show()
            return
        }
        // After the last question the exam is already finishing, so a further tap does nothing.
        if (index >= questions.size) return
        val rb = group.findViewById<RadioButton>(checkedId)
        val choice = rb.tag as Int
        if (choice == questions[index].correctIndex) correct++
        index++
        if (index >= questions.size) {
            finishExam()
        } else {
            bindQuestion(root)
        }
    }

    private fun finishExam() {
        // Integer percentage, truncated down, e.g. 3 of 5 gives 60 and passes, while 2 of 4 gives
        // 50 and fails. The floor of 1 keeps an empty list from dividing by zero.
        val score = (correct * 100) / questions.size.coerceAtLeast(1)
        val passed = score >= 60
        lifecycleScope.launch {
            if (passed) {
                journalRepository().pathExamDao().save(PathExamEntity(categoryId, System.currentTimeMillis(), score))
                Toast.makeText(this@PathExamActivity, R.string.path_exam_passed, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@PathExamActivity, getString(R.string.path_exam_failed, score), Toast.LENGTH_LONG).show()
            }
            // finish runs inside the coroutine after the save call and toast, so the activity
            // stays open until they have run.
            finish()
        }
    }

    companion object {
        private const val EXTRA_CATEGORY_ID = "category_id"
        private const val EXTRA_CATEGORY_NAME = "category_name"

        fun intent(context: Context, categoryId: String, categoryName: String): Intent =
            Intent(context, PathExamActivity::class.java)
                .putExtra(EXTRA_CATEGORY_ID, categoryId)
                .putExtra(EXTRA_CATEGORY_NAME, categoryName)
    }
}
