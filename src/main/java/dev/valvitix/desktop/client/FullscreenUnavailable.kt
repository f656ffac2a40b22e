/*
 * Checked exception with a fixed Spanish message for a failed screen-mode change.
 */
package dev.valvitix.desktop.client

class FullscreenUnavailable : Exception("No se pudo cambiar el modo de pantalla.")
