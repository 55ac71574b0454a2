package org.melmevik.polyplus.mixin.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

import org.melmevik.polyplus.client.featured.FeaturedServer;
import org.melmevik.polyplus.client.featured.FeaturedServerListAccess;
import org.melmevik.polyplus.client.featured.FeaturedServerModelsKt;
import org.melmevik.polyplus.client.featured.FeaturedServerRowRegistry;
import org.melmevik.polyplus.client.featured.FeaturedServers;
import org.melmevik.polyplus.client.featured.FeaturedServersSnapshot;
import org.melmevik.polyplus.client.featured.ServerFolders;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rows are ordered as folder headers with saved servers, the LAN header, the LAN worlds, then
 * featured rows. The 1.8.9 copy (004) answers the list's size and rows; here the rows are the
 * list's own entries, laid out again after each refresh.
 */
@Mixin(ServerSelectionList.class)
public abstract class MixinServerSelectionList extends AbstractSelectionList<ServerSelectionList.Entry> implements FeaturedServerListAccess {
	@Shadow
	@Final
	private JoinMultiplayerScreen screen;
	@Shadow
	@Final
	private List<ServerSelectionList.OnlineServerEntry> onlineServers;
	// Row shown between the saved servers and the LAN worlds.
	@Shadow
	@Final
	private ServerSelectionList.Entry lanHeader;
	@Shadow
	@Final
	private List<ServerSelectionList.Entry> networkServers;

	// Folder headers and saved servers, in display order.
	@Unique
	private final List<ServerSelectionList.Entry> polyplus$display = new ArrayList<>();
	// Promoted and sponsored rows, shown after the LAN entries.
	@Unique
	private final List<ServerSelectionList.Entry> polyplus$featured = new ArrayList<>();

	// Selection is kept by key rather than by row so it survives a rebuild.
	@Unique
	private Object polyplus$keptSelection;
	@Unique
	private boolean polyplus$keeping;

	@Inject(method = "refreshEntries", at = @At("HEAD"))
	private void polyplus$rememberSelection(CallbackInfo ci) {
		// Taken before refreshEntries runs; the rebuild at RETURN uses this key instead of whatever
		// is selected then.
		polyplus$keptSelection = polyplus$keyOf(getSelected());
		polyplus$keeping = true;
	}

	@Inject(method = "refreshEntries", at = @At("RETURN"))
	private void polyplus$appendFeaturedEntries(CallbackInfo ci) {
		polyplus$rebuildFeaturedServers();
	}

	/**
	 * Rebuilds the displayed rows: saved servers grouped into folders, then
	 * promoted and sponsored servers that are not already saved. The previous
	 * selection is looked up again by key afterwards.
	 */
	@Override
	public void polyplus$rebuildFeaturedServers() {
		// The kept key is used once, then cleared, so later rebuilds key off the current
		// selection.
		Object selection = polyplus$keeping ? polyplus$keptSelection : polyplus$keyOf(getSelected());
		polyplus$keeping = false;
		polyplus$keptSelection = null;
		polyplus$display.clear();
		polyplus$featured.clear();
		// Grouping uses each entry's address and its name, with a null name treated as "".
		List<ServerFolders.Group<ServerSelectionList.OnlineServerEntry>> groups = ServerFolders.layout(onlineServers, entry -> entry.getServerData().ip, entry -> Objects.toString(entry.getServerData().name, ""));
		for (ServerFolders.Group<ServerSelectionList.OnlineServerEntry> group : groups) {
			if (group.folder != null) polyplus$display.add(new FeaturedServerRowRegistry.FolderHeader(group.folder));
			// A collapsed folder still shows its header; only its servers are hidden.
			if (group.folder != null && ServerFolders.isCollapsed(group.folder)) continue;
			polyplus$display.addAll(group.items);
		}

		long now = System.currentTimeMillis();
		FeaturedServersSnapshot snapshot = FeaturedServers.snapshot();
		// Addresses are normalised on both sides, so a saved entry hides a featured one whenever
		// the normalised forms match.
		HashSet<String> saved = new HashSet<>();
		for (ServerSelectionList.OnlineServerEntry entry : onlineServers) saved.add(FeaturedServerModelsKt.normalizeServerAddress(entry.getServerData().ip));
		// Remote servers the player has already saved are skipped.
		for (FeaturedServer server : snapshot.featuredServers(now)) if (!saved.contains(FeaturedServerModelsKt.normalizeServerAddress(server.getAddress()))) {
			polyplus$addRemote(server, true);
		}
		// One header is added before the first sponsored row that survives; if every sponsored
		// server is saved, there is no header.
		boolean separator = false;
		for (FeaturedServer server : snapshot.sponsoredServers(now)) {
			if (saved.contains(FeaturedServerModelsKt.normalizeServerAddress(server.getAddress())))
				continue;
			if (!separator) {
				polyplus$featured.add(new FeaturedServerRowRegistry.Header());
				separator = true;
			}
			polyplus$addRemote(server, false);
		}

		clearEntries();
		polyplus$display.forEach(this::addEntry);
		addEntry(lanHeader);
		networkServers.forEach(this::addEntry);
		polyplus$featured.forEach(this::addEntry);
		// A key that no longer matches selects nothing.
		setSelected(polyplus$entryOf(selection));
	}

