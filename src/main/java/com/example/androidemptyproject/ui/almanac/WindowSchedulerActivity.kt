/*
 * Lets the user plan a fishing window, preview its score, save it as a schedule, and later record
 * the real catch against it. Three chip groups write the selected slot, pressure and water type
 * into fields. These fields and the fixed wind level feed both TideWindowEngine.evaluateSlot for
 * the live preview and LocalMockGateway.scheduleFishingWindow when the schedule is locked.
 * loadSchedules rebuilds the hit-rate banner and the schedule cards from the repository. It runs
 * on start, after each successful lock and after each successful verification, which is made from
 * the dialog opened by tapping a card.
 */
package com.example.androidemptyproject.ui.almanac

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.TideWindowEngine
import com.example.androidemptyproject.data.local.WindowScheduleEntity
import com.example.androidemptyproject.net.mock.LocalMockGateway
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/** 黄金窗口排班与实钓核销（排班单 → 收竿核销命中率） */
class WindowSchedulerActivity : AppCompatActivity() {

    private lateinit var llSchedules: LinearLayout
    private lateinit var tvAccuracy: TextView
    private lateinit var tvPreview: TextView
    private lateinit var etTitle: TextInputEditText
    private lateinit var etSpot: TextInputEditText
    private lateinit var btnLock: MaterialButton

