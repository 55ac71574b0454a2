// Stand-in for OneConfig's shell local (internals, not served): the shell controller that the
// composed pages read.
package org.melmevik.oneconfig.internal.ui.shell

import androidx.compose.runtime.staticCompositionLocalOf

val localShell = staticCompositionLocalOf { ShellController.shared }
