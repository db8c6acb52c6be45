package com.obrerio.android.infrastructure.json

/**
 * Minimal JSON codec for the SDK: objects become `Map<String, Any?>` (in document order), arrays
 * `List<Any?>`, numbers `Int`/`Long`/`Double`, `true`/`false` `Boolean`, `null` null.
 * Malformed input throws [IllegalArgumentException].
 */
object Json {
    /** Parses any JSON value. */
    fun parse(text: String): Any? {
        val p = Parser(text)
        p.ws()
        val v = p.value()
        p.ws()
        if (p.i != text.length) p.fail("Trailing characters")
        return v
    }

    /** Parses a JSON object; any other value throws [IllegalArgumentException]. */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?> =
        parse(text) as? Map<String, Any?> ?: throw IllegalArgumentException("JSON is not an object.")

    /** Serializes maps, iterables, arrays, numbers, booleans, strings and null; `Unit` is written as null. */
    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    /** [s] as a JSON string literal, which is also a valid JavaScript string literal. */
    fun quote(s: String): String = StringBuilder().also { writeString(it, s) }.toString()

    private fun write(out: StringBuilder, v: Any?) {
        when (v) {
            null, Unit -> out.append("null")
            is String -> writeString(out, v)
            is Boolean -> out.append(v)
            is Double -> out.append(if (v.isFinite()) v.toString() else "null")
            is Float -> out.append(if (v.isFinite()) v.toString() else "null")
            is Number -> out.append(v.toString())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) out.append(',')
                    first = false
                    writeString(out, k.toString())
                    out.append(':')
                    write(out, x)
                }
                out.append('}')
            }
            is Iterable<*> -> writeList(out, v)
            is Array<*> -> writeList(out, v.asList())
            else -> writeString(out, v.toString())
        }
    }

    private fun writeList(out: StringBuilder, v: Iterable<*>) {
        out.append('[')
        var first = true
        for (x in v) {
            if (!first) out.append(',')
            first = false
            write(out, x)
        }
        out.append(']')
    }

    private fun writeString(out: StringBuilder, s: String) {
        out.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                // U+2028/U+2029 end a line in JavaScript source, so they are escaped too.
                else -> if (ch < ' ' || ch == '\u2028' || ch == '\u2029') {
                    out.append("\\u").append(String.format("%04x", ch.code))
                } else {
                    out.append(ch)
                }
            }
        }
        out.append('"')
    }

    private class Parser(val s: String) {
        var i = 0

        fun fail(msg: String): Nothing = throw IllegalArgumentException("$msg at offset $i")

        fun ws() {
            while (i < s.length && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
        }

        fun value(): Any? {
            if (i >= s.length) fail("Unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') num() else fail("Unexpected '$c'")
            }
        }

        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("Invalid literal")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            ws()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail("Expected a key")
                val k = str()
                ws()
                if (i >= s.length || s[i] != ':') fail("Expected ':'")
                i++
                ws()
                m[k] = value()
                ws()
                if (i >= s.length) fail("Unterminated object")
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { i--; fail("Expected ',' or '}'") }
                }
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            ws()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                ws()
                l.add(value())
                ws()
                if (i >= s.length) fail("Unterminated array")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { i--; fail("Expected ',' or ']'") }
                }
            }
        }

        fun str(): String {
            val b = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("Unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail("Unterminated escape")
                        when (val e = s[i++]) {
                            '"' -> b.append('"')
                            '\\' -> b.append('\\')
                            '/' -> b.append('/')
                            'b' -> b.append('\b')
                            'f' -> b.append('\u000C')
                            'n' -> b.append('\n')
                            'r' -> b.append('\r')
                            't' -> b.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) fail("Bad \\u escape")
                                val code = s.substring(i, i + 4).toIntOrNull(16) ?: fail("Bad \\u escape")
                                b.append(code.toChar())
                                i += 4
                            }
                            else -> fail("Bad escape '\\$e'")
                        }
                    }
                    c < ' ' -> fail("Control character in string")
                    else -> b.append(c)
                }
            }
        }

        fun num(): Number {
            val start = i
            if (s[i] == '-') i++
            val intStart = i
            while (i < s.length && s[i] in '0'..'9') i++
            if (i == intStart || (s[intStart] == '0' && i - intStart > 1)) fail("Bad number")
            var integral = true
            if (i < s.length && s[i] == '.') {
                integral = false
                i++
                val f = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == f) fail("Bad number")
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                integral = false
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                val e = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == e) fail("Bad number")
            }
            val t = s.substring(start, i)
            if (integral) {
                t.toIntOrNull()?.let { return it }
                t.toLongOrNull()?.let { return it }
            }
            return t.toDouble()
        }
    }
}
