package com.lorlatec.app

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import support.SplitRuleStore

/**
 * Handles the calls of the "com.lorlatec.app/vpn" channel for the activity that creates it.
 */
class NetPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {
    companion object {
        private const val PERMISSION_REQUEST = 7002
    }

    private var permissionResult: MethodChannel.Result? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestPermission" -> {
                permissionResult = result
                activity.requestPermissions(arrayOf(call.argument<String>("permission")), PERMISSION_REQUEST)
            }
            "setSplitRules" -> {
                SplitRuleStore.save(activity, SplitRuleStore.KEYS.associateWith { call.argument<String>(it) })
                result.success(null)
            }
            "getTunnelVer" -> result.success(Tunnel.getTunnelVer())
            "getProperty" -> result.success(Tunnel().getProperty(call.argument<String>("key") ?: ""))
            "initNet" -> {
                Tunnel().initNet(activity.packageName, Build.DEVICE, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Answers the pending requestPermission call: true when every permission was granted.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST) {
            return
        }
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        permissionResult?.success(granted)
        permissionResult = null
    }
}
