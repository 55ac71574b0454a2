package org.melmevik.polyplus.client.social

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.responses.GroupSummary

/**
 * Which Special Chat conversations got an answer: a conversation counts as responded when its newest
 * message is not from the identity chat runs as. The social list filters on it ([Filter]).
 */
object SpecialChatResponses {
    enum class Filter { Awaiting, Responded, All }

    private val _responded = MutableStateFlow<Set<Int>>(emptySet())
    val responded: StateFlow<Set<Int>> = _responded.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    @Volatile
    private var scan: Job? = null

    /**
     * Scans the special conversations among [groups] as [self]; a summary's last message answers at
     * once, else the conversation's messages are read. A newer scan replaces a running one.
     */
    fun refresh(groups: List<GroupSummary>, self: String): Job {
        val previous = scan
        scan = null
        previous?.cancel()
        _scanning.value = true
        // Started only once it is [scan], so the finally below always sees itself as the current scan.
        return PolyPlusClient.SCOPE.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            try {
                _responded.value = groups.filter { it.special }.filterTo(ArrayList()) { group ->
                    val newest = group.lastMessage?.sender
                        ?: GalaSocialBridge.messages(group.id).getOrNull()?.maxByOrNull { it.id }?.sender
                    newest != null && newest != self
                }.mapTo(HashSet()) { it.id }
            } finally {
                if (scan === coroutineContext[Job]) _scanning.value = false
            }
        }.also { scan = it; it.start() }
    }
}
