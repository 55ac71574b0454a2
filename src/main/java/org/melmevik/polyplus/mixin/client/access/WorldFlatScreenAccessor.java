/*
 * Getters for two private fields of class_413: the class_525 it holds and the consumer that
 * accepts class_3232 settings.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.CreateFlatWorldScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreateFlatWorldScreen.class)
public interface WorldFlatScreenAccessor {
    @Accessor("field_2422")
    CreateWorldScreen polyplusParent();

    @Accessor("field_24565")
    Consumer<FlatLevelGeneratorSettings> polyplusApplySettings();
}
