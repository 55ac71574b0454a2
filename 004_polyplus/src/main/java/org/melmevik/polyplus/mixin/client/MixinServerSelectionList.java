/*
 * Takes over the row model of the server list C_11317765: entry count and lookup come from four
 * segments in order, namely polyplus$display, the single f_38737470 row, the f_68679709 entries
 * and polyplus$featured. Each refresh through m_79942674 records the selected row's key before
 * vanilla runs. Once it returns, the segments are rebuilt and the row with that key is selected
 * again. polyplus$saveFeaturedServer copies a featured row into the saved list, refreshes, and
 * selects it.
 */
package org.melmevik.polyplus.mixin.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.unmapped.C_11317765;
import net.minecraft.unmapped.C_16782368;
import net.minecraft.unmapped.C_20444150;
import net.minecraft.unmapped.C_57884255;
import net.minecraft.unmapped.C_84978437;
import net.minecraft.unmapped.C_90932323;
import net.minecraft.unmapped.C_91543234;

import org.melmevik.polyplus.client.featured.FeaturedServer;
import org.melmevik.polyplus.client.featured.FeaturedServerListAccess;
import org.melmevik.polyplus.client.featured.FeaturedServerModelsKt;
import org.melmevik.polyplus.client.featured.FeaturedServerRowRegistry;
import org.melmevik.polyplus.client.featured.FeaturedServers;
import org.melmevik.polyplus.client.featured.FeaturedServersSnapshot;
import org.melmevik.polyplus.client.featured.ServerFolders;
import org.melmevik.polyplus.mixin.client.access.OnlineServerEntryInvoker;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(C_11317765.class)
public abstract class MixinServerSelectionList implements FeaturedServerListAccess {
	/**
	 * Supplies the saved server list through m_92705736 and receives the final selection through
	 * m_30754230; it is also passed to every created row.
	 */
	@Shadow
	@Final
	private C_84978437 f_34870526;
	@Shadow
	@Final
	private List<C_20444150> f_59814912;
	@Shadow
	@Final
	private List<C_16782368> f_68679709;
	// Row shown between the saved servers and the LAN entries.
	@Shadow
	@Final
	private C_90932323.C_14718929 f_38737470;
	@Shadow
	private int f_71055592;

	// Folder headers and saved servers, in display order.
	@Unique
	private final List<C_90932323.C_14718929> polyplus$display = new ArrayList<>();
	// Promoted and sponsored rows, shown after the LAN entries.
	@Unique
	private final List<C_90932323.C_14718929> polyplus$featured = new ArrayList<>();
	// Folder names in display order.
	@Unique
	private final List<String> polyplus$folders = new ArrayList<>();

	// Selection is kept by key rather than by index so it survives a rebuild.
	@Unique
	private Object polyplus$keptSelection;
	/**
	 * True from the head of m_79942674 until the rebuild, so the rebuild uses the key taken before
	 * vanilla refilled its lists.
	 */
	@Unique
	private boolean polyplus$keeping;

	@Inject(method = "m_79942674", at = @At("HEAD"))
	private void polyplus$rememberSelection(C_57884255 servers, CallbackInfo ci) {
		polyplus$keptSelection = polyplus$keyOf(f_71055592);
		polyplus$keeping = true;
	}

	@Inject(method = "m_79942674", at = @At("RETURN"))
	private void polyplus$appendFeaturedEntries(C_57884255 servers, CallbackInfo ci) {
		polyplus$rebuildFeaturedServers();
	}

	/**
	 * Both lookups are replaced outright, so count and entryAt must agree on the same segments or
	 * rows would come back null.
	 */
	@Inject(method = "m_87897431", at = @At("HEAD"), cancellable = true)
	private void polyplus$countEntries(CallbackInfoReturnable<Integer> cir) {
		cir.setReturnValue(polyplus$count());
	}

	@Inject(method = "m_35436980", at = @At("HEAD"), cancellable = true)
	private void polyplus$displayEntry(int index, CallbackInfoReturnable<C_90932323.C_14718929> cir) {
		cir.setReturnValue(polyplus$entryAt(index));
	}

	@Override
	public List<String> polyplus$folders() {
		return polyplus$folders;
	}

	/**
	 * Rebuilds the displayed rows: saved servers grouped into folders, then
	 * promoted and sponsored servers that are not already saved. The previous
	 * selection is looked up again by key afterwards.
	 */
	@Override
	public void polyplus$rebuildFeaturedServers() {
		C_11317765 self = (C_11317765) (Object) this;
		// When called directly rather than through m_79942674, the key comes from the current
		// index instead.
		Object selection = polyplus$keeping ? polyplus$keptSelection : polyplus$keyOf(f_71055592);
		polyplus$keeping = false;
		polyplus$keptSelection = null;
		FeaturedServerRowRegistry.release(self);
		polyplus$display.clear();
		polyplus$featured.clear();
		polyplus$folders.clear();
		List<ServerFolders.Group<C_20444150>> groups = ServerFolders.layout(f_59814912, entry -> entry.m_00596203().f_01631523, entry -> Objects.toString(entry.m_00596203().f_20279990, ""));
		for (ServerFolders.Group<C_20444150> group : groups) {
			if (group.folder != null) {
				polyplus$folders.add(group.folder);
				// A folder's header is added even when the folder is collapsed; only its items are
				// left out below.
				polyplus$display.add(new FeaturedServerRowRegistry.FolderHeader(self, f_34870526, group.folder));
			}
			if (group.folder != null && ServerFolders.isCollapsed(group.folder)) continue;
			polyplus$display.addAll(group.items);
		}

		long now = System.currentTimeMillis();
		FeaturedServersSnapshot snapshot = FeaturedServers.snapshot();
		HashSet<String> saved = new HashSet<>();
		for (C_20444150 entry : f_59814912) saved.add(FeaturedServerModelsKt.normalizeServerAddress(entry.m_00596203().f_01631523));
		// Remote servers the player has already saved are skipped.
		for (FeaturedServer server : snapshot.featuredServers(now)) if (!saved.contains(FeaturedServerModelsKt.normalizeServerAddress(server.getAddress()))) {
			polyplus$addRemote(server, true);
		}
		// The sponsored header goes in once, before the first sponsored server that is not already
		// saved; if every one is saved or the list is empty, no header appears.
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
		// An unmatched or null key gives -1, which is passed on as the selection.
		self.m_57685626(polyplus$indexOf(selection));
	}

