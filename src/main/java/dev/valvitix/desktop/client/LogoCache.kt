package dev.valvitix.desktop.client

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.util.Optional
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * Caché de logos decodificados. Get es instantáneo (nunca bloquea): si la
 * imagen no está lista devuelve null y la fila pinta una inicial genérica;
 * cuando llega el logo, `loaded` corre en el EDT para repintar. Todo el I/O
 * corre en un worker daemon con prioridad baja.
 *
 * Solo http/https, sin redirects, hacia hosts que no resuelvan a loopback,
 * link-local, any-local ni multicast; descarga y dimensiones acotadas.
 */
internal class LogoCache(
    private val target: Int = 96,
    private val loaded: () -> Unit,
) {
    companion object {
        private const val MAX_ENTRIES = 2000
        private const val MAX_BYTES = 1024 * 1024
        private const val MAX_SIDE = 4096 // logo de playlist: 4K excede con creces
        private val LOOPBACK_FOR_OWNED_QA = System.getProperty("grn.qa.loopbackLogos") == "true"
    }

    // Optional vacío representa miss definitivo (decode/red falló o dimensiones
    // inválidas), para que cada fila visible no reintente en bucle.
    private val images = ConcurrentHashMap<String, Optional<BufferedImage>>()
    private val pending: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    // Cola acotada; los hilos son daemon y se liberan tras 30 s de inactividad.
    private val worker = ThreadPoolExecutor(
        3,
        3,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(128),
        ThreadFactory { runnable ->
            Thread(runnable, "grn-logos").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }
    ).apply { allowCoreThreadTimeOut(true) }

    /** null = todavía no cargado (o sin logo): la fila muestra la inicial genérica. */
    fun get(address: String): BufferedImage? {
        if (address.isBlank()) return null
        // An empty Optional is a cached failure. It returns null and is never fetched again.
        images[address]?.let { return it.orElse(null) }
        return run {
            // Techo de entradas: con catálogos enormes o logos caídos, las rutas
            // nuevas se quedan sin logo real en vez de hacer crecer la caché sin límite.
            if (images.size + pending.size >= MAX_ENTRIES || !pending.add(address)) return null
            try {
                worker.execute {
                    // A bad URI, a network error or a decode error all end up as a cached miss.
                    val image = runCatching { fetch(address) }.getOrNull()
                    // The result is stored before the pending mark is removed. Otherwise a get
                    // call in that gap would find neither and queue a second fetch.
                    images[address] = Optional.ofNullable(image)
                    pending.remove(address)
                    // Only a success triggers a repaint, because failures leave the initial
                    // unchanged.
                    if (image != null) SwingUtilities.invokeLater { loaded() }
                }
            } catch (_: RejectedExecutionException) { pending.remove(address) }
            null
        }
    }

    private fun fetch(address: String): BufferedImage? {
        val uri = URI(address)
        val allowedScheme = uri.scheme?.lowercase()
        return when (allowedScheme) {
            "http", "https" -> {
                val host = uri.host?.takeIf(String::isNotBlank) ?: return null
                if (!allowedHost(host)) return null
                (uri.toURL().openConnection() as HttpURLConnection).run {
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    // With redirects off, a Location header cannot reach a host that allowedHost
                    // has not checked.
                    instanceFollowRedirects = false
                    try {
                        // Bodies over 1 MiB are cut off, and only that prefix is decoded.
                        if (responseCode != HttpURLConnection.HTTP_OK) null else decode(inputStream.use { it.readNBytes(MAX_BYTES) })
                    } finally {
                        disconnect()
                    }
                }
            }
            else -> null // esquema no aprobado: la fila queda en inicial
        }
    }

    private fun decode(bytes: ByteArray): BufferedImage? {
        ImageIO.createImageInputStream(bytes.inputStream()).use { input ->
            val reader = ImageIO.getImageReaders(input ?: return null).asSequence().firstOrNull() ?: return null
            return try {
                reader.setInput(input)
                val width = reader.getWidth(0)
                val height = reader.getHeight(0)
                // Width and height come from the header, so oversized images are rejected before
                // any pixels are read.
                if (width !in 1..MAX_SIDE || height !in 1..MAX_SIDE) return null
                // Submuestreo al decodificar: nunca se materializa el bitmap
                // completo del proveedor; queda en torno al doble del target y
                // luego se escala (bilineal) hasta el target.
                val subsampling = maxOf(1, maxOf(width, height) / (target * 2))
                val parameters = reader.getDefaultReadParam()
                parameters.setSourceSubsampling(subsampling, subsampling, 0, 0)
                val raw = reader.read(0, parameters)
                // Capped at 1.0, so small logos are never enlarged.
                val scale = minOf(1.0, target.toDouble() / maxOf(raw.width, raw.height))
                val out = BufferedImage(
                    maxOf(1, (raw.width * scale).toInt()),
                    maxOf(1, (raw.height * scale).toInt()),
                    BufferedImage.TYPE_INT_ARGB
                )
                val graphics = out.createGraphics()
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                graphics.drawImage(raw, 0, 0, out.width, out.height, null)
                graphics.dispose()
                out
            } finally {
                reader.dispose()
            }
        }
    }

    private fun allowedHost(host: String): Boolean = runCatching {
        val addresses = InetAddress.getAllByName(host)
        addresses.isNotEmpty() && addresses.all {
            // Every resolved address must pass the check. Loopback is allowed only when
            // grn.qa.loopbackLogos is "true". A lookup failure counts as not allowed.
            !(it.isLoopbackAddress && !LOOPBACK_FOR_OWNED_QA) && !it.isLinkLocalAddress &&
                !it.isAnyLocalAddress && !it.isMulticastAddress
        }
    }.getOrDefault(false)

}
