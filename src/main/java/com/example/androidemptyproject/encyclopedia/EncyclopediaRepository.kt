/*
 * Loads the bundled encyclopedia.json asset (categories, each with its articles) once into memory
 * and serves categories, articles by category or id, a plain text search, reading time estimates
 * and cover images. The lists stay empty until load has run; they are process-wide state.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject

/** 百科分类；articleCount 为该分类下的文章数。 */
data class Category(
    val id: String,
    val name: String,
    val desc: String,
    val articleCount: Int,
)

object EncyclopediaRepository {

    var categories: List<Category> = emptyList()
        private set
    var articles: List<Article> = emptyList()
        private set

    fun load(context: Context) {
        if (articles.isNotEmpty()) return
        val text = context.assets.open("encyclopedia.json").bufferedReader().use { it.readText() }
        val cats = JSONObject(text).getJSONArray("categories")
        val catList = ArrayList<Category>()
        val all = ArrayList<Article>()
        for (i in 0 until cats.length()) {
            val c = cats.getJSONObject(i)
            val arr = c.getJSONArray("articles")
            for (j in 0 until arr.length()) {
                val a = arr.getJSONObject(j)
                all += Article(
                    id = a.getString("id"),
                    title = a.getString("title"),
                    summary = a.getString("summary"),
                    tags = strings(a.getJSONArray("tags")),
                    cover = a.optString("cover"),
                    categoryId = c.getString("id"),
                    category = c.getString("name"),
                    content = a.getString("content"),
                )
            }
            catList += Category(c.getString("id"), c.getString("name"), c.optString("desc"), arr.length())
        }
        categories = catList
        articles = all
    }

    fun byCategory(categoryId: String): List<Article> = articles.filter { it.categoryId == categoryId }

    fun byId(id: String): Article? = articles.find { it.id == id }

    /** Articles whose title, summary or a tag contains the query, ignoring case. */
    fun search(query: String): List<Article> {
        val q = query.trim()
        return articles.filter { a ->
            a.title.contains(q, true) || a.summary.contains(q, true) || a.tags.any { it.contains(q, true) }
        }
    }

    /** 按正文纯文字约 300 字一分钟估算，至少 1 分钟。 */
    fun readingMinutes(article: Article): Int =
        (article.content.replace(Regex("<[^>]*>"), "").length / 300).coerceAtLeast(1)

    /** Decodes the cover asset; null when the path is blank or the file cannot be read. */
    fun coverBitmap(context: Context, cover: String): Bitmap? =
        runCatching { context.assets.open(cover).use { BitmapFactory.decodeStream(it) } }.getOrNull()

    private fun strings(arr: JSONArray): List<String> = (0 until arr.length()).map { arr.getString(it) }
}
