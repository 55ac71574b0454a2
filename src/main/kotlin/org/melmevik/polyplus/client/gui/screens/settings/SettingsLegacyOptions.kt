/*
 * Adapts the client's legacy options object into SettingRow lists for the settings screens,
 * reading values from mc.f_58088711 and writing changes back through it. row picks a slider,
 * toggle or choice control per option, and choice rows take their labels and current index from
 * choiceState. Sound, skin-part and language helpers build or apply their rows directly. Nothing
 * is cached: each getter reads the live client, so a row shows the values current when it was
 * built.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_28706180
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_42934102
import net.minecraft.unmapped.C_43718703
import net.minecraft.unmapped.C_51094326
import net.minecraft.unmapped.C_92207510
import net.minecraft.unmapped.C_88812351

object SettingsLegacyOptions {
    /**
     * These are getters, so each use fetches the client afresh instead of keeping a stored
     * reference.
     */
    private val mc get() = Minecraft.m_20213497()
    private val options get() = mc.f_58088711

    /** Translated string for the given key. */
    fun text(key: String): String = C_38554624.m_54126296(key)

    /**
     * Toggle, range and choice setters never call this, so callers must call it to persist those
     * changes; skin rows and applyLanguage call the same method themselves.
     */
    fun save() = options.m_18664673()

    /** Builds rows, skipping options that have no supported control. */
    fun rows(vararg list: C_92207510): List<SettingRow> = list.mapNotNull(::row)

    /** Row for a single option — see [rows]. Returns null if the option has no supported control. */
    fun row(option: C_92207510, wide: Boolean = false, enabled: Boolean = true): SettingRow? {
        val key = option.m_41044447()
        // Order matters: an option reporting both checks true becomes a range. Anything else goes
        // to choice, which returns null for options that choiceState does not list, and that drops
        // the row.
        val kind = when {
            option.m_50769757() -> range(option)
            option.m_77391821() -> toggle(option)
            else -> choice(option)
        } ?: return null
        return SettingRow(key, text(key), null, kind, enabled, wide)
    }

    /**
     * One continuous slider (step 0) per C_28706180 entry; set clamps, so a drag to 1.2 stores
     * 1.0. Only f_07609830 is marked wide.
     */
    fun soundRows(): List<SettingRow> = C_28706180.values().map { category ->
        val key = "soundCategory.${category.m_36902584()}"
        SettingRow(
            key,
            text(key),
            null,
            SettingKind.Range(
                value = options.m_19614245(category),
                range = 0f..1f,
                step = 0f,
                live = true,
                text = ::percentOrOff,
                set = { options.m_81604679(category, it.coerceIn(0f, 1f)) },
            ),
            wide = category === C_28706180.f_07609830,
        )
    }

    /**
     * Unlike the other rows, each toggle saves straight after updating its part.
     */
    fun skinRows(): List<SettingRow> = C_88812351.values().map { part ->
        SettingRow("part-${part.m_50227467()}", part.m_64966257().m_30058393(), null, kind = SettingKind.Toggle(
            on = part in options.m_04492500(),
            set = {
                options.m_65571846(part, it)
                options.m_18664673()
            },
        ))
    }

    fun currentLanguage(): String = mc.m_38958848().m_84254318().m_88805198()

    fun languages(): List<LanguageEntry> = mc.m_38958848().m_51348043()
        .map { LanguageEntry(it.m_88805198(), "$it", "$it".lowercase()) }

    fun applyLanguage(code: String) {
        val manager = mc.m_38958848()
        // Picking the active language or an unknown code returns before anything is changed or
        // saved.
        if (code == manager.m_84254318().m_88805198()) return
        val language = manager.m_51348043().firstOrNull { it.m_88805198() == code } ?: return
        manager.m_97419433(language)
        options.f_30640995 = code
        // Runs only after the manager and options.f_30640995 hold the new language; f_21497584
        // then gets two flags from the manager before saving.
        mc.m_16950819()
        mc.f_21497584.m_00844622(manager.m_91038460() || options.f_57743530)
        mc.f_21497584.m_44969130(manager.m_41357353())
        options.m_18664673()
    }

    /**
     * runCatching turns any failure while reading the language into false; "en_us" gives true,
     * "de_de" false.
     */
    fun isEnglish(): Boolean = runCatching { currentLanguage().lowercase() }.getOrNull()?.startsWith("en_") == true

    private fun toggle(option: C_92207510) = SettingKind.Toggle(
        on = options.m_61092634(option),
        set = {
            if (options.m_61092634(option) != it) {
                // Cycling a boolean option once flips it
                options.m_71501666(option, 1)
            }
        },
    )

    /**
     * min and max come from m_40677516 at 0 and 1. The shown value is clamped into them, and set
     * passes the slider value through m_91477953 before storing it. Only f_92105073 is not live.
     */
    private fun range(option: C_92207510): SettingKind {
        val min = option.m_40677516(0f)
        val max = option.m_40677516(1f)
        return SettingKind.Range(
            value = options.m_10524145(option).coerceIn(min, max),
            range = min..max,
            step = steps[option] ?: 0f,
            live = option !== C_92207510.f_92105073,
            text = { valueText(option, it) },
            set = { options.m_87206674(option, option.m_91477953(it)) },
        )
    }

    private fun choice(option: C_92207510): SettingKind? {
        // current is only a fallback for select, which re-reads the state so a change made
        // elsewhere since the row was built is counted.
        val (items, current) = choiceState(option) ?: return null
        return SettingKind.Choice(
            options = items,
            selected = current,
            select = {
                val now = choiceState(option)?.second ?: current
                val steps = (it - now).mod(items.size)
                if (steps != 0) {
                    // Options only cycle forward, so step ahead by the wrapped distance
                    options.m_71501666(option, steps)
                    if (option === C_92207510.f_98876650) {
                        // Re-initialise the open screen for the new scaled size
                        val window = C_43718703(mc)
                        mc.f_70816363?.m_55923303(mc, window.m_39119333(), window.m_16103615())
                    }
                }
            },
        )
    }

    private fun choiceState(option: C_92207510): Pair<List<String>, Int>? {
        val o = options
        val (keys, index) = when (option) {
            C_92207510.f_98876650 -> keys("options.guiScale.auto", "options.guiScale.small", "options.guiScale.normal", "options.guiScale.large") to o.f_16434998
            C_92207510.f_46053424 -> keys("options.particles.all", "options.particles.decreased", "options.particles.minimal") to o.f_02308280
            C_92207510.f_29288621 -> keys("options.ao.off", "options.ao.min", "options.ao.max") to o.f_27112824
            C_92207510.f_81383223 -> keys("options.off", "options.graphics.fast", "options.graphics.fancy") to o.f_03019041
            C_92207510.f_51881161 -> keys("options.graphics.fast", "options.graphics.fancy") to (if (o.f_76039125) 1 else 0)
            // Sorting by m_00778552 makes list positions match the index read from f_29432737.
            C_92207510.f_09661583 -> C_42934102.values().sortedBy { it.m_00778552() }.map { text(it.m_20359656()) } to o.f_29432737.m_00778552()
            else -> return null
        }
        // Clamping keeps the index inside the labels; a stored 5 with three labels becomes 2.
        return keys to index.coerceIn(0, keys.lastIndex)
    }

    private fun keys(vararg keys: String) = keys.map(::text)

    /**
     * toInt truncates, so 0.999 shows 99%; 0 or below shows the off label.
     */
    internal fun percentOrOff(value: Float) = if (value <= 0f) text("options.off") else "${(value * 100).toInt()}%"

    private fun valueText(option: C_92207510, value: Float): String = when (option) {
        // Scaled by 200, so 0.5 shows 100%; the two ends show labels.
        C_92207510.f_89654893 -> when {
            value <= 0f -> text("options.sensitivity.min")
            value >= 1f -> text("options.sensitivity.max")
            else -> "${(value * 200).toInt()}%"
        }
        C_92207510.f_03048628 -> when (value.roundToInt()) {
            70 -> text("options.fov.min")
            110 -> text("options.fov.max")
            else -> value.roundToInt().toString()
        }
        // Values at or above m_82024153() show the max label; others show rounded fps.
        C_92207510.f_94800606 -> if (value >= option.m_82024153()) text("options.framerateLimit.max") else "${value.roundToInt()} fps"
        C_92207510.f_54848965 -> when {
            value <= 0f -> text("options.gamma.min")
            value >= 1f -> text("options.gamma.max")
            else -> "+${(value * 100).toInt()}%"
        }
        // Maps 0..1 onto 10..100%; 0.5 gives 55%.
        C_92207510.f_41694255 -> "${(value * 90 + 10).toInt()}%"
        C_92207510.f_56804239, C_92207510.f_40247870 -> "${C_51094326.m_58267544(value)}px"
        C_92207510.f_60600949 -> "${C_51094326.m_36950039(value)}px"
        C_92207510.f_03132100 -> "${value.roundToInt()} chunks"
        C_92207510.f_92105073 -> if (value.roundToInt() == 0) text("options.off") else value.roundToInt().toString()
        else -> percentOrOff(value)
    }

    // Slider step sizes; options not listed here use a continuous slider (step 0)
    private val steps = mapOf(C_92207510.f_03048628 to 1f, C_92207510.f_03132100 to 1f, C_92207510.f_94800606 to 10f, C_92207510.f_92105073 to 1f)
}
