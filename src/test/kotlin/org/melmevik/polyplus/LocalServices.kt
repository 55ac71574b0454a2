package org.melmevik.polyplus

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.melmevik.polyplus.client.PolyPlusConfig

/**
 * The outside services the tests reach, on this machine: one HTTP server, started before the first
 * test class (and so before any test starts the program), with PolyPlusConfig's URLs pointed at it.
 * Tests put the answers they need in [routes], keyed by "METHOD /path".
 */
class LocalServices : BeforeAllCallback {
    override fun beforeAll(context: ExtensionContext) {
        url
    }

    companion object {
        val routes = ConcurrentHashMap<String, (String) -> String>()

        /** The status page is already in trouble when the program first reads it. */
        const val STATUS_FEED = """{"data":{"attributes":{"aggregate_state":"major_outage"}},"included":[
            {"type":"status_page_resource","attributes":{"public_name":"Gala Client","status":"major_outage"}},
            {"type":"status_page_resource","attributes":{"public_name":"Website","status":"operational"}}]}"""

        val url: String by lazy {
            routes["GET /status/index.json"] = { STATUS_FEED }
            val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            server.createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                val route = routes["${exchange.requestMethod} ${exchange.requestURI.path}"]
                val answer = route?.invoke(body)?.toByteArray()
                exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
                answer?.let { exchange.responseBody.use { out -> out.write(it) } }
                exchange.close()
            }
            server.start()
            val url = "http://localhost:${server.address.port}"
            PolyPlusConfig.statusPageUrl = "$url/status"
            PolyPlusConfig.modListsUrl = "$url/modlists"
            PolyPlusConfig.newsUrl = "$url/news"
            PolyPlusConfig.modrinthApiUrl = "$url/modrinth"
            url
        }
    }
}
