// Stand-in for the Realms client's periodic fetcher (host library, not rebuilt): tasks that fetch a
// value on an executor at most once a period, and subscriptions that hand each new value to their
// listeners when the screen ticks.
package com.mojang.realmsclient.gui.task

import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Consumer

class DataFetcher(private val executor: Executor) {
    fun <T> createTask(id: String, updater: Callable<T>, periodMillis: Long): Task<T> = Task(id, updater, periodMillis)

    fun createSubscription(): Subscription = Subscription()

    /** Intermediary name of [createSubscription]. */
    fun method_44628(): Subscription = createSubscription()

    inner class Task<T>(val id: String, private val updater: Callable<T>, private val periodMillis: Long) {
        @Volatile
        private var value: T? = null
        @Volatile
        internal var version = 0
        @Volatile
        private var nextRun = Long.MIN_VALUE
        @Volatile
        private var running: CompletableFuture<*>? = null

        /** Set by a reset during a fetch: that fetch's answer may be older than the reset. */
        @Volatile
        private var stale = false

        /** Fetches again on the next tick (once a fetch under way has ended). */
        fun reset() {
            stale = running != null
            nextRun = Long.MIN_VALUE
        }

        /** Intermediary name of [reset]. */
        fun method_44638() = reset()

        internal fun updateIfNeeded(now: Long) {
            if (running != null || now < nextRun) return
            // Kept before the completion is attached: a fetch done at once completes it right here.
            val fetch = CompletableFuture.supplyAsync({ updater.call() }, executor)
            running = fetch
            fetch.whenComplete { result, failure ->
                if (failure == null) {
                    value = result
                    version++
                }
                nextRun = if (stale) Long.MIN_VALUE else System.currentTimeMillis() + periodMillis
                stale = false
                running = null
            }
        }

        @Suppress("UNCHECKED_CAST")
        internal fun value(): T = value as T
    }

    inner class Subscription {
        private val listeners = ArrayList<Listener<*>>()

        fun <T> subscribe(task: Task<T>, output: Consumer<T>) {
            listeners += Listener(task, output)
        }

        /** Starts the fetches that are due and hands new values to their listeners. */
        fun tick() {
            val now = System.currentTimeMillis()
            listeners.forEach { it.tick(now) }
        }

        /** Intermediary names of [subscribe] and [tick]. */
        fun <T> method_44635(task: Task<T>, output: Consumer<T>) = subscribe(task, output)
        fun method_44636() = tick()
    }

    private class Listener<T>(private val task: DataFetcher.Task<T>, private val output: Consumer<T>) {
        private var seen = 0

        fun tick(now: Long) {
            task.updateIfNeeded(now)
            val version = task.version
            if (version != seen) {
                seen = version
                output.accept(task.value())
            }
        }
    }
}
