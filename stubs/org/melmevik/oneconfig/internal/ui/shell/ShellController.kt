// Stand-in for OneConfig's window shell controller (internals, not served): the appearance
// settings the shell applies, here the page opacity (in percent).
package org.melmevik.oneconfig.internal.ui.shell

class ShellController {
    class Appearance(var pageOpacity: Float = 88f)

    val appearance = Appearance()

    companion object {
        val shared = ShellController()
    }
}
