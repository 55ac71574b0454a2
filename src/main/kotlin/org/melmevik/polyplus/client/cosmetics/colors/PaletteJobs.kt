/*
 * tracks which ids have a job running, under the instance lock, and keeps one deferred per busy id
 * for others to wait on. hold and run suspend on the first busy id's deferred until every id is
 * free, run the block, then free the ids in finally, which wakes the waiters. runClaimed skips the
 * wait and only frees an id taken earlier with claim.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import kotlinx.coroutines.CompletableDeferred

//serializes palette jobs per id
internal class PaletteJobs {
    private val running = HashSet<Int>()
    private val idle = HashMap<Int, CompletableDeferred<Unit>>()
    @Synchronized
    fun busy(id: Int) = id in running

    @Synchronized
    fun claim(id: Int): Boolean = running.add(id)

    @Synchronized
    private fun free(ids: Collection<Int>) {
        ids.forEach { t ->
            running.remove(t)
            idle.remove(t)?.complete(Unit)
        }
    }

    //claims all ids, or hands back a deferred for the first busy one
    @Synchronized
    private fun tryHold(ids: List<Int>): CompletableDeferred<Unit>? {
        val t = ids.firstOrNull(running::contains)
        // nothing is claimed unless all ids are free.
        if (t != null) return idle.getOrPut(t) { CompletableDeferred() }
        running.addAll(ids)
        return null
    }

    //true if it had to wait for another job
    private suspend fun acquire(ids: List<Int>): Boolean {
        var waited = false
        while (true) {
            // woken waiters retry, since another caller may take the id first.
            val wait = tryHold(ids) ?: return waited
            waited = true
            wait.await()
        }
    }

    suspend fun <T> hold(ids: Collection<Int>, block: suspend () -> T): T {
        val held = ids.distinct()
        acquire(held)
        try {
            return block()
        } finally {
            free(held)
        }
    }

    suspend fun run(id: Int, job: suspend (Boolean) -> Unit) {
        val waited = acquire(listOf(id))
        try {
            job(waited)
        } finally {
            free(listOf(id))
        }
    }

    suspend fun runClaimed(id: Int, job: suspend () -> Unit) {
        try {
            job()
        } finally {
            free(listOf(id))
        }
    }
}
