/*
 * Starts the desktop client on the Swing event thread: it sets the language, refuses any
 * command-line arguments with a message, applies the system look and feel, then shows
 * ClientWindow, reporting a failure to open it in a dialog.
 */
package dev.valvitix.desktop.client

import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * Arranque del cliente de escritorio.
 */
fun main(args: Array<String>) {
    // With no display, the client exits without showing anything.
    if (GraphicsEnvironment.isHeadless()) return
    SwingUtilities.invokeLater {
        // A grn.language property of "en" gives true, any other value gives false, and an absent
        // property passes null; any failure here is ignored.
        runCatching { I18n.start(System.getProperty("grn.language")?.let { it == "en" }) }
        if (args.isNotEmpty()) {
            // No se admiten argumentos: la lista se importa desde la ventana.
            JOptionPane.showMessageDialog(null,
                "Importa la lista desde la ventana; no se admiten argumentos.")
            return@invokeLater
        }
        // If the system look and feel can't be set, the failure is ignored and Swing keeps its
        // default.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
        // LinkageError is an Error, not an Exception, so it needs its own catch to be reported.
        try { ClientWindow().isVisible = true }
        catch (e: Exception) { JOptionPane.showMessageDialog(null, "No se pudo abrir GRN Player.") }
        catch (e: LinkageError) { JOptionPane.showMessageDialog(null, "No se pudo cargar el cliente de escritorio.") }
    }
}
