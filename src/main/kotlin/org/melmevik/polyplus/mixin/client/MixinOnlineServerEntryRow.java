package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.MouseButtonEvent;

import org.melmevik.polyplus.client.featured.FeaturedCampaign;
import org.melmevik.polyplus.client.featured.FeaturedServerEntryAccess;
import org.melmevik.polyplus.client.featured.FeaturedServerListAccess;
import org.melmevik.polyplus.client.featured.FeaturedServerRowRegistry;
import org.melmevik.polyplus.client.featured.FeaturedServerVanillaRenderer;
import org.melmevik.polyplus.client.featured.FeaturedServers;
import org.melmevik.polyplus.mixin.client.access.JoinMultiplayerScreenAccessor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds, on a server list entry, the featured row it shows (none for the player's saved servers);
 * renders featured rows through {@link FeaturedServerVanillaRenderer} and handles their dismiss and
 * save clicks (the modern copy of 004's 1.8.9 MixinOnlineServerEntry), and moves saved rows by the
 * rows shown.
 */
@Mixin(ServerSelectionList.OnlineServerEntry.class)
public abstract class MixinOnlineServerEntryRow extends ServerSelectionList.Entry implements FeaturedServerEntryAccess {
	@Shadow
	@Final
	private JoinMultiplayerScreen screen;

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

	@Inject(method = "extractContent", at = @At("HEAD"))
	private void polyplus$beforeRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick, CallbackInfo ci) {
		// Entries missing from the registry are plain vanilla rows and render unchanged.
		if (polyplus$featuredRow != null) FeaturedServerVanillaRenderer.before(graphics, polyplus$featuredRow, getX(), getY(), getWidth(), getHeight());
	}

	@Inject(method = "extractContent", at = @At("RETURN"))
	private void polyplus$afterRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick, CallbackInfo ci) {
		if (polyplus$featuredRow != null) FeaturedServerVanillaRenderer.after(graphics, polyplus$featuredRow, mouseX, mouseY);
	}

	@Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
	private void polyplus$mouseClicked(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
		final FeaturedServerRowRegistry.Row row = polyplus$featuredRow;
		if (row == null) return;
		final FeaturedServerListAccess list = (FeaturedServerListAccess) ((JoinMultiplayerScreenAccessor) screen).polyplus$serverSelectionList();

		// Checked before the save zone, so a dismiss hit never also saves.
		if (row.dismissHit((int) event.x(), (int) event.y())) {
			final FeaturedCampaign featured = row.server().getFeatured();
			// A promoted listing is dismissed by its address, a sponsored one by its campaign.
			if (row.promoted()) {
				FeaturedServers.dismissMultiplayerByAddress(row.server().getAddress());
			} else if (featured != null) {
				FeaturedServers.dismissMultiplayer(featured.getCampaignId());
			}
			list.polyplus$rebuildFeaturedServers();
			cir.setReturnValue(true);
			return;
		}

		// a click between x 16 and 32 inside the row saves the featured server (promoted ones at
		// the top of the saved list) and joins it
		final double relativeX = event.x() - getX();
		if (relativeX > 16 && relativeX < 32) {
			list.polyplus$saveFeaturedServer(row, row.promoted() ? 0 : screen.getServers().size());
			screen.joinSelectedServer();
			cir.setReturnValue(true);
		}
	}

	// The game swaps stored indices by the rows' indices; with folder headers and featured rows
	// among the rows, the saved server moves past the saved row shown next to it instead.
	@Inject(method = "swap", at = @At("HEAD"), cancellable = true)
	private void polyplus$moveShownRow(int from, int to, CallbackInfo ci) {
		ci.cancel();
		final ServerSelectionList list = ((JoinMultiplayerScreenAccessor) screen).polyplus$serverSelectionList();
		// A header or a featured row next to it is no saved server to pass.
		if (list.children().get(to) instanceof ServerSelectionList.OnlineServerEntry next && FeaturedServerRowRegistry.get(next) == null) {
			((FeaturedServerListAccess) list).polyplus$moveSavedRow((ServerSelectionList.OnlineServerEntry) (Object) this, next.getServerData());
		}
	}
}
