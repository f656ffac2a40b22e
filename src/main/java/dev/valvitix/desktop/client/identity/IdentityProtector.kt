/*
 * Reversible byte transform; the store depends only on this contract.
 */
package dev.valvitix.desktop.client.identity

interface IdentityProtector {
    fun protect(plaintext: ByteArray): ByteArray
    fun unprotect(ciphertext: ByteArray): ByteArray
}
