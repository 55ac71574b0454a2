/*
 * Holds the draw source all callers use; @Volatile makes a swap on any thread visible to others.
 */
package org.melmevik.polyplus.client.nameplate.render

import org.melmevik.polyplus.client.nameplate.engine.EngineNameplateDrawSource

/** The active draw source; the engine's by default. */
object NameplateDrawSources {
    @JvmStatic
    @Volatile
    var current: NameplateDrawSource = EngineNameplateDrawSource
}
