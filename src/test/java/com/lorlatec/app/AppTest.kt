package com.lorlatec.app

import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.ActivityTracker
import support.SplitRuleStore

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = AppHost()

    @Test
    fun startTracksTheActivityAndServesTheChannel() {
        val field = MainActivity::class.java.getDeclaredField("tracker").apply { isAccessible = true }
        assertSame(host.activity, (field.get(null) as ActivityTracker).activity)
        assertEquals("notImplemented", host.call("noSuchMethod"))
    }

    @Test
    fun requestPermissionAnswersWhatTheUserChose() {
        assertEquals(true, host.call("requestPermission", mapOf("permission" to "android.permission.CAMERA")))

        val plugin = NetPlugin(host.activity)
        val answers = mutableListOf<Any?>()
        plugin.onMethodCall(MethodCall("requestPermission", mapOf("permission" to "p")), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answers += result
            }

            override fun notImplemented() {
            }
        })
        val requestCode = shadowOf(host.activity).lastRequestedPermission.requestCode
        plugin.handlePermissionsResult(requestCode + 1, intArrayOf(0))
        plugin.handlePermissionsResult(requestCode, intArrayOf(-1))
        assertEquals(listOf(false), answers)
    }

    @Test
    fun splitRulesSavedAreTheRulesLoaded() {
        host.call("setSplitRules", mapOf("domainWhitelist" to "a.com", "cidrBlacklist" to "10.0.0.0/8,1.2.3.0/24"))
        host.call("setSplitRules", mapOf("domainBlacklist" to "b.com", "cidrBlacklist" to "10.0.0.0/8"))
        val expected = mapOf("domainBlacklist" to "b.com", "cidrBlacklist" to "10.0.0.0/8")
        assertEquals(expected, SplitRuleStore.load(host.activity))
    }

    @Test
    fun tunnelInfoComesFromTheEngine() {
        assertTrue((host.call("getTunnelVer") as String).isNotEmpty())
        host.call("initNet")
        assertEquals(Build.BRAND, host.call("getProperty", mapOf("key" to "brand")))
        assertEquals("com.lorlatec.app", host.call("getProperty", mapOf("key" to "app")))
        assertNull(host.call("getProperty", mapOf("key" to "noSuchKey")))
    }
}
