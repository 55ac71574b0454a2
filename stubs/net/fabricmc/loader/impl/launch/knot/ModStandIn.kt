// Stand-in for where another mod's classes come from (the loader's part, not on a registry here): the
// stand-in classes of mod [id] that the compat code finds by name alone carry this mark, and Knot's
// class loader loads them only while that mod is installed, as only the installed mod's jar holds them.
package net.fabricmc.loader.impl.launch.knot

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
annotation class ModStandIn(val id: String)
