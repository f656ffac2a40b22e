package dev.valvitix.desktop.client

import java.io.IOException

/** Error Xtream sin cuerpo ni texto devuelto por la API; nunca contiene servidor, usuario ni contraseña. */
class XtreamReadFailure(
    val status: Int? = null
) : IOException(status?.let { "El servidor Xtream devolvió HTTP $it." } ?: "No se pudo leer la respuesta Xtream.")
