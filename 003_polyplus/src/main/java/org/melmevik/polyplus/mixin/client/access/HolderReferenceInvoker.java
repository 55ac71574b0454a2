/*
 * Mixin invoker that calls two methods of the nested class_6880.class_6883 through this interface,
 * whatever their declared access.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.Collection;

import net.minecraft.class_5321;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_6880.class_6883.class)
public interface HolderReferenceInvoker {
    @Invoker("method_45917")
    void polyplus$bindKey(class_5321<?> key);

    /**
     * The wildcard element type lets any collection through to method_40235.
     */
    @Invoker("method_40235")
    void polyplus$bindTags(Collection<?> tags);
}
