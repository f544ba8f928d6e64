/*
 * Value holder for one user's account fields, with data-class equality and copy.
 */
package com.telsalor.proxy.lite

data class UserInfo(
    val email: String,
    val transferEnable: Long,
    val expiredAt: Long,
    val balanceCents: Long,
    val planId: Int,
)
