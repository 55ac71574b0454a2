// Stand-in for Fabric's Knot class loader (the loader's launcher, not on a registry here). It loads the
// game's and the mods' classes (the class path's folders) itself and the libraries (jars) from its
// parent, and does the one part of Mixin's weaving that no stand-in class can hold: a static
// @Accessor or @Invoker body of a listed mixin interface reads or writes the target's static field or
// calls its static method, as Mixin rewrites it (the member is opened to the interface for that); and
// where a stand-in class already extends one listed mixin, the handlers of another listed mixin on it
// that cast `this` to it are merged into the class, as Mixin merges them, so the cast holds. Another
// mod's stand-in class marked ModStandIn loads only while that mod is installed. The launcher starts the
// game through it; the tests' JVM uses it as its system class loader.
package net.fabricmc.loader.impl.launch.knot

import com.google.gson.JsonParser
import java.net.URL
import java.security.CodeSource
import java.security.ProtectionDomain
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.MethodRemapper
import org.objectweb.asm.commons.SimpleRemapper
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

class KnotClassLoader(parent: ClassLoader) : ClassLoader("knot", parent) {
    /** A static accessor's body: the target's static [member], a field read or a method call. */
    private class StaticAccess(val method: MethodNode, val owner: String, val member: String, val invoker: Boolean)

    /** The listed mixin interfaces with static accessors (internal names), and the target members opened for them. */
    private val accessors = HashMap<String, List<StaticAccess>>()
    private val opened = HashMap<String, MutableSet<String>>()

    /** The listed mixins (internal names). */
    private val listed = HashSet<String>()

    /** The listed mixins whose handlers cast `this` to their target, by target. */
    private val castingThis = HashMap<String, MutableList<String>>()

    init {
        for (modJson in parent.getResources("fabric.mod.json")) {
            val mod = modJson.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
            for (configName in mod.getAsJsonArray("mixins") ?: continue) {
                val config = parent.getResourceAsStream(configName.asString)!!.reader().use { JsonParser.parseReader(it).asJsonObject }
                val mixinPackage = config["package"].asString.replace('.', '/')
                for (side in listOf("mixins", "client")) {
                    for (mixin in config.getAsJsonArray(side) ?: continue) readAccessors("$mixinPackage/${mixin.asString.replace('.', '/')}")
                }
            }
        }
    }

