// Stand-in for Fabric API's event (loader library, not served by a registry): listeners in
// registration order, called through one invoker.
package net.fabricmc.fabric.api.event

class Event<T>(private val invokerOf: (List<T>) -> T) {
    private val listeners = mutableListOf<T>()

    fun register(listener: T) {
        listeners += listener
    }

    fun invoker(): T = invokerOf(listeners.toList())
}
