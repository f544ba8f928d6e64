/*
 * One billing option of a plan, identified by key and priced in cents.
 */
package com.telsalor.proxy.lite

data class PlanPeriod(
    val key: String,
    val label: String,
    val priceCents: Long,
)
