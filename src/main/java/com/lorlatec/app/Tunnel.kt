/*
 * Drives a native tunnel library. start pushes identity, server, DNS, speed, IPv6 and
 * split-routing options through VPNetwork.netOption, switches the engine on with netOn and stores
 * the tun descriptor. run then hands that descriptor to netRun on whatever thread runs this
 * object. start must finish before run is called, because fd stays 0 until the last line of start.
 * stop and the static close shut the engine down.
 */
package com.lorlatec.app

import android.os.Bundle

class Tunnel : Runnable {
    companion object {
        init {
            // VPNetwork loads the same library; a second load of an already loaded library in the
            // same class loader is ignored.
            System.loadLibrary("netapi")
        }

        private external fun netInit(
            app: String,
            name: String,
            brand: String,
            model: String,
            os: String,
        )

        private external fun netOn()
        private external fun netOff()
        private external fun netProperty(k: String): String?
        private external fun netRun(fd: Int)
        private external fun netClose()

        fun close() {
            netClose()
        }

        external fun getTunnelVer(): String
    }

    /**
     * Set only at the end of start and read only by run.
     */
    private var fd: Int = 0

    private fun setOptionList(key: String, csv: String?) {
        val items = (csv ?: "")
            .split(",")
            .filter { it.isNotBlank() }
            .map { it.trim() }

        items.forEach { item ->
            VPNetwork.netOption(key, item)
        }
    }

    /**
     * Null and empty values are skipped, so no option call is made for them.
     */
    private fun setOption(key: String, value: String?) {
        if (!value.isNullOrEmpty()) {
            VPNetwork.netOption(key, value)
        }
    }

    fun start(tunFd: Int, config: Bundle?, splitRules: Map<String, String>) {
        netInit("app", "name", "brand", "model", "os")

        // A null config or a missing key becomes an empty string, which is still sent to native
        // code.
        val app = config?.getString("app") ?: ""
        val uid = config?.getString("uid") ?: ""
        val token = config?.getString("token") ?: ""
        val device = config?.getString("device") ?: ""
        val version = config?.getString("version") ?: ""

        VPNetwork.netOption("App", app)
        VPNetwork.netOption("UID", uid)
        VPNetwork.netOption("Token", token)
        VPNetwork.netOption("Device", device)
        VPNetwork.netOption("Version", version)
        
        val host = config?.getString("host") ?: ""
        val ip = config?.getString("ip") ?: ""
        val port = config?.getString("port") ?: ""
        // These fallbacks ("tls", "6400", "0", "off") match the ones used by the action.set.hive
        // branch in VPNetwork.
        val dnsProtocol = config?.getString("dnsProtocol") ?: "tls"
        val uploadSpeedLimit = config?.getString("uploadSpeedLimit") ?: "6400"
        val downloadSpeedLimit = config?.getString("downloadSpeedLimit") ?: "0"
        val ipv6Enable = config?.getString("ipv6Enable") ?: "off"
        val tlsMode = config?.getString("tlsMode")

        VPNetwork.netOption("Hive", host)
        VPNetwork.netOption("HiveIP", ip)
        VPNetwork.netOption("HivePort", port)
        VPNetwork.netOption("DNSProtocol", dnsProtocol)
        VPNetwork.netOption("LinkupLimit", uploadSpeedLimit)
        VPNetwork.netOption("LinkdownLimit", downloadSpeedLimit)
        VPNetwork.netOption("IPv6", ipv6Enable)
        // TLSMode is sent only when the key is present, unlike the options above, which are always
        // sent.
        if (tlsMode != null) {
            VPNetwork.netOption("TLSMode", tlsMode)
        }

        setOption("DNSServer", config?.getString("dnsServer"))

        val forceRouting = config?.getString("state") ?: ""
        VPNetwork.netOption("ForceRouting", forceRouting)

        // Split tunneling rules
        setOption("DomainWhitelist", splitRules["domainWhitelist"])
        setOption("DomainBlacklist", splitRules["domainBlacklist"])
        // Domain lists go to native code as one unsplit string each, but CIDR lists are split and
        // sent one entry per call.
        setOptionList("CIDRWhitelist", splitRules["cidrWhitelist"])
        setOptionList("CIDRBlacklist", splitRules["cidrBlacklist"])

        // Runs only after every option has been pushed, so the native side has its full
        // configuration when it is switched on.
        netOn()
        fd = tunFd
    }

    fun initNet(
        app: String,
        name: String,
        brand: String,
        model: String,
        os: String,
    ) {
        netInit(app, name, brand, model, os)
    }

    fun getProperty(k: String): String? {
        return netProperty(k)
    }

    fun stop() {
        netOff()
    }

    override fun run() {
        // VPNetwork runs this on its own thread and joins that thread after stop before it closes
        // the old interface.
        netRun(fd)
    }
}
