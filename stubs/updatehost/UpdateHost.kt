// STAND-IN for the server-list update host (<slug>.cstorm.is), used in runs and tests.
// Runs point <slug>.cstorm.is at 127.0.0.1 with -Djdk.net.hosts.file.
package updatehost

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateHost(private val dir: File, private val port: Int = 80) {
    private var server: HttpServer? = null

    /** GET /<name> answers the file dir/<name> (200) or 404 when it is missing. */
    fun start() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex ->
            val file = File(dir, ex.requestURI.path.removePrefix("/"))
            if (file.isFile) {
                val body = file.readBytes()
                ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.write(body)
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
