/*
 * Adds a folder name field and a pick button to the add/edit server screen and saves the choice
 * through ServerFolders. At the end of init, widgets at or below the new row are pushed down one
 * row. The field is then created with the current folder text, and the button cycles that text
 * through the known names. The text lives in polyplus$folder, which a responder updates on each
 * edit; onAdd then files it under the address in the address field.
 */
package org.melmevik.polyplus.mixin.client;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.melmevik.polyplus.client.featured.FeaturedServerModelsKt;
import org.melmevik.polyplus.client.featured.ServerFolders;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a "Server folder" field to the editor used both when adding a server
 * and when editing it.
 */
@Mixin(ManageServerScreen.class)
public abstract class MixinManageServerScreen extends Screen {

    @Unique
    private static final int ROW_HEIGHT = 24;

    @Unique
    private static final int BOX_WIDTH = 176;

    /**
     * Both the field's height and the pick button's side; with BOX_WIDTH 176 on a 400-wide screen
     * the field spans 100 to 276 and the button 280 to 300.
     */
    @Unique
    private static final int PICK_SIZE = 20;

    @Unique
    private static final int MAX_FOLDER_LENGTH = 32;

    @Shadow
    @Final
    private ServerData serverData;

    @Shadow
    private EditBox ipEdit;

    @Shadow
    private EditBox nameEdit;

    /**
     * Null until the first init; later inits reuse it, so text typed before a re-init is kept.
     */
    @Unique
    private String polyplus$folder;

    protected MixinManageServerScreen(Component title) {
        super(title);
    }

    /**
     * Slides every widget at or below the folder row, other than the name and
     * address fields, down a row to make room for the folder field.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void polyplus$addFolderBox(CallbackInfo ci) {
        // For a height of 240 this is 60 + 72 = 132.
        int boxY = this.height / 4 + 72;

        // Runs before the new widgets are added, so they are not shifted themselves.
        for (GuiEventListener child : this.children()) {
            if (child instanceof AbstractWidget widget
                && widget != this.nameEdit
                && widget != this.ipEdit
                && widget.getY() >= boxY) {
                widget.setY(widget.getY() + ROW_HEIGHT);
            }
        }

        if (this.polyplus$folder == null) {
            // An address with no recorded folder starts with an empty field.
            this.polyplus$folder = Objects.requireNonNullElse(
                ServerFolders.folderOf(this.serverData.ip), "");
        }

        EditBox box = new EditBox(
            this.font,
            this.width / 2 - 100, boxY, BOX_WIDTH, PICK_SIZE,
            Component.translatable("polyplus.serverFolder")
        );
        box.setMaxLength(MAX_FOLDER_LENGTH);
        box.setValue(this.polyplus$folder);
        box.setHint(Component.translatable("polyplus.serverFolder.hint"));
        box.setTooltip(Tooltip.create(Component.translatable("polyplus.serverFolder")));
        box.setResponder(value -> this.polyplus$folder = value);
        this.addRenderableWidget(box);

        // Cycles through the known folder names.
        Button pick = Button.builder(
            Component.literal("\u25BC"),
            button -> box.setValue(polyplus$nextFolder(box.getValue()))
        ).bounds(this.width / 2 + 100 - PICK_SIZE, boxY, PICK_SIZE, PICK_SIZE).build();
        pick.setTooltip(Tooltip.create(Component.translatable("polyplus.serverFolder.pick")));
        // Disabled when there are no folder names to cycle.
        pick.active = !ServerFolders.names().isEmpty();
        this.addRenderableWidget(pick);
    }

    @Unique
    private static String polyplus$nextFolder(String current) {
        // Includes "" (no folder) as the stop after the last name.
        List<String> names = ServerFolders.names();
        // Matching is trimmed and case-insensitive. With names [A, B], "a" gives B, "B" gives "",
        // and text matching no name gives A; an empty list always gives "".
        String trimmed = current.trim();
        int next = 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(trimmed)) {
                next = i + 1;
                break;
            }
        }
        return next < names.size() ? names.get(next) : "";
    }

    /**
     * Stores the folder under the address actually being saved.
     */
    @Inject(method = "onAdd", at = @At("HEAD"))
    private void polyplus$saveFolder(CallbackInfo ci) {
        // Null only if init never ran; nothing is saved then.
        if (this.polyplus$folder == null) {
            return;
        }
        // Editing this entry must not strand a folder under its old address.
        String oldAddress = this.serverData.ip;
        String newAddress = this.ipEdit.getValue();
        // Addresses are compared after normalizeServerAddress, so only a real change drops the old
        // entry; a null or blank old address never triggers forget.
        if (oldAddress != null && !oldAddress.isBlank()
            && !FeaturedServerModelsKt
            .normalizeServerAddress(oldAddress).equals(
                FeaturedServerModelsKt
                    .normalizeServerAddress(newAddress))) {
            ServerFolders.forget(oldAddress);
        }
        ServerFolders.setFolder(newAddress, this.polyplus$folder);
    }
}
