/*
 * A VpnService that builds the tun interface, gives its descriptor to a Tunnel running on a
 * background thread, and reports the outcome through a ResultReceiver. onStartCommand dispatches
 * on the intent action. The token, hive and force-routing actions push options straight to native
 * code, action.start builds and starts the tunnel, and action.stop stops it. The tunnel,
 * tunInterface and tunnelThread fields are replaced together on each start. Stopping ends the
 * process once an active tunnel has been shut down.
 */
package com.lorlatec.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.system.OsConstants
import logging.AppLogger
import support.SplitRuleStore
import kotlin.system.exitProcess

class VPNetwork : VpnService() {
    private var tunnel: Tunnel? = null
    /**
     * Owned by this service; it is closed when a new interface replaces it or when the VPN stops.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    private val logTag = "[marx][network]"
    private var tunnelThread: Thread? = null

    companion object {
        init {
            System.loadLibrary("netapi")
        }

        /**
         * Native option setter, called by this service's actions and by Tunnel.start.
         */
        external fun netOption(key: String, value: String)

        /**
         * VpnService.prepare returns null when VPN permission is already granted; otherwise it
         * returns an Intent that asks the user for permission.
         */
        fun prepareIntent(context: Context): Intent? {
            return prepare(context)
        }
    }

    /**
     * Always excludes this app's own package, so its own traffic bypasses the tunnel. The extra
     * exclusions apply only in split_tun_apps_excluded mode, and any package that fails is logged
     * and skipped. The included mode never reaches this method, because a VpnService.Builder
     * cannot mix allowed and disallowed applications.
     */
    private fun configureApps(builder: Builder, routingMode: String, packagesToDisallow: List<String>) {
        try {
            builder.addDisallowedApplication(this.packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            AppLogger.warn(logTag, "Failed to disallow ${this.packageName}: ${e.message}")
        }

        if (routingMode == "split_tun_apps_excluded") {
            for (packageName in packagesToDisallow) {
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (e: Exception) {
                    AppLogger.warn(logTag, "Failed to disallow $packageName: ${e.message}")
                }
            }
        }
    }

    /**
     * The result code is always 0; the real outcome travels in the "code" string.
     */
    private fun sendResult(receiver: ResultReceiver?, code: String) {
        receiver?.send(0, Bundle().apply { putString("code", code) })
    }

    private fun startVpn(config: Bundle?, receiver: ResultReceiver?) {
        val builder = Builder()
        builder.setSession("VPN")
        builder.setMtu(1500)

        builder.allowFamily(OsConstants.AF_INET)
        builder.addDnsServer("100.64.164.3")
        builder.addAddress("100.64.164.2", 24)

        // Together, the two /1 routes cover the whole IPv4 space; the IPv6 pair below does the
        // same for IPv6.
        builder.addRoute("0.0.0.0", 1)
        builder.addRoute("128.0.0.0", 1)

        // IPv6 is enabled only for the exact value "on"; any other value, or a missing key, keeps
        // the tunnel IPv4-only.
        val ipv6Enable = config?.getString("ipv6Enable") ?: "off"
        if (ipv6Enable == "on") {
            builder.allowFamily(OsConstants.AF_INET6)
            builder.addDnsServer("fd00::3")
            builder.addAddress("fd00::2", 64)
            builder.addRoute("::", 1)
            builder.addRoute("8000::", 1)
        }

        val routingMode = config?.getString("routingMode") ?: ""
        val packagesToAllow = config?.getStringArrayList("packagesToAllow") ?: emptyList()
        val packagesToDisallow = config?.getStringArrayList("packagesToDisallow") ?: emptyList()

        // In this mode only the listed packages are routed into the tunnel, and allowBypass lets
        // apps bind sockets to other networks. A package that is not installed is logged and
        // skipped.
        if (routingMode == "split_tun_apps_included") {
            builder.allowBypass()
            for (packageName in packagesToAllow) {
                try {
                    builder.addAllowedApplication(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    AppLogger.error("VPN", "Package not found: $packageName", e)
                }
            }
        } else {
            configureApps(builder, routingMode, packagesToDisallow)
        }

        // Passing null makes the system follow the current default network as the underlying
        // network.
        builder.setUnderlyingNetworks(null)

        try {
            val vpnInterface = builder.establish()
            // establish returns null when the app is not prepared for VPN use, for example after
            // permission was revoked.
            if (vpnInterface == null) {
                sendResult(receiver, "2005")
                return
            }
            // A tunnel that is already running is stopped and its interface closed first.
            tunnel?.stop()
            // Waits for the old run() to return after stop, so its native loop has finished before
            // its descriptor is closed below.
            tunnelThread?.join()
            tunInterface?.close()
            tunInterface = vpnInterface

            tunnel = Tunnel()
            // Split rules come from SplitRuleStore on every start; everything else comes from the
            // config Bundle.
            val rules = SplitRuleStore.load(this)
            tunnel?.start(vpnInterface.fd, config, rules)

            tunnelThread = Thread(tunnel)
            tunnelThread?.start()
            sendResult(receiver, "0")
        } catch (e: Exception) {
            // Any exception in this block, including one from Tunnel.start or the thread start, is
            // reported as "2006", even if tunInterface was already replaced.
            sendResult(receiver, "2006")
            AppLogger.error(logTag, "startVPN establish failed: $e")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A null intent, an unknown action or any failure in a branch is caught below without
            // logging or a reply.
            if (intent == null) {
                throw Exception("intent is null")
            }

            when (intent.action) {
                "action.set.token" -> {
                    val app = intent.getStringExtra("app")
                    val uid = intent.getStringExtra("uid")
                    val token = intent.getStringExtra("token")
                    val device = intent.getStringExtra("device")
                    val version = intent.getStringExtra("version")

                    netOption("App", app ?: "")
                    netOption("UID", uid ?: "")
                    netOption("Token", token ?: "")
                    netOption("Device", device ?: "")
                    netOption("Version", version ?: "")
                }
                "action.set.hive" -> {
                    val ip = intent.getStringExtra("ip")
                    val port = intent.getStringExtra("port")
                    val host = intent.getStringExtra("host")
                    val dnsProtocol = intent.getStringExtra("dnsProtocol")
                    val uploadSpeedLimit = intent.getStringExtra("uploadSpeedLimit")
                    val downloadSpeedLimit = intent.getStringExtra("downloadSpeedLimit")
                    val ipv6Enable = intent.getStringExtra("ipv6Enable")

                    netOption("Hive", host ?: "")
                    netOption("HiveIP", ip ?: "")
                    netOption("HivePort", port ?: "")
                    // Missing extras fall back to the same defaults that Tunnel.start uses.
                    netOption("DNSProtocol", dnsProtocol ?: "tls")
                    netOption("LinkupLimit", uploadSpeedLimit ?: "6400")
                    netOption("LinkdownLimit", downloadSpeedLimit ?: "0")
                    netOption("IPv6", ipv6Enable ?: "off")
                }
                "action.start" -> {
                    // Copies the extras, so startVpn and Tunnel read their own Bundle rather than
                    // the intent's.
                    val config = intent.extras?.let { Bundle(it) }
                    // From API 33 the typed getParcelableExtra is used; older versions need the
                    // deprecated untyped call.
                    val receiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra("resultReceiver", ResultReceiver::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra("resultReceiver")
                    }
                    startVpn(config, receiver)
                }
                "action.stop" -> {
                    stopVpn()
                }
                "action.set.force.routing" -> {
                    val forceRouting = intent.getStringExtra("state")
                    netOption("ForceRouting", forceRouting ?: "")
                }
                else -> throw Exception("unimplemented")
            }
        } catch (e: Exception) {
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Called when the system takes VPN permission away; it shuts everything down just as
     * action.stop does.
     */
    override fun onRevoke() {
        super.onRevoke()
        stopVpn()
    }

    private fun stopVpn() {
        val t = tunnel
        // With no tunnel there is nothing to stop: the service stops itself and the process keeps
        // running.
        if (t == null) {
            stopSelf()
            return
        }

        // Each shutdown step has its own try block, so a failure is logged and the later steps
        // still run.
        try {
            t.stop()
        } catch (e: Exception) {
            AppLogger.warn(logTag, e.toString())
        }

        try {
            tunInterface?.close()
            tunInterface = null
        } catch (e: Exception) {
            AppLogger.warn(logTag, e.toString())
        }

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()

        try {
            Tunnel.close()
        } catch (e: Exception) {
            AppLogger.warn(logTag, e.toString())
        }

        // Ends the process this service runs in, so nothing after Tunnel.close runs. tunnelThread
        // is not joined first.
        exitProcess(0)
    }
}
