package com.telsalor.proxy.lite

// ─── 弹窗公告 ──────────────────────────────────────────────
data class PopupData(
    val id: String,
    val title: String = "",
    val content: String = "",
    val buttonText: String = "",
    val buttonUrl: String? = null,
)
