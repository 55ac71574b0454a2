package org.melmevik.polyplus.client.emotes

import net.minecraft.unmapped.C_22168528
import org.melmevik.polyplus.client.bedrock.animation.BedrockAnimation
import org.melmevik.polyplus.client.emotes.conditions.EmoteRules
import org.melmevik.polyplus.client.emotes.effects.EmoteEffect

/** An emote: its id, animation, optional effects and conditional [rules]. */
data class Emote(
    val id: C_22168528,
    val animation: BedrockAnimation,
    val effects: List<EmoteEffect> = emptyList(),
    val rules: EmoteRules = EmoteRules.DEFAULT,
)
