/*
 * Records which keys have played their entrance and hands out stagger delays. claim adds a key to
 * an insertion-ordered set and counts it into a time-windowed batch. The Saver keeps only the
 * newest keys across recreation.
 */
package com.tordato.helpdesk.support.ui

/**
 * 记录"已经播过入场动画"的 key，跨 Lazy 列表回收 / 重建保留。
 *
 * 通过 rememberSaveable 保存，进程重建后历史项不会被当成“首次露面”再播一遍。
 *
 * `isSeen` 只读状态，`claim` 把 key 标记为已播并返回本批次内的错峰延迟。
 */
class RevealRegistry internal constructor(initial: Collection<String>) {
    // 按插入顺序保存，使保存时 takeLast 保留的是最近的 key
    private val seen = LinkedHashSet(initial)

    // 同一批次内的入场动画依次错开，形成连续波浪；延迟有上限
    private var batchCount = 0
    private var batchStartedAt = 0L

    fun isSeen(key: String): Boolean = key in seen

    /** 标记 [key] 已播，并为它领取本批内的 stagger 延迟（毫秒）。仅供动画启动时调用。 */
    internal fun claim(key: String, now: Long = System.currentTimeMillis()): Long {
        seen.add(key)
        // The window is measured from the batch's first claim, not its last, so a steady stream of
        // claims restarts the wave every 140 ms.
        if (now - batchStartedAt > BATCH_WINDOW_MS) {
            batchStartedAt = now
            batchCount = 0
        }
        // For example, the seventh claim in a batch gets 6 × 45 = 270 ms, and every later claim in
        // that batch stays at 270 ms.
        val delay = (batchCount * STAGGER_MS).coerceAtMost(MAX_STAGGER_MS)
        batchCount++
        return delay
    }

    internal fun snapshot(): List<String> = seen.toList()

    companion object {
        // 保存的上限：只保留最近一段 key，避免 saved state 无限膨胀
        private const val MAX_SAVED = 2000
        // 同批入场波浪错峰间隔（毫秒）
        const val STAGGER_MS = 45L
        // 一次错峰批最多累积封顶，保证大量同步时不会长时间等待
        const val MAX_STAGGER_MS = 270L
        // 距本批开始超过该窗口视为新一批（错峰从 0 重新开始）
        const val BATCH_WINDOW_MS = 140L

        val Saver: androidx.compose.runtime.saveable.Saver<RevealRegistry, ArrayList<String>> =
            androidx.compose.runtime.saveable.Saver(
                save = { ArrayList(it.snapshot().takeLast(MAX_SAVED)) },
                restore = { RevealRegistry(it) },
            )
    }
}
