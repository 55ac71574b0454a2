// Intermediary name of the stand-in PoseStack (its Pose, class_4587.class_4665, is named PoseStack.Pose: Kotlin
// reaches no nested class through a typealias).
package net.minecraft

typealias class_4587 = com.mojang.blaze3d.vertex.PoseStack
