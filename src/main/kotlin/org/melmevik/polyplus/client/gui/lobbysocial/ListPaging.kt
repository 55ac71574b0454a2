package org.melmevik.polyplus.client.gui.lobbysocial

/**
 * Paging state for a list section.
 */
class ListPaging(
    val more: Boolean,
    val loading: Boolean,
    val loaded: Int,
    val fill: Boolean,
    val load: () -> Unit,
) {
    /**
     * Gate for calling load: more pages remain and no load is in flight.
     */
    val ready: Boolean get() = more && !loading
}
