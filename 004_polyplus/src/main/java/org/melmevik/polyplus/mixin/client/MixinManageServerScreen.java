/*
 * Extends the add/edit server screen with an extra text field and a pick button on a row inserted
 * at height/4 + 72. The init hook shifts existing buttons, rebuilds both widgets and keeps the
 * typed folder across re-inits. Tick, key, click and render hooks forward to the field, and each
 * returns early until init has created it. The pick button cycles the field through
 * ServerFolders.names(). Button id 0 writes the field's text to ServerFolders for the address
 * currently typed.
 */
package org.melmevik.polyplus.mixin.client;

import java.util.List;
import java.util.Objects;

import net.minecraft.unmapped.C_16178213;
import net.minecraft.unmapped.C_38554624;
import net.minecraft.unmapped.C_82860087;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_91543234;

import org.lwjgl.input.Keyboard;
import org.melmevik.polyplus.client.featured.FeaturedServerModelsKt;
import org.melmevik.polyplus.client.featured.FeaturedServerVanillaRenderer;
import org.melmevik.polyplus.client.featured.ServerFolders;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a folder field and a folder pick button to vanilla's add/edit server screen,
 * which file the server under a folder or un-file it (empty). The folder list and
 * helpers live in {@link ServerFolders}.
 */
@Mixin(C_82860087.class)
public abstract class MixinManageServerScreen extends C_85740840 {

    /**
     * Distance that every button at or below the folder row moves down during init.
     */
    @Unique
    private static final int ROW_HEIGHT = 24;
    /**
     * The field starts at width/2 - 100 and is 176 wide, so it ends at width/2 + 76. The 20-wide
     * pick button starts at width/2 + 80, leaving a 4-pixel gap, and the row spans 200 pixels.
     */
    @Unique
    private static final int BOX_WIDTH = 176;
    @Unique
    private static final int PICK_SIZE = 20;
    @Unique
    private static final int MAX_FOLDER_LENGTH = 32;
    /**
     * The pick button is matched by reference in the action hook. Because this id is not 0, it can
     * never reach the folder-saving path.
     */
    @Unique
    private static final int PICK_BUTTON_ID = 0x50505302;
    /**
     * Colour of the hint text, which is drawn only while the field is empty and unfocused.
     */
    @Unique
    private static final int HINT_COLOR = 0x707070;

    @Shadow
    @Final
    private C_91543234 f_64039195;
    @Shadow
    private C_16178213 f_97219561;
    @Shadow
    private C_16178213 f_39059114;

    /**
     * Null before the first init and replaced on every init. Each hook checks for null before
     * using it.
     */
    @Unique
    private C_16178213 polyplus$folderField;
    @Unique
    private C_85125467 polyplus$pickButton;
    /**
     * Carries the folder text from one init to the next. It is null only before the first init.
     */
    @Unique
    private String polyplus$folder;

    @Inject(method = "m_41805697", at = @At("RETURN"))
    private void polyplus$addFolderBox(CallbackInfo ci) {
        // make room for the folder row by pushing every button at or below it down one row
        int top = this.f_07021018 / 4 + 72;
        // With a screen height of 240, top is 132, so a button at y 132 moves to 156 and one at
        // 120 stays put. The folder widgets are created after this loop, so they are not shifted.
        for (C_85125467 button : this.f_78519977) {
            if (button.f_24716782 >= top) button.f_24716782 += ROW_HEIGHT;
        }

        // re-inits keep the typed folder; a fresh screen starts with the folder this
        // address is already filed under
        if (this.polyplus$folderField != null) this.polyplus$folder = this.polyplus$folderField.m_79292215();
        // This runs only on the first init. A server with no folder yields null, which becomes "".
        if (this.polyplus$folder == null) this.polyplus$folder = Objects.requireNonNullElse(ServerFolders.folderOf(this.f_64039195.f_01631523), "");

        this.polyplus$folderField = new C_16178213(2, this.f_11884601, this.f_05230747 / 2 - 100, top, BOX_WIDTH, 20);
        this.polyplus$folderField.m_59977312(MAX_FOLDER_LENGTH);
        this.polyplus$folderField.m_31911570(this.polyplus$folder);

        this.polyplus$pickButton = new C_85125467(PICK_BUTTON_ID, this.f_05230747 / 2 + 100 - PICK_SIZE, top, PICK_SIZE, PICK_SIZE, "");
        // Disabled when no folder names exist. The action hook ignores disabled buttons, so
        // clicking does nothing.
        this.polyplus$pickButton.f_89460239 = !ServerFolders.names().isEmpty();
        this.f_78519977.add(this.polyplus$pickButton);
    }

