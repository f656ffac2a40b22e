/*
 * Shows a modal three-page getting-started dialog with back, skip and next buttons, where one
 * render closure swaps the page inside a vertically scrolling panel and updates the step label and
 * buttons. The buttons refer to render before it exists, so it is declared lateinit and must be
 * assigned before render(1) runs just ahead of showing the dialog. After each page change a
 * deferred pass re-lays out the page and grows the dialog up to the usable screen height, leaving
 * any excess to the scroll pane.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.Scrollable
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min

/** Primeros pasos — 3 pasos con navegación, sobre fondo GRN. */
object QuickStartDialog {

    /**
     * Because the dialog is application-modal, setting it visible blocks until it is disposed, so
     * show returns only after the dialog closes.
     */
    fun show(owner: Window, onAppearance: (Window) -> Unit, onAddList: (() -> Unit)?) {
        val dlg = JDialog(owner, t("Primeros pasos"), Dialog.ModalityType.APPLICATION_MODAL)
        dlg.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        // Current page, read by the buttons and written only by render.
        var step = 1
        val stepLabel = Grn.label("", 13f, Grn.accent, bold = true)
        // Panel que sigue el ancho del viewport y solo se desplaza en vertical
        val body = object : JPanel(BorderLayout()), Scrollable {
            init { isOpaque = false }
            override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
            // Tracking the viewport width makes the content reflow to the dialog width instead of
            // scrolling sideways.
            override fun getScrollableTracksViewportWidth(): Boolean = true
            override fun getScrollableTracksViewportHeight(): Boolean = false
            override fun getScrollableUnitIncrement(rect: Rectangle, orientation: Int, direction: Int): Int = 24
            // A page scroll moves one viewport height minus a 24 px overlap, never less than 24: a
            // 300 px viewport scrolls by 276.
            override fun getScrollableBlockIncrement(rect: Rectangle, orientation: Int, direction: Int): Int = max(24, rect.height - 24)
        }
        val scroll = JScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER).apply {
            putClientProperty(Grn.CUSTOM, true)
            isOpaque = false
            viewport.isOpaque = false
            border = BorderFactory.createEmptyBorder()
            verticalScrollBar.unitIncrement = 24
        }
        // Falls back to the default screen when the owner has no graphics configuration.
        val screen = owner.graphicsConfiguration
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(screen)
        // Usable screen height minus a 24 px margin, at least 1: a 1080 px screen with a 40 px
        // taskbar gives 1016.
        val maxHeight = (screen.bounds.height - insets.top - insets.bottom - 24).coerceAtLeast(1)
        // lateinit because the buttons below capture render before it is assigned.
        lateinit var render: (Int) -> Unit
        val back = Grn.quiet("Atrás") { render(step - 1) }
        val skip = Grn.quiet("Ahora no") { dlg.dispose() }
        val next = Grn.primary("Siguiente") {
            if (step < STEPS) render(step + 1)
            else dlg.dispose()
        }

