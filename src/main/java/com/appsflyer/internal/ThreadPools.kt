/*
 * Builds the executors used across the package: a growing pool of up to four threads, one shared
 * scheduled pool created lazily, and new single-thread scheduled executors.
 */
package com.appsflyer.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

// Shared executor, created on first use
private val sharedExecutorHolder: Lazy<ExecutorService> = lazy { newScheduledExecutor() }

/**
 * Threads grow from one to four, and allowCoreThreadTimeOut lets even the first thread stop after
 * 30 idle seconds.
 */
fun newBoundedExecutor(): ExecutorService = CustomThreadPoolExecutor(1, 4, 30L, TimeUnit.SECONDS, SynchronousQueue()).apply { allowCoreThreadTimeOut(true) }
/**
 * Every call returns the same instance, built by the first call; the default lazy mode
 * synchronizes, so concurrent first calls still create only one.
 */
fun getSharedExecutor(): ExecutorService = sharedExecutorHolder.value
fun newSingleThreadScheduledExecutor(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
fun newScheduledExecutor(): ScheduledExecutorService = Executors.newScheduledThreadPool(1)
