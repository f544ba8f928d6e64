package com.telsalor.proxy.lite

/** 结算结果：支付链接与二维码链接，都可能为空。 */
data class CheckoutResult(val payUrl: String?, val qrcodeUrl: String?)
