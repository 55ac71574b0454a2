/*
 * Returns the list held in field f_43174688 of C_64800512; the accessor hands back the field's own
 * object, so changes to it reach the target.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.List;

import net.minecraft.unmapped.C_37221331;
import net.minecraft.unmapped.C_64800512;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_64800512.class)
public interface PostChainAccessor {

    // the chain's ordered pass list
    @Accessor("f_43174688")
    List<C_37221331> polyplus$passes();
}
