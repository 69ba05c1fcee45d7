/*
 * Loads per-category exam questions from a bundled JSON asset into an in-memory map once, then
 * serves them by category id. examFor only sees data after load has run. fallbackFromQuiz calls
 * load itself. When the asset has no entry for a category, it builds a three-question exam from
 * QuizRepository matches or from fixed questions. The map and the loaded flag are process-wide
 * state shared by every caller.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PathExamRepository {
    /**
     * Set only after the whole asset parses, so a load that throws is retried in full on the next
     * call.
     */
    private var loaded = false
    /**
     * Keyed by category_id; a duplicate id later in the asset replaces the earlier entry.
     */
    private val byCategory = mutableMapOf<String, CategoryExam>()

    data class ExamQuestion(
        val prompt: String,
        val options: List<String>,
        val correctIndex: Int,
    )

    data class CategoryExam(
        val categoryId: String,
        val questions: List<ExamQuestion>,
    )

    fun load(context: Context) {
        if (loaded) return
        // Any missing key or wrong type below throws a JSONException out of load, leaving loaded
        // false.
        val text = context.assets.open("path_exams.json").bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        val cats = root.getJSONArray("categories")
        for (i in 0 until cats.length()) {
            val item = cats.getJSONObject(i)
            val categoryId = item.getString("category_id")
            val qArr = item.getJSONArray("questions")
            val questions = ArrayList<ExamQuestion>()
            for (j in 0 until qArr.length()) {
                val q = qArr.getJSONObject(j)
                val options = ArrayList<String>()
                val optArr = q.getJSONArray("options")
                for (k in 0 until optArr.length()) {
                    options.add(optArr.getString(k))
                }
                questions.add(
                    ExamQuestion(
                        prompt = q.getString("prompt"),
                        options = options,
                        correctIndex = q.getInt("correct_index"),
                    ),
                )
            }
            byCategory[categoryId] = CategoryExam(categoryId = categoryId, questions = questions)
        }
        loaded = true
    }

    /**
     * Returns null before load has run and for ids absent from the asset.
     */
    fun examFor(categoryId: String): CategoryExam? = byCategory[categoryId]

    fun fallbackFromQuiz(context: Context, categoryId: String, categoryName: String): CategoryExam {
        load(context)
        // An asset exam always wins over either fallback.
        byCategory[categoryId]?.let { return it }
        QuizRepository.load(context)
        // Filters on the first two characters of categoryName, found in either prompt or subject.
        val quiz = QuizRepository.allQuestions().filter { it.prompt.contains(categoryName.take(2)) || it.subject.contains(categoryName.take(2)) }
        // Example: five matches give the first three in QuizRepository order; two matches fall
        // through to the fixed set.
        return if (quiz.size >= 3) {
            CategoryExam(
                categoryId = categoryId,
                questions = quiz.take(3).map {
                    ExamQuestion(it.prompt, it.options, it.correctIndex)
                },
            )
        } else {
            // Neither fallback is stored in byCategory, so each call builds it anew.
            CategoryExam(
                categoryId = categoryId,
                questions = listOf(
                    ExamQuestion("${categoryName}：结业首关先看什么？", listOf("安全与流程", "盲抛远投", "只守夜钓"), 0),
                    ExamQuestion("${categoryName}：篇章读完应怎样？", listOf("只背题干", "写进水岸笔记", "晒装备照"), 1),
                    ExamQuestion("${categoryName}：上岸复盘？", listOf("勾渔事簿一条", "从不记录", "只抄旧帖"), 0),
                ),
            )
        }
    }
}
