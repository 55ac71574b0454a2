package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.pets.PetAsset

/** A pet cosmetic's template as the wardrobe and lobby previews take it: the pets' PetAsset (005). */
typealias PetDefinition = PetAsset
