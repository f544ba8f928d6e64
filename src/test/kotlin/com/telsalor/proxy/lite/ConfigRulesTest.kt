/*
 * Plain JUnit checks, with no Android runner, of the pure functions behind remote config and
 * sign-up: the small JSON parser, remote and captcha config parsing, config read from a Telegram
 * channel page, source ordering, URL merging and the register body.
 */
package com.telsalor.proxy.lite

import com.telsalor.proxy.lite.ConfigSource.JsonUrl
import com.telsalor.proxy.lite.ConfigSource.TelegramChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that start, sign-up and the remote config rest on. */
class ConfigRulesTest {
    @Test
    fun miniJsonParsesEveryValueKindAndRejectsBadInput() {
        val m = MiniJson.parseObject("""{"s":"a\"\u00e9\n","n":-12,"d":2.5e1,"t":true,"f":false,"z":null,"l":[1,{"k":[]}],"o":{}}""")
        assertEquals(mapOf("s" to "a\"é\n", "n" to -12L, "d" to 25.0, "t" to true, "f" to false, "z" to null,
            "l" to listOf(1L, mapOf("k" to emptyList<Any>())), "o" to emptyMap<String, Any>()), m)
        // Each must throw: empty text, a top-level array, a trailing comma, a leading zero,
        // trailing text, single quotes, a misspelled literal, an unterminated string.
        for (bad in listOf("", "[1]", """{"a":1,}""", """{"a":01}""", """{"a":1} x""", "{'a':1}", """{"a":tru}""", """{"a":"x""")) {
            assertThrows(bad, IllegalArgumentException::class.java) { MiniJson.parseObject(bad) }
        }
    }

    @Test
    fun remoteConfigKeepsOnlyValidUrlsAndATrimmedPopup() {
        val config = parseRemoteConfig(
            """{"panel_url":"https://p.example","relay_url":"javascript:alert(1)","config_urls":["https://a.example/c.json",5,"ftp://x"],
               "captcha_required":true,"version":2.9,"popup":{"id":" p1 ","title":"T","button_url":"mailto:a@b"}}""",
        )
        // The javascript relay URL becomes null, 5 and the ftp URL leave config_urls, version 2.9
        // truncates to 2, and the popup keeps only its trimmed id and title.
        assertEquals(RemoteConfigData("https://p.example", null, listOf("https://a.example/c.json"), true, 2, PopupData("p1", "T")), config)
        assertNull(parseRemoteConfig("[]"))
        // A list holding only an invalid URL and a blank popup id give neither URLs nor a popup.
        assertNull(parseRemoteConfig("""{"config_urls":["x"],"popup":{"id":" "}}""")!!.let { it.configUrls ?: it.popup })
    }

    @Test
    fun guestCaptchaConfigReadsItsFlagLeniently() {
        fun config(flag: String, type: String = "turnstile") =
            parseGuestCaptchaConfig("""{"data":{"is_captcha":$flag,"captcha_type":"$type","turnstile_site_key":"k"}}""")!!
        // The flag is read from the string "1", 0.5 counts as off, and a captcha type other than
        // turnstile never requires Turnstile.
        assertTrue(config("\"1\"").turnstileRequired)
        assertFalse(config("0.5").turnstileRequired)
        assertFalse(config("true", "recaptcha").turnstileRequired)
        assertNull(parseGuestCaptchaConfig("""{"data":[]}"""))
        assertNull(parseGuestCaptchaConfig("oops"))
    }

    @Test
    fun telegramPageGivesTheNewestMessageThatHoldsData() {
        val html = """
            <div class="tgme_widget_message_text js-message_text" dir="auto">{&quot;panel_url&quot;:&quot;https://old.example&quot;}</div>
            <div class="tgme_widget_message_text">config: {&quot;panel_url&quot;:&quot;https://new.example&quot;,<br/>&quot;version&quot;:3}</div>
            <div class="tgme_widget_message_text">{&quot;version&quot;:4}</div>
        """
        // The last message holds only a version and is passed over, so the second one wins, read
        // through its prefix text, br tag and &quot; entities; a 302 status gives null.
        assertEquals(RemoteConfigData(panelUrl = "https://new.example", version = 3), parseTelegramChannelResponse(200, html))
        assertNull(parseTelegramChannelResponse(302, html))
    }

    @Test
    fun orderSourcesPutsTheChannelAfterJsdelivrAndAdoptedUrlsAfterBuiltIns() {
        // The duplicate of a built-in is dropped, the adopted URL loses its trailing slash and
        // goes last, and the trimmed channel follows jsDelivr; a blank channel leaves three
        // sources.
        val sources = RemoteConfig.orderSources(listOf("https://mine.example/c.json/", RemoteConfig.CONFIG_DOMAIN_URL), " chan ")
        assertEquals(
            listOf(JsonUrl(RemoteConfig.CONFIG_DOMAIN_URL), JsonUrl(RemoteConfig.CONFIG_JSDELIVR_URL), TelegramChannel("chan"),
                JsonUrl(RemoteConfig.CONFIG_GITHUB_URL), JsonUrl("https://mine.example/c.json")),
            sources,
        )
        assertEquals(3, RemoteConfig.orderSources(emptyList(), " ").size)
    }

    @Test
    fun mergeConfigUrlsDropsInvalidAndDuplicateUrlsUpToTheMax() {
        // Trailing-slash variants count as duplicates, and max = 2 cuts c.example.
        assertEquals(
            listOf("https://a.example", "https://b.example"),
            mergeConfigUrls(listOf("https://a.example/", "not a url"), listOf("https://a.example", "https://b.example", "https://c.example"), max = 2),
        )
    }

    @Test
    fun registerBodyLeavesBlankOptionalFieldsOut() {
        assertEquals(mapOf("email" to "e", "password" to "p", "invite_code" to "AB"), registerBodyFields("e", "p", " AB ", " "))
        assertEquals(mapOf("email" to "e", "password" to "p", "turnstile_token" to "t"), registerBodyFields("e", "p", null, "t"))
    }
}
