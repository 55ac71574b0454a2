package org.melmevik.polyplus.client.gui.screens.realms

import java.util.UUID
import net.minecraft.class_11306
import net.minecraft.class_1934
import net.minecraft.class_4325
import net.minecraft.class_4448
import net.minecraft.class_4871
import net.minecraft.class_4877
import net.minecraft.class_4881

/**
 * Kotlin-friendly views over vanilla's Realms types, held in one place alongside [RealmsCompat].
 */

// --- class_4871 (realm invite) ---

val class_4871.inviteId: String get() = `comp_4999`()

val class_4871.inviteRealm: String get() = `comp_5000`()

val class_4871.inviteOwner: String get() = `comp_5001`()

val class_4871.inviteOwnerId: UUID get() = `comp_5002`()

/**
 * Turned into a plain String on every read; the vanilla text object is not kept.
 */
val class_4871.inviteAge: String get() = class_4448.`method_25282`(`comp_5003`()).string

// --- class_4881 (realm content) ---

/** The ids of a realm's players — empty when vanilla has none for it. */
fun class_4881.playersIn(id: Long): List<UUID> = `method_60863`(id)?.map { it.`method_73313`().id() }.orEmpty()

// --- class_4877 (realm summary) ---

/** The active slot's image, if it has one. */
val class_4877.slotImage: String?
    get() = (field_22607[field_22612] as class_11306?)?.`field_60206`?.`field_22643`

/** The realm's game-mode label, null unless vanilla would show one. */
val class_4877.gameModeLabel: String?
    get() {
        // Null when method_60315() holds or class_1934 rejects the mode.
        val mode = field_54808
            .takeUnless { `method_60315`() || !class_1934.`method_64760`(it) } ?: return null
        // The label combines the mode with field_54807.
        return class_4325.`method_64834`(mode, field_54807).string
    }

/**
 * Delegates to vanilla, so it matches vanilla's own playability check.
 */
val class_4877.playable: Boolean get() = `method_71972`()
