/*
 * Splits article HTML into cards. parse finds each complete h3 element with a non-greedy match and
 * keeps any text before the first one as an untitled intro. Each heading then gets the HTML from
 * its closing tag up to the next heading, or to the end of the input. Titles become plain text
 * through HtmlCompat, while bodies stay as HTML.
 */
package com.example.androidemptyproject.util

import androidx.core.text.HtmlCompat

/**
 * 将文章 HTML 按 <h3> 小标题拆成结构化卡片数据。
 *
 * 每节的 [Section.bodyHtml] 仍是原始 HTML 片段。
 */
object ArticleSectionParser {

    /** 一张卡片。title = null 表示「引言」（首个 <h3> 之前的正文）或无标题的章节。 */
    data class Section(val title: String?, val bodyHtml: String)

    // <h3> 起始标签。
    private val h3Open = Regex("<h3[^>]*>", RegexOption.IGNORE_CASE)
    // 完整 <h3>…</h3>，非贪婪，group1 为标题内部 HTML。
    private val h3Full = Regex("<h3[^>]*>(.*?)</h3>", RegexOption.IGNORE_CASE)

    fun parse(html: String): List<Section> {
        val src = html.trim()
        if (src.isEmpty()) return emptyList()

        val headings = h3Full.findAll(src).toList()
        /**
         * With no complete h3 element, the whole trimmed input becomes one untitled section.
         */
        if (headings.isEmpty()) return listOf(Section(null, src))

        val out = ArrayList<Section>()
        val firstStart = headings.first().range.first
        if (firstStart > 0) {
            val intro = src.substring(0, firstStart).trim()
            if (intro.isNotEmpty()) out += Section(null, intro)
        }

        for (i in headings.indices) {
            val h = headings[i]
            val title = plainText(h.groupValues[1])
            val bodyEnd = if (i + 1 < headings.size) headings[i + 1].range.first else src.length
            // range.last + 1 starts just past the closing tag. For "<p>a</p><h3>T</h3>b" the intro
            // is "<p>a</p>", the title is "T" and the body is "b".
            val body = src.substring(h.range.last + 1, bodyEnd).trim()
            // A heading with neither title text nor body is dropped, and a blank title on its own
            // becomes null.
            if (title.isBlank() && body.isBlank()) continue
            out += Section(
                title.ifBlank { null },
                body.ifBlank { "&nbsp;" }   // 允许「只有小标题、无正文」的章节直接成卡
            )
        }
        return out
    }

    // 标题里只剩纯文字，去掉可能残留的标签再 trim。
    private fun plainText(fragment: String): String =
        HtmlCompat.fromHtml(fragment, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
}
