// Stand-in for OneConfig's loading state (the maker's library, not served): whether a view is still
// loading what it shows, or why it failed to.
package org.melmevik.oneconfig.api.ui.v1.components

sealed interface LoadState {
    object Idle : LoadState
    object Loading : LoadState
    class Error(val message: String) : LoadState
}
