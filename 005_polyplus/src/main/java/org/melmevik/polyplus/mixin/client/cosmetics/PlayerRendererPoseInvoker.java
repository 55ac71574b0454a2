/*
 * Lets other code call C_34859172's m_21812092 with a C_23527099 value by casting an instance to
 * this interface.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_34859172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(C_34859172.class)
public interface PlayerRendererPoseInvoker {

    @Invoker("m_21812092")
    void polyplus$setModelStatus(C_23527099 modelStatus);
}
