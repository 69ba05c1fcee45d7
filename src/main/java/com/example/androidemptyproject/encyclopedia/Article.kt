/*
 * One encyclopedia article as read from the bundled encyclopedia.json asset: its category both as
 * id and as display name, a cover given as an asset path, and the body as HTML with h3 sections.
 */
package com.example.androidemptyproject.encyclopedia

data class Article(
    val id: String,
    val title: String,
    val summary: String,
    val tags: List<String>,
    /** Asset path of the cover image, e.g. "covers/jiyu.png". */
    val cover: String,
    val categoryId: String,
    /** Display name of the category. */
    val category: String,
    /** Article body in HTML; h3 headings split it into section cards. */
    val content: String,
)
