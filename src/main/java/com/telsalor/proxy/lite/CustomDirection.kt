package com.telsalor.proxy.lite

/** 自定义路由方向：只让所选应用走代理，或让所选应用绕开代理。 */
enum class CustomDirection { ONLY_PICKED, EXCLUDE_PICKED }