    private fun readAccessors(mixin: String) {
        val node = ClassNode().also { ClassReader(bytesOf(mixin) ?: return).accept(it, ClassReader.SKIP_FRAMES) }
        listed += mixin
        val target = node.annotation("Lorg/spongepowered/asm/mixin/Mixin;") ?: return
        val owner = (target.value("value") as List<*>?)?.firstOrNull()?.let { (it as Type).internalName }
            ?: (target.value("targets") as List<*>).first().toString().replace('.', '/')
        if (node.methods.any { method -> method.instructions.any { it is TypeInsnNode && it.opcode == Opcodes.CHECKCAST && it.desc == owner } }) {
            castingThis.getOrPut(owner) { ArrayList() } += mixin
        }
        val found = node.methods.filter { it.access and Opcodes.ACC_STATIC != 0 }.mapNotNull { method ->
            val accessor = method.annotation("Lorg/spongepowered/asm/mixin/gen/Accessor;")
            val invoker = method.annotation("Lorg/spongepowered/asm/mixin/gen/Invoker;")
            val member = (accessor ?: invoker)?.value("value") as String? ?: return@mapNotNull null
            StaticAccess(method, owner, member, invoker != null)
        }
        if (found.isEmpty()) return
        accessors[mixin] = found
        found.forEach { opened.getOrPut(owner) { HashSet() } += it.member }
    }

    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        val path = name.replace('.', '/')
        // The launcher level (this loader's own class) stays its parent's.
        val source = if (name.startsWith("java.") || name == javaClass.name) null else parent.getResource("$path.class")?.takeIf { it.protocol == "file" }
        val type = findLoadedClass(name) ?: if (source == null) return super.loadClass(name, resolve) else {
            val read = source.openStream().use { it.readAllBytes() }
            modOf(read)?.let { if (!installed(it)) throw ClassNotFoundException(name) }
            val bytes = weave(path, read)
            val folder = URL(source.toString().removeSuffix("$path.class"))
            name.substringBeforeLast('.', "").takeIf { it.isNotEmpty() && getDefinedPackage(it) == null }
                ?.let { definePackage(it, null, null, null, null, null, null, null) }
            defineClass(name, bytes, 0, bytes.size, ProtectionDomain(CodeSource(folder, null as Array<java.security.cert.Certificate>?), null, this, null))
        }
        if (resolve) resolveClass(type)
        type
    }

    /** The class as Mixin leaves it: static accessor bodies written, target members opened to them. */
    private fun weave(path: String, bytes: ByteArray): ByteArray {
        val access = accessors[path]
        val open = opened[path]
        val casting = castingThis[path]
        if (access == null && open == null && casting == null) return bytes
        val node = ClassNode().also { ClassReader(bytes).accept(it, 0) }
        // The stand-in extends one listed mixin: the other's handlers that cast `this` join the class (their frames kept).
        val merging = casting.orEmpty().filter { node.superName in listed && node.superName != it }
        if (access == null && open == null && merging.isEmpty()) return bytes
        for (mixin in merging) {
            val from = ClassNode().also { ClassReader(bytesOf(mixin)!!).accept(it, 0) }
            for (method in from.methods.filter { !it.name.startsWith("<") }) {
                val merged = MethodNode(method.access, method.name, method.desc, method.signature, method.exceptions?.toTypedArray())
                method.accept(MethodRemapper(merged, SimpleRemapper(mixin, path)))
                node.methods.add(merged)
            }
        }
        open?.let { members ->
            node.fields.filter { it.name in members }.forEach { it.access = it.access.public() and Opcodes.ACC_FINAL.inv() }
            node.methods.filter { it.name in members }.forEach { it.access = it.access.public() }
        }
        access?.forEach { target ->
            val method = node.methods.first { it.name == target.method.name && it.desc == target.method.desc }
            method.instructions = InsnList().apply {
                val type = Type.getMethodType(method.desc)
                if (target.invoker) {
                    var slot = 0
                    for (argument in type.argumentTypes) {
                        add(VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot))
                        slot += argument.size
                    }
                    add(MethodInsnNode(Opcodes.INVOKESTATIC, target.owner, target.member, method.desc, false))
                } else if (type.argumentTypes.size == 1) {
                    // A setter: the one argument goes into the field.
                    add(VarInsnNode(type.argumentTypes[0].getOpcode(Opcodes.ILOAD), 0))
                    add(FieldInsnNode(Opcodes.PUTSTATIC, target.owner, target.member, type.argumentTypes[0].descriptor))
                } else {
                    add(FieldInsnNode(Opcodes.GETSTATIC, target.owner, target.member, type.returnType.descriptor))
                }
                add(InsnNode(type.returnType.getOpcode(Opcodes.IRETURN)))
            }
            method.tryCatchBlocks.clear()
            method.localVariables?.clear()
        }
        // A written body has no branches, so it needs no frames; the other methods keep theirs.
        return ClassWriter(ClassWriter.COMPUTE_MAXS).also { node.accept(it) }.toByteArray()
    }

    /** The mod whose stand-in class this is (its ModStandIn mark), or null for the game's and this mod's own. */
    private fun modOf(bytes: ByteArray): String? {
        if (!String(bytes, Charsets.ISO_8859_1).contains(MOD_STAND_IN)) return null
        val node = ClassNode().also { ClassReader(bytes).accept(it, ClassReader.SKIP_CODE) }
        return node.annotation(MOD_STAND_IN)?.value("id") as String?
    }

    /** Whether the game's loader (the copy this loader defines) has loaded mod [id]. */
    private fun installed(id: String): Boolean {
        val loader = loadClass("net.fabricmc.loader.api.FabricLoader")
        return loader.getMethod("isModLoaded", String::class.java).invoke(loader.getMethod("getInstance").invoke(null), id) as Boolean
    }

    private fun bytesOf(path: String): ByteArray? = parent.getResourceAsStream("$path.class")?.use { it.readAllBytes() }

    private fun Int.public() = this and (Opcodes.ACC_PRIVATE or Opcodes.ACC_PROTECTED).inv() or Opcodes.ACC_PUBLIC

    private fun ClassNode.annotation(desc: String) = invisibleAnnotations?.firstOrNull { it.desc == desc }

    private fun MethodNode.annotation(desc: String) = (visibleAnnotations.orEmpty() + invisibleAnnotations.orEmpty()).firstOrNull { it.desc == desc }

    private fun AnnotationNode.value(key: String): Any? = values?.chunked(2)?.firstOrNull { it[0] == key }?.get(1)

    private companion object {
        const val MOD_STAND_IN = "Lnet/fabricmc/loader/impl/launch/knot/ModStandIn;"
    }
}
