/*
 * Tests the guide controller end to end against a local HTTP server that serves a playlist, an
 * XMLTV guide built around the current time, and a guide whose only programme has no usable times.
 * The controller reports pages and notices into blocking queues, and the helpers poll them with a
 * 30-second limit, skipping busy notices until a settled one arrives. Each test opens the playlist
 * through TestHome, downloads a guide with update, and then asks for pages or strips by a
 * channel's guide id. The store writes under the temp directory with home.protector, and every
 * test ends by closing the controller and stopping the server.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.Programme
import dev.valvitix.desktop.client.ClientController
import dev.valvitix.desktop.client.TestHome
import dev.valvitix.desktop.client.base
import dev.valvitix.desktop.client.livePlaylist
import dev.valvitix.desktop.client.opened
import dev.valvitix.desktop.client.reply
import dev.valvitix.desktop.client.row
import dev.valvitix.desktop.client.serve
import java.awt.Container
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClientGuideControllerTest {
    @TempDir
    lateinit var temp: Path
    /**
     * Truncated to whole seconds because XMLTV times carry no milliseconds, so parsed starts and
     * stops equal these values; for example, 1700000000123 becomes 1700000000000.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    private val hour = 3_600_000L
    /**
     * Formats in UTC, so every offset is written as +0000, and Locale.ROOT keeps the digits ASCII.
     */
    private val xmltv = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun programme(channel: String, start: Long, end: Long, title: String) =
        """<programme channel="$channel" start="${xmltv.format(start)}" stop="${xmltv.format(end)}"><title>$title</title><desc>De $title.</desc></programme>"""
    /**
     * For news.es, Telediario runs from half an hour ago to half an hour ahead and El tiempo
     * follows until one hour ahead. The otro.es entry belongs to another channel and must not
     * appear on news.es.
     */
    private val guideXml = "<tv>" + programme("news.es", now - hour / 2, now + hour / 2, "Telediario") +
        programme("news.es", now + hour / 2, now + hour, "El tiempo") + programme("otro.es", now, now + hour, "Otro") + "</tv>"
    /**
     * empty.xml holds one programme with start "x" and no stop, which the second test expects to
     * be refused like a guide without programmes.
     */
    private val server = serve(mapOf(
        "/list.m3u" to { it.reply(livePlaylist) },
        "/guide.xml" to { it.reply(guideXml, type = "application/xml") },
        "/empty.xml" to { it.reply("<tv><programme channel=\"news.es\" start=\"x\"><title>Sin hora</title></programme></tv>", type = "application/xml") },
    ))
    private val home by lazy { TestHome(temp) }
    private val views = LinkedBlockingQueue<GuideView>()
    private val notices = LinkedBlockingQueue<GuideNotice>()
    private val guide = ClientGuideController(
        onPage = { views += it },
        onNotice = { notices += it },
        onRedirect = {},
        createStore = { PersistentGuideStore(temp.resolve("guide"), home.protector) },
    )

    @AfterEach
    fun stop() {
        guide.close {}
        server.stop(0)
    }

    /** A selection as the window builds it: current while the list is the same, its commit run in place. */
    private fun ClientController.selection(channel: String, name: String): GuideSelection {
        // The epoch is captured now, so the selection stops being current once the list is
        // reloaded. The last lambda runs each commit synchronously on the calling thread.
        val epoch = sourceEpoch.get()
        return GuideSelection(catalog!!.source.scopeFingerprint(), channel, name, { sourceEpoch.get() == epoch }, { block -> block() })
    }

    /**
     * Waits for the first non-busy notice and returns its message, failing if 30 seconds pass
     * without one.
     */
    private fun settled(): String {
        while (true) {
            val notice = notices.poll(30, TimeUnit.SECONDS) ?: error("No guide notice")
            if (!notice.busy) return notice.message
        }
    }

    private fun downloaded(controller: ClientController, address: String = "${server.base}/guide.xml"): String {
        // The empty channel and the name "Lista" make this an update for the whole list rather
        // than for a channel.
        guide.update(controller.selection("", "Lista"), address)
        return settled()
    }

    /**
     * Any component that is not a JLabel is cast to Container and searched recursively, so nested
     * labels are collected in order.
     */
    private fun captions(container: Container): List<String> =
        container.components.flatMap { (it as? JLabel)?.let { label -> listOf(label.text) } ?: captions(it as Container) }

    /** The programmes of [channel], shown in a guide panel: its captions and the titles listed. */
    private fun shown(controller: ClientController, channel: String): Pair<List<String>, List<String>> {
        val row = controller.row(channel)
        guide.page(controller.selection(row.epgId, row.name), now)
        val view = views.poll(30, TimeUnit.SECONDS) ?: error("No guide page")
        // A page request settles with the notice about local times, not a download message.
        assertEquals("Horas según tu configuración de Windows.", settled())
        // All six callbacks are no-ops; the panel is built only to read the captions that show
        // renders.
        val panel = ClientGuidePanel({}, {}, {}, {}, {}, {}).apply { show(view, false) }
        return captions(panel) to view.page.programmes.map(Programme::title)
    }

    @Test
    fun `a guide downloaded for the list shows Ahora and Después for the channel with its tvg-id`() {
        val controller = home.opened("${server.base}/list.m3u")
        assertEquals("Guía actualizada. Selecciona un canal para verla.", downloaded(controller))
        val (captions, titles) = shown(controller, "24 Horas")
        assertTrue(captions.containsAll(listOf("Guía · 24 Horas", "Ahora: Telediario", "Después: El tiempo")), "$captions")
        assertEquals(listOf("Telediario", "El tiempo"), titles)
        val strips = LinkedBlockingQueue<Map<String, List<Programme>>>()
        // The window runs from now to 15 minutes ahead, so only Telediario overlaps it, because El
        // tiempo starts 30 minutes ahead.
        guide.strips(controller.catalog!!.source.scopeFingerprint(), listOf("news.es"), now, now + hour / 4, { true }) { map, _ -> strips += map }
        assertEquals(listOf("Telediario"), strips.poll(30, TimeUnit.SECONDS)!!.getValue("news.es").map(Programme::title))
        // Cleared first so the check below proves that a channel without a guide id produced no
        // page.
        views.clear()
        guide.page(controller.selection("", "Deportes Uno"), now)
        assertEquals("Este canal no indica un identificador de guía.", settled())
        assertTrue(views.isEmpty())
    }

    @Test
    fun `a failing address or a guide without programmes keeps the earlier guide`() {
        val controller = home.opened("${server.base}/list.m3u")
        downloaded(controller)
        val kept = "No se pudo actualizar la guía. Se conserva la anterior."
        // missing.xml is not served, so the download fails and the earlier guide stays in place.
        assertEquals(kept, downloaded(controller, "${server.base}/missing.xml"))
        assertEquals(kept, downloaded(controller, "${server.base}/empty.xml"))
        assertEquals(listOf("Telediario", "El tiempo"), shown(controller, "24 Horas").second)
        // Actualizar downloads the address of the kept guide, not a refused one.
        guide.update(controller.selection("", "Lista"))
        assertEquals("Guía actualizada. Selecciona un canal para verla.", settled())
    }
}
