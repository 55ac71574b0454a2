// Stand-in for Minecraft's file-to-id converter (host class, not rebuilt): an id's file under a folder
// with an extension (shaders/core/x.vsh for core/x).
package net.minecraft.resources

class FileToIdConverter(private val prefix: String, private val extension: String) {
    fun idToFile(id: Identifier): Identifier = Identifier(id.namespace, "$prefix/${id.path}$extension")
}
