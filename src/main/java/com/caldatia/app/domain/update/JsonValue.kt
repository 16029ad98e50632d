package com.caldatia.app.domain.update

/** A value of a flat JSON object as [FlatJson] reads it: a string or a non-negative whole number. */
sealed interface JsonValue {
    data class Text(val value: String) : JsonValue
    data class Whole(val value: Int) : JsonValue
}
