/*
 * Adds Polyplus controls to the multiplayer server list screen: featured servers, folder cleanup
 * on delete, a sort button, and limits on editing featured rows. The init hook warms up featured
 * data, builds the list and adds the sort button. Tick compares the stored featured and folder
 * revisions with the current ones and rebuilds the list when either has changed. The sort button
 * always sits in the Edit button's row and is re-laid-out whenever its label or the screen size
 * changes. Deleting a plain saved server drops its folder unless another saved entry shares the
 * normalized address.
 */
package org.melmevik.polyplus.mixin.client;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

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

@Mixin(JoinMultiplayerScreen.class)
public abstract class MixinJoinMultiplayerScreen extends Screen {
    @Unique
    private static final int BUTTON_ROW_WIDTH = 308;

    @Unique
    private static final int BUTTON_GAP = 4;

    @Unique
    private static final int VANILLA_BUTTON_WIDTH = 74;

    @Unique
    private static final int LABEL_PADDING = 8;

    @Unique
    private static final int SCREEN_MARGIN = 10;

    @Shadow
    protected ServerSelectionList serverSelectionList;

    @Shadow
    private Button editButton;

    @Shadow
    private Button selectButton;

    @Shadow
    private Button deleteButton;

    /**
     * Last seen FeaturedServers revision. It starts at the minimum value so that a real revision
     * compares as changed.
     */
    private long polyplus$featuredRevision = Long.MIN_VALUE;

    @Unique
    private int polyplus$foldersRevision = Integer.MIN_VALUE;

    @Unique
    private Button polyplus$sortButton;

