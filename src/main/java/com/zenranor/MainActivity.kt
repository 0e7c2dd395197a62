/*
 * Bridges a Flutter UI to native Android features over two method channels: HTTP requests, a
 * device identifier, the app version, window brightness, launcher icon switching and an HEVC
 * hardware-decoder check. The engine setup registers the handlers. Each incoming call is routed by
 * method name to a private helper, which replies through the MethodChannel.Result. Icon switching
 * disables the current launcher component, enables a named alias, then asks the system to kill the
 * background processes of every home-screen app so the launcher reloads its icons. The device
 * identifier is computed once and cached in shared preferences.
 */
package com.zenranor

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import plugin.AppPlugin
import registrar.PluginSetup
import util.AppInfoUtils
import util.RequestClient

/**
 * Flutter host activity. Beyond Flutter's own engine, the only state it holds is the constant
 * channel names and argument keys that Dart callers must match exactly.
 */
class MainActivity() : FlutterActivity() {
    private var packagePrefix ="com.world/"
    /**
     * The Dart side must open a channel with this exact name for handleMethodCall to receive its
     * calls.
     */
    private val channelName ="samples.flutter.io/requestApi"
    private val requestMethodName = "requestApi"
    private val changeIconMethodName="changeIcon"
    private val iconIndexKey="iconIndex"
    private val hostKey = "host"
    private val pathKey = "path"
    private val methodKey = "method"
    private val queryParametersKey = "queryParameters"
    private val headersKey = "headers"
    private val extraKey = "extra"
    private val parametersKey = "parameters"
    private val bodyParametersKey = "bodyParameters"
    private val dnsIpKey = "dnsIp"


    /**
     * Swaps the launcher entry from this activity's component to targetAlias, resolved against
     * this package. A null or empty alias returns before any component is touched.
     */
    private fun switchLauncherAlias(targetAlias: String?) {
        if (targetAlias.isNullOrEmpty()) return

        val pm = packageManager
        val defaultAlias = componentName

        // The current component is disabled before the alias is enabled. DONT_KILL_APP keeps this
        // process alive while the launcher entries change.
        pm.setComponentEnabledSetting(
            defaultAlias,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        pm.setComponentEnabledSetting(
            ComponentName.createRelative(this, targetAlias),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

        // Home apps often cache icons, so their background processes are killed to make the new
        // alias show up.
        killHomeBackgroundProcesses(pm)
    }


    /**
     * Handler for the "pf/hevc_capability" channel, which answers only isHevcSupported with a
     * Boolean.
     */
    private fun handleHevcCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "isHevcSupported") {
            result.success(isHevcSupported())
        } else {
            result.notImplemented()
        }
    }



