// Stand-in for Minecraft's resource reload in progress (host class, not rebuilt): its progress, its
// end and the failure it ended with, if any.
package net.minecraft.server.packs.resources

import java.util.concurrent.CompletableFuture

interface ReloadInstance {
    fun done(): CompletableFuture<*>

    fun getActualProgress(): Float

    fun isDone(): Boolean = done().isDone

    /** Throws the reload's failure, if it failed. */
    fun checkExceptions() {
        if (done().isCompletedExceptionally) done().join()
    }
}
