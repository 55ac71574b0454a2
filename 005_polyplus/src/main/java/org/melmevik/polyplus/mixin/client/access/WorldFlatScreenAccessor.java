/*
 * Getters for two private fields of class_413: the class_525 it holds and the consumer that
 * accepts class_3232 settings.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Consumer;

import net.minecraft.class_3232;
import net.minecraft.class_413;
import net.minecraft.class_525;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_413.class)
public interface WorldFlatScreenAccessor {
    @Accessor("field_2422")
    class_525 polyplusParent();

    @Accessor("field_24565")
    Consumer<class_3232> polyplusApplySettings();
}
