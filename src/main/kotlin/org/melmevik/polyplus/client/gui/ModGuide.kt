/*
 * Pairs onboarding mod cards with guides that name a feature, the menu route to its settings, the
 * options to adjust and a screenshot file. The path property turns the screenshot name into an
 * asset location, and the of function finds the guide for a card.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.features.OnboardingFeatures

/** Onboarding mod-feature guides (how to use each mod's feature). */
internal enum class ModGuide(val card: OnboardingFeatures.ModCard, val feature: String, val route: String, val options: String, val shot: String) {
    GRASS(OnboardingFeatures.ModCard.GRASS, "Better Grass", "Mods → LambdaBetterGrass", "Better Grass", "better-grass.png"),
    FIRE(OnboardingFeatures.ModCard.FIRE_OVERLAY, "Fire Overlay", "Mods → Overlay Tweaks → HUD → Fire", "Fire Overlay Height and Fire Overlay Opacity", "overlay-fire.png"),
    SHIELD(OnboardingFeatures.ModCard.SHIELD_HEIGHT, "Shield Height", "Mods → Overlay Tweaks → Items → Shields", "Shield Height", "overlay-shield.png"),
    MOUNT(OnboardingFeatures.ModCard.MOUNT, "Mount Opacity", "Mods → Mount Opacity → General", "One slider per mount you can ride", "mount-opacity.png"),
    BLOCK_OUTLINE(OnboardingFeatures.ModCard.BLOCK_HIGHLIGHT, "Custom Block Highlight", "Mods → Custom Block Highlight → Behaviour → Presets", "Configure the outline or choose from presets", "block-outline.png"),
    ;

    /**
     * For example, GRASS gives "assets/polyplus/onboarding/guides/better-grass.png".
     */
    val path: String get() = "assets/polyplus/onboarding/guides/$shot"

    companion object {
        /**
         * Returns the first entry, in declaration order, whose card matches, or null for a card
         * with no guide.
         */
        fun of(card: OnboardingFeatures.ModCard): ModGuide? = entries.firstOrNull { it.card == card }
    }
}
