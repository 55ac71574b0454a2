// Stand-in for Minecraft's key binding (host class, not rebuilt): name, bound key (its default kept)
// and category. Legacy code binds a key code and names the category by a string; current code binds
// an InputConstants key and reads the category's id and label. Mappings sort by category, then name.
package net.minecraft.client

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

class KeyMapping(val name: String, val defaultKey: InputConstants.Key, val category: Category) : Comparable<KeyMapping> {
    /** A key binding category; a legacy category string is its path in the minecraft namespace. */
    class Category(private val id: Identifier) : Comparable<Category> {
        constructor(legacy: String) : this(Identifier("minecraft", legacy))

        fun id(): Identifier = id

        fun label(): Component = Component.translatable("key.category.${id.namespace}.${id.path}")

        override fun compareTo(other: Category): Int = id.toString().compareTo(other.id.toString())

        override fun equals(other: Any?): Boolean = other is Category && other.id == id

        override fun hashCode(): Int = id.hashCode()

        override fun toString(): String = id.path
    }

    /** The legacy form: a key code and a category string. */
    constructor(name: String, key: Int, category: String) : this(name, InputConstants.Type.KEYSYM.getOrCreate(key), Category(category))

    private var key: InputConstants.Key = defaultKey

    init {
        ALL[name] = this
        CATEGORIES.add(category.toString())
    }

    private var down = false

    fun getKeyCode(): Int = key.value

    fun isDown(): Boolean = down

    /** Intermediary name of [isDown]. */
    fun method_1434(): Boolean = isDown()

    /** The host's keyboard handling sets this as the bound key goes down and up. */
    fun setDown(down: Boolean) {
        this.down = down
    }

    fun setKey(key: Int) {
        this.key = InputConstants.Type.KEYSYM.getOrCreate(key)
    }

    fun setKey(key: InputConstants.Key) {
        this.key = key
    }

    val isDefault: Boolean get() = key.name == defaultKey.name

    val isUnbound: Boolean get() = key.name == InputConstants.UNKNOWN.name

    /** Whether this and [other] are bound to the same key. */
    fun same(other: KeyMapping): Boolean = key.name == other.key.name

    val translatedKeyMessage: Component get() = key.displayName

    /** The bound key as options.txt saves it. */
    fun saveString(): String = key.name

    /** Intermediary name of the bound key's name. */
    fun method_1428(): String = saveString()

    override fun compareTo(other: KeyMapping): Int = compareValuesBy(this, other, { it.category }, { it.name })

    /** Legacy (hashed) name of [getKeyCode]. */
    fun m_31350030(): Int = getKeyCode()

    /** Legacy (hashed) name of the category string. */
    fun m_15552056(): String = category.toString()

    /** Legacy (hashed) name of [setKey]. */
    fun m_05281935(key: Int) = setKey(key)

    companion object {
        /** Every binding the game knows, by name. */
        @JvmField
        val ALL: MutableMap<String, KeyMapping> = LinkedHashMap()

        /** The categories the controls screen lists. */
        @JvmField
        val CATEGORIES: MutableSet<String> = LinkedHashSet()

        /** Legacy (hashed) name of [CATEGORIES]. */
        @JvmStatic
        fun m_93422162(): MutableSet<String> = CATEGORIES

        /** The game rebuilds its key-to-mapping table here; the stand-in finds mappings by name in
         *  [ALL], which holds no keys, so there is nothing to rebuild. */
        @JvmStatic
        fun resetMapping() {}
    }
}
