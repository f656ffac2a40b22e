/*
 * Maps every diagnosis outcome to the Spanish message shown in the dialog and included in the
 * copied report. Messages for successful checks state that the check does not validate the
 * catalogue or playback.
 */
package dev.valvitix.desktop.client

/**
 * The `when` is used as an expression with no `else` branch, so it must cover every outcome, and
 * any new `SourceDiagnosis` value needs a message here.
 */
public fun SourceDiagnosisResult.userMessage(): String = when (outcome) {
    SourceDiagnosis.PLAYLIST_HEADER ->
        "Cabecera M3U reconocida. Esta comprobación no valida el catálogo ni la reproducción."
    SourceDiagnosis.XTREAM_ACCEPTED ->
        "El servidor acepta el acceso Xtream. Esta comprobación no valida el catálogo ni la reproducción."
    SourceDiagnosis.ACCESS_REJECTED ->
        "El servidor rechaza el acceso Xtream. Revisa los datos o consulta al proveedor."
    SourceDiagnosis.ACCOUNT_INACTIVE -> "El servidor indica que la cuenta no está activa."
    SourceDiagnosis.INVALID_SOURCE -> "Revisa el formato del enlace y los datos de conexión."
    SourceDiagnosis.INVALID_RESPONSE -> "La respuesta no tiene el formato esperado."
    SourceDiagnosis.VIDEO_MANIFEST -> "Es un manifiesto de vídeo HLS, no una lista de catálogo."
    SourceDiagnosis.REDIRECT -> "El servidor solicita una redirección que esta comprobación no sigue."
    // A status of 503 yields "…HTTP 503…". A null status yields the generic invalid-response text.
    // Unlike the report's HTTP line, this message prints any status, including one outside
    // 100..999.
    SourceDiagnosis.HTTP_ERROR -> httpStatus?.let {
        "El servidor respondió con HTTP $it. No se ha confirmado el acceso."
    } ?: "La respuesta HTTP no es válida."
    SourceDiagnosis.DNS -> "No se pudo resolver el nombre del servidor."
    SourceDiagnosis.TLS -> "No se pudo establecer una conexión segura."
    SourceDiagnosis.TIMEOUT -> "El servidor no respondió dentro del tiempo disponible."
    SourceDiagnosis.CONNECTION -> "No se pudo completar la conexión con el servidor."
    SourceDiagnosis.LOCAL_HEADER ->
        "El archivo local está disponible y su cabecera M3U es legible. Esta comprobación no valida el catálogo ni la reproducción."
    SourceDiagnosis.LOCAL_MISSING ->
        "El archivo local no está disponible. El catálogo guardado se conserva; vuelve a elegir el archivo para actualizarlo."
    SourceDiagnosis.LOCAL_UNREADABLE ->
        "No se pudo leer el archivo local. Revisa los permisos y su disponibilidad."
    SourceDiagnosis.LOCAL_INVALID ->
        "No se reconoce la cabecera M3U del archivo local. Comprueba que has elegido el archivo correcto."
}
