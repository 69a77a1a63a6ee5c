// Stand-in content host: the app's remote hosts (the playlist list, the M3U playlists, the streams,
// the channel logos and the key list) can't be had here, so this serves the files of stubs/content
// on 127.0.0.1 and sends every https request of the app to it. The request for the playlist list is
// told apart by comparing with SecureURL.getMainUrl(); any other address is served by the last part
// of its path. There is no key list here, so every premium key is refused.
package stubs

import com.example.myapplication1.SecureURL
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StubContentHost {
    private val root = File("stubs/content")
    private var server: HttpServer? = null

    /** Each request as "file name" to its request headers, oldest first. */
    val requests: MutableList<Pair<String, Map<String, List<String>>>> =
        java.util.Collections.synchronizedList(mutableListOf())

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val name = exchange.requestURI.path.removePrefix("/")
                requests.add(name to exchange.requestHeaders.toMap())
                val file = File(root, name)
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") HttpsToHost() else null }
        } catch (alreadySet: Error) {
            // A factory of an earlier start in this JVM is in place.
        }
    }

    private class HttpsToHost : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val name = if (url.toString() == SecureURL.getMainUrl()) "list.json" else url.path.substringAfterLast('/')
            return URL("http", "127.0.0.1", server!!.address.port, "/$name").openConnection()
        }
    }
}
