package dev.valvitix.core.sources

/** The JSON shape of the token a streaming parser has just delivered to its handler. */
enum class JsonValueKind {
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    OBJECT,
    ARRAY,
    /**
     * An object member key, not a value.
     */
    NAME,
    END_OBJECT,
    END_ARRAY,
    END_DOCUMENT,
}
