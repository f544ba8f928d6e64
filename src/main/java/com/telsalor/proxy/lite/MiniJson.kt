/*
 * Parses JSON text into plain Kotlin values with a recursive-descent Parser sharing one cursor,
 * pos. value looks at the first non-space character and hands off to obj, array, string, literal
 * or number, each of which moves pos past what it read. parseObject reads one value, then requires
 * that only whitespace is left and that the root is an object.
 */
package com.telsalor.proxy.lite

/**
 * 极简 JSON 解析：对象为 Map，数组为 List，另有 String / Number（整数为 Long，其余为 Double）
 * / Boolean / null。输入有误或根不是对象时抛 IllegalArgumentException。
 */
object MiniJson {
    fun parseObject(text: String): Map<String, Any?> {
        val parser = Parser(text)
        val value = parser.value()
        parser.skipSpace()
        // Without this a valid prefix would be accepted: for "{}x" the value ends at pos 2, the
        // length is 3, and this check throws.
        require(parser.pos == text.length) { "trailing characters at ${parser.pos}" }
        @Suppress("UNCHECKED_CAST")
        return value as? Map<String, Any?> ?: throw IllegalArgumentException("root is not an object")
    }

    private class Parser(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        /**
         * Returning Nothing lets fail stand after ?: or inside when branches as if it were a
         * value.
         */
        private fun fail(what: String): Nothing = throw IllegalArgumentException("$what at $pos")

        private fun expect(c: Char) {
            skipSpace()
            if (pos >= s.length || s[pos] != c) fail("expected '$c'")
            pos++
        }

        fun value(): Any? {
            skipSpace()
            // Empty or all-space input fails here.
            if (pos >= s.length) fail("unexpected end")
            return when (val c = s[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c.isDigit()) number() else fail("unexpected '$c'")
            }
        }

        private fun literal(word: String, result: Any?): Any? {
            // Only the first letter was checked by value, so "tru" or "nul" fails here.
            if (!s.startsWith(word, pos)) fail("bad literal")
            pos += word.length
            return result
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            pos++
            skipSpace()
            // Handles the empty object; after this each entry needs a quoted key, so a trailing
            // comma such as {"a":1,} fails with "expected key".
            if (pos < s.length && s[pos] == '}') return map.also { pos++ }
            while (true) {
                skipSpace()
                if (pos >= s.length || s[pos] != '"') fail("expected key")
                val key = string()
                expect(':')
                map[key] = value()
                skipSpace()
                // A missing comma ends the loop, and expect('}') then reports the stray character.
                if (pos < s.length && s[pos] == ',') pos++ else break
            }
            // LinkedHashMap keeps key order, and a repeated key keeps its last value.
            expect('}')
            return map
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            pos++
            skipSpace()
            // A trailing comma such as [1,] fails because value then meets ']'.
            if (pos < s.length && s[pos] == ']') return list.also { pos++ }
            while (true) {
                list.add(value())
                skipSpace()
                if (pos < s.length && s[pos] == ',') pos++ else break
            }
            expect(']')
            return list
        }

        private fun string(): String {
            val out = StringBuilder()
            pos++
            while (true) {
                if (pos >= s.length) fail("unterminated string")
                val c = s[pos++]
                when {
                    c == '"' -> return out.toString()
                    // JSON forbids raw control characters inside strings, so a literal newline
                    // between quotes is rejected.
                    c < ' ' -> fail("control character in string")
                    c != '\\' -> out.append(c)
                    pos >= s.length -> fail("unterminated escape")
                    else -> when (val e = s[pos++]) {
                        'n' -> out.append('\n')
                        't' -> out.append('\t')
                        'r' -> out.append('\r')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        '"', '\\', '/' -> out.append(e)
                        'u' -> {
                            val hex = s.substring(pos, minOf(pos + 4, s.length))
                            out.append(hex.takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: fail("bad \\u escape"))
                            pos += 4
                        }
                        else -> fail("bad escape")
                    }
                }
            }
        }

        private fun number(): Number {
            val m = NUMBER.matchAt(s, pos) ?: fail("bad number")
            pos += m.value.length
            // Values that fit in a Long stay Long, for example "12" gives 12L; "1.5", "1e3" or
            // "9223372036854775808" become Double.
            return m.value.toLongOrNull() ?: m.value.toDouble()
        }
    }

    /**
     * Follows JSON number syntax: no leading zeros and digits required after '.'. For "01" only
     * "0" matches, and the next structural check fails on the leftover "1".
     */
    private val NUMBER = Regex("""-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""")
}
