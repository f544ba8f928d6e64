package com.telsalor.proxy.lite

/** Режим маршрутизации. */
enum class RoutingModeKind { RULE, GLOBAL, CUSTOM }
