package nl.telrovik.tv

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.net.URLEncoder

/**
 * HTTP-server op 127.0.0.1:[port] die elk verzoek (methode, pad, queryparameters, body) aan
 * [handler] geeft en diens antwoord terugstuurt.
 */
class LocalHttpServer(
    port: Int,
    private val handler: (method: String, path: String, query: Map<String, String>, body: String) -> ServerResponse,
) {
    private val server = object : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response {
            val length = session.headers["content-length"]?.toIntOrNull() ?: 0
            val body = if (length > 0) {
                val bytes = ByteArray(length)
                var read = 0
                while (read < length) {
                    val n = session.inputStream.read(bytes, read, length - read)
                    if (n < 0) break
                    read += n
                }
                String(bytes, 0, read, Charsets.UTF_8)
            } else ""
            // NanoHTTPD decodes the path; encode each segment again so that the handler gets it
            // URL-encoded, as it was sent.
            val path = session.uri.split("/").joinToString("/") { URLEncoder.encode(it, "UTF-8") }
            val query = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
            val res = handler(session.method.name, path, query, body)
            val status = object : Response.IStatus {
                override fun getDescription() = "${res.status} ${if (res.status in 200..299) "OK" else "Error"}"
                override fun getRequestStatus() = res.status
            }
            return newFixedLengthResponse(status, res.contentType, ByteArrayInputStream(res.body), res.body.size.toLong())
        }
    }

    fun start() = server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)

    fun stop() = server.stop()
}
