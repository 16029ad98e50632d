/*
 * Downloads the release metadata as a UTF-8 string with one GET request, after the URL passes
 * ReleaseUpdate's endpoint check. It throws IOException on a rejected URL, a status other than
 * 200, or a body over 16 KiB.
 */
package com.caldatia.app.data.update

import com.caldatia.app.domain.update.ReleaseUpdate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

class HttpsUpdateClient {
    fun fetchMetadata(): String {
        if (!ReleaseUpdate.isMetadataEndpoint(ReleaseUpdate.METADATA_URL)) {
            throw IOException("unapproved-metadata-url")
        }
        val connection = (URL(ReleaseUpdate.METADATA_URL).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx answer fails as metadata-status.
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            useCaches = false
        }
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("metadata-status")
            }
            connection.inputStream.use { input ->
                // One byte past the limit, so an oversized payload can be detected.
                val buffer = ByteArray(MAX_BYTES + 1)
                var total = 0
                // Loops because read may return fewer bytes than asked. For example, a 20 KiB body
                // stops at 16385 bytes and is then rejected.
                while (total < buffer.size) {
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                if (total > MAX_BYTES) throw IOException("metadata-too-large")
                String(buffer, 0, total, Charsets.UTF_8)
            }
        } finally {
            // Runs on both success and failure.
            connection.disconnect()
        }
    }

    private companion object {
        const val MAX_BYTES = 16 * 1024
    }
}
