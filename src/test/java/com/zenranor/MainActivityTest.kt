/*
 * Exercises MainActivity under Robolectric by playing the Dart side: each test launches a fresh
 * activity with launch(), sends method calls through the stub messenger with send(), and checks
 * the DartReply along with what the call left behind. The side effects checked are requests
 * recorded by a MockWebServer, package component states, and codecs registered with
 * ShadowMediaCodecList. Calls go to the default request channel unless the test names
 * pf/hevc_capability.
 */
package com.zenranor

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.provider.Settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import plugin.AppPlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersAppPlugin() {
        // Robolectric's setup() runs onCreate, which creates flutterEngine and passes it to
        // configureFlutterEngine; PluginRegistry keys plugins by class, so the check passes if an
        // AppPlugin was added there.
        assertTrue(launch().flutterEngine!!.plugins.has(AppPlugin::class.java))
    }

    @Test
    fun requestApiSendsGetAndPostAndRepliesWithTheBody() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("got"))
            // MockWebServer serves queued responses in order, so the GET gets "got" and the later
            // POST gets "posted".
            server.enqueue(MockResponse().setBody("posted"))
            val activity = launch()
            // server.url("/") ends in a slash, and RequestClient joins host + path directly, so
            // keeping it would turn "/items" into "//items".
            val host = server.url("/").toString().removeSuffix("/")
            // The Integer 2 must arrive as "2", and "a b" must survive query encoding and decode
            // back unchanged.
            val get = send(activity, "requestApi", hashMapOf(
                "host" to host, "path" to "/items", "method" to "GET",
                "queryParameters" to hashMapOf("page" to 2, "q" to "a b"), "headers" to hashMapOf("token" to "t1")))
            assertEquals("got", get.value)
            val seenGet = server.takeRequest()
            assertEquals("/items", seenGet.requestUrl!!.encodedPath)
            assertEquals("2", seenGet.requestUrl!!.queryParameter("page"))
            assertEquals("a b", seenGet.requestUrl!!.queryParameter("q"))
            assertEquals("t1", seenGet.getHeader("token"))

            // bodyParameters, not queryParameters, are expected to become the JSON body; the empty
            // queryParameters map adds nothing.
            val post = send(activity, "requestApi", hashMapOf(
                "host" to host, "path" to "/items", "method" to "POST", "queryParameters" to hashMapOf<String, Any>(),
                "bodyParameters" to hashMapOf("name" to "x", "count" to 3)))
            assertEquals("posted", post.value)
            val seenPost = server.takeRequest()
            assertEquals("POST", seenPost.method)
            // RequestClient's body type is "application/json; charset=utf-8", so only the prefix
            // is compared.
            assertTrue(seenPost.getHeader("Content-Type")!!.startsWith("application/json"))
            val body = JSONObject(seenPost.body.readUtf8())
            assertEquals("x", body.getString("name"))
            assertEquals(3, body.getInt("count"))
        }
    }

    @Test
    fun requestApiResolvesHostThroughDnsIp() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("via dns"))
            // zenranor.test is not expected to resolve normally; dnsIp makes RequestClient's Dns
            // answer every lookup with the server's address.
            val reply = send(launch(), "requestApi", hashMapOf(
                "host" to "http://zenranor.test:${server.port}", "path" to "/", "method" to "GET",
                "queryParameters" to hashMapOf<String, Any>(), "dnsIp" to server.hostName))
            assertEquals("via dns", reply.value)
            // The Host header keeps the original name and port, which shows that only name
            // resolution was redirected and the URL was left as written.
            assertEquals("zenranor.test:${server.port}", server.takeRequest().getHeader("Host"))
        }
    }

    @Test
    fun requestApiWithoutHostFailedRequestOrOtherMethod() {
        MockWebServer().use { server ->
            val activity = launch()
            val url = server.url("/").toString().removeSuffix("/")
            val withoutHost = send(activity, "requestApi", hashMapOf("path" to "/", "method" to "GET",
                "queryParameters" to hashMapOf<String, Any>()))
            // A missing host must produce an error reply before any request is sent, hence the
            // zero request count.
            assertEquals("missingArgument", withoutHost.errorCode)
            assertEquals(0, server.requestCount)
            val put = send(activity, "requestApi", hashMapOf("host" to url, "path" to "/", "method" to "PUT",
                "queryParameters" to hashMapOf<String, Any>()))
            // A method other than GET or POST is expected to succeed with an empty string and send
            // nothing.
            assertEquals("", put.value)
            assertEquals(0, server.requestCount)
            // After shutdown the connection fails, RequestClient.request returns null, and the
            // reply value is expected to be the text "null".
            server.shutdown()
            val failed = send(activity, "requestApi", hashMapOf("host" to url, "path" to "/", "method" to "GET",
                "queryParameters" to hashMapOf<String, Any>()))
            assertEquals("null", failed.value)
        }
    }

    @Test
    fun getUuidIsMd5OfAndroidIdAndSerialAndKept() {
        val activity = launch()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("e99704e27e5aa138aa8973d3e9e62df7", send(activity, "getUUID").value)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "other")
        // ANDROID_ID has changed, yet the same value comes back, so the first result must be kept
        // rather than recomputed.
        assertEquals("e99704e27e5aa138aa8973d3e9e62df7", send(activity, "getUUID").value)
    }

    @Test
    fun getVersionNameIsTheManifests() {
        assertEquals("1.0.0", send(launch(), "getVersionName").value)
    }

    @Test
    fun brightnessIsSetReadAndReset() {
        val activity = launch()
        assertEquals(true, send(activity, "setSystemBrightness", hashMapOf("brightness" to 0.4)).value)
        assertEquals(0.4, send(activity, "getSystemBrightness").value as Double, 1e-6)
        assertEquals(0.4, send(activity, "resetBrightness").value as Double, 1e-6)
        // After the reset returns the value that was set, 0.4, a fresh read yields -1.0, which is
        // compared exactly with no delta.
        assertEquals(-1.0, send(activity, "getSystemBrightness").value)
    }

    @Test
    fun changeIconEnablesTheAliasOfTheIndex() {
        val activity = launch()
        val pm = activity.packageManager
        // Index 8 leaves MainActivity as the only launcher entry; index 3 disables it and leaves
        // only the alias named below.
        send(activity, "changeIcon", hashMapOf("iconIndex" to 8))
        assertEquals(listOf(MainActivity::class.java.name), launcherActivities(pm))
        send(activity, "changeIcon", hashMapOf("iconIndex" to 3))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(ComponentName(activity, MainActivity::class.java)))
        assertEquals(listOf("com.zenranor.bilibili"), launcherActivities(pm))
    }

    @Test
    fun changeShortcutResolvesARelativeName() {
        val activity = launch()
        // The leading dot is resolved against the package name, so ".myworld" becomes
        // com.zenranor.myworld.
        send(activity, "changeShortcut", hashMapOf("actionName" to ".myworld"))
        assertEquals(listOf("com.zenranor.myworld"), launcherActivities(activity.packageManager))
    }

    @Test
    fun hevcIsSupportedWithAHardwareDecoder() {
        // The codec is registered before the activity is launched and the call is sent.
        addHevcCodec("c2.hw.hevc.decoder", encoder = false, hardware = true)
        val activity = launch()
        assertEquals(true, send(activity, "isHevcSupported", channel = "pf/hevc_capability").value)
        // An unknown method on the hevc channel must answer notImplemented rather than an error or
        // a value.
        assertTrue(send(activity, "isHevcEncoder", channel = "pf/hevc_capability").notImplemented)
    }

    @Test
    fun hevcIsNotSupportedWithASoftwareDecoderOrAHardwareEncoder() {
        addHevcCodec("c2.android.hevc.decoder", encoder = false, hardware = false)
        addHevcCodec("c2.hw.hevc.encoder", encoder = true, hardware = true)
        // Neither a software-only decoder nor a hardware encoder is expected to count, so the
        // answer is false.
        assertEquals(false, send(launch(), "isHevcSupported", channel = "pf/hevc_capability").value)
    }

    private fun launcherActivities(pm: PackageManager): List<String> {
        // setPackage limits the query to this app; per these tests, disabled components are left
        // out of the result.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zenranor")
        return pm.queryIntentActivities(intent, 0).map { it.activityInfo.name }
    }

    private fun addHevcCodec(name: String, encoder: Boolean, hardware: Boolean) {
        // isHardwareAccelerated and isSoftwareOnly are set as opposites. The HEVC MIME type in the
        // capabilities is what identifies the codec as HEVC, and the encoder flag is repeated
        // there so the info and its capabilities agree.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(name).setIsEncoder(encoder).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC) })
                .setIsEncoder(encoder).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build())
            .build())
    }
}
