/*
 * Supplies capes from whichever of two other cape mods is loaded, reading each mod's per-player
 * handler map through reflection. A lazily built ModCapes adapter hides the differences between
 * the mods. find goes through it to get a handler and its texture, and localLabel uses the same
 * handler for a wardrobe label. For a local player with no handler yet, find triggers a single
 * fetch, remembered in requested. A second hook covers opening the Capes menu on the main thread,
 * so a failing menu does not stop capes from being read.
 */
package org.melmevik.polyplus.compat.capes

import java.lang.reflect.Constructor
import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_315
import net.minecraft.class_437
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSource
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.cosmetics.capes.CapeTier
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.Reflect
import org.melmevik.polyplus.compat.ReflectiveHook

/**
 * Capes worn through another cape mod, Capes or Cape Provider.
 *
 * Both mods keep a handler per player; those handlers are found by name at runtime and
 * read through reflection, and the local player's cape is requested when it has none yet.
 */
object OtherCapeModsSource : CapeSource {
	override val provider: CapeProvider = CapeProvider.OTHER
	override val tier: CapeTier = CapeTier.SHOW_HIDE

	/**
	 * Every failed cape read is reported here, and find returns null for everyone once this hook
	 * reports itself broken.
	 */
	private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/OtherCapeMods"))
	private val capes by lazy { Mods.loaded("capes") }
	private val capeProvider by lazy { Mods.loaded("cape-provider") }

	/** The uuid we last asked the other mod to fetch, whether or not a cape came back. */
	@Volatile private var requested: UUID? = null

	/**
	 * Built on first use. When both mods are loaded, Capes is tried and Cape Provider is ignored.
	 * A failure while resolving the reflective members is reported and leaves null, so no player
	 * gets a cape from this source.
	 */
	private val modCapes: ModCapes? by lazy {
		when {
			capes -> runCatching { capesAccess() }.getOrElse { e ->
				hook.fail("Capes changed, so PolyPlus can't show its capes", e); null
			}
			capeProvider -> runCatching { capeProviderAccess() }.getOrElse { e ->
				hook.fail("Cape Provider changed, so PolyPlus can't show its capes", e); null
			}
			else -> null
		}
	}

	override fun available(): Boolean = (capes || capeProvider) && modCapes != null && !hook.broken

	override fun capeFor(target: CapeTarget): CapeLook {
		// This provider is marked to sit below another one for this player, so let that one show.
		if (target.below == provider) return CapeLook.Below
		// A player with no handler and a handler without a texture both give None, never Below.
		val found = find(target.id, target.local) ?: return CapeLook.None
		return CapeLook.Texture(found.texture, true)
	}

	/** Your own cape as the other mod wears it. */
	fun localCape(): class_2960? = find(ClientPlatform.localPlayerUuid(), true)?.texture

	/**
	 * Where the local player's other-mod cape comes from, worded for the wardrobe.
	 *
	 * Null when no cape is worn, the lookup fails, or the other mod cannot say.
	 */
	fun localLabel(): String? {
		val found = find(ClientPlatform.localPlayerUuid(), true) ?: return null
		return runCatching { found.mod.label(found.handler) }.getOrElse { e ->
			hook.fail("Could not tell where your cape comes from", e); null
		}
	}

	/**
	 * Any exception from the reflective calls, including a bad cast of the handler map, is caught,
	 * reported and turned into null.
	 */
	private fun find(playerId: UUID, local: Boolean): Found? {
		val mod = modCapes ?: return null
		if (hook.broken) return null
		return runCatching {
			val handler = mod.handler(playerId)
			// No handler for the local player yet: ask the other mod to fetch it, once per player.
			if (handler == null && local && requested != playerId) request(mod, playerId)
			// Found keeps the adapter and handler alongside the texture so localLabel can ask the
			// same handler where the cape came from.
			handler?.let { h -> textureId(mod.texture(h))?.let { Found(mod, h, it) } }
		}.getOrElse { e ->
			hook.fail("Could not read a cape from another mod", e); null
		}
	}

	/**
	 * requested holds a single uuid. If it is A and the local player becomes B, B is fetched once
	 * and requested becomes B, so A would be fetched again only if it came back.
	 */
	private fun request(mod: ModCapes, playerId: UUID) {
		// Before the request, so a fetch that throws is not asked again on every frame.
		requested = playerId
		// Only the local player's own profile is handed to the other mod.
		val profile = localProfile() ?: return
		// The profile is compared with the requested uuid, so a lookup for another id never sends
		// the local profile in its place.
		if (profile.id == playerId) mod.request(profile)
	}

	private val menuHook = ReflectiveHook(LogManager.getLogger("PolyPlus/Capes"))

	/** Capes' own menu, resolved only where Capes is loaded. */
	private val capesMenu: Constructor<*>? by lazy {
		if (!capes) return@lazy null
		runCatching {
			val menu = Reflect.find("me.cael.capes.menu.SelectorMenu")
				?: error("Capes has no cape menu")
			menu.getConstructor(class_437::class.java, class_315::class.java)
		}.getOrElse { e ->
			menuHook.fail("Capes changed, so PolyPlus can't open its cape menu", e); null
		}
	}

	// Leave the button out when the menu cannot be opened.
	override val editLabel: String? get() = "Change in Capes".takeUnless { capesMenu == null || menuHook.broken }

