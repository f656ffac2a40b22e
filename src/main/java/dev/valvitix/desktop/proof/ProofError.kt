/*
 * Enumerates the proof's failure kinds, each bound to one fixed Spanish message string, so callers
 * can branch on the constant and read its text from message.
 */
package dev.valvitix.desktop.proof

internal enum class ProofError(val message: String) {
    PLATFORM("Esta prueba requiere Windows y Java de 64 bits."),
    RUNTIME("No se encontró un motor compatible. Revisa el paquete o selecciona una carpeta de motor en Ajustes."),
    RUNTIME_RESTART("Reabre GRN para aplicar la carpeta del motor seleccionada."),
    ARCHITECTURE("El runtime debe contener DLLs AMD64 válidas."),
    LOAD("No se pudo cargar el runtime y sus dependencias."),
    VERSION("Esta prueba sólo admite libVLC 3."),
    WINDOW("No se pudo preparar la superficie de vídeo."),
    MEDIA("No se pudo abrir el archivo local seleccionado."),
    PLAYER("El motor no pudo iniciar la reproducción."),
    CLEANUP("El cierre del motor no terminó correctamente."),
}
