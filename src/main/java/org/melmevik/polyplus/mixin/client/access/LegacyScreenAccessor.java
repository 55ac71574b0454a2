package org.melmevik.polyplus.mixin.client.access;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes a 1.8.9 screen's button list and its button-press handler, on 1.8.9's names
@Mixin(Screen.class)
public interface LegacyScreenAccessor {

    /**
     * Returns the live list, so the addAll in MixinTitleScreen puts buttons straight into the
     * screen.
     */
    @Accessor("f_78519977")
    List<Button> polyplus$buttons();

    @Invoker("m_30778170")
    void polyplus$buttonClicked(Button button);
}