    protected MixinJoinMultiplayerScreen(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void polyplus$initializeFeaturedServers(CallbackInfo ci) {
        FeaturedServers.warmUp();
        polyplus$refreshFeaturedServers();
        // The click handler runs in this order: change the mode, relabel, refit (the width depends
        // on the new label), then rebuild the list in the new order.
        polyplus$sortButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            ServerFolders.cycleSort();
            polyplus$labelSortButton();
            polyplus$fitSortButton();
            polyplus$refreshFeaturedServers();
        }).build());
        polyplus$labelSortButton();
        polyplus$fitSortButton();
    }

    @Inject(method = "repositionElements", at = @At("RETURN"))
    private void polyplus$refitSortButton(CallbackInfo ci) {
        polyplus$fitSortButton();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void polyplus$refreshFeaturedServersWhenChanged(CallbackInfo ci) {
        // Either revision can change outside this screen. Refreshing stores both new values, so
        // the rebuild happens once per change.
        if (FeaturedServers.revision() != polyplus$featuredRevision
                || ServerFolders.revision() != polyplus$foldersRevision) {
            polyplus$refreshFeaturedServers();
            // Before the init hook has run there is no button to relabel.
            if (polyplus$sortButton != null) {
                polyplus$labelSortButton();
                polyplus$fitSortButton();
            }
        }
    }

    /**
     * Runs at HEAD, before vanilla handles the deletion, so the selected entry and its ServerData
     * are still present. A false result means the user cancelled, so nothing happens.
     */
    @Inject(method = "deleteCallback", at = @At("HEAD"))
    private void polyplus$demoteDeletedFeaturedServer(boolean result, CallbackInfo ci) {
        if (!result || serverSelectionList == null) {
            return;
        }
        if (serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
            FeaturedServers.dismissMultiplayerByAddress(entry.getServerData().ip);
            // Featured rows are registered. Only unregistered, ordinary saved entries have their
            // folder dropped here.
            if (FeaturedServerRowRegistry.get(entry) == null) {
                // Not a featured row: drop its folder unless another saved server shares the address.
                polyplus$forgetFolder(entry);
            }
        }
    }

    /** Forgets the entry's folder unless another saved server still shares its address. */
    @Unique
    private void polyplus$forgetFolder(ServerSelectionList.OnlineServerEntry entry) {
        ServerData data = entry.getServerData();
        // Addresses are compared in normalized form, so two spellings of the same server count as
        // shared.
        String address = FeaturedServerModelsKt.normalizeServerAddress(data.ip);
        ServerList servers = ((JoinMultiplayerScreen) (Object) this).getServers();
        for (int index = 0; index < servers.size(); index++) {
            ServerData other = servers.get(index);
            // The identity check skips the entry being deleted, which is still in the list at this
            // point. An empty list, or no other match, falls through to forget.
            if (other != data && FeaturedServerModelsKt.normalizeServerAddress(other.ip).equals(address)) {
                return;
            }
        }
        ServerFolders.forget(data.ip);
    }

    /**
     * Lays the sort button out in the Edit button's row, giving every button in
     * that row one common width that stays inside the screen margins.
     */
    @Unique
    private void polyplus$fitSortButton() {
        if (polyplus$sortButton == null || editButton == null) {
            return;
        }
        // Collects every button except the sort button whose Y equals the Edit button's Y, which
        // makes the row.
        ArrayList<AbstractWidget> row = new ArrayList<>();
        for (GuiEventListener child : children()) {
            if (child instanceof Button button && button != polyplus$sortButton
                    && button.getY() == editButton.getY()) {
                row.add(button);
            }
        }
        // With no matching row there is no anchor position, so the sort button keeps its current
        // bounds.
        if (row.isEmpty()) {
            return;
        }
        row.sort(Comparator.comparingInt(AbstractWidget::getX));
        // The sort button goes just before the rightmost button.
        row.add(row.size() - 1, polyplus$sortButton);
        int labelWidth = 0;
        for (AbstractWidget button : row) {
            // Widest label in the row plus padding. This includes the sort button's own label.
            labelWidth = Math.max(labelWidth, font.width(button.getMessage()) + LABEL_PADDING);
        }
        int gaps = BUTTON_GAP * (row.size() - 1);
        // The local width shadows Screen's width field, so the screen width is read as this.width.
        // For example, 4 buttons give gaps=12 and (308-12)/4=74. A label width of 50 gives
        // min(50,74)=50, and the larger value 74 wins.
        int width = Math.max((BUTTON_ROW_WIDTH - gaps) / row.size(), Math.min(labelWidth, VANILLA_BUTTON_WIDTH));
        // Caps the width to fit within the margins. On a 320-wide screen, (320-20-12)/4=72, so
        // each button becomes 72 wide.
        width = Math.min(width, (this.width - SCREEN_MARGIN * 2 - gaps) / row.size());
        // Centres the row. With the example above: 160-(72*4+12)/2=10.
        int x = this.width / 2 - (width * row.size() + gaps) / 2;
        for (AbstractWidget button : row) {
            button.setWidth(width);
            button.setPosition(x, editButton.getY());
            x += width + BUTTON_GAP;
        }
    }

    @Unique
    private void polyplus$labelSortButton() {
        // The switch over the sort mode has no default. A new mode constant must be added here or
        // this will not compile.
        var mode = switch (ServerFolders.sort()) {
            case CUSTOM -> Component.translatable("polyplus.serverSort.custom");
            case A_Z -> Component.literal("A-Z");
            case Z_A -> Component.literal("Z-A");
        };
        polyplus$sortButton.setMessage(Component.literal("⇅ ").append(mode));
        // The tooltip passes the mode component as the argument of the translatable sort text.
        polyplus$sortButton.setTooltip(Tooltip.create(Component.translatable("polyplus.serverSort", mode)));
    }

    /**
     * Runs after vanilla has set the button states, so these overrides win. Rows the registry does
     * not know are left untouched.
     */
    @Inject(method = "onSelectedChange", at = @At("RETURN"))
    private void polyplus$disableRemoteRowEditing(CallbackInfo ci) {
        if (serverSelectionList == null) {
            return;
        }
        FeaturedServerRowRegistry.Row row = FeaturedServerRowRegistry.get(serverSelectionList.getSelected());
        if (row == null) {
            return;
        }
        if (editButton != null) {
            // Featured rows can never be edited. Header rows also cannot be deleted or joined.
            editButton.active = false;
        }
        if (deleteButton != null) {
            deleteButton.active = !row.header();
        }
        if (selectButton != null) {
            selectButton.active = !row.header();
        }
    }

    private void polyplus$refreshFeaturedServers() {
        // Records both revisions before rebuilding. If the list does not implement
        // FeaturedServerListAccess, only the revisions are updated.
        polyplus$featuredRevision = FeaturedServers.revision();
        polyplus$foldersRevision = ServerFolders.revision();
        if (serverSelectionList instanceof FeaturedServerListAccess access) {
            access.polyplus$rebuildFeaturedServers();
        }
    }
}
