/*
 * Counts of accepted entries and of URL lines that failed to resolve.
 */
package dev.valvitix.core.sources

data class ParseResult(val valid: Long, val invalid: Long)
