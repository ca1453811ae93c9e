package http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The one HTTP client of the SDK: a GET without a body, a JSON POST with one. */
object HttpClient {
    /** A base URL (such as http://127.0.0.1:8080) that replaces the scheme and host of every request. */
    const val BASE_URL_PROPERTY = "valdano.sdk.baseUrl"

    suspend fun request(
        baseHeaders: Map<String, String>,
        url: String,
        body: String?,
        headers: Map<String, String>?
    ): ApiResponse = withContext(Dispatchers.IO) {
        val target = System.getProperty(BASE_URL_PROPERTY)?.let { it.trimEnd('/') + URL(url).file } ?: url
        try {
            val connection = URL(target).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            (baseHeaders + (headers ?: emptyMap())).forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            ApiResponse(code, stream?.bufferedReader()?.use { it.readText() })
        } catch (e: IOException) {
            ApiResponse(0, e.message)
        }
    }
}
