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

    // target width of the server list action row
    @Unique
    private static final int BUTTON_ROW_WIDTH = 308;
    @Unique
    private static final int BUTTON_GAP = 4;
    // the floor for a button's width while there is room for it
    @Unique
    private static final int VANILLA_BUTTON_WIDTH = 74;
    // slack around a label so the labels never hug their buttons
    @Unique
    private static final int LABEL_PADDING = 8;
    // the action row never runs closer to the screen edges than this
    @Unique
    private static final int SCREEN_MARGIN = 10;

    @Shadow
    protected ServerSelectionList serverSelectionList;

    @Shadow
    private Button editButton;
    @Shadow
    private Button joinButton;
    @Shadow
    private Button deleteButton;

    /**
     * The sentinel cannot match a real revision until the first refresh records one.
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
        // Warmed up before the first rebuild below.
        FeaturedServers.warmUp();
        polyplus$refreshFeaturedServers();

        // folder sort control, cycles through the sort modes
        polyplus$sortButton = (Button) addRenderableWidget(Button.builder(Component.empty(), b -> {
            ServerFolders.cycleSort();
            polyplus$labelSortButton();
            // A new label can change the widest label, so the row is refit.
            polyplus$fitSortButton();
            polyplus$refreshFeaturedServers();
        }).build());
        polyplus$labelSortButton();
        polyplus$fitSortButton();
    }

    // runs after vanilla's repositioning so the row is refit to the new size
    @Inject(method = "repositionElements", at = @At("RETURN"))
    private void polyplus$refitSortButton(CallbackInfo ci) {
        polyplus$fitSortButton();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void polyplus$refreshFeaturedServersWhenChanged(CallbackInfo ci) {
        // A change in either revision triggers one rebuild.
        if (FeaturedServers.revision() != polyplus$featuredRevision || ServerFolders.revision() != polyplus$foldersRevision) {
            polyplus$refreshFeaturedServers();
            // re-label and refit the sort button
            if (polyplus$sortButton != null) {
                polyplus$labelSortButton();
                polyplus$fitSortButton();
            }
        }
    }

    // on a confirmed delete, dismiss the server's featured listing and forget its folder
    @Inject(method = "deleteCallback", at = @At("HEAD"))
    private void polyplus$demoteDeletedFeaturedServer(boolean reallyDelete, CallbackInfo ci) {
        // Runs at HEAD, so the selection is still the entry being deleted. A cancelled delete does
        // nothing.
        if (!reallyDelete || serverSelectionList == null) return;

        if (serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
            FeaturedServers.dismissMultiplayerByAddress(entry.getServerData().ip);
            // featured rows arent saved servers, so theres no folder to forget
            if (FeaturedServerRowRegistry.get(entry) == null) polyplus$forgetFolder(entry);
        }
    }

    @Unique
    private void polyplus$forgetFolder(ServerSelectionList.OnlineServerEntry entry) {
        ServerData deleted = entry.getServerData();
        // Addresses are compared in normalized form, so different spellings of one server count as
        // the same.
        String address = FeaturedServerModelsKt.normalizeServerAddress(deleted.ip);

        ServerList savedServers = ((JoinMultiplayerScreen) (Object) this).getServers();
        for (int i = 0; i < savedServers.size(); i++) {
            ServerData saved = savedServers.get(i);
            // another saved server at this address keeps the folder
            if (saved != deleted && FeaturedServerModelsKt.normalizeServerAddress(saved.ip).equals(address)) return;
        }

        ServerFolders.forget(deleted.ip);
    }

    /**
     * Sizes and positions every button on the edit button's row, plus the sort
     * control, so that they share the row evenly.
     */
    @Unique
    private void polyplus$fitSortButton() {
        if (polyplus$sortButton == null || editButton == null) return;

        // the buttons on the edit button's row
        ArrayList<AbstractWidget> row = new ArrayList<>();
        for (GuiEventListener child : children()) {
            // Row membership is decided by matching the edit button's Y. The sort button is left
            // out, so refitting never adds it twice.
            if (child instanceof Button button && button != polyplus$sortButton && button.getY() == editButton.getY()) {
                row.add(button);
            }
        }
        // Nothing is moved if no button shares the row.
        if (row.isEmpty()) return;
        row.sort(Comparator.comparingInt(AbstractWidget::getX));
        // the sort button goes just before the last button
        row.add(row.size() - 1, polyplus$sortButton);

        // longest label plus slack
        int labelWidth = 0;
        for (AbstractWidget button : row) labelWidth = Math.max(labelWidth, this.font.width(button.getMessage()) + LABEL_PADDING);

        // every slot gets an equal share of the row, floored at the longest label
        // but never more than the vanilla width for that floor
        int gaps = BUTTON_GAP * (row.size() - 1);
        int width = Math.max(
                (BUTTON_ROW_WIDTH - gaps) / row.size(),
                Math.min(labelWidth, VANILLA_BUTTON_WIDTH)
        );

        // narrow the row to keep it inside SCREEN_MARGIN on both sides
        width = Math.min(width, (this.width - 20 - gaps) / row.size());

        // the row is centered on the screen
        int x = this.width / 2 - (width * row.size() + gaps) / 2;
        for (AbstractWidget button : row) {
            button.setWidth(width);
            button.setPosition(x, editButton.getY());
            x += width + BUTTON_GAP;
        }
    }

    @Unique
    private void polyplus$labelSortButton() {
        MutableComponent mode = switch (ServerFolders.sort()) {
            case CUSTOM -> Component.translatable("polyplus.serverSort.custom");
            case A_Z -> Component.literal("A-Z");
            case Z_A -> Component.literal("Z-A");
        };
        polyplus$sortButton.setMessage(Component.literal("\u21c5 ").append(mode));
        // The tooltip's translation receives the mode as its argument.
        polyplus$sortButton.setTooltip(Tooltip.create(Component.translatable("polyplus.serverSort", mode)));
    }

    // featured rows can't be edited, and header rows can't be joined or deleted
    @Inject(method = "onSelectedChange", at = @At("RETURN"))
    private void polyplus$disableRemoteRowEditing(CallbackInfo ci) {
        if (serverSelectionList == null) return;
        FeaturedServerRowRegistry.Row row = FeaturedServerRowRegistry.get(serverSelectionList.getSelected());
        // Rows that are not featured keep vanilla's button states.
        if (row == null) return;

        // Featured rows can never be edited. Header rows also cannot be deleted or joined.
        if (editButton != null) editButton.active = false;
        if (deleteButton != null) deleteButton.active = !row.header();
        if (joinButton != null) joinButton.active = !row.header();
    }

    private void polyplus$refreshFeaturedServers() {
        // Revisions are recorded even when the list lacks the access interface, so tick does not
        // rebuild again every tick.
        this.polyplus$featuredRevision = FeaturedServers.revision();
        this.polyplus$foldersRevision = ServerFolders.revision();
        if ((Object) this.serverSelectionList instanceof FeaturedServerListAccess access) access.polyplus$rebuildFeaturedServers();
    }
}
