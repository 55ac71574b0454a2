package org.melmevik.polyplus.client.cosmetics.colors

//why a color save can't go ahead
enum class ParticleSaveBlock { OutfitApplied, AuraChanged }
