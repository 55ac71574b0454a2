package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.unmapped.C_11317765;
import net.minecraft.unmapped.C_20444150;
import net.minecraft.unmapped.C_38554624;
import net.minecraft.unmapped.C_57884255;
import net.minecraft.unmapped.C_84978437;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_90932323;
import net.minecraft.unmapped.C_91543234;

import org.lwjgl.input.Keyboard;
import org.melmevik.polyplus.client.featured.FeaturedServerListAccess;
import org.melmevik.polyplus.client.featured.FeaturedServerModelsKt;
import org.melmevik.polyplus.client.featured.FeaturedServerRowRegistry;
import org.melmevik.polyplus.client.featured.FeaturedServers;
import org.melmevik.polyplus.client.featured.ServerFolders;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends C_85740840 so that f_78519977, f_11884601 and f_05230747 can be used directly.
 */
@Mixin(C_84978437.class)
public abstract class MixinJoinMultiplayerScreen extends C_85740840 {
	@Shadow private C_11317765 f_13037795;
	@Shadow private C_57884255 f_75001155;
	@Shadow private C_85125467 f_94108137;
	@Shadow private C_85125467 f_93646157;
	@Shadow private C_85125467 f_51001148;
	@Shadow private boolean f_36570272;

	@Shadow public abstract void m_30754230(int index);

	/**
	 * Clicks are matched by reference to polyplus$sortButton, not by this id.
	 */
	@Unique private static final int SORT_BUTTON_ID = 1_347_441_409;
	@Unique private static final int BUTTON_ROW_WIDTH = 308;
	@Unique private static final int BUTTON_GAP = 4;
	@Unique private static final int VANILLA_BUTTON_WIDTH = 74;
	@Unique private static final int LABEL_PADDING = 8;
	@Unique private static final int SCREEN_MARGIN = 10;

	/**
	 * MIN_VALUE makes the first comparison differ unless a revision actually equals MIN_VALUE.
	 */
	@Unique private long polyplus$featuredRevision = Long.MIN_VALUE;
	@Unique private int polyplus$foldersRevision = Integer.MIN_VALUE;
	@Unique private C_85125467 polyplus$sortButton;

	@Inject(method = "m_41805697", at = @At("RETURN"))
	private void polyplus$initializeFeaturedServers(CallbackInfo ci) {
		FeaturedServers.warmUp();
		polyplus$refreshFeaturedServers();
	}

	@Inject(method = "m_50586450", at = @At("RETURN"))
	private void polyplus$addSortButton(CallbackInfo ci) {
		// With no f_94108137 there is never a sort button, and every later use checks for null.
		if (f_94108137 == null) return;

		// Shares f_94108137's y. The x, width and label are placeholders until the label and fit
		// calls below.
		polyplus$sortButton = new C_85125467(SORT_BUTTON_ID, 0, f_94108137.f_24716782, VANILLA_BUTTON_WIDTH, 20, "");
		f_78519977.add(polyplus$sortButton);
		polyplus$labelSortButton();
		polyplus$fitSortButton();
	}

	// Rebuild the list and the sort button when featured servers or folders changed since the last refresh.
	@Inject(method = "m_53520780", at = @At("RETURN"))
	private void polyplus$refreshFeaturedServersWhenChanged(CallbackInfo ci) {
		if (FeaturedServers.revision() != polyplus$featuredRevision || ServerFolders.revision() != polyplus$foldersRevision) {
			polyplus$refreshFeaturedServers();
			if (polyplus$sortButton != null) {
				polyplus$labelSortButton();
				polyplus$fitSortButton();
			}
		}
	}

