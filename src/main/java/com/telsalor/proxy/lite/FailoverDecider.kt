/*
 * Tracks failed liveness probes and decides whether to switch to another candidate node, keep
 * waiting, or give up. Call beginSession first, then report each probe to onLivenessResult and
 * call decide. After acting on SwitchTo, call recordSwitch so the old node is marked as tried and
 * the failure count resets.
 */
package com.telsalor.proxy.lite

/** 连接期活性探活（每 30s）决策器；连续失败达到阈值且不在冷却期内时，切到下一个未尝试过的候选节点。 */
class FailoverDecider(
  private val requiredFailures: Int = REQUIRED_FAILURES,
  private val cooldownMs: Long = COOLDOWN_MS,
) {
  private val triedNodeNames = mutableSetOf<String>()
  var consecutiveFailures = 0
    private set
  private var lastSwitchAtMs: Long? = null

  val tried: Set<String> get() = triedNodeNames

  fun beginSession(currentName: String) {
    triedNodeNames.clear()
    triedNodeNames.add(currentName)
    consecutiveFailures = 0
    lastSwitchAtMs = null
  }

  fun onLivenessResult(success: Boolean) {
    consecutiveFailures = if (success) 0 else consecutiveFailures + 1
  }

  fun decide(nowMs: Long, rankedCandidates: List<Node>, currentName: String): Decision {
    if (consecutiveFailures < requiredFailures) return Decision.None
    // Takes the first ranked candidate that is neither the current node nor already tried. If none
    // is left, the result is GiveUp, even during cooldown.
    val next = rankedCandidates.firstOrNull { it.name != currentName && !triedNodeNames.contains(it.name) }
      ?: return Decision.GiveUp
    val last = lastSwitchAtMs
    // Cooldown applies only after a recorded switch. For example, 90s after a switch, the 2-minute
    // cooldown still returns None.
    if (last != null && nowMs - last < cooldownMs) return Decision.None
    return Decision.SwitchTo(next)
  }

  fun recordSwitch(nowMs: Long, fromName: String) {
    triedNodeNames.add(fromName)
    lastSwitchAtMs = nowMs
    consecutiveFailures = 0
  }

  sealed interface Decision {
    data object None : Decision
    data class SwitchTo(val node: Node) : Decision
    data object GiveUp : Decision
  }

  companion object {
    const val CHECK_INTERVAL_MS = 30_000L
    const val REQUIRED_FAILURES = 2
    const val COOLDOWN_MS = 2 * 60 * 1000L
  }
}
