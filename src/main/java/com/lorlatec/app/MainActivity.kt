/*
 * Hosts the Flutter screen and connects it to the VPN code. Configuring the engine creates a
 * NetPlugin and registers it as the handler for the VPN method channel. Permission results are
 * forwarded to that plugin. Start, restart and resume each report the activity to a tracker shared
 * by every instance.
 */
package com.lorlatec.app

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import support.ActivityTracker

class MainActivity : FlutterActivity() {
    private val channelName = "com.lorlatec.app/vpn"
    /**
     * Null until configureFlutterEngine runs, so a permission result that arrives earlier is
     * dropped by the safe call below.
     */
    private var netPlugin: NetPlugin? = null
    companion object {
        /**
         * Held in the companion object, so one tracker instance outlives activity recreation and
         * is shared by all MainActivity instances.
         */
        private val tracker: ActivityTracker = ActivityTracker()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        netPlugin = NetPlugin(this)
        // Every call on the "com.lorlatec.app/vpn" channel goes to this plugin, which is created
        // anew each time the engine is configured.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        ).setMethodCallHandler(netPlugin)
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results reach the plugin; the permission names are not
        // passed on.
        netPlugin?.handlePermissionsResult(requestCode, grantResults)
    }

    override fun onStart() {
        super.onStart()
        tracker.track(this)
    }

    override fun onRestart() {
        super.onRestart()
        tracker.track(this)
    }

    override fun onResume() {
        super.onResume()
        tracker.track(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
