/*
 * Exposes the no-argument method m_71750474 of C_14917579 so that callers can run it directly on
 * an instance.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_14917579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(C_14917579.class)
public interface LevelChunkInvoker {

    @Invoker("m_71750474")
    void polyplus$populateHeightMapOnly();
}
