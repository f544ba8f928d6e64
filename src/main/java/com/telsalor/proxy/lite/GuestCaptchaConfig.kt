/*
 * Holds guest captcha settings; turnstileRequired calls shouldShowTurnstile again on every read.
 */
package com.telsalor.proxy.lite

data class GuestCaptchaConfig(
  val isCaptcha: Boolean,
  val captchaType: String?,
  val turnstileSiteKey: String?,
) {
  val turnstileRequired: Boolean
    get() = shouldShowTurnstile(isCaptcha, captchaType, turnstileSiteKey)
}
