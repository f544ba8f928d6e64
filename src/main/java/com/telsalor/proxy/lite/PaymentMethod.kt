package com.telsalor.proxy.lite

// ─── 数据类 ──────────────────────────────────────────────────────────────────

data class PaymentMethod(val id: Int, val name: String)
