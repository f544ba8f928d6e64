/*
 * Carries invite figures, with money amounts in cents and the rate as a percentage.
 */
package com.telsalor.proxy.lite

data class InviteStats(
  val code: String,
  val inviteCount: Int,
  val confirmedCents: Long,
  val pendingCents: Long,
  val ratePercent: Int,
  val availableCents: Long,
)
