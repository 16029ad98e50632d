/*
 * Reads exactly one flat JSON object into an insertion-ordered map whose values are only strings
 * or non-negative Int numbers, and signals any deviation by returning null instead of throwing.
 * fields builds a fresh Parser for each call. The parser walks the source with one cursor, index,
 * and every helper advances that shared cursor. parseObject therefore drives the order of calls,
 * invoking each helper only where the grammar expects that token.
 */
package com.caldatia.app.domain.update

/** Parses exactly one flat JSON object and rejects duplicate names, arrays, objects, null, booleans, negatives, and floats. */
object FlatJson {
    fun fields(source: String): Map<String, JsonValue>? = Parser(source).parseObject()

    private class Parser(private val source: String) {
        private var index = 0
        fun parseObject(): Map<String, JsonValue>? {
            skipSpace()
            if (!take('{')) return null
            val values = LinkedHashMap<String, JsonValue>()
            skipSpace()
            // Only whitespace may follow the closing brace, so input such as "{}x" or two objects
            // back to back yields null.
            if (take('}')) { skipSpace(); return if (index == source.length) values else null }
            while (index < source.length) {
                val name = parseString() ?: return null
                // A repeated name rejects the whole object rather than letting the later value
                // win.
                if (values.containsKey(name)) return null
                skipSpace(); if (!take(':')) return null; skipSpace()
                values[name] = parseValue() ?: return null
                skipSpace()
                if (take('}')) { skipSpace(); return if (index == source.length) values else null }
                if (!take(',')) return null
                skipSpace()
            }
            // This is reached when input ends right after a comma, as in {"a":1, and a trailing
            // comma before the brace fails earlier in parseString.
            return null
        }

        private fun parseValue(): JsonValue? = if (peek() == '"') parseString()?.let(JsonValue::Text) else parseWhole()

        // A lone "0" is accepted, but a leading zero followed by digits, such as "007", gives
        // null. A digit run too large for Int fails toIntOrNull and gives null. Any character
        // after the digits other than a decimal point is left for parseObject, which then rejects
        // it.
        private fun parseWhole(): JsonValue.Whole? {
            val start = index
            if (peek() == '-' || !peek().isDigit()) return null
            if (peek() == '0') { index++; return if (index < source.length && source[index].isDigit()) null else JsonValue.Whole(0) }
            while (index < source.length && source[index].isDigit()) index++
            if (index < source.length && source[index] == '.') return null
            return source.substring(start, index).toIntOrNull()?.let(JsonValue::Whole)
        }

        // Unescapes the text between the quotes, and gives null for an unterminated string, an
        // unknown escape or a raw control character below space.
        private fun parseString(): String? {
            if (!take('"')) return null
            val result = StringBuilder()
            while (index < source.length) {
                val character = source[index++]
                when {
                    character == '"' -> return result.toString()
                    character == '\\' -> if (index >= source.length) return null else result.append(
                        when (source[index++]) {
                            '"' -> '"'; '\\' -> '\\'; '/' -> '/'; 'b' -> '\b'; 'f' -> '\u000C'
                            'n' -> '\n'; 'r' -> '\r'; 't' -> '\t'; 'u' -> decodeUnicode() ?: return null
                            else -> return null
                        }
                    )
                    character < ' ' -> return null
                    else -> result.append(character)
                }
            }
            return null
        }

        private fun decodeUnicode(): Char? {
            if (index + 4 > source.length) return null
            val text = source.substring(index, index + 4)
            index += 4
            return text.toIntOrNull(16)?.toChar()
        }

        private fun skipSpace() { while (index < source.length && source[index].isWhitespace()) index++ }
        private fun take(expected: Char): Boolean = if (index < source.length && source[index] == expected) { index++; true } else false
        // At end of input this returns NUL, which is neither a quote nor a digit, so parseValue
        // and parseWhole fail there without reading past the string.
        private fun peek(): Char = if (index < source.length) source[index] else '\u0000'
    }
}
