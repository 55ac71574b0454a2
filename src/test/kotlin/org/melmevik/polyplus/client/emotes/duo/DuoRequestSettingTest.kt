/*
 * Checks that choosing the duo request option through the cosmetics config tree, rather than by
 * writing the field, is pushed to the backend, which stores the choice per profile as a string.
 */
package org.melmevik.polyplus.client.emotes.duo

import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.waitFor

/** The duo emote request setting picked on the cosmetics config page is saved on the backend. */
class DuoRequestSettingTest {
    @Test
    fun `a duo request setting picked in the config reaches the backend`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            val option = PolyPlusCosmeticsConfig.tree.getProp("duoRequests")!!
            // The earlier choice is kept so the finally block can put it back through the setter.
            val before = PolyPlusCosmeticsConfig.duoRequests
            try {
                option.setAs(DuoEmoteRequests.NOBODY)
                // The backend update is asynchronous, so the test polls; NOBODY is expected to
                // arrive as "nobody".
                waitFor { services.backend.realtime.sharedEmotePrivacy[steve] == "nobody" }
            } finally {
                PolyPlusCosmeticsConfig.setDuoEmoteRequests(before)
            }
        }
    }
}
