/*
 * Holds one answer of the local HTTP server. json() encodes the text as UTF-8 with a JSON content
 * type, and notFound() is a 404 with a JSON error.
 */
package nl.telrovik.tv

/** Antwoord van de lokale server: status, content-type en inhoud. */
class ServerResponse(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun of(status: Int, contentType: String, body: ByteArray) = ServerResponse(status, contentType, body)

        fun json(status: Int, text: String) =
            ServerResponse(status, "application/json; charset=utf-8", text.toByteArray(Charsets.UTF_8))

        fun notFound() = json(404, "{\"error\":\"Niet gevonden\"}")
    }
}
