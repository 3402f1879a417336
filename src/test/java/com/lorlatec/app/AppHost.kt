package com.lorlatec.app

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays the hosts' part around MainActivity under Robolectric: the Dart side of the channel,
 * Android delivering the service intents that the app starts to one VPNetwork, and a user who
 * accepts the consent screen and grants the permissions that the app asks for.
 */
class AppHost {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var service: VPNetwork? = null
        private set
    private var startId = 0
    private var handledRequest: PermissionsRequest? = null

    /** Sends one call through the channel and answers what the app asks of its hosts. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        var answer: Any? = "(no answer)"
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
            "com.lorlatec.app/vpn",
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answer = result
                }

                override fun notImplemented() {
                    answer = "notImplemented"
                }
            }
        )
        val application = shadowOf(activity.application)
        while (true) {
            val intent = application.nextStartedService ?: break
            val vpn = service ?: Robolectric.buildService(VPNetwork::class.java, intent).create().get()
            service = vpn
            vpn.onStartCommand(intent, 0, ++startId)
        }
        val consent = shadowOf(activity).nextStartedActivityForResult
        if (consent != null && consent.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== handledRequest) {
            handledRequest = request
            val permissions = request.requestedPermissions
            application.grantPermissions(*permissions)
            val grants = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
            activity.onRequestPermissionsResult(request.requestCode, permissions, grants)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }
}
