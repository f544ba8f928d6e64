/*
 * Turns a node's probe history into a health state plus the latency of its latest successful
 * probe, with thresholds from SmartRanker.
 */
package com.telsalor.proxy.lite

/** 一个节点的健康记录：lastLatencyMs 是最近一次成功探测的延迟。 */
data class NodeHealth(
    val state: NodeHealthState,
    val lastLatencyMs: Long?,
) {
    companion object {
        /** 由探测历史（旧在前，null 为失败）得出健康态，阈值见 [SmartRanker]。 */
        fun of(probes: List<Long?>): NodeHealth {
            if (probes.isEmpty()) return NodeHealth(NodeHealthState.UNKNOWN, null)
            val last = probes.last()
            if (last == null) {
                // Only the trailing run of failures counts; failures before the latest success are
                // ignored.
                val failuresInRow = probes.takeLastWhile { it == null }.size
                val state = if (failuresInRow >= SmartRanker.DOWN_FAILURES) NodeHealthState.DOWN else NodeHealthState.UNREACHABLE
                return NodeHealth(state, probes.lastOrNull { it != null })
            }
            val failureRate = probes.count { it == null }.toDouble() / probes.size
            // A node whose last probe succeeded is still CONGESTED when a long enough history
            // fails often, e.g. [null, 50, null, 60] in NodeRulesTest.
            val flapping = probes.size >= SmartRanker.FLAP_MIN_PROBES && failureRate >= SmartRanker.FLAP_FAILURE_RATE
            val congested = last > SmartRanker.CONGESTED_LATENCY_MS || flapping
            return NodeHealth(if (congested) NodeHealthState.CONGESTED else NodeHealthState.HEALTHY, last)
        }
    }
}
