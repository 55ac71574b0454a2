/*
 * Stores up to nine offset samples in a ring buffer. sample() overwrites the oldest one and
 * republishes the median, and now() and elapsedSince() add that median to local time. Before the
 * first sample, the offset is zero and synced is false.
 */
package org.melmevik.polyplus.client.emotes

/**
 * Client estimate of server-epoch milliseconds for synchronized shared emotes.
 * Each sample compensates for round-trip time, and for the server's processing
 * time when the server reports its receive time. The offset is the median of the
 * most recent samples.
 */
object EmoteServerClock {
  private const val SAMPLES = 9
  private val offsets = LongArray(SAMPLES)
  @Volatile
  private var count = 0
  private var next = 0

  @Volatile
  private var offsetMs = 0L
  val synced: Boolean get() = count > 0

  fun offset(): Long = offsetMs

  @Synchronized
  fun sample(serverMs: Long, sentMs: Long, serverReceivedMs: Long? = null) {
    val receivedMs = System.currentTimeMillis()
    // A sample is discarded when the local clock reads earlier than the send time.
    if (receivedMs < sentMs) return
    offsets[next] = offsetFor(serverMs, sentMs, serverReceivedMs, receivedMs)
    next = (next + 1) % SAMPLES
    if (count < SAMPLES) count++
    val sorted = offsets.copyOf(count)
    sorted.sort()
    // With an even count the upper middle is taken. For example, count 4 gives index 2.
    offsetMs = sorted[count / 2]
  }

  /**
   * Example: serverMs 1100, sent 1000, received 1040 gives 1100 − 1020 = 80. Adding
   * serverReceivedMs 1060 with serverMs 1070 gives (60 + 30) / 2 = 45.
   */
  internal fun offsetFor(
    serverMs: Long,
    sentMs: Long,
    serverReceivedMs: Long?,
    receivedMs: Long,
  ): Long =
    if (serverReceivedMs == null) serverMs - (sentMs + receivedMs) / 2
    else (serverReceivedMs - sentMs + (serverMs - receivedMs)) / 2

  fun now(): Long = System.currentTimeMillis() + offsetMs

  fun elapsedSince(serverMs: Long): Long = now() - serverMs
}
