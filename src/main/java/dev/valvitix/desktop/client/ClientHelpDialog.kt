/*
 * Builds and shows a non-modal help window for the desktop client, with fixed Spanish text. A
 * constant list of title and body pairs is written into a read-only styled text pane, with bold,
 * larger headings and muted body text. The pane sits in a scroll pane that never scrolls sideways,
 * above a single button that closes the window. show must run on the Swing event thread and
 * re-posts itself there if called from elsewhere. The window's size is capped to fit the owner's
 * screen, and the button, the Escape key and the window's close box all dispose it.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

object ClientHelpDialog {
    /**
     * Ordered heading and body pairs, shown in list order. Each body is plain text joined with
     * "+", so nothing in it is read as markup. A repeated title would simply show twice.
     */
    private val sections = listOf(
        "Añadir tu lista" to
            "Importa un archivo M3U o añade un enlace HTTP o HTTPS. Los enlaces con datos Xtream compatibles conectan automáticamente por Xtream; los demás enlaces y archivos M3U conservan su importación normal. También puedes introducir los datos Xtream directamente. " +
            "Mantén privados los enlaces y las credenciales. GRN no incluye contenido.",
        "Encontrar y reproducir contenido" to
            "Busca por nombre o grupo y elige Todo, Directos, Películas o Series. Selecciona una entrada y pulsa Reproducir o Enter; también puedes hacer doble clic. " +
            "Con Xtream, abre una serie para ver sus episodios. Volver al catálogo recupera la lista principal. Volver o Alt+Izquierda regresa a Series desde los episodios, al inicio de la lista desde el catálogo y a Tus listas desde ese inicio. Seleccionar una entrada no inicia la reproducción por sí solo.",
        "Quitar lista guardada" to
            "En Ajustes, abre Gestión de lista y elige Quitar lista guardada. Tras confirmar, se detiene la reproducción y se quita la lista de GRN; el archivo M3U original no se borra. " +
            "Se pierden los favoritos de canales y películas de esa lista, pero se conservan el historial y los favoritos de episodios. Puedes volver a añadirla con tus datos de acceso.",
        "Gestión de datos" to
            "En Ajustes, abre Gestión de datos para borrar por separado Recientes TV o el progreso de películas y series de todas las listas de este usuario de Windows. Se conservan las listas y los favoritos. " +
            "Cada borrado pide confirmación y es irreversible. El historial o progreso volverá a registrarse al abrir otro contenido.",
        "Editar conexión" to
            "Desde Ajustes o Solucionar conexión, abre Editar conexión para revisar el enlace o los datos Xtream de la lista actual. Los datos privados se muestran ocultos. " +
            "La conexión nueva se guarda sólo cuando el catálogo carga correctamente; cancelar o un fallo conserva la lista anterior. Si cambias el ámbito de la fuente o la cuenta, GRN avisa de que los favoritos pueden no trasladarse a la nueva lista.",
        "Solucionar conexión" to
            "Abre Ajustes y elige Solucionar conexión para comprobar la fuente sin cambiar tu lista ni probar la reproducción. Si la lista procede de un archivo local, se comprueban su disponibilidad y cabecera sin consultar la red. " +
            "La comprobación no sigue redirecciones. Al terminar, Reintentar repite la comprobación de la misma lista sin actualizar el catálogo. " +
            "Copiar diagnóstico copia un resumen sólo al pulsarlo, sin enlaces, credenciales, rutas ni identidad del dispositivo; no se envía automáticamente. Cancelar cierra esta vista y descarta el resultado; la conexión puede tardar en finalizar.",
        "Motor de reproducción" to
            "El paquete Windows admite un motor incluido que se detecta dentro de la aplicación, sin instalar VLC. Ajustes muestra su estado. " +
            "Si el motor incluido no está disponible, puedes seleccionar una carpeta compatible de libVLC 3 de 64 bits desde Ajustes. Un motor ya abierto requiere volver a abrir GRN para cambiarlo; el vídeo actual continúa.",
        "Controles del reproductor" to
            "La barra de tiempo permite avanzar o retroceder en películas y episodios compatibles; utiliza las flechas, Inicio o Fin con la barra enfocada. Alt+P pausa o reanuda. Ajusta el volumen o usa Alt+S para activar o desactivar Silencio. " +
            "Elige entre los idiomas de Audio y Subtítulos disponibles; Desactivado oculta los subtítulos. Si una pista no indica idioma, se muestra un nombre genérico. F11 cambia la pantalla completa y Escape permite salir sin detener; en ventana normal, Escape detiene la reproducción.",
        "Recuperar una reproducción" to
            "Si una fuente de red que ya estaba reproduciendo se corta o deja de avanzar durante quince segundos, GRN intenta recuperarla hasta tres veces, con esperas de uno, dos y cuatro segundos. " +
            "Una pausa mantiene suspendida la recuperación hasta pulsar Reanudar. Detener, cambiar de contenido o perder autorización cancela el trabajo anterior. " +
            "En películas y episodios se intenta recuperar la última posición confirmada; si no se confirma, se conserva el progreso y puedes volver a pulsar Reproducir. Un final normal no reinicia la película. Los fallos iniciales no se reintentan automáticamente: comprueba la fuente y vuelve a intentarlo cuando proceda.",
        "Guía de programas" to
            "Selecciona un canal en Catálogo y abre Guía. Añadir guía permite indicar una URL XMLTV propia para la lista principal; GRN no inventa una dirección ni incluye programas. " +
            "Actualizar vuelve a cargar esa guía y Cancelar conserva la última guardada. Si el canal indica una correspondencia de guía, verás Ahora, Después y sus programas con horas de Windows. " +
            "Selecciona un programa para leer su descripción; Anterior, Siguiente y Ahora recorren la guía. La guía muestra información y no reproduce emisiones pasadas.",
        "Recientes TV y Continuar viendo" to
            "En Directos, activa Recientes para encontrar los canales cuya reproducción haya comenzado en GRN. El historial empieza al confirmar la primera reproducción. " +
            "En Películas, Continuar viendo reúne las películas con progreso guardado compatible. En Series de una fuente Xtream, reúne las series con un episodio pendiente de continuar. " +
            "Estos filtros se aplican a la lista actual y respetan la búsqueda y Favoritos.",
        "Favoritos y continuar" to
            "Marca la entrada seleccionada como favorita y utiliza el filtro Favoritos para encontrarla. Los favoritos del catálogo principal y de los episodios se guardan para el próximo arranque. " +
            "Los de episodios se vinculan a su cuenta y serie. Para películas y episodios con duración conocida, GRN guarda el progreso. " +
            "Al volver a reproducirlos podrás elegir Continuar, Desde el principio o Cancelar. Algunas fuentes no permiten volver al punto guardado. Si GRN no puede confirmarlo, conserva el progreso anterior y te permite volver a intentarlo o empezar desde el principio.",
        "Protección de contenido adulto" to
            "El contenido identificado como adulto permanece oculto hasta desbloquearlo desde PIN adultos. " +
            "Configura un PIN de cuatro a ocho dígitos y después verifícalo para desbloquear adultos durante la sesión; configurar el PIN no desbloquea el contenido. " +
            "Para cambiarlo o eliminarlo necesitas haber desbloqueado adultos; eliminarlo requiere confirmación. Al salir de GRN o pasar a otra aplicación, se vuelve a bloquear el contenido adulto. El resto del catálogo sigue accesible.",
        "Tu lista y tu identidad" to
            "La lista principal y sus favoritos se guardan cifrados para este usuario de Windows y se recuperan al volver a abrir GRN. Los episodios de una serie forman una vista temporal. " +
            "La identidad local de esta instalación es independiente del catálogo: su MAC es un identificador lógico, no la dirección física del equipo, y la key es privada. " +
            "La identidad persiste para este usuario de Windows. Esta etapa no conecta la identidad con un portal de gestión.",
        "Tu lista" to
            "En gratuito puedes guardar una lista principal. Antes de añadir otra se pide confirmar la sustitución, también desde los episodios. " +
            "Cancelar mantiene la lista y el vídeo actuales; si la nueva carga falla, se conserva la anterior. Actualizar lista vuelve a cargar la misma fuente. " +
            "No se impone un límite al número de elementos. Anterior y Siguiente recorren los resultados. Alt+I abre la importación de archivo y Tab recorre los controles.",
    )

    /**
     * Each call builds a new dialog and keeps no reference to it, so calling twice opens two
     * independent help windows.
     */
    fun show(owner: Window) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // The re-posted call runs the whole method again on the event thread, including the
            // displayability check.
            SwingUtilities.invokeLater { show(owner) }
            // Returning here keeps the calling thread from touching any Swing component.
            return
        }
        // If the owner has been disposed or was never realized, nothing is shown and no error is
        // raised.
        if (!owner.isDisplayable) return
        // Modeless, so the owner window stays usable while help is open.
        val dialog = JDialog(owner, "Ayuda · GRN Player", Dialog.ModalityType.MODELESS)
        // Closing from the title bar frees the window instead of only hiding it.
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        // Wraps text to the viewport width instead of scrolling horizontally.
        val body = object : JTextPane() {
            override fun getScrollableTracksViewportWidth() = true
        }.apply {
            // Read-only, but text can still be selected and the caret moved, so keyboard reading
            // works.
            isEditable = false
            background = ClientTheme.background
            foreground = ClientTheme.text
            caretColor = ClientTheme.accent
            selectionColor = ClientTheme.surface
            selectedTextColor = ClientTheme.text
            // Inner padding: 16 px above and below, 18 px left and right.
            border = BorderFactory.createEmptyBorder(16, 18, 16, 18)
            accessibleContext.accessibleName = "Ayuda del cliente Windows; utiliza las flechas o Avance de página para leer"
        }
        // Falls back to a 12-point plain Dialog font when the look and feel defines no label font.
        val baseFont = UIManager.getFont("Label.font") ?: Font("Dialog", Font.PLAIN, 12)
        body.font = baseFont
        val heading = SimpleAttributeSet().apply {
            StyleConstants.setFontFamily(this, baseFont.family)
            // Headings are 20% larger, truncated to an int and never smaller than the body size.
            // For example, 12 becomes 14.4, then 14, and 13 becomes 15.6, then 15.
            StyleConstants.setFontSize(this, (baseFont.size2D * 1.2f).toInt().coerceAtLeast(baseFont.size))
            StyleConstants.setBold(this, true)
            StyleConstants.setForeground(this, ClientTheme.text)
            // Extra space above each heading separates it from the previous section's trailing
            // blank line.
            StyleConstants.setSpaceAbove(this, 12f)
            StyleConstants.setSpaceBelow(this, 6f)
        }
        val paragraph = SimpleAttributeSet().apply {
            StyleConstants.setFontFamily(this, baseFont.family)
            StyleConstants.setFontSize(this, baseFont.size)
            // The muted colour sets body text apart from the headings, which use the main text
            // colour.
            StyleConstants.setForeground(this, ClientTheme.muted)
            StyleConstants.setSpaceBelow(this, 12f)
        }
        // Each insert appends at the current end of the document, so sections keep list order. The
        // blank line after each body separates it from the next heading. Spacing is a paragraph
        // attribute, so each set is also applied to the paragraphs just inserted.
        sections.forEach { (title, text) ->
            val start = body.document.length
            body.styledDocument.insertString(body.document.length, title + "\n", heading)
            // Covers only the heading paragraph. For a title of length 8 starting at 0, characters
            // 0 to 7 are the title and 8 is its newline.
            body.styledDocument.setParagraphAttributes(start, title.length, heading, false)
            body.styledDocument.insertString(body.document.length, text + "\n\n", paragraph)
            // The body starts just past the heading's newline, at start plus title length plus 1.
            // In the example above, that is offset 9.
            body.styledDocument.setParagraphAttributes(start + title.length + 1, text.length, paragraph, false)
        }
        // Moves the caret back to the first heading, so the scroll pane opens at the top rather
        // than at the end of the inserted text.
        body.caretPosition = 0

        // The only button. Clicking it disposes the dialog, the same as Escape and the close box.
        val close = JButton("Volver").apply {
            addActionListener { dialog.dispose() }
            accessibleContext.accessibleName = "Cerrar ayuda y volver al cliente"
        }
        val actions = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 16, 12, 16)
            // Placing the button in EAST keeps it at its preferred width, right-aligned, instead
            // of stretched across the panel.
            add(close, BorderLayout.EAST)
        }
        val root = JPanel(BorderLayout()).apply {
            add(
                JScrollPane(body).apply {
                    // Horizontal scrolling is turned off because the pane tracks the viewport
                    // width and wraps its text instead.
                    horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                },
                BorderLayout.CENTER,
            )
            add(actions, BorderLayout.SOUTH)
        }
        dialog.contentPane = root
        // Called only after the content pane is set and every component has been added, so it
        // receives the finished tree.
        ClientTheme.applyTheme(root)
        // Keeps the button's width and raises its height to at least 48 px. A 26 px height becomes
        // 48, while a taller button keeps its own height.
        close.preferredSize = close.preferredSize.let { Dimension(it.width, maxOf(48, it.height)) }
        // Makes the close button the root pane's default button.
        dialog.rootPane.defaultButton = close
        // WHEN_IN_FOCUSED_WINDOW lets Escape act even while the text pane or the button has focus.
        // The "close-help" key must match the action map entry below.
        dialog.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "close-help")
        dialog.rootPane.actionMap.put("close-help", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) = dialog.dispose()
        })
        // Pairs the full bounds of the owner's screen with that screen's insets, such as a
        // taskbar.
        val screenBounds = owner.graphicsConfiguration.run {
            bounds to Toolkit.getDefaultToolkit().getScreenInsets(this)
        }
        // Width left after the side insets and a 48 px margin. On a 1920 px screen with no side
        // insets, that is 1872, so the 680 cap wins. The floor of 1 keeps the size positive on
        // tiny screens.
        val availableWidth = (screenBounds.first.width - screenBounds.second.left - screenBounds.second.right - 48).coerceAtLeast(1)
        // Same calculation for height. For example, 1080 minus a 40 px bottom taskbar minus 48 is
        // 992, which is capped to 600. On a 700 px screen with that taskbar, the result is 612, so
        // the cap of 600 still applies.
        val availableHeight = (screenBounds.first.height - screenBounds.second.top - screenBounds.second.bottom - 48).coerceAtLeast(1)
        // Final size is the smaller of the fixed 680 by 600 and the space left on screen.
        dialog.preferredSize = Dimension(minOf(680, availableWidth), minOf(600, availableHeight))
        // pack uses the preferred size set just above, so the window opens at that size instead of
        // the text's natural size.
        dialog.pack()
        // Centres the dialog over the owner window.
        dialog.setLocationRelativeTo(owner)
        // Shown last, once size and position are settled. Being modeless, this returns at once
        // rather than waiting for the window to close.
        dialog.isVisible = true
    }
}
