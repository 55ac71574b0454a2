@file:JvmName("RealmsCompatKt")

package org.melmevik.polyplus.client.gui.screens.realms

import java.util.UUID
import net.minecraft.class_1934
import net.minecraft.class_310
import net.minecraft.class_4448
import net.minecraft.class_4871
import net.minecraft.class_4877
import net.minecraft.class_4881

/*
 * Short names for the Realms record fields this panel reads.
 */

/** The invitation's id. */
val class_4871.inviteId: String get() = field_22580

/** The realm's name, empty if unknown. */
val class_4871.inviteRealm: String get() = field_22581 ?: ""

/** The owner's display name, empty if unknown. */
val class_4871.inviteOwner: String get() = field_22582 ?: ""

/** The owner's uuid. */
val class_4871.inviteOwnerId: UUID get() = field_22583

/** Relative age of the invite, as display text. */
val class_4871.inviteAge: String
    get() = class_4448.method_25282(field_22584).string

/** The uuids of the players in the given realm; empty if unknown. */
fun class_4881.playersIn(id: Long): List<UUID> =
    method_60863(id)?.mapNotNull { it.profile().id } ?: emptyList()

/** The active slot's image, if any. */
val class_4877.slotImage: String?
    get() = field_22607[field_22612]?.field_22643

/** The active slot's game mode name, or null when there is none to show. */
val class_4877.gameModeLabel: String?
    get() {
        // No slot at the active index means no label.
        val slot = field_22607[field_22612] ?: return null
        val mode: Int = slot.field_22640
        // Returns null when method_60315 holds, or when the mode number matches no entry. An
        // unknown number therefore never reaches method_8384.
        if (method_60315() || class_1934.entries.none { it.method_8379() == mode }) return null
        // The label text comes from the mode's display name.
        return class_1934.method_8384(mode).method_8383().string
    }

/** Whether the realm can be joined from its card. */
val class_4877.playable: Boolean
    get() = !field_22608 && field_22603 == class_4877.class_4320.field_19434 &&
        (method_54363() || method_54364() || class_310.method_1551().method_52701(field_22605))
