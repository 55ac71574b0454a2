package org.melmevik.polyplus.client.emotes

import net.minecraft.class_2960
import org.melmevik.polyplus.client.bedrock.animation.BedrockAnimation
import org.melmevik.polyplus.client.emotes.conditions.EmoteRules
import org.melmevik.polyplus.client.emotes.effects.EmoteEffect

/**
 * An emote: a Bedrock [BedrockAnimation] plus the [effects] to layer on when it
 * plays, governed by [rules] and identified by [id].
 */
data class Emote(
    val id: net.minecraft.class_2960,
    val animation: BedrockAnimation,
    val effects: List<EmoteEffect> = emptyList(),
    val rules: EmoteRules = EmoteRules.DEFAULT,
)
