/*
 * Applies the position and angle fields of a C_94760802 to a PoseStack: two translations, then one
 * rotation.
 */
package org.melmevik.polyplus.client.render

import net.minecraft.unmapped.C_94760802
import org.joml.Quaternionf

fun C_94760802.translateAndRotate(poseStack: PoseStack) {
    poseStack.translate(this.f_45650245, this.f_31509258, this.f_92520601)
    // Dividing by 16 makes 16 units of these fields equal one PoseStack unit.
    poseStack.translate(this.f_79022849 / 16f, this.f_84162593 / 16f, this.f_99846060 / 16f)
    // The rotation step is skipped when all three angles are zero.
    if (this.f_15806199 != 0f || this.f_79014262 != 0f || this.f_52640217 != 0f) {
        val quaternion = Quaternionf().rotationZYX(this.f_52640217, this.f_79014262, this.f_15806199)
        poseStack.mulPose(quaternion)
    }
}