    /**
     * A chip starts checked only if its key equals one of these defaults. The defaults drive the
     * first preview even before any chip is tapped.
     */
    private var selectedSlot = "05:30-08:30"
    private var selectedPressure = "rising"
    private var selectedWater = "river"
    /**
     * Nothing on this screen changes the wind level, so every preview and locked schedule uses
     * level 2.
     */
    private val windLevel = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_window_scheduler)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // These lateinit views must be assigned before refreshPreview runs below. Otherwise
        // reading tvPreview throws UninitializedPropertyAccessException.
        etTitle = findViewById(R.id.et_schedule_title)
        etSpot = findViewById(R.id.et_spot_name)
        tvPreview = findViewById(R.id.tv_window_preview)
        tvAccuracy = findViewById(R.id.tv_accuracy_banner)
        btnLock = findViewById(R.id.btn_lock_schedule)
        llSchedules = findViewById(R.id.ll_schedules)

        bindChips(R.id.cg_slots, TideWindowEngine.TIME_SLOTS, selectedSlot) { selectedSlot = it }
        bindChips(R.id.cg_pressure, TideWindowEngine.PRESSURES, selectedPressure) { selectedPressure = it }
        bindChips(R.id.cg_water, TideWindowEngine.WATERS, selectedWater) { selectedWater = it }

        refreshPreview()
        btnLock.setOnClickListener { lockSchedule() }
        loadSchedules()
    }

    /**
     * Builds one checkable chip per key/label pair, shows the label, and passes the key to onPick
     * when the chip is clicked. It then recomputes the preview so the text follows the new
     * selection.
     */
    private fun bindChips(
        groupId: Int,
        items: List<Pair<String, String>>,
        initial: String,
        onPick: (String) -> Unit
    ) {
        val group = findViewById<ChipGroup>(groupId)
        // Clears existing children so that calling this again does not add duplicate chips.
        group.removeAllViews()
        items.forEach { (key, label) ->
            val chip = Chip(this).apply {
                text = label
                isCheckable = true
                isChecked = key == initial
                setOnClickListener {
                    onPick(key)
                    refreshPreview()
                }
            }
            group.addView(chip)
        }
    }

    private fun refreshPreview() {
        val eval = TideWindowEngine.evaluateSlot(selectedSlot, selectedPressure, windLevel, selectedWater)
        tvPreview.text = "窗口活跃评分：${eval.score} / 100 分（${eval.label} · ${eval.timeSlot}）\n战术建议：${eval.strategyNote}"
    }

    private fun lockSchedule() {
        // A blank title falls back to the selected slot's label plus a suffix. If selectedSlot
        // matches no key in TIME_SLOTS, a fixed label is used instead.
        val title = etTitle.text?.toString()?.trim().orEmpty().ifBlank {
            val slotLabel = TideWindowEngine.TIME_SLOTS.firstOrNull { it.first == selectedSlot }?.second ?: "黄金"
            "${slotLabel}窗口排班"
        }
        val spot = etSpot.text?.toString().orEmpty()

        // The button is disabled while the coroutine runs so that repeated taps cannot start
        // parallel submissions. It is re-enabled with fixed text whether the call succeeds or
        // fails.
        btnLock.isEnabled = false
        btnLock.text = "正在锁定排班..."

        lifecycleScope.launch {
            // The gateway call returns a Result. On success the toast shows the receipt ID and the
            // list reloads. On failure the toast shows the exception message, or a fallback text
            // if the message is null.
            val result = LocalMockGateway.scheduleFishingWindow(
                journalRepository(this@WindowSchedulerActivity),
                title, spot, selectedSlot, selectedPressure, windLevel, selectedWater
            )
            btnLock.isEnabled = true
            btnLock.text = "锁定黄金窗口排班（模拟同步）"
            result.onSuccess { item ->
                Toast.makeText(this@WindowSchedulerActivity, "排班已锁定（${item.syncReceiptId}）", Toast.LENGTH_SHORT).show()
                loadSchedules()
            }.onFailure { e ->
                Toast.makeText(this@WindowSchedulerActivity, e.message ?: "锁定失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadSchedules() {
        lifecycleScope.launch {
            val list = journalRepository(this@WindowSchedulerActivity).getWindowSchedules()
            // The accuracy covers the whole list. The verified count only includes items whose
            // status is exactly "verified".
            val accuracy = TideWindowEngine.accuracyPercent(list)
            val verified = list.count { it.status == "verified" }
            tvAccuracy.text = "我的黄金窗口命中率：${accuracy}%（已验 ${verified} 场）"

            // Removes the old cards before adding new ones, so each reload shows every schedule
            // exactly once.
            llSchedules.removeAllViews()
            list.forEach { item ->
                val card = LinearLayout(this@WindowSchedulerActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.bg_memo_tip)
                    // Padding and margin are raw pixel values and are not converted from dp.
                    setPadding(24, 16, 24, 16)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 12 }
                }
                TextView(this@WindowSchedulerActivity).apply {
                    text = "${item.scheduleTitle} · ${item.predictedScore}分 (${item.timeSlot})"
                    textSize = 14f
                    setTextColor(resources.getColor(R.color.text_dark, null))
                    paint.isFakeBoldText = true
                }.also(card::addView)
                TextView(this@WindowSchedulerActivity).apply {
                    // Any status other than "verified", including unknown values, shows the
                    // pending text.
                    text = if (item.status == "verified") {
                        "已验窗：${item.fishCount}尾 · ${item.spotName} · ${item.syncReceiptId}"
                    } else {
                        "待开钓核销 · ${item.spotName} · 点按记录实钓口情"
                    }
                    textSize = 12f
                    setTextColor(resources.getColor(R.color.brand_primary, null))
                }.also(card::addView)
                // Every card opens the verify dialog, including cards that are already verified.
                card.setOnClickListener { showVerifyDialog(item) }
                llSchedules.addView(card)
            }
        }
    }

    private fun showVerifyDialog(item: WindowScheduleEntity) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 20, 48, 8)
        }
        // The label is shown to the user and the key is sent to the gateway. The picked item is
        // found by matching the displayed label text.
        val moodItems = listOf("hot" to "爆护连口", "steady" to "稳口中鱼", "light" to "轻口偏慢", "blank" to "空军收竿")
        val moodAdapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1,
            moodItems.map { it.second }
        )
        val moodAuto = MaterialAutoCompleteTextView(this).apply {
            hint = "实钓口情"
            // Preselects the second item. Passing false to setText keeps the dropdown from
            // filtering on the new text.
            setText(moodItems[1].second, false)
            // TYPE_NULL suppresses the soft keyboard, so the value normally comes from the
            // dropdown.
            inputType = android.text.InputType.TYPE_NULL
            setAdapter(moodAdapter)
        }
        val etFish = EditText(this).apply {
            hint = "实钓渔获尾数"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText("9")
        }
        container.addView(moodAuto)
        container.addView(etFish)

        AlertDialog.Builder(this)
            .setTitle("收竿验窗 · ${item.scheduleTitle}")
            .setView(container)
            .setPositiveButton("确认核销") { _, _ ->
                val pick = moodItems.indexOfFirst { it.second == moodAuto.text?.toString().orEmpty() }
                    .coerceAtLeast(0)
                // An empty field, non-numeric text or a number too large for Int becomes 0.
                val fish = etFish.text?.toString()?.toIntOrNull() ?: 0
                lifecycleScope.launch {
                    // Only the success branch is handled here. It shows the accuracy returned by
                    // the gateway and reloads the cards.
                    LocalMockGateway.verifyWindowSchedule(
                        journalRepository(this@WindowSchedulerActivity),
                        item, moodItems[pick].first, fish
                    ).onSuccess { accuracy ->
                        Toast.makeText(this@WindowSchedulerActivity, "已核销 · 当前命中率 ${accuracy}%", Toast.LENGTH_SHORT).show()
                        loadSchedules()
                    }
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
