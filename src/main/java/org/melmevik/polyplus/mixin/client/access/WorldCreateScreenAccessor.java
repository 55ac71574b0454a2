/*
 * Reads whether a CreateWorldScreen is marked as recreated, and invokes its private create action
 * and the methods that open its data pack and experiments screens.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.world.level.WorldDataConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link CreateWorldScreen}'s recreated flag and its create, data pack and experiments actions.
 */
@Mixin(CreateWorldScreen.class)
public interface WorldCreateScreenAccessor {
    @Accessor("recreated")
    boolean polyplusRecreated();

    /**
     * Runs the screen's own create handler, which takes no arguments.
     */
    @Invoker("onCreate")
    void polyplusOnCreate();

    /**
     * Both screen openers take the WorldDataConfiguration to start from, and the caller supplies
     * it.
     */
    @Invoker("openDataPackSelectionScreen")
    void polyplusOpenDataPacks(WorldDataConfiguration config);

    @Invoker("openExperimentsScreen")
    void polyplusOpenExperiments(WorldDataConfiguration config);
}
