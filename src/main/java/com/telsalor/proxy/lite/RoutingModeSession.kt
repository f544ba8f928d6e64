package com.telsalor.proxy.lite

/**
 * Текущий выбранный режим маршрутизации в рамках сессии.
 */
class RoutingModeSession(initial: RoutingModeKind = RoutingMode.coldStart()) {
    /**
     * Changed only through select(), which accepts any kind.
     */
    var mode: RoutingModeKind = initial
        private set

    fun select(mode: RoutingModeKind) {
        this.mode = mode
    }

    val ruleMode: Boolean get() = mode == RoutingModeKind.RULE
}
