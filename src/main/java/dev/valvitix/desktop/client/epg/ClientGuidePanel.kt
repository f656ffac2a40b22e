/*
 * A Swing panel that shows one page of guide programmes for a selected channel. It has captions
 * for the current and following programme, a description pane, and buttons whose callbacks come
 * from the owner. The owner drives it through state, sourceAvailable, show, message and clear;
 * each of these stores flags and then calls controls. controls recomputes every button's enabled
 * state from those flags and the list selection. Replay is offered only when the stored
 * GuideSelection accepts the selected programme, and Enter in the list goes through the same
 * button.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.Programme
import dev.valvitix.desktop.client.ClientActionLayout
import dev.valvitix.desktop.client.ClientTheme

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.event.ActionEvent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import javax.swing.AbstractAction
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.UIManager

/**
 * Each callback runs from its button's action listener; replay defaults to a no-op and receives
 * only a programme that canReplay has accepted.
 */
internal class ClientGuidePanel(
    configure: () -> Unit,
    update: () -> Unit,
    cancel: () -> Unit,
    now: () -> Unit,
    back: () -> Unit,
    next: () -> Unit,
    replay: (Programme) -> Unit = {}
) : JPanel(BorderLayout(4, 6)) {
    private val heading = Caption("Guía de programas")
    private val current = Caption("Ahora: sin información")
    private val following = Caption("Después: sin información")
    private val status = Caption("Añade una URL XMLTV propia para esta lista")
    private val model = DefaultListModel<Programme>()
    private val programmes = JList<Programme>(model)
    private val description = JTextArea().apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        font = UIManager.getFont("Label.font")
        foreground = ClientTheme.text
        background = ClientTheme.background
        accessibleContext.accessibleName = "Descripción del programa seleccionado"
    }
    private val configureButton = JButton("Añadir guía").apply { addActionListener { configure() } }
    private val updateButton = JButton("Actualizar").apply { addActionListener { update() } }
    private val cancelButton = JButton("Cancelar").apply { addActionListener { cancel() } }
    private val nowButton = JButton("Ahora").apply { addActionListener { now() } }
    private val backButton = JButton("Anterior").apply { addActionListener { back() } }
    private val nextButton = JButton("Siguiente").apply { addActionListener { next() } }
    private val replayButton = JButton("Ver programa").apply {
        // The replay check is repeated at click time against the selection stored by the latest
        // show; with no selection, nothing is forwarded.
        addActionListener {
            programmes.selectedValue
                ?.takeIf { selection?.canReplay(it) == true }
                ?.let(replay)
        }
    }
    // Turns epoch-millisecond programme bounds into a Spanish weekday abbreviation plus 24-hour
    // time in the system zone.
    private val clock = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.forLanguageTag("es"))
        .withZone(ZoneId.systemDefault())
    // Set by show and cleared by clear; while it is null, no programme can be replayed.
    private var selection: GuideSelection? = null
    private var sourceAvailable = false
    // Kept across state calls that pass null for configured; otherwise only clear(resetSource =
    // true) changes it.
    private var configured = false
    private var busy = false
    private var hasPrevious = false
    private var hasNext = false

    init {
        // A zero minimum size lets the enclosing layout shrink the panel fully, which matches the
        // zero minimum width of the Caption labels.
        minimumSize = Dimension(0, 0)
        getAccessibleContext().accessibleName = "Guía del canal seleccionado"

        val header = JPanel(GridLayout(0, 1, 0, 3)).apply {
            add(heading)
            add(current)
            add(following)
            add(status)
        }
        val actions = JPanel(ClientActionLayout()).apply {
            add(configureButton)
            add(updateButton)
            add(cancelButton)
        }
        val top = JPanel(BorderLayout()).apply {
            add(header, BorderLayout.NORTH)
            add(actions, BorderLayout.SOUTH)
        }

        programmes.selectionMode = ListSelectionModel.SINGLE_SELECTION
        programmes.accessibleContext.accessibleName = "Programas; flechas para elegir y leer su descripción"
        programmes.accessibleContext.accessibleDescription =
            "Flechas para elegir; Enter reproduce sólo programas archivados disponibles. Tab cambia de control."
        // Enter in the focused list clicks the replay button only when it is enabled, so the busy
        // and canReplay rules still apply.
        programmes.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "replaySelected")
        programmes.actionMap.put("replaySelected", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                if (replayButton.isEnabled) replayButton.doClick()
            }
        })
        val renderer = DefaultListCellRenderer()
        // Each row is drawn by passing a "start — end · title" string, not the Programme itself,
        // to one shared DefaultListCellRenderer.
        programmes.cellRenderer = ListCellRenderer { list, value, index, selected, focused ->
            renderer.getListCellRendererComponent(
                list, "${clock.format(Instant.ofEpochMilli(value.start))} — " +
                    "${clock.format(Instant.ofEpochMilli(value.end))} · ${value.title}",
                index, selected, focused
            )
        }
        programmes.addListSelectionListener {
            // Adjusting events are skipped so the description updates once per settled selection;
            // resetting the caret scrolls the text back to its start.
            if (!it.valueIsAdjusting) {
                description.text = programmes.selectedValue?.description.orEmpty()
                description.caretPosition = 0
                controls()
            }
        }

        val text = JPanel(BorderLayout(0, 4)).apply {
            add(JScrollPane(programmes), BorderLayout.CENTER)
            add(JScrollPane(description).apply { preferredSize = Dimension(0, 100) }, BorderLayout.SOUTH)
        }
        val navigation = JPanel(ClientActionLayout()).apply {
            add(nowButton)
            add(backButton)
            add(nextButton)
            add(replayButton)
        }
        add(top, BorderLayout.NORTH)
        add(text, BorderLayout.CENTER)
        add(navigation, BorderLayout.SOUTH)
        // With busy, configured and sourceAvailable all false and the list empty, this leaves
        // every button disabled until the owner reports a source or shows a page.
        state(busy = false, configured = false)
    }

    // Focuses the list when it has rows, selecting the first row if none is selected; otherwise it
    // focuses the add button if enabled, else the empty list.
    fun focusContent() {
        if (model.size > 0) {
            if (programmes.selectedIndex < 0) programmes.selectedIndex = 0
            programmes.requestFocusInWindow()
        } else if (configureButton.isEnabled) {
            configureButton.requestFocusInWindow()
        } else {
            programmes.requestFocusInWindow()
        }
    }

    fun sourceAvailable(value: Boolean) {
        sourceAvailable = value
        controls()
    }

    // Passing null for configured toggles only busy, so loading cycles don't lose whether a guide
    // source has been set.
    fun state(busy: Boolean, configured: Boolean? = null) {
        this.busy = busy
        configured?.let { this.configured = it }
        controls()
    }

    private fun caption(label: JLabel, value: String) {
        label.text = value
        label.toolTipText = value
        label.accessibleContext.accessibleName = value
    }

    fun message(value: String) {
        caption(status, value)
        status.accessibleContext.accessibleDescription = value
    }

    // The Ahora/Después captions are recomputed only when previous is false; on later pages they
    // keep their last values. With the time at 10:00 and entries 09:30–10:30 then 10:30–11:00, the
    // first becomes Ahora and the second Después. A programme whose end equals the current time is
    // not current, and matches are taken in list order.
    fun show(view: GuideView, previous: Boolean) {
        selection = view.selection
        caption(heading, "Guía · ${view.selection.displayName}")
        model.clear()
        view.page.programmes.forEach(model::addElement)
        if (!previous) {
            val time = System.currentTimeMillis()
            val now = view.page.programmes.firstOrNull { it.start <= time && it.end > time }
            val next = view.page.programmes.firstOrNull { it.start > time }
            caption(current, "Ahora: ${now?.title ?: "sin información"}")
            caption(following, "Después: ${next?.title ?: "sin información"}")
        }
        hasPrevious = previous
        // Forward paging is enabled only when the page reports a next cursor.
        hasNext = view.page.next != null
        controls()
    }

    // Resets everything except sourceAvailable; configured is cleared only when resetSource is
    // true.
    fun clear(resetSource: Boolean = false) {
        selection = null
        listOf(heading, current, following).forEach { it.toolTipText = null }
        model.clear()
        description.text = ""
        caption(heading, "Guía de programas")
        caption(current, "Ahora: sin información")
        caption(following, "Después: sin información")
        hasPrevious = false
        hasNext = false
        busy = false
        if (resetSource) configured = false
        message("Selecciona un canal con identificador de guía")
        controls()
    }

    // For example, with sourceAvailable true, configured false and busy false, Añadir guía is
    // enabled but Actualizar is not. While busy, only Cancelar is enabled.
    private fun controls() {
        val selectedProgramme = programmes.selectedValue
        replayButton.isEnabled = !busy && selectedProgramme != null && selection?.canReplay(selectedProgramme) == true
        configureButton.isEnabled = sourceAvailable && !busy
        updateButton.isEnabled = sourceAvailable && configured && !busy
        cancelButton.isEnabled = busy
        nowButton.isEnabled = model.size > 0 && !busy
        backButton.isEnabled = hasPrevious && !busy
        nextButton.isEnabled = hasNext && !busy
    }

    // Caps the preferred width at 300 px and reports a zero minimum width so long titles don't
    // widen the panel. Text set through caption is also copied into the tooltip.
    private class Caption(text: String) : JLabel(text) {
        override fun getPreferredSize(): Dimension {
            val preferred = super.getPreferredSize()
            return Dimension(minOf(300, preferred.width), preferred.height)
        }
        override fun getMinimumSize(): Dimension = Dimension(0, super.getMinimumSize().height)
    }
}
