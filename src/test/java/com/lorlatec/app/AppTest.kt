/*
 * Exercises MainActivity's VPN channel end to end under Robolectric through AppHost, which answers
 * consent screens and permission requests and feeds started service intents to one VPNetwork.
 * JUnit builds a new AppTest, and so a new AppHost and activity, for each test. Results are
 * checked in three places: the channel answers, the engine's properties read back through
 * getProperty, and what ShadowVpnBuilder recorded when the tunnel was established.
 */
package com.lorlatec.app

import android.content.pm.PackageInfo
import android.os.Build
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnBuilder
import java.security.Permission
import support.ActivityTracker
import support.SplitRuleStore

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = AppHost()

    @Test
    fun startTracksTheActivityAndServesTheChannel() {
        // field.get(null) works only because the tracker field is static on MainActivity.
        val field = MainActivity::class.java.getDeclaredField("tracker").apply { isAccessible = true }
        assertSame(host.activity, (field.get(null) as ActivityTracker).activity)
        // An unknown method gets "notImplemented" rather than an error.
        assertEquals("notImplemented", host.call("noSuchMethod"))
    }

    @Test
    fun requestPermissionAnswersWhatTheUserChose() {
        // AppHost grants every permission asked for, so the answer is true.
        assertEquals(true, host.call("requestPermission", mapOf("permission" to "android.permission.CAMERA")))

        val answers = mutableListOf<Any?>()
        // A second plugin, driven directly so the test chooses the grant results that AppHost
        // would otherwise fill with grants.
        val plugin = NetPlugin(host.activity)
        plugin.onMethodCall(MethodCall("requestPermission", mapOf("permission" to "p")), object : MethodChannel.Result {
            override fun success(result: Any?) = answers.plusAssign(result)
            override fun notImplemented() = Unit
        })
        // The code the plugin used for its request, read from the shadow.
        val requestCode = shadowOf(host.activity).lastRequestedPermission.requestCode
        // A wrong request code is ignored, leaving the call pending; the denial that follows
        // answers it once with false.
        plugin.handlePermissionsResult(requestCode + 1, intArrayOf(0))
        plugin.handlePermissionsResult(requestCode, intArrayOf(-1))
        assertEquals(listOf(false), answers)
    }

    @Test
    fun splitRulesSavedAreTheRulesLoaded() {
        host.call("setSplitRules", mapOf("domainWhitelist" to "a.com", "cidrBlacklist" to "10.0.0.0/8,1.2.3.0/24"))
        // This call has no domainWhitelist, so it removes the one from the first call: only the
        // keys of the latest call remain.
        host.call("setSplitRules", mapOf("domainBlacklist" to "b.com", "cidrBlacklist" to "10.0.0.0/8"))
        val expected = mapOf("domainBlacklist" to "b.com", "cidrBlacklist" to "10.0.0.0/8")
        assertEquals(expected, SplitRuleStore.load(host.activity))
    }

    @Test
    fun tunnelInfoComesFromTheEngine() {
        assertTrue((host.call("getTunnelVer") as String).isNotEmpty())
        host.call("initNet")
        // initNet passed Build.BRAND and the package name, which the engine reports back under
        // brand and app.
        assertEquals(Build.BRAND, engine("brand"))
        assertEquals("com.lorlatec.app", engine("app"))
        // An unknown key reads back as null.
        assertNull(engine("noSuchKey"))
    }

    private fun engine(key: String) = host.call("getProperty", mapOf("key" to key))

    @Test
    fun prepareAsksForConsentOnce() {
        // The first prepare launches consent and answers false; AppHost accepts it, so the second
        // call finds the VPN prepared.
        assertEquals(false, host.call("prepare"))
        assertEquals(true, host.call("prepare"))
    }

    @Test
    fun tokenHiveAndForceRoutingReachTheEngine() {
        host.call("setToken", mapOf("app" to "a", "uid" to "u", "token" to "t", "device" to "d", "version" to "1"))
        host.call("setHive", mapOf("host" to "h", "ip" to "127.0.0.1", "port" to "443"))
        host.call("setForceRouting", mapOf("state" to "on"))
        val keys = listOf("Token", "Hive", "HiveIP", "DNSProtocol", "LinkupLimit", "LinkdownLimit", "IPv6", "ForceRouting")
        // DNSProtocol, LinkupLimit, LinkdownLimit and IPv6 were not set by these calls; the
        // expected values are what the engine holds without them.
        assertEquals(listOf("t", "h", "127.0.0.1", "tls", "6400", "0", "off", "on"), keys.map { engine(it) })
    }

    @Test
    fun startNeedsConsentThenRunsTheTunnelWithTheRules() {
        // Without consent start answers "2005"; after prepare it answers "0".
        assertEquals("2005", host.call("start"))
        host.call("prepare")
        host.call("setSplitRules", mapOf("domainWhitelist" to "a.com", "cidrBlacklist" to "10.0.0.0/8, 1.2.3.0/24"))
        assertEquals("0", host.call("start", mapOf("host" to "h", "ipv6Enable" to "on")))
        assertEquals(listOf("a.com", "1.2.3.0/24", "h"), listOf("DomainWhitelist", "CIDRBlacklist", "Hive").map { engine(it) })
        // ipv6Enable "on" puts the IPv6 address fd00::2/64 on the tunnel.
        assertTrue("fd00::2/64" in ShadowVpnBuilder.established!!.addresses)
        // The private tunInterface field is read by reflection to keep the first tunnel's
        // descriptor.
        val tun = VPNetwork::class.java.getDeclaredField("tunInterface").apply { isAccessible = true }
        val first = tun.get(host.service) as ParcelFileDescriptor
        assertEquals("0", host.call("start"))
        // Starting again must leave the first tunnel's descriptor closed.
        assertFalse(first.fileDescriptor.valid())
    }

    @Test
    fun routingModesChooseTheAppsOnTheTunnel() {
        // Consent is given up front so every start establishes a tunnel.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply { packageName = "a.b" })
        // For not.installed, getPackageInfo in ShadowVpnBuilder throws NameNotFoundException, so
        // that package is never recorded.
        val packages = listOf("a.b", "not.installed")
        // Each call starts the tunnel again and reads the builder that established last.
        fun apps(mode: String): List<List<String>> {
            host.call("start", mapOf("routingMode" to mode, "packagesToAllow" to packages, "packagesToDisallow" to packages))
            return ShadowVpnBuilder.established!!.let { listOf(it.allowedApps, it.disallowedApps) }
        }
        // Included mode allows only the installed packagesToAllow. Excluded mode disallows the
        // app's own package, then the installed packagesToDisallow. An empty mode disallows just
        // the app's own package.
        assertEquals(listOf(listOf("a.b"), listOf()), apps("split_tun_apps_included"))
        assertEquals(listOf(listOf(), listOf("com.lorlatec.app", "a.b")), apps("split_tun_apps_excluded"))
        assertEquals(listOf(listOf(), listOf("com.lorlatec.app")), apps(""))
    }

    @Test
    fun stopTearsDownTheTunnelAndEndsTheProcess() {
        val exits = mutableListOf<Int>()
        // Refuses System.exit by throwing and records the status, so an exit ends neither the test
        // JVM nor the test; every other permission check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) = Unit
            override fun checkExit(status: Int) = throw SecurityException("exit refused").also { exits += status }
        })
        try {
            // Stopping with no tunnel running stops the service without exiting the process.
            host.call("stop")
            assertTrue(shadowOf(host.service).isStoppedBySelf)
            assertEquals(listOf<Int>(), exits)
            host.call("prepare")
            host.call("start", mapOf("host" to "h"))
            host.call("stop")
            // Stopping a running tunnel exits with status 0 and clears the engine's Hive.
            assertEquals(listOf(0), exits)
            assertNull(engine("Hive"))
            host.call("start")
            // Revoking the VPN also exits; runCatching absorbs the SecurityException that the
            // refused exit throws.
            runCatching { host.service!!.onRevoke() }
            assertEquals(listOf(0, 0), exits)
        } finally {
            // Restored in finally so exits are refused only within this test.
            System.setSecurityManager(null)
        }
    }
}
