/*
 * Package sets from VpnAppRouting.plan, which always leaves one of the two empty.
 */
package com.telsalor.proxy.lite

data class VpnAppPlan(val allowed: Set<String>, val disallowed: Set<String>)
