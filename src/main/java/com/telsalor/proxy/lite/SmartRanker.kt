/*
 * Reorders proxy nodes for display and picks one for auto-connect. rank sorts by health tier, then
 * by last latency, then by original position. pickBest reuses that order, drops excluded and DOWN
 * nodes, and returns the preferred node only if it is HEALTHY and within a latency ceiling set by
 * the fastest HEALTHY node. Otherwise it falls back to the best-ranked node. Every health lookup
 * goes through the caller's keyOf into the same map, and a missing entry counts as UNKNOWN.
 */
package com.telsalor.proxy.lite

/**
 * “更容易连接成功”的节点排序：连通健康态优先，再按最近正常延迟从低到高。
 * DOWN 的节点沉到最底；没有健康记录的归到 UNKNOWN。
 * 延迟相同以原列表顺序为序，保持订阅顺序稳定。
 */
object SmartRanker {

    const val CONGESTED_LATENCY_MS = 300L
    const val FLAP_MIN_PROBES = 4
    const val FLAP_FAILURE_RATE = 0.5
    const val DOWN_FAILURES = 3
    const val PREFERRED_NAME = "高速⚡️香港"
    // “你最喜欢的节点”在当下条件下可用：≤ 同组最快健康节点的这个倍数 + 绝对裕量。
    const val PREFERENCE_TOLERANCE = 1.6
    const val PREFERENCE_SLACK_MS = 60L

    /**
     * A lower number sorts earlier; UNREACHABLE sorts after UNKNOWN, so only DOWN ranks lower.
     */
    private fun tier(state: NodeHealthState): Int = when (state) {
        NodeHealthState.HEALTHY -> 0
        NodeHealthState.CONGESTED -> 1   // 能通只是卡：排在 HEALTHY 之后、UNKNOWN 之前
        NodeHealthState.UNKNOWN -> 2
        NodeHealthState.UNREACHABLE -> 3
        NodeHealthState.DOWN -> 4
    }

    /** 排序用延迟：没有延迟记录给最大值，免得它混进测试过的好节点里排名。 */
    private fun sortLatency(h: NodeHealth?): Long =
        h?.lastLatencyMs ?: Long.MAX_VALUE

    /** 按连通健康态 + 延迟重排；稳定。`keyOf` 把内置节点映成健康表 key。 */
    fun rank(nodes: List<Node>, health: Map<String, NodeHealth>, keyOf: (Node) -> String): List<Node> =
        nodes.withIndex()
            .sortedWith(
                compareBy<IndexedValue<Node>>(
                    { tier(health[keyOf(it.value)]?.state ?: NodeHealthState.UNKNOWN) },
                    { sortLatency(health[keyOf(it.value)]) },
                    { it.index }
                )
            )
            .map { it.value }

    /** 本组里代表"你最喜欢的节点"的那个：`PREFERRED_NAME` 在场就用它，否则首位。 */
    fun preferred(nodes: List<Node>): Node? =
        nodes.firstOrNull { it.name == PREFERRED_NAME } ?: nodes.firstOrNull()

    /**
     * 自动连接时挑哪个节点：**你最喜欢的优先**，但前提是它在当下条件下可用。
     * 可用 = 连通健康态 HEALTHY 且延迟不显著落后同组最快健康节点
     * （`≤ 最快×TOLERANCE + SLACK`）。否则降级到同组排序（`rank`）里质量最好的。
     * DOWN / CONGESTED（能通但卡）的 preferred 不优先；UNKNOWN 的 preferred 不算“可用”也不算“不可用”→ 走排序兜底。
     * `exclude`：要跳过的节点名。DOWN 的节点不会被选中；没健康的就挑排序里未排除的第一个。
     */
    fun pickBest(nodes: List<Node>, health: Map<String, NodeHealth>, keyOf: (Node) -> String, exclude: Set<String> = emptySet()): Node? {
        // Filtering after ranking keeps the sorted order, so later picks can take the first
        // element.
        val ranked = rank(nodes, health, keyOf).filter {
            it.name !in exclude && (health[keyOf(it)]?.state ?: NodeHealthState.UNKNOWN) != NodeHealthState.DOWN
        }
        if (ranked.isEmpty()) return null
        val healthy = ranked.filter { (health[keyOf(it)]?.state ?: NodeHealthState.UNKNOWN) == NodeHealthState.HEALTHY }
        // With no HEALTHY node, this returns the first CONGESTED node, then UNKNOWN, then
        // UNREACHABLE, in rank order.
        if (healthy.isEmpty()) return ranked.firstOrNull()

        val fastest = fastestHealthMs(healthy, health, keyOf)
        // Example: if the fastest node is 100 ms, the ceiling is 100 × 1.6 + 60 = 220, so a
        // preferred node at 200 ms wins and one at 250 ms does not.
        val ceiling = fastest * PREFERENCE_TOLERANCE + PREFERENCE_SLACK_MS
        // The preferred node is looked up in the unfiltered list, so it is checked here against
        // exclude, and the HEALTHY check below rejects DOWN.
        val pref = preferred(nodes)
        if (pref != null && pref.name !in exclude) {
            val ph = health[keyOf(pref)]
            if (ph?.state == NodeHealthState.HEALTHY && sortLatency(ph) <= ceiling) return pref   // 你最喜欢且此刻好用
        }
        // All of these nodes share one tier, so the first has the lowest latency, with ties going
        // to the earlier original position.
        return healthy.first()   // 降级：同组最快的健康节点（healthy 已按延迟升序）
    }

    /**
     * minOf throws on an empty list; the only caller returns before this when healthy is empty.
     */
    private fun fastestHealthMs(healthy: List<Node>, health: Map<String, NodeHealth>, keyOf: (Node) -> String): Long =
        healthy.minOf { sortLatency(health[keyOf(it)]) }
}
