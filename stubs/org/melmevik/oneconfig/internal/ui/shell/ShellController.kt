// Stand-in for OneConfig's window shell controller (internals, not served): the appearance
// settings the shell applies, here the page opacity (in percent).
package org.melmevik.oneconfig.internal.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ShellController {
    class Appearance(var pageOpacity: Float = 88f)

    val appearance = Appearance()

    /** The shell's search field: its query. */
    class Search {
        var query by mutableStateOf("")
            private set

        fun update(query: String) {
            this.query = query
        }

        fun clear() = update("")
    }

    val search = Search()

    companion object {
        val shared = ShellController()
    }
}
