package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessors for {@link net.minecraft.client.gui.screens.packs.PackSelectionModel}: its
 * wrapped repository and output handles, a writable {@code onListChanged} callback, and
 * the private {@code updateRepoSelectedList} method.
 */
@SuppressWarnings("unused")
@Mixin(PackSelectionModel.class)
public interface PackModelAccessor {
    /**
     * Both getters return the model's own handles, not copies.
     */
    @Accessor("repository")
    PackRepository polyplus$repository();

    @Accessor("output")
    Consumer<PackRepository> polyplus$output();

    @Mutable @Accessor("onListChanged")
    void polyplus$setOnListChanged(Consumer<PackSelectionModel.EntryBase> action);

    /**
     * Runs the private updateRepoSelectedList on this model.
     */
    @Invoker("updateRepoSelectedList")
    void polyplus$updateRepoSelectedList();
}
