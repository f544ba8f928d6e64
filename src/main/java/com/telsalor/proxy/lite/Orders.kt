/*
 * Picks the newest pending order that has a nonblank tradeNo. Also recognizes error messages that
 * contain both unpaid-order markers.
 */
package com.telsalor.proxy.lite

object Orders {
    const val STATUS_PENDING = 0

    fun newestPending(orders: List<UserOrder>): UserOrder? =
        orders
            .filter { it.status == STATUS_PENDING && it.tradeNo.isNotBlank() }
            .maxByOrNull { it.createdAt }

    /**
     * A null message gives false.
     */
    fun isUnpaidOrderError(message: String?): Boolean =
        message?.contains("未付款") == true && message.contains("开通中")
}
