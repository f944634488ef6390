package nl.telrovik.tv

import android.content.Context
import java.io.File
import java.security.MessageDigest

/** Bewaart de shell-bestanden van de serverpagina op schijf, zodat die ook zonder server laden. */
class OfflineCache(context: Context) {
    private val dir = File(context.cacheDir, "offline-shell").apply { mkdirs() }

    private fun file(url: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        return File(dir, hash.joinToString("") { "%02x".format(it) })
    }

    /** Slaat de inhoud op met het content-type op de eerste regel. */
    fun put(url: String, bytes: ByteArray, contentType: String) {
        file(url).writeBytes((contentType.replace('\n', ' ') + "\n").toByteArray(Charsets.UTF_8) + bytes)
    }

    /** De inhoud en het content-type, of null als de url niet bewaard is. */
    fun get(url: String): Pair<ByteArray, String>? {
        val f = file(url)
        if (!f.isFile) return null
        val data = f.readBytes()
        val newline = data.indexOf('\n'.code.toByte())
        if (newline < 0) return null
        return data.copyOfRange(newline + 1, data.size) to String(data, 0, newline, Charsets.UTF_8)
    }
}
