package com.telsalor.proxy.lite

/** 节点连通健康态。 */
enum class NodeHealthState { HEALTHY, CONGESTED, UNKNOWN, UNREACHABLE, DOWN }
