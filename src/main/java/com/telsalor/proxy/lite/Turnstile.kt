package com.telsalor.proxy.lite

/**
 * Parse a config response body and read the Turnstile-relevant fields.
 * Returns null when the body is not a JSON object with a `data` object.
 *
 * `is_captcha` can arrive as a boolean, a number, OR a string ("true"/"1") —
 * read it leniently rather than trusting one type.
 */
fun parseGuestCaptchaConfig(body: String): GuestCaptchaConfig? {
    // Any exception while parsing, such as malformed JSON, becomes null instead of reaching the
    // caller.
    val root = runCatching { MiniJson.parseObject(body) }.getOrNull() ?: return null
    // A missing `data` key, or one that is not an object, also yields null rather than a config
    // full of defaults.
    val data = root["data"] as? Map<String, Any?> ?: return null
    // For example, "1" and "TRUE" read as true, while "yes" and "0" read as false. The number 0.5
    // truncates to 0, so it reads as false.
    val isCaptcha = lenientFlag(data["is_captcha"])
    // Blank or non-string values become null, so an empty field reads the same as an absent one.
    val captchaType = (data["captcha_type"] as? String)?.takeIf { it.isNotBlank() }
    val key = (data["turnstile_site_key"] as? String)?.takeIf { it.isNotBlank() }
    return GuestCaptchaConfig(isCaptcha, captchaType, key)
}

/** Lenient boolean read: JSON boolean, JSON number, or string ("true"/"1"). */
private fun lenientFlag(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim().equals("true", ignoreCase = true) || (value.trim().toIntOrNull() ?: 0) != 0
    else -> false
}

/**
 * Show the embedded Turnstile widget iff the operator enabled captcha AND the
 * type is turnstile AND a site key is present.
 */
fun shouldShowTurnstile(isCaptcha: Boolean, captchaType: String?, turnstileSiteKey: String?): Boolean =
    isCaptcha && captchaType?.trim() == "turnstile" && !turnstileSiteKey.isNullOrBlank()

/**
 * The HTML page hosting the Cloudflare Turnstile widget. It loads Turnstile's
 * api.js and, on solve/expire/error, calls into the "Android" JS interface
 * (TurnstileBridge). The widget is centered horizontally in the page via CSS
 * flexbox so it keeps its natural width and is never stretched.
 */
fun buildTurnstileHtml(siteKey: String): String = """
    <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
    <script src="https://challenges.cloudflare.com/turnstile/v0/api.js" async defer></script>
    <style>body{margin:0;background:transparent;display:flex;justify-content:center}</style>
    </head><body>
    <div class="cf-turnstile" data-sitekey="${siteKey.trim().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")}" data-callback="onTurnstileSuccess" data-expired-callback="onTurnstileExpired" data-error-callback="onTurnstileError" data-theme="auto"></div>
    <script>
    function onTurnstileSuccess(token){ Android.onTurnstileToken(token); }
    function onTurnstileExpired(){ Android.onTurnstileExpired(); }
    function onTurnstileError(){ Android.onTurnstileError(); }
    </script>
    </body></html>
""".trimIndent()

/**
 * Build the register form fields, attaching the `invite_code` and
 * `turnstile_token` only when present.
 */
fun registerBodyFields(
    email: String,
    password: String,
    inviteCode: String?,
    turnstileToken: String?,
): Map<String, String> = buildMap {
    put("email", email)
    put("password", password)
    // A blank invite code or token is left out of the map entirely rather than sent empty. Only
    // the invite code is trimmed.
    if (!inviteCode.isNullOrBlank()) put("invite_code", inviteCode.trim())
    if (!turnstileToken.isNullOrBlank()) put("turnstile_token", turnstileToken)
}