	@Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true)
	private void polyplus$cycleSort(C_85125467 button, CallbackInfo ci) {
		if (button == null || button != polyplus$sortButton) return;

		// Cancelled before the enabled check, so a disabled sort button never reaches the original
		// handler either.
		ci.cancel();
		if (!button.f_89460239) return;

		ServerFolders.cycleSort();
		polyplus$labelSortButton();
		polyplus$fitSortButton();
		// The refresh also records both revisions, so the next m_53520780 does not rebuild again.
		polyplus$refreshFeaturedServers();
	}

	@Unique
	private void polyplus$labelSortButton() {
		// The switch expression must cover every Sort constant; adding one without a case fails to
		// compile.
		String mode = switch (ServerFolders.sort()) {
			case CUSTOM -> C_38554624.m_54126296("polyplus.serverSort.custom");
			case A_Z -> "A-Z";
			case Z_A -> "Z-A";
		};

		polyplus$sortButton.f_35112386 = C_38554624.m_54126296("polyplus.serverSort", mode);
	}

	// Lay out the sort button together with the buttons of its row as one run centred on the screen.
	@Unique
	private void polyplus$fitSortButton() {
		if (polyplus$sortButton == null || f_94108137 == null) return;

		ArrayList<C_85125467> row = new ArrayList<C_85125467>();
		for (C_85125467 button : f_78519977) {
			// The row is every button at f_94108137's y, found by exact y match.
			if (button != polyplus$sortButton && button.f_24716782 == f_94108137.f_24716782)
				row.add(button);
		}

		if (row.isEmpty()) return;

		row.sort(Comparator.comparingInt(button -> button.f_99054304));
		// The list is sorted by x first, so this slot is just left of the largest x.
		row.add(row.size() - 1, polyplus$sortButton); // the sort button sits just before the rightmost button

		int labelWidth = 0;
		// Widest label plus 8 px, over all buttons in the row.
		for (C_85125467 button : row) labelWidth = Math.max(labelWidth, f_11884601.m_09235706(button.f_35112386) + LABEL_PADDING);

		int gaps = BUTTON_GAP * (row.size() - 1);
		// With 4 buttons: gaps 12, (308-12)/4 = 74. With 5 buttons: (308-16)/5 = 58, but a label
		// of 90 still gives min(90,74) = 74.
		int width = Math.max((BUTTON_ROW_WIDTH - gaps) / row.size(), Math.min(labelWidth, VANILLA_BUTTON_WIDTH));
		// ...but a long run still has to fit on the screen rather than spill off it.
		width = Math.min(width, (f_05230747 - SCREEN_MARGIN * 2 - gaps) / row.size());

		// Centres the run: on a 427-wide screen with 5×74 + 16 = 386, x = 213 - 193 = 20.
		int x = f_05230747 / 2 - (width * row.size() + gaps) / 2;
		for (C_85125467 button : row) {
			button.m_85987159(width);
			button.f_99054304 = x;
			button.f_24716782 = f_94108137.f_24716782;
			x += width + BUTTON_GAP;
		}
	}

	// On a confirmed delete, dismiss the featured entry at that address; stored servers also drop their folder.
	@Inject(method = "m_05721067", at = @At("HEAD"))
	private void polyplus$demoteDeletedFeaturedServer(boolean result, int id, CallbackInfo ci) {
		// Acts only when f_36570272 is set and the result is true.
		if (!f_36570272 || !result) return;

		if (polyplus$selected() instanceof C_20444150 entry) {
			FeaturedServers.dismissMultiplayerByAddress(entry.m_00596203().f_01631523);
			if (FeaturedServerRowRegistry.get(entry) == null) polyplus$forgetFolder(entry.m_00596203());
		}
	}

	// Remove the selected server by its stored index rather than by its shown row index.
	@WrapOperation(method = "m_05721067", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_57884255;m_32776688(I)V"))
	private void polyplus$removeShownServer(C_57884255 list, int index, Operation<Void> original) {
		// Identity lookup. A selection that is not C_20444150, or not found in f_75001155, means
		// nothing is removed.
		if (polyplus$selected() instanceof C_20444150 entry) {
			int stored = polyplus$storedIndex(entry.m_00596203());
			if (stored >= 0) original.call(list, stored);
		}
	}

	// Forget the folder of a deleted server unless another stored entry still has the same address.
	@Unique
	private void polyplus$forgetFolder(C_91543234 data) {
		// Addresses are compared normalised, but the raw address is passed to forget.
		String address = FeaturedServerModelsKt.normalizeServerAddress(data.f_01631523);

		for (int index = 0; index < f_75001155.m_39715249(); ++index) {
			C_91543234 other = f_75001155.m_74634226(index);
			if (other == data) continue;
			if (FeaturedServerModelsKt.normalizeServerAddress(other.f_01631523).equals(address)) return;
		}

		ServerFolders.forget(data.f_01631523);
	}

	// Header rows and featured rows are not stored servers, so switch off the buttons that would edit them.
	@Inject(method = "m_30754230", at = @At("RETURN"))
	private void polyplus$disableRemoteRowEditing(int index, CallbackInfo ci) {
		C_90932323.C_14718929 selected = polyplus$selected();
		// Headers lose only f_93646157; featured rows lose f_94108137 and f_51001148 instead.
		if (selected instanceof FeaturedServerRowRegistry.Header || selected instanceof FeaturedServerRowRegistry.FolderHeader) {
			f_93646157.f_89460239 = false;
			return;
		}
		if (FeaturedServerRowRegistry.get(selected) == null) return;

		f_94108137.f_89460239 = false;
		f_51001148.f_89460239 = false;
	}

	// Moving up and down is limited to the row's own folder.

	@Inject(method = "m_57453060", at = @At("HEAD"), cancellable = true)
	private void polyplus$canMoveUpInFolder(C_20444150 entry, int index, CallbackInfoReturnable<Boolean> cir) {
		// Returning at HEAD replaces the original check entirely; index is ignored.
		cir.setReturnValue(polyplus$canMove(entry, -1));
	}

	@Inject(method = "m_70885255", at = @At("HEAD"), cancellable = true)
	private void polyplus$canMoveDownInFolder(C_20444150 entry, int index, CallbackInfoReturnable<Boolean> cir) {
		cir.setReturnValue(polyplus$canMove(entry, 1));
	}

	@Inject(method = "m_73467345", at = @At("HEAD"), cancellable = true)
	private void polyplus$moveUpInFolder(C_20444150 entry, int index, boolean moveToTop, CallbackInfo ci) {
		// Always cancelled; polyplus$move checks canMove itself.
		ci.cancel();
		polyplus$move(entry, -1, moveToTop);
	}

	@Inject(method = "m_41833286", at = @At("HEAD"), cancellable = true)
	private void polyplus$moveDownInFolder(C_20444150 entry, int index, boolean moveToBottom, CallbackInfo ci) {
		ci.cancel();
		polyplus$move(entry, 1, moveToBottom);
	}

	// Up/Down with the modifier held moves the selected server within its folder.
	@Inject(method = "m_29116903", at = @At("HEAD"), cancellable = true)
	private void polyplus$moveWithKeys(char chr, int key, CallbackInfo ci) {
		if (key != Keyboard.KEY_UP && key != Keyboard.KEY_DOWN) return;
		if (!C_85740840.m_31868779()) return;
		// With no list or no selection, the original key handling runs.
		if (f_13037795 == null || f_13037795.m_45423089() < 0) return;

		// Cancelled once the key and modifier match, even if no move follows.
		ci.cancel();
		if (!(polyplus$selected() instanceof C_20444150 entry)) return;

		int direction = key == Keyboard.KEY_UP ? -1 : 1;
		if (!polyplus$canMove(entry, direction)) return;

		polyplus$move(entry, direction, false);
		m_30754230(f_13037795.m_45423089() + direction);
		f_13037795.m_65760331(direction * f_13037795.m_54872759()); // carry the selection along
	}

	// Only stored servers move, only under the custom sort, and never past the ends of their folder.
	@Unique
	private boolean polyplus$canMove(C_20444150 entry, int direction) {
		if (FeaturedServerRowRegistry.get(entry) != null) return false;
		if (ServerFolders.sort() != ServerFolders.Sort.CUSTOM) return false;

		List<Integer> group = polyplus$folderGroup(entry.m_00596203());
		int position = polyplus$position(group, entry.m_00596203());
		int target = position + direction;
		// A position of -1 (server not found) always yields false.
		return position >= 0 && target >= 0 && target < group.size();
	}

	// Swaps the server with its neighbour in the same folder, or with the folder's first or last server.
	@Unique
	private void polyplus$move(C_20444150 entry, int direction, boolean toEnd) {
		if (!polyplus$canMove(entry, direction)) return;

		C_91543234 data = entry.m_00596203();
		List<Integer> group = polyplus$folderGroup(data);
		int position = polyplus$position(group, data);
		// toEnd swaps rather than shifts. For group [2, 5, 9], the server at 9 moving up to the
		// end swaps stored 9 with 2, and 5 stays put.
		int target = toEnd ? (direction < 0 ? 0 : group.size() - 1) : position + direction;

		// Folder members are not adjacent in storage, so swap their stored indices.
		f_75001155.m_88851313(group.get(position), group.get(target));
		// The shown list is rebuilt from the swapped storage.
		f_13037795.m_79942674(f_75001155);
		m_30754230(f_13037795.m_45423089()); // refresh the buttons for the selection
	}

	// Stored indices of every server in the same folder, in stored order.
	@Unique
	private List<Integer> polyplus$folderGroup(C_91543234 data) {
		String folder = ServerFolders.folderOf(data.f_01631523);
		ArrayList<Integer> group = new ArrayList<Integer>();
		for (int index = 0; index < f_75001155.m_39715249(); ++index) {
			// Objects.equals lets servers whose folderOf is null form one group.
			if (Objects.equals(ServerFolders.folderOf(f_75001155.m_74634226(index).f_01631523), folder)) group.add(index);
		}

		return group;
	}

	@Unique
	private int polyplus$position(List<Integer> group, C_91543234 data) {
		for (int position = 0; position < group.size(); ++position) {
			// Matched by identity, not by address.
			if (f_75001155.m_74634226(group.get(position)) == data) return position;
		}

		return -1;
	}

	@Unique
	private int polyplus$storedIndex(C_91543234 data) {
		for (int index = 0; index < f_75001155.m_39715249(); ++index) {
			if (f_75001155.m_74634226(index) == data) return index;
		}

		return -1;
	}

	@Unique
	private C_90932323.C_14718929 polyplus$selected() {
		if (f_13037795 == null) return null;
		int index = f_13037795.m_45423089();
		// A negative index means no selection, so null is returned.
		return index < 0 ? null : f_13037795.m_35436980(index);
	}

	@Unique
	private void polyplus$refreshFeaturedServers() {
		polyplus$featuredRevision = FeaturedServers.revision();
		polyplus$foldersRevision = ServerFolders.revision();
		// Rebuilds only when the list implements FeaturedServerListAccess.
		if (f_13037795 instanceof FeaturedServerListAccess access) access.polyplus$rebuildFeaturedServers();

		// Re-runs the selection hook so the button disabling is applied again after the rebuild.
		// It is skipped before f_93646157 exists.
		if (f_13037795 != null && f_93646157 != null) m_30754230(f_13037795.m_45423089());
	}
}
