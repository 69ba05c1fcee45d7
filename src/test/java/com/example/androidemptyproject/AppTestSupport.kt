/*
 * Shared waits for Robolectric tests: screens load through Room on background threads and post
 * their results to the paused main looper, and the database is a process-wide singleton.
 */
package com.example.androidemptyproject

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.data.local.AppDatabase
import kotlinx.coroutines.job
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, letting background work finish, until [done] holds or the time is up. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * Waits until every coroutine that [owner] started in its lifecycleScope has ended, such as a screen's
 * first load: one that ends after a later reload would show stale rows.
 */
fun idleUntilLoaded(owner: LifecycleOwner) = idleUntil { owner.lifecycleScope.coroutineContext.job.children.none() }

/** Closes and forgets the shared database, so that the next test opens its own file. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE")
    field.isAccessible = true
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