	/**
	 * Returns null however the attempt goes. The screen change is handed to runOnMain, and a
	 * constructor failure is reported on menuHook rather than thrown.
	 */
	override suspend fun openEditor(): String? {
		val menu = capesMenu ?: return null
		ClientPlatform.runOnMain {
			// Without a current screen there is nothing for the menu to return to.
			val parent = ClientPlatform.currentScreen() ?: return@runOnMain
			runCatching {
				// Passes the current screen as parent and the client's options object, in the
				// order of the resolved constructor.
				ClientPlatform.setScreen(menu.newInstance(parent, class_310.method_1551().field_1690) as class_437)
			}.onFailure { e -> menuHook.fail("Could not open the Capes menu", e) }
		}
		return null
	}

	private class Found(val mod: ModCapes, val handler: Any, val texture: class_2960)

	private fun localProfile(): com.mojang.authlib.GameProfile? = class_310.method_1551().method_53462()

	/**
	 * Any value that is not a class_2960, null included, counts as no cape.
	 */
	private fun textureId(cape: Any?): class_2960? = cape as? class_2960

	/**
	 * One mod's cape handlers: a handler per player, a texture when it wears one,
	 * a label for it, and a way to go and fetch it.
	 */
	private interface ModCapes {
		fun handler(playerId: UUID): Any?
		fun texture(handler: Any): Any?
		fun label(handler: Any): String?
		fun request(profile: com.mojang.authlib.GameProfile)
	}

	/** Capes' player handlers, reached through the handler class' companion. */
	private fun capesAccess(): ModCapes {
		val player = Reflect.find("me.cael.capes.handler.PlayerHandler")
			?: error("Capes has no player handler")
		val type = Reflect.find("me.cael.capes.CapeType")
			?: error("Capes has no cape types")

		// The Kotlin companion is read from its static Companion field, and the companion methods
		// below are invoked with it as the receiver.
		val companion = player.getField("Companion").get(null)
		val instances = companion.javaClass.getMethod("getInstances")
		val load = companion.javaClass.getMethod("onLoadTexture", com.mojang.authlib.GameProfile::class.java)
		val hasCape = player.getMethod("getHasCape")
		val cape = player.getMethod("getCape")
		val capeType = player.getMethod("getCapeType")
		val stylized = type.getMethod("getStylized")

		return object : ModCapes {
			override fun handler(playerId: UUID): Any? {
				@Suppress("UNCHECKED_CAST")
				return (instances.invoke(companion) as Map<UUID, Any?>)[playerId]
			}

			// getCape is invoked only when getHasCape returns true; otherwise the handler counts
			// as having no cape.
			override fun texture(handler: Any): Any? = if (hasCape.invoke(handler) as Boolean) cape.invoke(handler) else null

			override fun label(handler: Any): String? {
				// A cape type that is not an enum gives no label. Otherwise its stylized name S
				// becomes "S cape, through Capes".
				val t = capeType.invoke(handler) as? Enum<*> ?: return null
				// MINECRAFT capes get no label.
				if (t.name == "MINECRAFT") return null
				return through(stylized.invoke(t) as String, "Capes")
			}

			override fun request(profile: com.mojang.authlib.GameProfile) {
				load.invoke(companion, profile)
			}
		}
	}

	/** Cape Provider's player handlers, reached through the handler manager of its main instance. */
	private fun capeProviderAccess(): ModCapes {
		val main = Reflect.find("net.litetex.capes.Capes")
			?: error("Cape Provider has no main class")
		val manager = Reflect.find("net.litetex.capes.handler.PlayerCapeHandlerManager")
			?: error("Cape Provider has no handler manager")
		val player = Reflect.find("net.litetex.capes.handler.PlayerCapeHandler")
			?: error("Cape Provider has no player handler")
		val source = Reflect.find("net.litetex.capes.provider.CapeProvider")
			?: error("Cape Provider has no providers")

		val instance = main.getMethod("instance")
		val active = main.getMethod("activeCapeProviders")
		val handlers = main.getMethod("playerCapeHandlerManager")
		// A declared field of the manager, not a public one.
		val instances = Reflect.declared(manager, "instances")
		val load = manager.getMethod("onLoadTexture", com.mojang.authlib.GameProfile::class.java)
		val cape = player.getMethod("getCape")
		val name = source.getMethod("name")

		return object : ModCapes {
			override fun handler(playerId: UUID): Any? {
				// instance() is static and is invoked with a null receiver. While it returns null,
				// no player has a handler.
				val mod = instance.invoke(null) ?: return null
				val manager = handlers.invoke(mod)
				@Suppress("UNCHECKED_CAST")
				return (instances.get(manager) as Map<UUID, Any?>)[playerId]
			}

			override fun texture(handler: Any): Any? = cape.invoke(handler)

			override fun label(handler: Any): String? {
				val mod = instance.invoke(null) ?: return null
				// A label is given only when exactly one provider is active. With none or several,
				// the cape can't be tied to one source, so the result is null.
				val only = (active.invoke(mod) as List<*>).singleOrNull() ?: return null
				return through(name.invoke(only) as String, "Cape Provider")
			}

			override fun request(profile: com.mojang.authlib.GameProfile) {
				// Without a main instance the fetch is skipped silently, but requested is already
				// set, so it is not retried for this player.
				val mod = instance.invoke(null) ?: return
				load.invoke(handlers.invoke(mod), profile)
			}
		}
	}

	/** Labels a cape by its source and the mod it came through. */
	fun through(source: String, mod: String): String = "$source cape, through $mod"
}