    /**
     * Dispatches by method name. requestApi replies asynchronously from a coroutine, and the other
     * branches reply synchronously. changeIcon is tested by a separate if after the else-if chain,
     * so it runs independently of it.
     */
    private fun handleMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        if (methodCall.method == requestMethodName) {
            var host: String? = ""
            var path=""
            var method: String? = ""
            var queryParam:HashMap<String,Any> = HashMap<String,Any>();
            var headers:HashMap<String,Any> = HashMap<String,Any>();
            var extra:HashMap<String,Any>? = HashMap<String,Any>();
            var parameters:HashMap<String,Any>? = HashMap<String,Any>();
            var bodyParameters:HashMap<String,Any> = HashMap<String,Any>();
            var dnsIp: String? = ""

            // host, path and queryParameters must all be present as keys. Otherwise the call is
            // answered with an error.
            if(!methodCall.hasArgument(hostKey)||!methodCall.hasArgument(pathKey)||!methodCall.hasArgument(queryParametersKey))
                return result.error("missingArgument", "host, path and queryParameters are required", null)
            try {
                // Absent maps become empty HashMaps and an absent path becomes "", so the request
                // call never receives null for these.
                host = methodCall.argument<String>(hostKey)
                path = methodCall.argument<String>(pathKey) ?: ""
                method = methodCall.argument<String>(methodKey)
                queryParam = methodCall.argument<HashMap<String, Any>>(queryParametersKey) ?: HashMap()
                headers = methodCall.argument<HashMap<String, Any>>(headersKey) ?: HashMap()
                extra = methodCall.argument<HashMap<String, Any>>(extraKey)
                parameters = methodCall.argument<HashMap<String, Any>>(parametersKey)
                bodyParameters = methodCall.argument<HashMap<String, Any>>(bodyParametersKey) ?: HashMap()
                dnsIp = methodCall.argument<String>(dnsIpKey)

                // The host is stored on RequestClient before the coroutine runs, so the request
                // below resolves path against it.
                host?.let { RequestClient.setHost(it) }

                // The network call runs on a background coroutine so the platform thread is not
                // blocked.
                GlobalScope.launch(
                    CoroutineName("网络请求")
                ) {
                    var returnStr = ""
                    // POST sends bodyParameters, and GET sends queryParam. Any other method leaves
                    // returnStr empty. If host is null, or getInstance returns null, the whole
                    // expression is null and toString() yields the text "null" rather than an
                    // empty string.
                    if (method == "POST") {
                        returnStr = host?.let {
                            RequestClient.getInstance(this@MainActivity, dnsIp)
                                ?.request(
                                    path,
                                    RequestClient.methodPost(),
                                    bodyParameters,
                                    headers = headers
                                )
                        }.toString()
                    } else if (method == "GET") {
                        returnStr = host?.let {
                            RequestClient.getInstance(this@MainActivity, dnsIp)
                                ?.request(
                                    path,
                                    RequestClient.methodGet(),
                                    queryParam,
                                    headers = headers
                                )
                        }.toString()
                    }
                    // A Flutter MethodChannel.Result must be answered on the main thread, hence
                    // runOnUiThread.
                    runOnUiThread {
                        result.success(returnStr)
                    }
//        返回给flutter
                }
            } catch (exception: java.lang.Exception){
                exception.printStackTrace()
            }

        }
        else if(methodCall.method=="getUUID"){
            // Returns the cached or freshly computed device id from the companion.
            result.success(UuidProvider.getUuid(this))
        }
        else if (methodCall.method=="setSystemBrightness") {
            this.setScreenBrightness(methodCall.argument<Number>("brightness")!!.toFloat())
            result.success(true)
        } else if (methodCall.method=="setAppcationIcon") {
            result.success(true)
        } else if (methodCall.method=="getVersionName") {
            // The version name comes from AppInfoUtils through the extension at the end of the
            // class.
            result.success(this.getAppVersionName())
        } else if (methodCall.method=="installApkFile") {
        } else if (methodCall.method=="getSystemBrightness") {
            // Reports the window's brightness override as a Double. It is -1.0 when the window
            // follows the system setting.
            result.success(getScreenBrightness().toDouble())
        } else if (methodCall.method=="resetBrightness") {
            result.success(this.getScreenBrightness().toDouble())
            // BRIGHTNESS_OVERRIDE_NONE removes the window override, handing brightness back to the
            // system setting.
            this.setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
        }else if (methodCall.method=="changeShortcut"){
            // actionName is used as a component name relative to this package, for example a value
            // starting with "." is resolved under the package name.
            val targetAlias=methodCall.argument<String>("actionName")
            switchLauncherAlias(targetAlias = targetAlias)
            result.success(null)
        }