	@Unique
	private void polyplus$addRemote(FeaturedServer server, boolean promoted) {
		ServerSelectionList.OnlineServerEntry visual = new ServerSelectionList.OnlineServerEntry(screen, new ServerData(server.getName(), server.getAddress(), ServerData.Type.OTHER));
		FeaturedServerRowRegistry.register(visual, server, promoted);
		polyplus$featured.add(visual);
	}

	// Keys by content where possible so the key survives a rebuild that
	// shifts rows; promoted and sponsored rows key by normalized address.
	@Unique
	private Object polyplus$keyOf(ServerSelectionList.Entry entry) {
		if (entry == null) return null;
		if (entry instanceof FeaturedServerRowRegistry.FolderHeader header) return "folder:" + header.folder();
		if (entry instanceof ServerSelectionList.OnlineServerEntry widget) {
			FeaturedServerRowRegistry.Row row = FeaturedServerRowRegistry.get(widget);
			// Saved servers outside the registry are keyed by their server object, so matching
			// relies on that object's equality.
			if (row == null) return widget.getServerData();
			return (row.promoted() ? "promoted:" : "sponsored:") + FeaturedServerModelsKt.normalizeServerAddress(widget.getServerData().ip);
		}
		// The LAN header, the LAN worlds and the sponsored header are keyed by their offset past
		// the display rows, so the LAN header is 0.
		return children().indexOf(entry) - polyplus$display.size();
	}

	@Unique
	private ServerSelectionList.Entry polyplus$entryOf(Object key) {
		if (key == null) return null;
		// A linear scan that calls keyOf on each row; the first match wins.
		for (ServerSelectionList.Entry entry : children()) if (Objects.equals(key, polyplus$keyOf(entry))) return entry;
		return null;
	}

	@Override
	public void polyplus$saveFeaturedServer(FeaturedServerRowRegistry.Row row, int position) {
		ServerList servers = screen.getServers();
		String target = FeaturedServerModelsKt.normalizeServerAddress(row.server().getAddress());
		// Matches by normalised address, so an address already saved is reused rather than added
		// twice.
		int existing = -1;
		for (int index = 0; index < servers.size(); index++) {
			if (FeaturedServerModelsKt.normalizeServerAddress(servers.get(index).ip).equals(target)) {
				existing = index;
				break;
			}
		}
		if (existing < 0) {
			servers.add(new ServerData(row.server().getName(), row.server().getAddress(), ServerData.Type.OTHER));
			// New entries are appended, then walked from the last slot down to position, one step
			// per pass.
			existing = servers.size() - 1;
			for (; existing > Math.max(position, 0); existing--) servers.swap(existing, existing - 1);
			// Only called when an entry was added.
			servers.save();
		}
		// Refresh the list, then select the saved entry, expanding its folder if it is collapsed.
		((ServerSelectionList) (Object) this).updateOnlineServers(servers);
		ServerData saved = servers.get(existing);
		ServerSelectionList.Entry entry = polyplus$entryOf(saved);
		String folder = ServerFolders.folderOf(saved.ip);
		// No row with a collapsed folder means the entry is hidden, so the folder is expanded and
		// the rows rebuilt before looking again.
		if (entry == null && folder != null && ServerFolders.isCollapsed(folder)) {
			ServerFolders.toggle(folder);
			polyplus$rebuildFeaturedServers();
			entry = polyplus$entryOf(saved);
		}
		setSelected(entry);
	}

	/**
	 * Moves the saved server of entry to the stored place of server (the neighbour it passes), so
	 * a move goes by the rows shown rather than by stored indices.
	 */
	@Override
	public void polyplus$moveSavedRow(ServerSelectionList.OnlineServerEntry entry, ServerData server) {
		// Only stored servers move, and only under the custom sort.
		if (FeaturedServerRowRegistry.get(entry) != null || ServerFolders.sort() != ServerFolders.Sort.CUSTOM) return;
		ServerList servers = screen.getServers();
		int from = -1;
		int to = -1;
		// Identity lookups: the rows hold the list's own server objects.
		for (int index = 0; index < servers.size(); index++) {
			if (servers.get(index) == entry.getServerData()) from = index;
			if (servers.get(index) == server) to = index;
		}
		if (from < 0 || to < 0) return;
		servers.swap(from, to);
		servers.save();
		// The selection is kept by its server across the refresh.
		((ServerSelectionList) (Object) this).updateOnlineServers(servers);
	}
}
