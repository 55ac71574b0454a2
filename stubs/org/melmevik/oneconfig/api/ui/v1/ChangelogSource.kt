// Stand-in for OneConfig's changelog source (the maker's library, not served): something the
// changelog view can list; the subclass loads the text itself.
package org.melmevik.oneconfig.api.ui.v1

abstract class ChangelogSource
