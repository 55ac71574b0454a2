/*
 * Reads and writes a static boolean on OneConfigConfig through reflection, preloading the config's
 * tree before each access and saving the instance after a write; every failure is swallowed, so
 * callers see false or no change.
 */
package org.melmevik.polyplus.client.gui

import java.lang.reflect.Field

import org.melmevik.oneconfig.internal.OneConfigConfig

/**
 * OneConfig's `hudFirst` setting, read through reflection so a OneConfig without the field still
 * loads: the setting is then reported as unsupported and reads as false.
 */
private object HudFirst {
    private val field: Field? = try {
        OneConfigConfig::class.java.getField("hudFirst")
    } catch (_: Throwable) {
        null
    }

    /** Whether this OneConfig carries the setting at all. */
    val supported: Boolean get() = field != null

    fun get(): Boolean = try {
        loaded()
        field?.getBoolean(null) ?: false
    } catch (_: Throwable) {
        false
    }

    fun set(value: Boolean) {
        // Without the field this returns at once; a failed write or save is dropped silently, so a
        // caller cannot tell it apart from success.
        val f = field ?: return
        try {
            loaded()
            f.setBoolean(null, value)
            OneConfigConfig.INSTANCE?.save()
        } catch (_: Throwable) {
        }
    }

    /**
     * Preloads the config before touching the field, since OneConfig builds its config data tree
     * lazily.
     */
    private fun loaded() {
        val config = OneConfigConfig.INSTANCE ?: return
        if (config.tree == null) config.preload()
    }
}
