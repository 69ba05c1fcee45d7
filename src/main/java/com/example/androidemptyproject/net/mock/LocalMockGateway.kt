/*
 * Simulates a remote scheduling gateway locally. Each call validates its input, waits a fixed
 * delay, writes through JournalRepository and wraps the outcome in a Result. Scheduling scores the
 * slot with TideWindowEngine and saves a new schedule. Verifying marks a schedule verified and
 * returns the accuracy across all stored schedules.
 */
package com.example.androidemptyproject.net.mock

import com.example.androidemptyproject.data.JournalRepository
import com.example.androidemptyproject.data.TideWindowEngine
import com.example.androidemptyproject.data.local.WindowScheduleEntity
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * 导钓排班验收套件 - Mock 网关（无远端接口，全本地执行）
 */
object LocalMockGateway {

    suspend fun scheduleFishingWindow(
        repo: JournalRepository,
        title: String,
        spotName: String,
        timeSlot: String,
        pressureTrend: String,
        windLevel: Int,
        waterType: String,
    ): Result<WindowScheduleEntity> {
        val safeTitle = title.trim()
        // Validation failures return before the delay, but repository exceptions are not caught
        // and propagate to the caller.
        if (safeTitle.isEmpty()) return Result.failure(IllegalArgumentException("请填写排班计划标题"))
        delay(280)
        val eval = TideWindowEngine.evaluateSlot(timeSlot, pressureTrend, windLevel, waterType)
        val spot = spotName.trim().ifBlank { "默认水岸钓点" }
        // Only windLevel is clamped here, so 9 is stored as 6 and 0 as 1, while evaluateSlot
        // scored the unclamped value.
        val entity = WindowScheduleEntity(
            scheduleTitle = safeTitle,
            spotName = spot,
            timeSlot = timeSlot,
            pressureTrend = pressureTrend,
            windLevel = windLevel.coerceIn(1, 6),
            waterType = waterType,
            predictedScore = eval.score,
            strategyNote = eval.strategyNote,
            status = "scheduled",
            syncReceiptId = nextReceiptId("CL"),
        )
        val id = repo.saveWindowSchedule(entity)
        return Result.success(entity.copy(id = id))
    }

    suspend fun verifyWindowSchedule(
        repo: JournalRepository,
        schedule: WindowScheduleEntity,
        actualBite: String,
        fishCount: Int,
    ): Result<Int> {
        if (fishCount < 0) return Result.failure(IllegalArgumentException("渔获尾数不能为负"))
        delay(220)
        // A fishCount of zero is accepted. The list is read after the update, so the accuracy
        // includes this change.
        val updated = schedule.copy(
            status = "verified",
            actualBite = actualBite,
            fishCount = fishCount,
        )
        repo.updateWindowSchedule(updated)
        val all = repo.getWindowSchedules()
        return Result.success(TideWindowEngine.accuracyPercent(all))
    }

    private fun nextReceiptId(prefix: String): String {
        val ts = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
        // The upper bound of Random.nextInt is exclusive, so the suffix runs from 1000 to 9998,
        // and two ids on the same day can collide.
        return "$prefix-$ts-${Random.nextInt(1000, 9999)}"
    }
}
