// Stand-in for OneConfig's page search (the maker's library, not served): the text in the shell's
// search field, which the current page filters by.
package org.melmevik.oneconfig.api.ui.v1.page

import org.melmevik.oneconfig.internal.ui.shell.ShellController

fun getCurrentPageSearchQuery(): String = ShellController.shared.search.query