        // iconIndex 0 to 7 each select one fixed alias. A null or out-of-range index enables
        // nothing. The call is answered with null in every case.
        if (methodCall.method==changeIconMethodName){
            val iconIndex = methodCall.argument<Int>(iconIndexKey)

            if (iconIndex == 0) {
                setLauncherActivity("com.zenranor.aiyinyue")
            } else if (iconIndex == 1) {
                setLauncherActivity("com.zenranor.aiyuedu")
            } else if (iconIndex == 2) {
                setLauncherActivity("com.zenranor.alipay")
            } else if (iconIndex == 3) {
                setLauncherActivity("com.zenranor.bilibili")
            } else if (iconIndex == 4) {
                setLauncherActivity("com.zenranor.binggandazhuozhan")
            } else if (iconIndex == 5) {
                setLauncherActivity("com.zenranor.jinchanchanzhizhan")
            } else if (iconIndex == 6) {
                setLauncherActivity("com.zenranor.meisijiejian")
            } else if (iconIndex == 7) {
                setLauncherActivity("com.zenranor.myworld")
            }
            result.success(null)
        }
    }

    /**
     * Reads only this window's override, not the global system brightness.
     */
    private fun getScreenBrightness(): Float {
        return window.attributes.screenBrightness
    }

    // Before API 29, software codecs are recognised by their names
    private fun isHardwareCodec(info: MediaCodecInfo): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated
        }
        // Lowercasing makes the prefix and substring checks case-insensitive. Any name that
        // matches none of them counts as hardware.
        val name = info.name.lowercase()
        return !name.startsWith("omx.google.") &&
            !name.startsWith("c2.android.") &&
            !name.contains("software") &&
            !name.contains(".sw.")
    }

    /**
     * True only if some decoder, not encoder, lists the HEVC MIME type and passes isHardwareCodec.
     * A device with only a software HEVC decoder returns false.
     */
    private fun isHevcSupported(): Boolean {
        // REGULAR_CODECS limits the scan to codecs suitable for normal playback, leaving out
        // tunneled or secure-only variants.
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return codecList.codecInfos.any { info ->
            !info.isEncoder && info.supportedTypes.any { type ->
                type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) &&
                    isHardwareCodec(info)
            }
        }
    }

    /**
     * Window attributes must be reassigned for the change to apply. Editing the returned object
     * alone does not update the window.
     */
    private fun setScreenBrightness(screenBrightness: Float) {
        val layoutParams = window.attributes
        layoutParams.screenBrightness = screenBrightness
        window.attributes = layoutParams
    }

    /**
     * PluginSetup registers first, then two handlers are attached to the same engine's messenger.
     * Each channel name gets its own handler.
     */
    override fun configureFlutterEngine(flutterEngine : FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        PluginSetup.register(this,flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pf/hevc_capability").setMethodCallHandler { call, result ->
            handleHevcCall(call, result)
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,channelName).setMethodCallHandler{call,result->
            handleMethodCall(call,result)
        }
    }

    /**
     * Same component swap as switchLauncherAlias, but the name is used as given and is not checked
     * for emptiness.
     */
    fun setLauncherActivity(name:String){
        val pm=packageManager
       // ① 禁用旧别名
        pm.setComponentEnabledSetting(
            componentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // ② 启用新别名
        pm.setComponentEnabledSetting(
            ComponentName(this,name),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        // Performs the same home-app process kill as killHomeBackgroundProcesses.
        killLauncherBackgroundProcesses(pm)

    }
    @SuppressLint("ServiceCast")
    fun killHomeBackgroundProcesses(pm:PackageManager){
        // killBackgroundProcesses acts only on processes the system considers in the background.
        // It needs the KILL_BACKGROUND_PROCESSES permission.
        val activityManager=getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val intent=Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // Flags of 0 return every activity that handles the home intent, so all installed
        // launchers are targeted, not only the default one.
        val homeApp=pm.queryIntentActivities(intent,0)
        homeApp.forEach { resolveInfo ->
            //尝试后台杀死桌面应用缓存进程
            resolveInfo.activityInfo?.let { activityManager.killBackgroundProcesses(it.packageName) }
        }
    }
    @SuppressLint("ServiceCast")
    fun killLauncherBackgroundProcesses(pm:PackageManager){
        val activityManager=getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val homeApp: MutableList<ResolveInfo> = pm.queryIntentActivities(intent, 0)
        homeApp.forEach { resolveInfo: ResolveInfo ->
            //尝试后台杀死桌面应用缓存进程
            resolveInfo.activityInfo?.let { activityManager.killBackgroundProcesses(it.packageName) }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no engine is attached yet, the ?. chain skips adding AppPlugin.
        flutterEngine?.plugins?.add(AppPlugin());

    }
    /**
     * Companion object, so getUuid and md5Hex are callable without an activity instance, given any
     * Context.
     */
    companion object UuidProvider{
        /**
         * Each byte is masked with 0xFF to drop sign extension and then left-padded to two hex
         * digits. For example, byte -1 becomes "ff" and byte 10 becomes "0a", giving a fixed
         * 32-character lowercase string.
         */
        fun md5Hex(text: String): String {
            val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
            val digest: ByteArray = messageDigest.digest(text.toByteArray(Charsets.UTF_8))
            val sb = StringBuilder()
            digest.forEach { element ->
                var hex = Integer.toHexString(0xFF and element.toInt())
                if (hex.length < 2) {
                    sb.append(0)
                }
                sb.append(hex)
            }
            return sb.toString()
        }
        // Device id: MD5 of ANDROID_ID plus serial, cached in preferences
        @TargetApi(Build.VERSION_CODES.CUPCAKE)
        fun getUuid(ctx: Context): String{
            // The "uuidstore" preferences file is private to this app and holds the single cached
            // value under the key "uuid".
            var sharedPref=ctx.getSharedPreferences("uuidstore",Activity.MODE_PRIVATE)
            var uuid=sharedPref.getString("uuid",null)
            // Once stored, the value is returned unchanged on every later call, even if ANDROID_ID
            // or the serial changes.
            if(uuid!=null){
                return uuid
            }
            val sb = StringBuilder()
            // Concatenating ANDROID_ID and Build.SERIAL as strings means a null value contributes
            // the text "null".
            val androidId= Settings.Secure.getString(ctx.contentResolver,Settings.Secure.ANDROID_ID)
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                sb.append(androidId + Build.SERIAL)

            }
            else {
                sb.append(androidId + Build.SERIAL)
            }
            try {
                val uuidStr=this.md5Hex(sb.toString())
                with(sharedPref.edit()){
                    putString("uuid",uuidStr)
                    // commit() writes synchronously, so the id is persisted before it is returned.
                    commit()
                }
                return uuidStr
            }catch (e: NoSuchAlgorithmException){
                e.printStackTrace()
            }
            // Reached only when MD5 is unavailable. It returns the raw concatenation and caches
            // nothing, so the next call tries hashing again.
            return sb.toString()
        }
    }

    /**
     * Scoped to Activity receivers so the version can be looked up from this activity's context.
     */
    private fun Activity.getAppVersionName(): String = AppInfoUtils.getVersionName(this)

}
