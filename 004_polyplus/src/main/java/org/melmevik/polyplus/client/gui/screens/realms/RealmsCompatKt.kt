package org.melmevik.polyplus.client.gui.screens.realms

import java.util.UUID

import net.minecraft.class_1934
import net.minecraft.class_310
import net.minecraft.class_4325
import net.minecraft.class_4448
import net.minecraft.class_4871
import net.minecraft.class_4877
import net.minecraft.class_4881
import net.minecraft.class_4883

/** Field reads of a pending invite; missing names become empty strings. */
val class_4871.inviteId: String get() = this.field_22580
val class_4871.inviteRealm: String get() = this.field_22581 ?: ""
val class_4871.inviteOwner: String get() = this.field_22582 ?: ""
val class_4871.inviteOwnerId: UUID get() = this.field_22583
val class_4871.inviteAge: String get() = class_4448.method_25282(this.field_22584).string

/** Ids of the players listed for the realm [id]; profiles without an id are skipped. */
fun class_4881.playersIn(id: Long): List<UUID> =
	this.method_60863(id)?.mapNotNull { it.profile().id } ?: emptyList()

/** Image of the realm's active slot, if that slot has one. */
val class_4877.slotImage: String?
	get() = (this.field_22607.get(this.field_22612) as class_4883?)?.field_22643

/** Game mode label of the realm, or null for minigames and unknown game modes. */
val class_4877.gameModeLabel: String?
	get() = this.field_54808
		.takeUnless { this.method_60315() || !class_1934.method_64760(it) }
		?.let { class_4325.method_64834(it, this.field_54807).string }

/**
 * All three conditions must hold. The client check on field_22605 is reached only when both realm
 * method checks return false.
 */
val class_4877.playable: Boolean
	get() = !this.field_22608
		&& this.field_22603 == class_4877.class_4320.field_19434
		&& (this.method_54363()
		|| this.method_54364()
		|| class_310.method_1551().method_52701(this.field_22605))
