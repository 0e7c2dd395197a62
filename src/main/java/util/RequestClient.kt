package util

import android.content.Context
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.InetAddress

/**
 * HTTP client for the Dart side's requests. Paths are resolved against the host set last; a
 * non-empty dnsIp makes every host name resolve to that address.
 */
class RequestClient private constructor(private val client: OkHttpClient) {

    /**
     * GET sends params as the query, POST as a JSON object body. Blocks; returns the response body
     * text, or null when the request fails.
     */
    fun request(path: String, method: String, params: Map<String, Any>, headers: Map<String, Any>): String? {
        return try {
            val builder = Request.Builder()
            headers.forEach { (name, value) -> builder.header(name, value.toString()) }
            if (method == methodPost()) {
                builder.url(host + path).post(JSONObject(params).toString().toRequestBody(jsonType))
            } else {
                val url = (host + path).toHttpUrl().newBuilder()
                params.forEach { (name, value) -> url.addQueryParameter(name, value.toString()) }
                builder.url(url.build())
            }
            client.newCall(builder.build()).execute().use { it.body?.string() }
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }

    companion object {
        private val jsonType = "application/json; charset=utf-8".toMediaType()
        private val instances = HashMap<String, RequestClient>()
        private var host = ""

        fun setHost(host: String) {
            this.host = host
        }

        fun methodGet() = "GET"

        fun methodPost() = "POST"

        /** One client per dnsIp, so that connections are reused. */
        @Synchronized
        fun getInstance(context: Context, dnsIp: String?): RequestClient =
            instances.getOrPut(dnsIp.orEmpty()) {
                val builder = OkHttpClient.Builder()
                if (!dnsIp.isNullOrEmpty()) {
                    builder.dns(object : Dns {
                        override fun lookup(hostname: String) = listOf(InetAddress.getByName(dnsIp))
                    })
                }
                RequestClient(builder.build())
            }
    }
}
