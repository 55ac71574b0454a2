package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.melmevik.polyplus.client.featured.FeaturedServerEntryAccess;
import org.melmevik.polyplus.client.featured.FeaturedServerRowRegistry;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Holds, on a server list entry, the featured row it shows (none for the player's saved servers). */
@Mixin(ServerSelectionList.OnlineServerEntry.class)
public abstract class MixinOnlineServerEntryRow implements FeaturedServerEntryAccess {
	@Unique
	private FeaturedServerRowRegistry.Row polyplus$featuredRow;

	@Override
	public FeaturedServerRowRegistry.Row polyplus$featuredRow() {
		return polyplus$featuredRow;
	}

	@Override
	public void polyplus$setFeaturedRow(FeaturedServerRowRegistry.Row row) {
		polyplus$featuredRow = row;
	}
}
