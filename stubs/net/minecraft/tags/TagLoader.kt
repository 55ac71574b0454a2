// Stand-in for Minecraft's tag loader (host class, not rebuilt): the stand-in's tags are built in
// (BlockTags), so loading from packs yields no pending tags, and the lookups are the registries' own.
package net.minecraft.tags

import net.minecraft.core.HolderLookup
import net.minecraft.core.Registry
import net.minecraft.core.RegistryAccess
import net.minecraft.server.packs.resources.MultiPackResourceManager

object TagLoader {
    @JvmStatic
    fun loadTagsForExistingRegistries(resources: MultiPackResourceManager, registries: RegistryAccess.Frozen): List<Registry.PendingTags<*>> = emptyList()

    @JvmStatic
    fun buildUpdatedLookups(registries: RegistryAccess.Frozen, tags: List<Registry.PendingTags<*>>): List<HolderLookup<*>> =
        registries.listRegistries().toList()
}