	@Unique
	private void polyplus$addRemote(FeaturedServer server, boolean promoted) {
		C_91543234 data = new C_91543234(server.getName(), server.getAddress(), false);
		C_20444150 visual = OnlineServerEntryInvoker.polyplus$create(f_34870526, data);
		FeaturedServerRowRegistry.register(visual, (C_11317765) (Object) this, f_34870526, data, server, promoted);
		polyplus$featured.add(visual);
	}

	@Unique
	private int polyplus$count() {
		// The 1 is the fixed f_38737470 row. With 3 display rows, 2 f_68679709 entries and 4
		// featured rows the count is 10: 0 to 2 display, 3 the fixed row, 4 and 5 the middle
		// entries, 6 to 9 featured.
		return polyplus$display.size() + 1 + f_68679709.size() + polyplus$featured.size();
	}

	@Unique
	private C_90932323.C_14718929 polyplus$entryAt(int index) {
		if (index < 0) return null;
		if (index < polyplus$display.size()) return polyplus$display.get(index);
		index -= polyplus$display.size();
		if (index == 0) return f_38737470;
		index--;
		if (index < f_68679709.size()) return f_68679709.get(index);
		index -= f_68679709.size();
		return index < polyplus$featured.size() ? polyplus$featured.get(index) : null;
	}

	// Keys by content where possible so the key survives a rebuild that
	// shifts indices; promoted and sponsored rows key by normalized address.
	@Unique
	private Object polyplus$keyOf(int index) {
		C_90932323.C_14718929 entry = polyplus$entryAt(index);
		if (entry == null) return null;
		if (entry instanceof FeaturedServerRowRegistry.FolderHeader header) return "folder:" + header.folder();
		if (entry instanceof C_20444150 widget) {
			FeaturedServerRowRegistry.Row row = FeaturedServerRowRegistry.get(widget);
			// Saved rows without a registry record are keyed by their m_00596203 object, so
			// matching depends on that object's equals.
			if (row == null) return widget.m_00596203();
			return (row.promoted() ? "promoted:" : "sponsored:") + FeaturedServerModelsKt.normalizeServerAddress(row.data().f_01631523);
		}
		// The fixed row, f_68679709 entries and the sponsored Header fall back to an offset from
		// the end of the display segment, e.g. 0 for the fixed row and 1 for the entry after it.
		return index - polyplus$display.size();
	}

	@Unique
	private int polyplus$indexOf(Object key) {
		if (key == null) return -1;
		int count = polyplus$count();
		for (int i = 0; i < count; i++) if (Objects.equals(key, polyplus$keyOf(i))) return i;
		return -1;
	}

	@Override
	public void polyplus$saveFeaturedServer(FeaturedServerRowRegistry.Row row) {
		C_57884255 servers = f_34870526.m_92705736();
		String target = FeaturedServerModelsKt.normalizeServerAddress(row.data().f_01631523);
		int existing = -1;
		for (int index = 0; index < servers.m_39715249(); index++) {
			// The first saved server whose normalized address matches is reused, so saving the
			// same address twice adds nothing.
			if (FeaturedServerModelsKt.normalizeServerAddress(servers.m_74634226(index).f_01631523).equals(target)) {
				existing = index;
				break;
			}
		}
		if (existing < 0) {
			// Promoted servers are moved to the top of the saved list;
			// others stay appended at the end.
			servers.m_09560277(new C_91543234(row.data().f_20279990, row.data().f_01631523, false));
			existing = servers.m_39715249() - 1;
			if (row.promoted()) {
				// The loop calls m_88851313 on each adjacent pair from the end down to index 1.
				// With 4 servers already saved, the new one starts at 4 and ends at 0, and each
				// other entry moves one place later.
				for (int index = existing; index > 0; index--) servers.m_88851313(index, index - 1);
				existing = 0;
			}
			servers.m_50190931();
		}
		// Refresh the list, then select the saved entry, expanding its folder
		// if it is collapsed.
		((C_11317765) (Object) this).m_79942674(servers);
		C_91543234 saved = servers.m_74634226(existing);
		// The lookup matches the C_91543234 from the list against the m_00596203 keys of saved
		// rows.
		int index = polyplus$indexOf(saved);
		String folder = ServerFolders.folderOf(saved.f_01631523);
		// A miss with a collapsed folder means the row is hidden, so the folder is toggled open
		// and the rows rebuilt before looking again.
		if (index < 0 && folder != null && ServerFolders.isCollapsed(folder)) {
			ServerFolders.toggle(folder);
			polyplus$rebuildFeaturedServers();
			index = polyplus$indexOf(saved);
		}
		f_34870526.m_30754230(index);
	}
}
