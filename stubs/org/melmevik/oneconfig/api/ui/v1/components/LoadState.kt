// Stand-in for OneConfig's loading state (the maker's library, not served): whether a view is still
// loading what it shows.
package org.melmevik.oneconfig.api.ui.v1.components

enum class LoadState { Idle, Loading }
