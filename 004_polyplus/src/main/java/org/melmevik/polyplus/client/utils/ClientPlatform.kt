package org.melmevik.polyplus.client.utils

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_85740840
import org.joml.Quaternionf
import org.melmevik.polyplus.client.render.PoseStack

// Readable wrappers around Minecraft's intermediary-named methods.
internal fun Minecraft.isSameThread() = m_33616981()
/**
 * Wrapped in a lambda so a Kotlin function type fits the callback parameter m_78135006 takes.
 */
internal fun Minecraft.execute(task: () -> Unit) = m_78135006 { task() }
internal fun Minecraft.setScreen(screen: C_85740840): Unit = m_52715402(screen)

/** Rotate the current pose by [rotation]. */
fun PoseStack.rotateBy(rotation: Quaternionf) = mulPose(rotation)