    @Inject(method = "m_53520780", at = @At("RETURN"))
    private void polyplus$tickFolderBox(CallbackInfo ci) {
        // Advances the folder field once per screen tick, but only after init has created it.
        if (this.polyplus$folderField != null) this.polyplus$folderField.m_85307449();
    }

    @Inject(method = "m_29116903", at = @At("HEAD"), cancellable = true) // keyTyped
    private void polyplus$typeFolder(char chr, int key, CallbackInfo ci) {
        if (this.polyplus$folderField == null) return;
        if (key == Keyboard.KEY_TAB) {
            // tab cycle: name -> address -> folder -> name
            boolean name = this.f_39059114.m_88884748();
            boolean addr = this.f_97219561.m_88884748();
            boolean folder = this.polyplus$folderField.m_88884748();
            this.f_39059114.m_15958311(folder || (!name && !addr));
            this.f_97219561.m_15958311(name);
            this.polyplus$folderField.m_15958311(addr);
            // Cancelling stops vanilla's own tab handling from running after this focus change.
            ci.cancel();
            return;
        }
        // Every other key reaches the folder field, and the hook does not cancel, so vanilla's
        // handler still runs as well.
        this.polyplus$folderField.m_47314154(chr, key);
    }

    @Inject(method = "m_23755539", at = @At("RETURN"))
    private void polyplus$clickFolderBox(int mouseX, int mouseY, int button, CallbackInfo ci) {
        // Runs at RETURN, so vanilla's click handling finishes before the folder field gets the
        // click.
        if (this.polyplus$folderField != null) this.polyplus$folderField.m_27301372(mouseX, mouseY, button);
    }

    @Inject(method = "m_93956703", at = @At("RETURN"))
    private void polyplus$renderFolderBox(int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (this.polyplus$folderField == null) return;
        this.polyplus$folderField.m_30049367();
        // The hint appears only while the field is empty and unfocused.
        if (this.polyplus$folderField.m_79292215().isEmpty() && !this.polyplus$folderField.m_88884748()) {
            this.f_11884601.m_27673420(C_38554624.m_54126296("polyplus.serverFolder.hint"), this.polyplus$folderField.f_62122459 + 4, this.polyplus$folderField.f_90267608 + 6, HINT_COLOR);
        }

        C_85125467 pick = this.polyplus$pickButton;
        if (pick == null) return;
        // down caret on the pick button, greyed out while it is disabled
        FeaturedServerVanillaRenderer.triangleDown(pick.f_99054304 + 7, pick.f_24716782 + 8, pick.f_89460239 ? -1 : -6250336);
        if (pick.m_26949167()) {
            this.m_56774112(C_38554624.m_54126296("polyplus.serverFolder.pick"), mouseX, mouseY);
        }
    }

    @Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true) // actionPerformed
    private void polyplus$handleFolderButtons(C_85125467 button, CallbackInfo ci) {
        // Null buttons and disabled buttons pass straight to vanilla, as does any click before
        // init.
        if (button == null || !button.f_89460239 || this.polyplus$folderField == null) return;

        if (button == this.polyplus$pickButton) {
            // cycle: assign the next folder or remove it
            this.polyplus$folderField.m_31911570(polyplus$nextFolder(this.polyplus$folderField.m_79292215()));
            // Cancelling keeps vanilla's handler from acting on the pick button.
            ci.cancel();
            return;
        }

        if (button.f_92999450 != 0) return; // only button id 0 stores the folder

        // if the address changed, drop the folder stored for the old address
        String oldAddr = this.f_64039195.f_01631523;
        String newAddr = this.f_97219561.m_79292215();
        // A null or blank old address skips the forget. Otherwise the old entry is forgotten only
        // when the normalized old and new addresses differ, so editing the address moves the
        // folder instead of leaving the old entry behind.
        if (oldAddr != null && !oldAddr.isBlank()
                && !FeaturedServerModelsKt.normalizeServerAddress(oldAddr).equals(FeaturedServerModelsKt.normalizeServerAddress(newAddr))) {
            ServerFolders.forget(oldAddr);
        }
        // Runs at HEAD, before vanilla handles button 0. The address comes from the address
        // field's current text, not from the stored server.
        ServerFolders.setFolder(newAddr, this.polyplus$folderField.m_79292215());
    }

    @Unique
    private static String polyplus$nextFolder(String current) {
        // Worked example with names [A, B, C]. An input of "b " trims to "b" and matches index 1,
        // so the result is C. An input of "C" sits at index 2, and 3 is not below 3, so the result
        // is "". An empty or unknown input gives index -1, so the result is A. An empty list
        // always returns "".
        List<String> names = ServerFolders.names();
        String trimmed = current.trim();
        int index = -1;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(trimmed)) {
                index = i;
                break;
            }
        }
        return (index + 1 < names.size()) ? names.get(index + 1) : "";
    }
}
