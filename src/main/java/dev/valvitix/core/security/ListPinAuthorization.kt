/*
 * Every current list's stamp must match verified; a null verified map passes only when current is
 * empty.
 */
package dev.valvitix.core.security

object ListPinAuthorization {
    fun covers(
        verified: Map<String, String>?,
        current: Map<String, String>,
    ): Boolean = current.all { (listId, stamp) -> verified?.get(listId) == stamp }
}
