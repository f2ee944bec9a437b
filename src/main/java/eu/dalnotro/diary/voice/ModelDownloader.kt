/*
 * Fetches a model file through an injected byte source, checks its SHA-256 before writing, and
 * stores it under a root directory. download hashes any existing file first and returns early on a
 * match. Otherwise it fetches, checks the hash, and writes through a temporary file that is
 * renamed into place. Failures come back as DownloadResult values rather than exceptions, and
 * verify runs the same on-disk check without fetching.
 */
package eu.dalnotro.diary.voice

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads model files into a caller-supplied destination root and checks
 * them against their expected SHA-256. The byte source is injected.
 */
open class ModelDownloader(
    private val destRoot: File,
    /** Returns the bytes for [url]; throws on any HTTP error. */
    private val source: suspend (url: String) -> ByteArray,
) {
    /**
     * Both hashing helpers share this one digest instance and reset it before each use.
     */
    private val digest: MessageDigest = MessageDigest.getInstance("SHA-256")

    open suspend fun download(entry: ModelEntry): DownloadResult {
        val dest = File(destRoot, entry.dest)
        // If the file is already present with the expected hash, it is left untouched and no fetch
        // happens.
        if (dest.exists() && sha256OfFile(dest) == entry.sha256) {
            return DownloadResult.AlreadyPresent
        }

        val bytes =
            try {
                source(entry.url)
            } catch (e: Exception) {
                // Any exception from the source becomes an Error result, including the HTTP errors
                // raised by httpsSource.
                return DownloadResult.Error(entry, "download failed: ${e.message ?: e.toString()}")
            }

        val got = sha256Hex(bytes)
        // The hash check is exact string equality against lowercase hex, so entry.sha256 must be
        // 64 lowercase hex characters.
        if (got != entry.sha256) {
            return DownloadResult.Rejected(
                entry,
                "SHA-256 mismatch for ${entry.dest}: expected ${entry.sha256}, got $got",
            )
        }

        val parent = dest.parentFile
        parent.mkdirs()
        // Write to a hidden temp file first, then move it into place.
        val tmp = File(parent, ".${dest.name}.tmp")
        try {
            FileOutputStream(tmp).use { it.write(bytes) }
            // A failed rename throws here, so the catch below handles it like a failed write.
            if (!tmp.renameTo(dest)) throw IOException("could not move ${tmp.name} to ${dest.name}")
        } catch (e: Exception) {
            // Deletes the temp file so that a failed write leaves no leftover temp file.
            tmp.delete()
            return DownloadResult.Error(entry, "write failed: ${e.message ?: e.toString()}")
        }
        return DownloadResult.Downloaded(entry)
    }

    /** Returns true if [entry]'s dest exists and matches its expected SHA-256. */
    fun verify(entry: ModelEntry): Boolean {
        val dest = File(destRoot, entry.dest)
        return dest.exists() && sha256OfFile(dest) == entry.sha256
    }

    private fun sha256Hex(bytes: ByteArray): String {
        digest.reset()
        digest.update(bytes)
        // Each byte becomes two hex digits: 0x0a gives "0a" and -1 gives "ff". The 32 digest bytes
        // therefore yield 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256OfFile(file: File): String {
        digest.reset()
        FileInputStream(file).use { stream ->
            val buf = ByteArray(8192)
            // Reads in 8192-byte chunks until read returns -1, so a large file is never loaded
            // whole.
            var len = stream.read(buf)
            while (len >= 0) {
                digest.update(buf, 0, len)
                len = stream.read(buf)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * HTTPS-only source backed by a real HttpURLConnection. Refuses
         * non-HTTPS URLs and non-2xx responses.
         */
        fun httpsSource(): suspend (String) -> ByteArray =
            { url ->
                require(url.startsWith("https://", ignoreCase = true)) {
                    "Only HTTPS is allowed: $url"
                }
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = true
                conn.requestMethod = "GET"
                conn.connectTimeout = 30_000
                conn.readTimeout = 60_000
                try {
                    // Reading responseCode sends the request, and any code outside 200..299, such
                    // as 404, throws.
                    val code = conn.responseCode
                    if (code !in 200..299) throw IOException("HTTP $code for $url")
                    conn.inputStream.use { it.readBytes() }
                } finally {
                    conn.disconnect()
                }
            }
    }
}
