/*
 * Checks that the Json parser reads every value kind and writes it back unchanged, and that
 * malformed text fails with IllegalArgumentException.
 */
package com.obrerio.android.infrastructure

import com.obrerio.android.infrastructure.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test
    fun parsesEveryValueKindAndWritesItBack() {
        val text = """{"a":[1,-2.5e1,true,false,null],"big":12345678901,"s":"q\"\\\n\u00e9"}"""
        val v = Json.parseObject(text)
        // Whole numbers within Int range stay Int (1); a fraction or exponent gives Double (-2.5e1
        // becomes -25.0).
        assertEquals(listOf(1, -25.0, true, false, null), v["a"])
        // 12345678901 is above Int range, so it comes back as Long.
        assertEquals(12345678901L, v["big"])
        assertEquals("q\"\\\né", v["s"])
        assertEquals(v, Json.parse(Json.stringify(v)))
        // A handler's Unit result is written as null.
        assertEquals("""{"d":null}""", Json.stringify(mapOf("d" to Unit)))
        // The quoted literal is safe inside JavaScript source.
        assertEquals("\"a\\u2028b\\u0001\"", Json.quote("a\u2028b\u0001"))
    }

    @Test
    fun malformedInputIsAnIllegalArgument() {
        // The cases are empty input, an unclosed object, a trailing comma, a missing colon, a
        // leading zero, an unterminated string, a cut literal and trailing text; each string also
        // serves as the assertion message.
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "01", "\"x", "tru", "{} x", "[1] [2]")) {
            assertThrows(bad, IllegalArgumentException::class.java) { Json.parse(bad) }
        }
        // The text is valid JSON, but parseObject refuses any top-level value that is not an
        // object.
        assertThrows(IllegalArgumentException::class.java) { Json.parseObject("[1]") }
    }
}
