/*
 * Mixin accessor on class_5369: callers cast an instance to this interface to read its class_3283
 * and Consumer fields, replace its Runnable callback, and call method_49627 directly; @Mutable
 * lets that setter write the field even if it is final.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Consumer;

import net.minecraft.class_3283;
import net.minecraft.class_5369;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_5369.class)
public interface PackModelAccessor {
    // field_25626: repository
    @Accessor("field_25626")
    class_3283 polyplus$repository();

    // field_25459: output
    @Accessor("field_25459")
    Consumer<class_3283> polyplus$output();

    // field_25458: onListChanged
    @Mutable
    @Accessor("field_25458")
    void polyplus$setOnListChanged(Runnable runnable);

    // method_49627: updateRepoSelectedList
    @Invoker("method_49627")
    void polyplus$updateRepoSelectedList();
}
