package dev.valvitix.desktop.client

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

/**
 * An Xtream provider on 127.0.0.1 for tests: player_api.php over the small catalog below. Wrong
 * credentials get `user_info.auth` 0, as a provider answers; a title without info (film 202,
 * series 302) gets HTTP 500.
 */
internal class XtreamFake(val user: String = "ana", val password: String = "clave") : AutoCloseable {
    /** Requests answered so far. */
    val requests = AtomicInteger()
    private val answers: Map<String?, Any> = mapOf(
        "get_live_categories" to listOf(category("1", "Noticias"), category("2", "Deportes")),
        "get_live_streams" to listOf(
            mapOf("stream_id" to 101, "name" to "Canal Uno", "category_id" to "1", "epg_channel_id" to "uno.es"),
            mapOf("stream_id" to 102, "name" to "Deporte Dos", "category_id" to "2"),
        ),
        "get_vod_categories" to listOf(category("10", "Acción"), category("11", "Drama")),
        "get_vod_streams" to listOf(
            mapOf("stream_id" to 202, "name" to "El Río", "category_id" to "11", "added" to "100"),
            mapOf("stream_id" to 201, "name" to "La Fuga", "category_id" to "10", "added" to "200", "container_extension" to "mkv"),
            mapOf("stream_id" to 203, "name" to "Fuga Final", "category_id" to "11", "added" to "50"),
        ),
        "get_series_categories" to listOf(category("20", "Comedia")),
        "get_series" to listOf(
            mapOf("series_id" to 301, "name" to "Casa Nueva", "category_id" to "20", "last_modified" to "20"),
            mapOf("series_id" to 302, "name" to "Serie Rota", "category_id" to "20", "last_modified" to "10"),
        ),
    )
    private val info: Map<String, Any> = mapOf(
        "get_vod_info&201" to mapOf("info" to mapOf("plot" to "Una huida.", "releasedate" to "2014-08-21", "duration_secs" to "5400")),
        "get_vod_info&203" to mapOf("info" to mapOf("duration" to "1:45")),
        "get_series_info&301" to mapOf(
            "info" to mapOf("plot" to "Una familia."),
            "episodes" to mapOf(
                "2" to listOf(episode("403", 1, "Vuelta")),
                "1" to listOf(episode("402", 2, "Mudanza"), episode("401", 1, "Piloto")),
            ),
        ),
    )

    private val server = serve(mapOf("/player_api.php" to ::answer))
    val source: SavedCatalogSource get() = SavedCatalogSource("xtream", server.base, user, password)

    private fun answer(exchange: HttpExchange) {
        requests.incrementAndGet()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val action = query["action"]
        val body = when {
            query["username"] != user || query["password"] != password -> mapOf("user_info" to mapOf("auth" to 0))
            action == null -> mapOf("user_info" to mapOf("auth" to 1, "status" to "Active"))
            action in answers -> answers[action]
            else -> info["$action&${query["vod_id"] ?: query["series_id"]}"]
                ?: return exchange.reply("""{"error":"not found"}""", 500, "application/json")
        }
        exchange.reply(Gson().toJson(body), type = "application/json")
    }

    override fun close() = server.stop(0)

    private companion object {
        fun category(id: String, name: String) = mapOf("category_id" to id, "category_name" to name, "parent_id" to 0)
        fun episode(id: String, number: Int, title: String) =
            mapOf("id" to id, "episode_num" to number, "title" to title, "container_extension" to "mp4")
    }
}
