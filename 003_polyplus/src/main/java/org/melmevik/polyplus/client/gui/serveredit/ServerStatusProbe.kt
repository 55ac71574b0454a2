package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.minecraft.class_310
import net.minecraft.class_5244
import net.minecraft.class_642
import net.minecraft.class_644
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyServers

/**
 * A live connectivity indicator: one [class_644] ping against an address, filling the [class_642]
 * exposed as [data]. The fills are not snapshot state, so every change is announced by bumping
 * [revision].
 */
class ServerStatusProbe(private val minecraft: class_310, original: class_642?) {
	private val originalAddress = original?.field_3761
	private val originalIcon = original?.method_49306()
	/**
	 * Volatile because the ping job reads it on PING_DISPATCHER while supersede replaces it on the
	 * caller's thread.
	 */
	@Volatile private var pinger: class_644 = class_644()
	private var job: Job? = null
	@Volatile private var closed = false

	var data: class_642 by mutableStateOf(draft(originalAddress ?: ""))
		private set
	var revision: Int by mutableIntStateOf(0)
		private set

	/** Cancels any running ping and starts over with a fresh entry for [address]. */
	fun reset(address: String) {
		supersede()
		data = draft(address)
	}

	/** Starts a fresh ping against the current data on [PING_DISPATCHER]. */
	fun ping() {
		if (closed) return
		supersede()
		// A fresh entry per ping, so a late write from the superseded ping lands on one nobody reads.
		data = draft(data.field_3761)
		val target = data
		// Captured so the job can tell whether a later reset or ping has replaced this pinger.
		val owner = pinger
		target.method_55824(class_642.class_9083.field_47881)
		target.field_3757 = class_5244.field_39003
		target.field_3753 = class_5244.field_39003
		// The fields set above aren't snapshot state, so this bump is what makes the pending
		// status show.
		revision++
		job = PolyPlusClient.SCOPE.launch(PING_DISPATCHER) {
			if (closed || owner !== pinger) return@launch
			// Only fills from the current pinger into the current data bump the revision; a pinger
			// closed or superseded meanwhile is shut down again.
			owner.pingInto(target, onSaved = {}, onChange = {
				if (owner === pinger && target === data) revision++
			})
			if (closed || owner !== pinger) owner.method_3004()
		}
	}

	fun tick() {
		pinger.method_3000()
		// Only a ping still in flight needs its status refreshed.
		val target = data
		if (target.method_55825() != class_642.class_9083.field_47881) return
		// An in-flight ping that LobbyServers reports as failed is marked unreachable, so later
		// ticks skip it.
		if (LobbyServers.failed(target)) target.method_55824(class_642.class_9083.field_47882)
		revision++
	}

	fun close() {
		closed = true
		job?.cancel()
		job = null
		pinger.method_3004()
	}

	private fun supersede() {
		job?.cancel()
		job = null
		pinger.method_3004()
		// A fresh pinger makes the owner check in any running job fail, so its fills are dropped.
		pinger = class_644()
	}

	private fun draft(address: String): class_642 = class_642("", address, class_642.class_8678.field_45611).also {
		// The original's icon only belongs to its own address.
		if (address == originalAddress) it.method_49305(originalIcon)
	}

	private companion object {
		// Pings run off the caller's thread, at most two at a time.
		val PING_DISPATCHER = Dispatchers.IO.limitedParallelism(2)
	}
}
