/*
 * Gives screens the JournalRepository over the shared database, either as an extension on any
 * Context or as a function taking one.
 */
package com.example.androidemptyproject.util

import android.content.Context
import com.example.androidemptyproject.data.JournalRepository

fun Context.journalRepository(): JournalRepository = JournalRepository(this)

/** Same as the extension; renamed on the JVM, where both would take one Context. */
@JvmName("journalRepositoryFor")
fun journalRepository(context: Context): JournalRepository = context.journalRepository()
