// Stand-in for Minecraft's registry-aware data format (host class, not rebuilt): another format's ops
// together with the registries that names in the data are looked up in.
package net.minecraft.resources

import com.mojang.serialization.DynamicOps
import net.minecraft.core.HolderLookup

class RegistryOps<T>(private val delegate: DynamicOps<T>, val lookupProvider: HolderLookup.Provider) : DynamicOps<T> by delegate
