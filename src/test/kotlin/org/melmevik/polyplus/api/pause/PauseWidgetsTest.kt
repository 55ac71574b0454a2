/*
 * Checks PauseWidgets' registration rules. The first register under a namespaced id succeeds. A
 * repeated id, an id without a namespace and an id in the polyplus namespace are all refused. A
 * built-in id can't be unregistered. The finally block unregisters the test widget so the shared
 * registry is left as it was found.
 */
package org.melmevik.polyplus.api.pause

import androidx.compose.runtime.Composable
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Another mod adds its widget to the pause menu through PauseWidgets, finds it, and takes it away. */
class PauseWidgetsTest {
    /**
     * Minimal widget where only the id varies; the deprecated Bar is overridden to draw nothing.
     */
    private class Notes(override val id: String) : PauseWidget {
        override val title = "Notes"
        override val icon = ""

        @Deprecated("The pause menu no longer shows a widget bar. Implement Card instead.")
        @Composable
        override fun Bar(context: PauseWidgetContext) = Unit
    }

    @Test
    fun `a mod's widget is registered once under a namespaced id, and only its own can be taken away`() {
        val notes = Notes("examplemod:notes")
        try {
            assertTrue(PauseWidgets.register(notes))
            assertFalse(PauseWidgets.register(Notes("examplemod:notes")))
            // Refused because the id has no namespace before a colon.
            assertFalse(PauseWidgets.register(Notes("Notes")))
            // Refused because the id collides with a built-in widget's id.
            assertFalse(PauseWidgets.register(Notes("polyplus:clock")))
            assertSame(notes, PauseWidgets.get("examplemod:notes").get())
            assertTrue(notes in PauseWidgets.all())
            assertTrue(PauseWidgets.isBuiltIn("polyplus:clock"))
            assertFalse(PauseWidgets.unregister("polyplus:clock"))
            assertTrue(PauseWidgets.unregister("examplemod:notes"))
            assertFalse(PauseWidgets.get("examplemod:notes").isPresent)
        } finally {
            PauseWidgets.unregister("examplemod:notes")
        }
    }
}
