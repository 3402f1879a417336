package com.lorlatec.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The README's start command: runs MainActivity and sends each call of the file named by
 * -Dcalls (a JSON object a line) through its channel, printing each answer and the app's log.
 */
@RunWith(RobolectricTestRunner::class)
class CallsExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = AppHost()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val json = JSONObject(line)
            val arguments = json.optJSONObject("arguments") ?: JSONObject()
            val values = arguments.keys().asSequence().associateWith { key ->
                arguments.get(key).let { if (it is JSONArray) List(it.length()) { i -> it.getString(i) } else it }
            }
            println("> $line")
            println("< " + host.call(json.getString("method"), values))
        }
    }
}
