/*
 * Unchecked exception that carries a ProofError code and uses that code's message as its text.
 */
package dev.valvitix.desktop.proof

internal class ProofFailure(val code: ProofError) : RuntimeException(code.message)
