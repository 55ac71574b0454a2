@file:JvmName("ServerStatusProbeKt")

package org.melmevik.polyplus.client.gui.serveredit

import java.net.UnknownHostException
import net.minecraft.class_12239
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_642
import net.minecraft.class_644
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Translation keys for the status of an unreachable server. */
const val CANT_RESOLVE_KEY = "multiplayer.status.cannot_resolve"
const val CANT_CONNECT_KEY = "multiplayer.status.cannot_connect"

/**
 * Pings [target] into its status fields and settles its state: compatible when its protocol
 * matches, incompatible otherwise, or unreachable when the address can't be resolved or connected
 * to. [onChange] runs on the main thread.
 */
fun class_644.pingInto(target: class_642, onSaved: () -> Unit, onChange: () -> Unit) {
	try {
		method_3003(
			target,
			{ onSaved() },
			{
				val current = LobbyCompat.protocolVersion()
				target.method_55824(
					if (target.field_3756 == current) class_642.class_9083.field_47884
					else class_642.class_9083.field_47883,
				)
				// Whichever thread this callback runs on, onChange is always handed to the main
				// thread.
				ClientPlatform.runOnMain(onChange)
			},
			class_12239.method_75867(class_310.method_1551().field_1690.method_1639()),
		)
	} catch (e: UnknownHostException) {
		// This catch must stay before the general one, because UnknownHostException is itself an
		// Exception.
		markUnreachable(target, CANT_RESOLVE_KEY, onChange)
	} catch (e: Exception) {
		markUnreachable(target, CANT_CONNECT_KEY, onChange)
	}
}

/**
 * Unreachable entries get the same state tick sets for a failed ping, with the key's translated
 * text as status.
 */
private fun markUnreachable(target: class_642, key: String, onChange: () -> Unit) {
	target.method_55824(class_642.class_9083.field_47882)
	target.field_3757 = class_2561.method_43471(key)
	ClientPlatform.runOnMain(onChange)
}
