/*
 * Reaches the Pylon mod's raw-input toggle through reflection and method handles, resolved lazily
 * on first use. If Pylon is absent, has no semantic version, is older than 0.2.6, or the lookup
 * fails, the handles stay null. In that case every accessor does nothing or reports false. Setting
 * enabled pushes the value to Pylon and persists it, and initialize reapplies a saved value.
 */
package org.melmevik.polyplus.client.features

import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.SemanticVersion

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusConfig

object PylonRawInput {
    private val LOGGER = LogManager.getLogger()
    private val MIN_VERSION = SemanticVersion.parse("0.2.6")

    /**
     * Holds the getter and setter handles bound to Pylon's singleton. A lazy null is cached too,
     * so a failed lookup is logged and attempted only once.
     */
    private val handles by lazy {
        val container = FabricLoader.getInstance().getModContainer("pylon").orElse(null)
        val version = container.takeIf {
            container != null
        }?.metadata?.version as? SemanticVersion ?: return@lazy null

        // For example, version 0.2.5 yields null here.
        if (version < MIN_VERSION) return@lazy null

        runCatching {
            val cls = Class.forName("pl.tomgirl.pylon.window.DisplaySdl")
            val instance = cls.getMethod("instance").invoke(null)
            val lookup = MethodHandles.publicLookup()
            lookup.findVirtual(cls, "isRawInput", MethodType.methodType(Boolean::class.java)).bindTo(instance) to
                lookup.findVirtual(cls, "setRawInput", MethodType.methodType(Void.TYPE, Boolean::class.java)).bindTo(instance)
        }.onFailure {
            LOGGER.warn("Pylon {} is installed but its raw input toggle could not be found", version, it)
        }.getOrNull()
    }

    @JvmStatic
    val isAvailable get() = handles != null

    /**
     * Reads the live value from Pylon, and is false when unavailable.
     */
    @JvmStatic
    var enabled: Boolean
        get() = handles?.first?.invoke() as? Boolean ?: false
        set(value) {
            // When unavailable, it returns before touching the config, so only values actually
            // sent to Pylon are saved.
            val setter = handles?.second ?: return
            setter.invoke(value)
            PolyPlusConfig.pylonRawInput = value
            PolyPlusConfig.save()
        }

    fun initialize() {
        // A null saved value leaves Pylon's own state unchanged.
        handles?.second?.invoke(PolyPlusConfig.pylonRawInput ?: return)
    }
}
