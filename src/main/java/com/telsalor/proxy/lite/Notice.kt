/*
 * Holds one announcement with its id, title, content and creation timestamp.
 */
package com.telsalor.proxy.lite

data class Notice(
    val id: Int,
    val title: String,
    val content: String,
    val createdAt: Long,
)
