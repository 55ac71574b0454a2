package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.class_437
import net.minecraft.class_442
import org.melmevik.oneconfig.api.ui.v1.ModCardIcons
import org.melmevik.oneconfig.api.ui.v1.ChangelogSources
import org.melmevik.oneconfig.api.ui.v1.ModsPageDecorator
import org.melmevik.oneconfig.api.ui.v1.ModsPageDecorators
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPage
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.oneconfig.api.ui.v1.page.PageGroup
import org.melmevik.oneconfig.api.ui.v1.page.PageText
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.utils.ClientPlatform

object PolyPlusOneConfigIntegration {
    private const val MODS_PAGE = "oneconfig:mods"

    // Logo shown in place of OneConfig's own sidebar mark.
    private const val BRAND_LOGO = "assets/polyplus/brand/oneclient.svg"

    // Our icons for the mod-row icon slot. Any mod id not listed here keeps
    // whatever icon OneConfig already has. Swap a file in
    // assets/polyplus/modicons/ to replace it.
    private const val MOD_ICONS = "assets/polyplus/modicons/"
    private val modIcons = setOf(
        "betterhurtcam", "betternightvision", "betterscreens", "blur",
        "confirmdisconnect", "countdown", "crosshairtweaks", "custom-block-highlight",
        "droppeditemtweaks", "fastquit", "fovchanger", "freelook", "gammautils",
        "itemphysiclite", "lambdynlights", "mountopacity", "numericalenchantments",
        "overlaytweaks", "polydium", "rendertweaks", "sciophobia", "scrolltweaks",
        "shaketweaks", "shieldstatus", "simplenickhider", "smoothskies", "tipper",
        "tooltipscroll", "waveycapes", "zoomify",
    )

    fun register() {
        // Skips registration when a page with this id already exists, so a repeated register()
        // call does not add the wardrobe page twice.
        if (OneConfigPages.byId(wardrobePage.id) == null) OneConfigPages.register(wardrobePage)
        // Wraps the Mods page content in the mod-order toggle overlay.
        ModsPageDecorators.register(modOrderToggle)
        // Swaps in our own icons for known mods on the Mods page.
        ModCardIcons.register { modId, defaultIcon -> modCardIcon(modId, defaultIcon) }
        // Supplies the modpack changelog to OneConfig.
        ChangelogSources.register(ModpackChangelog)
        // The sidebar mark, so OneConfig screens match the modpack's main menu logo.
        OneConfigTheme.overrideLogo(BRAND_LOGO)
    }

    @JvmStatic
    fun openCosmetics() {
        OneConfigUI.open(wardrobePage)
    }

    // Keybind entry point. In the lobby it jumps to the Wardrobe tab; in game, on the title
    // screen or on a replaced main menu it opens the wardrobe page.
    fun openCosmeticsFromKeybind() {
        // Any other screen that is not a replaced main menu ignores the keybind.
        when (val current = ClientPlatform.currentScreen()) {
            is PolyPlusLobbyScreen -> current.showPage(LobbyPage.Wardrobe)
            null, is class_442 -> openCosmetics()
            else -> if (MainMenuReplacement.isMenu(current)) openCosmetics()
        }
    }

    @JvmStatic
    fun openMods() {
        OneConfigUI.open(MODS_PAGE)
    }

    @JvmStatic
    fun openSettings() {
        OneConfigUI.open()
    }

    private val wardrobePage = object : OneConfigPage(
        pageId = "polyplus:wardrobe",
        text = PageText.translatable("polyplus.page.wardrobe", "Wardrobe"),
        icon = "assets/polyplus/ico/stars.svg",
        group = PageGroup.PERSONALIZATION,
    ) {
        override fun getOrder(): Int = 150

        @Composable
        override fun Content() {
            PolyPlusCosmeticsScreen()
        }
    }

    private val modOrderToggle = ModsPageDecorator { content -> ModOrderToggle.Overlay(content) }

    private fun modCardIcon(modId: String, defaultIcon: String?): String? {
        // Strips a trailing .json or .toml, plus an optional "v<digits>" before it: "blurv2.toml"
        // becomes "blur", "tipper.json" becomes "tipper".
        val base = modId.replaceFirst(Regex("(v\\d+)?\\.(json|toml)$"), "")
        val id = when (base) {
            // In the modpack but shows no icon in the Mods page.
            "skinlayers3d", "legacy_skin_layers", "legacy-skin-layers" -> return null
            "itemphysicliteconfig.mixins" -> "itemphysiclite"
            "oitemphysic" -> "itemphysiclite"
            "hypixelautotip" -> "tipper"
            "polyfullbright", "fullbright" -> "gammautils"
            "tntcountdown" -> "countdown"
            "legacy_waveycapes" -> "waveycapes"
            else -> base
        }
        return when {
            // Every id starting with "polyplus" shares one icon, and this is checked before the
            // modIcons lookup.
            id.startsWith("polyplus") -> "${MOD_ICONS}polyplus.svg"
            id in modIcons -> "$MOD_ICONS$id.svg"
            else -> defaultIcon
        }
    }
}
