package com.telsalor.proxy.lite

/** Which apps' traffic enters the tunnel, per the routing mode.
 *  CUSTOM with a picked app in ONLY_PICKED direction lets only the picked
 *  package in; CUSTOM with a picked app otherwise excludes our own package and
 *  the picked one; every other case excludes only our own package. */
object VpnAppRouting {
    fun plan(mode: RoutingModeKind, custom: CustomRouting, ownPackage: String): VpnAppPlan = when {
        mode == RoutingModeKind.CUSTOM && custom.hasPick && custom.direction == CustomDirection.ONLY_PICKED ->
            VpnAppPlan(allowed = setOf(custom.packageName!!), disallowed = emptySet())
        mode == RoutingModeKind.CUSTOM && custom.hasPick ->
            VpnAppPlan(allowed = emptySet(), disallowed = setOf(ownPackage, custom.packageName!!))
        else -> VpnAppPlan(allowed = emptySet(), disallowed = setOf(ownPackage))
    }
}
