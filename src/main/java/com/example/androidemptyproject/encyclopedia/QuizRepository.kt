/*
 * Loads the daily quiz questions from the bundled quiz_questions.json asset once and picks the
 * question of the day by the day of the year, so every visit on one day sees the same question.
 * todayDateKey is the local date that answers are stored under.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** 一道选择题；correctIndex 为正确选项在 options 中的位置。 */
data class QuizQuestion(
    val id: String,
    val subject: String,
    val prompt: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String,
)

object QuizRepository {

    private var questions: List<QuizQuestion> = emptyList()

    fun load(context: Context) {
        if (questions.isNotEmpty()) return
        val text = context.assets.open("quiz_questions.json").bufferedReader().use { it.readText() }
        val arr = JSONObject(text).getJSONArray("questions")
        questions = (0 until arr.length()).map { i ->
            val q = arr.getJSONObject(i)
            val opts = q.getJSONArray("options")
            QuizQuestion(
                id = q.getString("id"),
                subject = q.getString("subject"),
                prompt = q.getString("prompt"),
                options = (0 until opts.length()).map { opts.getString(it) },
                correctIndex = q.getInt("correct_index"),
                explanation = q.getString("explanation"),
            )
        }
    }

    fun allQuestions(): List<QuizQuestion> = questions

    /** Cycles through the questions by the local day of the year; needs load first. */
    fun questionForToday(): QuizQuestion =
        questions[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % questions.size]

    /** Local date as "yyyy-MM-dd". */
    fun todayDateKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
