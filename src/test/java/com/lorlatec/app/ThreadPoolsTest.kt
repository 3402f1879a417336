/*
 * Checks three things: each executor factory runs a submitted task and returns its value,
 * getSharedExecutor hands back one instance across calls, and the single-thread scheduled executor
 * runs a delayed task. Each get waits at most five seconds, so a stalled executor fails with a
 * timeout instead of hanging.
 */
package com.lorlatec.app

import com.appsflyer.internal.getSharedExecutor
import com.appsflyer.internal.newBoundedExecutor
import com.appsflyer.internal.newScheduledExecutor
import com.appsflyer.internal.newSingleThreadScheduledExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.concurrent.TimeUnit

class ThreadPoolsTest {
    @Test
    fun everyFactoryRunsTasks() {
        // Two calls must yield the very same executor.
        assertSame(getSharedExecutor(), getSharedExecutor())
        for (executor in listOf(newBoundedExecutor(), getSharedExecutor(), newScheduledExecutor())) {
            assertEquals(1, executor.submit<Int> { 1 }.get(5, TimeUnit.SECONDS))
        }
        val single = newSingleThreadScheduledExecutor()
        assertEquals(2, single.schedule<Int>({ 2 }, 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS))
    }
}
