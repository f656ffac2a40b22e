/*
 * Builds the copied diagnosis text: a fixed header, the outcome name, the HTTP status when it is
 * in 100..999, the user message and a closing note.
 */
package dev.valvitix.desktop.client

public fun SourceDiagnosisResult.safeReport(): String = buildString {
    appendLine("GRN Player · Diagnóstico de fuente · Windows")
    appendLine("Resultado: ${outcome.name}")
    httpStatus?.takeIf { it in 100..999 }?.let { appendLine("HTTP: $it") }
    appendLine(userMessage())
    append("La comprobación no valida el catálogo ni la reproducción.")
}
