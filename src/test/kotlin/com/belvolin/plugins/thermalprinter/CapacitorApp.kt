package com.belvolin.plugins.thermalprinter

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.io.Closeable

/**
 * The Capacitor app that the tests and ExampleApp run: a plain BridgeActivity, which loads the plugin from
 * assets/capacitor.plugins.json, called the way the app's JavaScript calls it.
 */
class CapacitorApp : Closeable {
    private val controller = run {
        // Robolectric reports no installed WebView package; Bridge.isMinimumWebViewInstalled() reads it.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "130.0.6723.58"
            },
        )
        Robolectric.buildActivity(BridgeActivity::class.java).setup()
    }
    val activity: BridgeActivity = controller.get()
    private val webView = shadowOf(activity.bridge.webView)
    private var lastCallbackId = 0

    /** Turns Robolectric's Bluetooth adapter on with these (address, name) devices bonded; returns them. */
    fun bluetooth(vararg bonded: Pair<String, String?>): List<BluetoothDevice> {
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val devices = bonded.map { (address, name) -> adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) } }
        shadowOf(adapter).setBondedDevices(devices.toSet())
        return devices
    }

    /**
     * Posts {callbackId, pluginId, methodName, options} to window.androidBridge, as JavaScript does, and idles
     * the main looper until the bridge answers with window.Capacitor.fromNative(...); returns that reply.
     * A permission prompt on the way is answered as the user would: Allow, or Deny when [allow] is false.
     */
    fun call(method: String, options: JSONObject = JSONObject(), allow: Boolean = true, timeoutMs: Long = 15_000): JSONObject {
        val callbackId = (++lastCallbackId).toString()
        val message = JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "ThermalPrinter")
            .put("methodName", method)
            .put("options", options)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        val prefix = "window.Capacitor.fromNative("
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The permission dialog is the activity that Activity.requestPermissions starts; answer it as the system does.
            val prompt = shadowOf(activity).nextStartedActivityForResult
            if (prompt != null) {
                val permissions = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                if (allow) shadowOf(activity.application).grantPermissions(*permissions)
                val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val answer = Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
                shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, answer)
            }
            val js = webView.lastEvaluatedJavascript
            if (js != null && js.startsWith(prefix)) {
                val reply = JSONObject(js.substring(prefix.length, js.length - 1))
                if (reply.optString("callbackId") == callbackId) return reply
            }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $method; last JS: ${webView.lastEvaluatedJavascript}")
    }

    override fun close() {
        controller.pause().stop().destroy()
    }
}
