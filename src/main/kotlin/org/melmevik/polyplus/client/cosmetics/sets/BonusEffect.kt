package org.melmevik.polyplus.client.cosmetics.sets

import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.network.http.responses.BonusRef

/**
 * A bonus effect's [AttachedCosmetic] paired with the [ref] it was loaded for.
 */
class BonusEffect(val ref: BonusRef, val cosmetic: AttachedCosmetic)
