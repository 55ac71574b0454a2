package org.melmevik.polyplus.client.gui

import net.minecraft.class_437

// Per-mod onboarding button configuration.
class ModIntegrationButton(
    val icon: String,
    val tooltip: String,
    val isPresent: () -> Boolean,
    val onClick: (parent: class_437) -> Unit,
    logo: () -> ByteArray? = { null },
) {
    // Optional loader for the mod's logo. Runs once to return the image bytes.
    val logo: ByteArray? by lazy(logo)
}
