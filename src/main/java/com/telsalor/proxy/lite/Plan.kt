/*
 * Describes a plan with its traffic allowance in gigabytes and its priced periods.
 */
package com.telsalor.proxy.lite

data class Plan(
    val id: Int,
    val name: String,
    val transferEnableGb: Long,
    val periods: List<PlanPeriod>,
)
