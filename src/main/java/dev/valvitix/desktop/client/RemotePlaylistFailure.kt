/*
 * Builds a download failure whose Spanish message is chosen once, at construction, from its
 * reason. The reason defaults from the HTTP status when not given, and both stay readable as
 * properties.
 */
package dev.valvitix.desktop.client

internal open class RemotePlaylistFailure(
    val status: Int? = null,
    val reason: RemotePlaylistFailureReason =
        when {
            status == null -> RemotePlaylistFailureReason.NETWORK_IO
            /**
             * Only statuses 100..599 count as HTTP; a null status means NETWORK_IO, and a status
             * such as 700 yields INVALID_HTTP.
             */
            status in 100..599 -> RemotePlaylistFailureReason.HTTP
            else -> RemotePlaylistFailureReason.INVALID_HTTP
        },
) : Exception(
    when (reason) {
        RemotePlaylistFailureReason.DNS ->
            "No se pudo resolver el servidor de la lista."
        RemotePlaylistFailureReason.TIMEOUT ->
            "Se agotó el tiempo de espera al descargar la lista."
        RemotePlaylistFailureReason.CONNECTION ->
            "No se pudo establecer o mantener la conexión con la lista."
        RemotePlaylistFailureReason.TLS ->
            "No se pudo establecer una conexión segura con la lista."
        RemotePlaylistFailureReason.ENCODING ->
            "La codificación de la respuesta de la lista no es compatible o está dañada."
        RemotePlaylistFailureReason.INVALID_SOURCE ->
            "La dirección de la lista no es válida."
        // An explicit HTTP reason with a null or out-of-range status falls back to the
        // invalid-response text, so the message never shows a bad status.
        RemotePlaylistFailureReason.HTTP ->
            if (status != null && status in 100..599) {
                "El servidor devolvió HTTP $status."
            } else {
                "La respuesta HTTP de la lista no es válida."
            }
        RemotePlaylistFailureReason.INVALID_HTTP ->
            "La respuesta HTTP de la lista no es válida."
        RemotePlaylistFailureReason.REDIRECT ->
            "No se pudo completar la redirección de la lista."
        RemotePlaylistFailureReason.NETWORK_IO ->
            "No se pudo descargar la lista."
    },
)
