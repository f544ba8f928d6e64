/*
 * Pairs a routing direction with an optional app package; a null or blank package means nothing is
 * picked.
 */
package com.telsalor.proxy.lite

/** 自定义路由：路由方向与所选应用包名。 */
data class CustomRouting(
  val direction: CustomDirection = CustomDirection.ONLY_PICKED,
  val packageName: String? = null,
) {
  val hasPick: Boolean get() = !packageName.isNullOrBlank()
}
