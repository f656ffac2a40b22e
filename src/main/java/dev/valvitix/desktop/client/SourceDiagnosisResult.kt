/*
 * Pairs a diagnosis outcome with an optional HTTP status.
 */
package dev.valvitix.desktop.client

public data class SourceDiagnosisResult(val outcome: SourceDiagnosis, val httpStatus: Int? = null)
