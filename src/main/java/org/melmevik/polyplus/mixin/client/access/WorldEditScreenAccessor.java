/*
 * Reads an EditWorldScreen's callback, its level storage access and its name EditBox, and invokes
 * its private rename action.
 */
package org.melmevik.polyplus.mixin.client.access;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@link EditWorldScreen}'s callback, level access, name field and rename action. */
@Mixin(EditWorldScreen.class)
public interface WorldEditScreenAccessor {
    @Accessor("callback")
    BooleanConsumer polyplusCallback();

    @Accessor("levelAccess")
    LevelStorageSource.LevelStorageAccess polyplusLevelAccess();

    @Accessor("nameEdit")
    EditBox polyplusNameEdit();

    /**
     * The new name is passed in directly, so a caller can rename the world without first writing
     * into the name field.
     */
    @Invoker("onRename")
    void polyplusOnRename(String name);
}
