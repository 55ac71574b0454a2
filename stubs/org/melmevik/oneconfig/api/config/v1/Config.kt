// Stand-in for OneConfig's config base (the maker's library, not served): the properties that carry
// an option annotation (Switch, Slider, Dropdown, Keybind, Include, ...) are saved to and loaded from a JSON
// file of that name in the active config folder. Each config registers its tree with ConfigManager.
package org.melmevik.oneconfig.api.config.v1

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaType
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Keybind
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch

abstract class Config(val id: String, val title: String, val category: Category) {
    enum class Category { OTHER }

    /** This config as the mod list sees it. */
    val tree = Tree(id, title)

    init {
        tree.options = { properties }
        tree.saver = ::save
        ConfigManager.register(tree)
    }

    /** Loads the saved values, if the file exists; values that can't be read keep their defaults. */
    fun preload() {
        val file = ConfigManager.active().folder.resolve(id)
        if (!Files.exists(file)) return
        runCatching { loadFrom(file) }.onFailure { LOGGER.warn("Could not read {}", file, it) }
    }

    /**
     * Reads this config's options from the JSON file [file], which throws when it can't be read. An
     * option whose value can't be read keeps its value; a failure collection (Tree) records it.
     */
    fun loadFrom(file: Path) {
        val json = Files.newBufferedReader(file).use { JsonParser.parseReader(it).asJsonObject }
        for (property in options()) {
            val value = json[property.name] ?: continue
            runCatching { property.set(this, GSON.fromJson(value, property.returnType.javaType)) }
                .onFailure { if (!Tree.collectFailure(property.name)) LOGGER.warn("Left {} in {} at its default", property.name, id, it) }
        }
    }

    /** When each option is hidden from the settings page, by option name. */
    private val hiddenWhen = HashMap<String, () -> Boolean>()

    /** The option each option depends on, and whether it must be off (inverted) rather than on. */
    private val dependencies = HashMap<String, Pair<String, Boolean>>()

    fun hideIf(option: String, condition: () -> Boolean) {
        hiddenWhen[option] = condition
    }

    /** Runs [callback] each time the option named [option] is set through its property. */
    @Suppress("UNCHECKED_CAST")
    fun addCallback(option: String, callback: () -> Unit) {
        (properties.first { it.id == option } as Property<Any?>).addCallback { callback(); false }
    }

    fun addDependency(option: String, dependsOn: String, invert: Boolean) {
        dependencies[option] = dependsOn to invert
    }

    /** The options as the tree hands them out, made once so their callbacks and listeners last. */
    private val properties: List<Property<*>> by lazy {
        options().map { p ->
            val option = p.annotations.firstOrNull { it.annotationClass.java.packageName == OPTION_ANNOTATIONS }
            val meta = object : HashMap<String, Any?>() {
                override fun get(key: String): Any? = if (key == "hidden") hiddenWhen[p.name]?.invoke() else super.get(key)
            }
            var title: String? = null
            var description: String? = null
            when (option) {
                is Switch -> { title = option.title; description = option.description; meta["subcategory"] = option.subcategory }
                is Slider -> { title = option.title; description = option.description; meta["subcategory"] = option.subcategory; meta["min"] = option.min; meta["max"] = option.max; meta["step"] = option.step }
                is Dropdown -> { title = option.title; description = option.description; meta["subcategory"] = option.subcategory; meta["options"] = option.options }
                is Keybind -> { title = option.title; description = option.description }
            }
            if (option != null && option !is Include) meta["visualizer"] = option.annotationClass.simpleName
            dependencies[p.name]?.let { meta["dependencyNames"] = listOf(it.first) }
            Property(
                p.name, { p.get(this) }, { v -> p.set(this, v) }, p.returnType.javaType as? Class<*>,
                title?.ifEmpty { null }, description?.ifEmpty { null }, meta,
            ) { display(p.name) }
        }
    }

    /** Hidden when its condition holds; disabled while the option it depends on is off (on, inverted). */
    private fun display(option: String): Property.Display {
        if (hiddenWhen[option]?.invoke() == true) return Property.Display.HIDDEN
        val (on, invert) = dependencies[option] ?: return Property.Display.SHOWN
        val value = options().firstOrNull { it.name == on }?.get(this) as? Boolean ?: return Property.Display.SHOWN
        return if (value != invert) Property.Display.SHOWN else Property.Display.DISABLED
    }

    /** Writes every option's current value. */
    fun save() {
        val json = JsonObject()
        for (property in options()) json.add(property.name, GSON.toJsonTree(property.get(this), property.returnType.javaType))
        val file = ConfigManager.active().folder.resolve(id)
        runCatching {
            Files.createDirectories(file.parent)
            Files.writeString(file, GSON.toJson(json))
        }.onFailure { LOGGER.warn("Could not save {}", file, it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun options(): List<KMutableProperty1<Config, Any?>> =
        this::class.memberProperties.filterIsInstance<KMutableProperty1<Config, Any?>>()
            .filter { property -> property.annotations.any { it.annotationClass.java.packageName == OPTION_ANNOTATIONS } }
            .onEach { it.isAccessible = true }

    private companion object {
        const val OPTION_ANNOTATIONS = "org.melmevik.oneconfig.api.config.v1.annotations"
        val GSON = GsonBuilder().setPrettyPrinting().create()
        val LOGGER = LogManager.getLogger("OneConfig")
    }
}
