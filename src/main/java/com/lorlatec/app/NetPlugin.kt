/*
 * Serves the VPN method channel for one activity by turning each call into one of several actions:
 * a consent screen, a runtime permission request, an intent to the VPNetwork service, a saved
 * split rule set, or a direct Tunnel query. Service calls answer at once, except start, whose
 * answer waits until the service sends a code back through a ResultReceiver on the main looper.
 * requestPermission keeps its result in permissionResult until the activity forwards the system's
 * callback to handlePermissionsResult, so the host activity has to route that callback here.
 */
package com.lorlatec.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import support.SplitRuleStore

/**
 * Handles the calls of the "com.lorlatec.app/vpn" channel for the activity that creates it.
 */
class NetPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {
    companion object {
        /**
         * Request code of the consent screen that prepare launches.
         */
        private const val VPN_REQUEST = 7001
        /**
         * Request code that handlePermissionsResult checks, so callbacks for other requests leave
         * the pending call alone.
         */
        private const val PERMISSION_REQUEST = 7002

        /** Calls that VPNetwork carries out, with the intent action of each. */
        private val serviceActions = mapOf(
            "setToken" to "action.set.token",
            "setHive" to "action.set.hive",
            "setForceRouting" to "action.set.force.routing",
            "stop" to "action.stop",
        )
    }

    /**
     * The requestPermission call waiting for the system's answer; null when none waits, and a
     * newer request replaces it.
     */
    private var permissionResult: MethodChannel.Result? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepare" -> {
                // A non-null intent is the system's consent screen: the VPN is not prepared yet.
                val intent = VPNetwork.prepareIntent(activity)
                if (intent != null) {
                    activity.startActivityForResult(intent, VPN_REQUEST)
                }
                // Answers before the user decides: false when the consent screen was just
                // launched, true when the VPN was already prepared.
                result.success(intent == null)
            }
            "start" -> startService("action.start", call, object : ResultReceiver(Handler(Looper.getMainLooper())) {
                // Runs on the main looper; the answer is the service's "code" string, or null when
                // it sends no bundle.
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    result.success(resultData?.getString("code"))
                }
            })
            in serviceActions -> {
                // Each of these answers null as soon as the intent is sent, without waiting for
                // the service to act on it.
                startService(serviceActions.getValue(call.method), call, null)
                result.success(null)
            }
            "requestPermission" -> {
                permissionResult = result
                // The answer arrives later through handlePermissionsResult, not from this call.
                activity.requestPermissions(arrayOf(call.argument<String>("permission")), PERMISSION_REQUEST)
            }
            "setSplitRules" -> {
                // Every key in KEYS is written, and a key missing from the arguments is saved as
                // null and so removed. Each call therefore replaces the whole rule set: saving
                // only domainBlacklist drops an earlier domainWhitelist.
                SplitRuleStore.save(activity, SplitRuleStore.KEYS.associateWith { call.argument<String>(it) })
                result.success(null)
            }
            "getTunnelVer" -> result.success(Tunnel.getTunnelVer())
            "getProperty" -> result.success(Tunnel().getProperty(call.argument<String>("key") ?: ""))
            "initNet" -> {
                // Hands the engine the app's package name and the device, brand, model and release
                // from Build.
                Tunnel().initNet(activity.packageName, Build.DEVICE, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Starts VPNetwork with the action; the call's arguments become the extras, strings as strings
     * and lists as string array lists.
     */
    private fun startService(action: String, call: MethodCall, receiver: ResultReceiver?) {
        // Arguments that are not a map add no extras; values other than strings and lists, such as
        // numbers or booleans, are skipped.
        val intent = Intent(activity, VPNetwork::class.java).setAction(action)
        (call.arguments as? Map<*, *>)?.forEach { (key, value) ->
            when (value) {
                is String -> intent.putExtra(key as String, value)
                is List<*> -> intent.putStringArrayListExtra(key as String, ArrayList(value.map { it.toString() }))
            }
        }
        // Only start passes a receiver, and it travels under the "resultReceiver" extra.
        receiver?.let { intent.putExtra("resultReceiver", it) }
        activity.startService(intent)
    }

    /**
     * Answers the pending requestPermission call: true when every permission was granted.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Callbacks for other request codes return here and leave the pending call waiting.
        if (requestCode != PERMISSION_REQUEST) {
            return
        }
        // An empty array, as when the request is cancelled, counts as refused; for example,
        // GRANTED followed by DENIED gives false.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        permissionResult?.success(granted)
        // Cleared so that a repeated callback cannot answer the same call twice.
        permissionResult = null
    }
}