        // Clamping keeps any requested page within 1 to STEPS.
        render = { pageStep ->
            step = pageStep.coerceIn(1, STEPS)
            stepLabel.text = t("Paso {} de {}").replaceFirst("{}", step.toString()).replaceFirst("{}", STEPS.toString())
            body.removeAll()
            body.add(page(step, onAddList, onAppearance, dlg), BorderLayout.NORTH)
            back.isVisible = step > 1
            next.text = t(if (step < STEPS) "Siguiente" else "Terminar")
            body.revalidate(); body.repaint()
            SwingUtilities.invokeLater {
                // The dialog may already be disposed, for example by the add-list action, before
                // this runs.
                if (!dlg.isDisplayable) return@invokeLater
                // Invalidating every descendant forces preferred sizes to be recomputed at the
                // current width.
                invalidateTree(body); body.revalidate(); body.repaint()
                val content = dlg.contentPane
                content.validate()
                // Only grows the dialog: preferred 520 against a current 400 adds 120, capped at
                // maxHeight; a shorter page never shrinks it.
                val needed = content.preferredSize.height - content.height
                if (needed > 0) {
                    dlg.setSize(dlg.width, min(dlg.height + needed, maxHeight))
                    dlg.setLocationRelativeTo(owner)
                    dlg.validate()
                }
                // Each new page starts scrolled to the top.
                scroll.verticalScrollBar.value = 0
                next.requestFocusInWindow()
            }
        }
        val backdrop = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply { border = BorderFactory.createEmptyBorder(20, 24, 16, 24) }
        backdrop.add(Grn.vertical(stepLabel, Grn.heading(t("Primeros pasos"), 22f), gap = 4).also { it.border = BorderFactory.createEmptyBorder(0, 0, 16, 0) }, BorderLayout.NORTH)
        backdrop.add(scroll, BorderLayout.CENTER)
        backdrop.add(Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 12)).apply { add(back); add(skip); add(next) }, BorderLayout.SOUTH)
        // Registered for the focused window so Escape and paging work whatever child has focus.
        backdrop.registerKeyboardAction({ dlg.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        listOf(KeyEvent.VK_PAGE_DOWN to 1, KeyEvent.VK_PAGE_UP to -1).forEach { (key, direction) ->
            backdrop.registerKeyboardAction({ scroll.verticalScrollBar.value = scroll.verticalScrollBar.value + direction * scroll.verticalScrollBar.blockIncrement }, KeyStroke.getKeyStroke(key, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        }
        Grn.arrowNavigation(backdrop)

        dlg.contentPane = backdrop
        ClientTheme.applyTheme(backdrop)
        // Starts at 520 by 440, or shorter when the screen cannot fit 440.
        dlg.setSize(520, min(440, maxHeight))
        dlg.setLocationRelativeTo(owner)
        render(1)
        dlg.isVisible = true
    }

    private const val STEPS = 3
    /**
     * A missing translation becomes an empty string.
     */
    private fun t(text: String): String = I18n.tr(text).orEmpty()

    /**
     * Any step other than 1 or 2 gets the list page.
     */
    private fun page(step: Int, onAddList: (() -> Unit)?, onAppearance: (Window) -> Unit, dlg: JDialog): JComponent = when (step) {
        1 -> Grn.vertical(
            topic("TV en directo y guía", "Explora los canales y consulta qué se está emitiendo cuando la lista incluye programación."),
            topic("Películas, series y favoritos", "Guarda lo que te gusta y retoma películas o episodios desde «Continuar viendo»."),
            topic("VPN para GRN Player", "Si tienes el servicio activo, abre GRN VPN desde Inicio y elige una ubicación para conectar."),
            gap = 16,
        )
        2 -> Grn.vertical(
            Grn.label(t("Apariencia"), 20f, Grn.text, bold = true),
            Grn.wrap(t("GRN Player puede verse con fondo oscuro o claro. El cambio se aplica al volver a abrirlo."), 15f),
            Grn.action(t("Elegir apariencia")) { onAppearance(dlg) },
            gap = 12,
        )
        else -> Grn.vertical(
            *listOfNotNull(
                Grn.label(t("Tu primera lista"), 20f, Grn.text, bold = true),
                Grn.wrap(t("Añade tu lista con un enlace M3U o Xtream Codes, o importando un archivo."), 15f),
                onAddList?.let { Grn.action(t("Añadir mi lista")) { dlg.dispose(); it() } },
            ).toTypedArray(),
            gap = 12,
        )
    }

    private fun topic(title: String, detail: String): JComponent =
        Grn.vertical(Grn.label(t(title), 17f, Grn.text, bold = true), Grn.wrap(t(detail), 14f), gap = 2)

    /**
     * Recurses depth-first through all nested containers.
     */
    private fun invalidateTree(component: Component) {
        component.invalidate()
        if (component is Container) component.components.forEach { invalidateTree(it) }
    }
}
