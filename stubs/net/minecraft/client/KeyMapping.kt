// Stand-in for Minecraft's key binding (host class, not rebuilt): name, bound key (its default kept)
// and category. Legacy code binds a key code (LWJGL 2's, a mouse button less 100) and names the category
// by a string, which the game of its version shows translated; current code binds an InputConstants key
// (GLFW's) and reads the category's id and label. Mappings sort by category, then name. A press of the
// bound key in the world counts a click, which the game's tick takes.
package net.minecraft.client

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import org.lwjgl.glfw.GLFW

class KeyMapping(val name: String, val defaultKey: InputConstants.Key, val category: Category) : Comparable<KeyMapping> {
    /** A key binding category; a legacy category string is its path in the minecraft namespace, and its label. */
    class Category(private val id: Identifier, private val legacy: String? = null) : Comparable<Category> {
        constructor(legacy: String) : this(Identifier("minecraft", legacy), legacy)

        fun id(): Identifier = id

        fun label(): Component = Component.translatable(legacy ?: "key.category.${id.namespace}.${id.path}")

        override fun compareTo(other: Category): Int = id.toString().compareTo(other.id.toString())

        override fun equals(other: Any?): Boolean = other is Category && other.id == id

        override fun hashCode(): Int = id.hashCode()

        override fun toString(): String = id.path
    }

    /** The legacy form: a key code and a category string. */
    constructor(name: String, key: Int, category: String) : this(name, legacyKey(key), Category(category))

    private var key: InputConstants.Key = defaultKey

    init {
        ALL[name] = this
        CATEGORIES.add(category.toString())
    }

    private var down = false

    /** The bound key's legacy code (0 for none, or a key LWJGL 2 has no code for). */
    fun getKeyCode(): Int = when (key.type) {
        InputConstants.Type.MOUSE -> key.value - 100
        else -> LEGACY_CODES[key.value] ?: 0
    }

    fun isDown(): Boolean = down

    /** Intermediary name of [isDown]. */
    fun method_1434(): Boolean = isDown()

    private var clickCount = 0

    /** Takes one click of the bound key; false when none is left. */
    fun consumeClick(): Boolean = (clickCount > 0).also { if (it) clickCount-- }

    /** The host's keyboard handling sets this as the bound key goes down and up. */
    fun setDown(down: Boolean) {
        this.down = down
    }

    /** Binds a legacy key code. */
    fun setKey(key: Int) {
        this.key = legacyKey(key)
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

        /** Counts a click of each mapping bound to [key]. */
        @JvmStatic
        fun click(key: InputConstants.Key) {
            for (mapping in ALL.values) if (mapping.key.name == key.name) mapping.clickCount++
        }

        /** GLFW's key for each of LWJGL 2's key codes. */
        private val LEGACY_KEYS: Map<Int, Int> = buildMap {
            // The main block's printing keys run in rows of LWJGL 2's codes; GLFW codes them as ASCII.
            for ((first, row) in listOf(0x02 to "1234567890-=", 0x10 to "QWERTYUIOP[]", 0x1E to "ASDFGHJKL;'`", 0x2B to "\\ZXCVBNM,./")) {
                row.forEachIndexed { i, c -> put(first + i, c.code) }
            }
            for (n in 0..9) put(0x3B + n, GLFW.GLFW_KEY_F1 + n)
            put(0x57, GLFW.GLFW_KEY_F11); put(0x58, GLFW.GLFW_KEY_F12); put(0x64, GLFW.GLFW_KEY_F13); put(0x65, GLFW.GLFW_KEY_F14)
            put(0x66, GLFW.GLFW_KEY_F15); put(0x01, GLFW.GLFW_KEY_ESCAPE); put(0x0E, GLFW.GLFW_KEY_BACKSPACE); put(0x0F, GLFW.GLFW_KEY_TAB)
            put(0x1C, GLFW.GLFW_KEY_ENTER); put(0x1D, GLFW.GLFW_KEY_LEFT_CONTROL); put(0x2A, GLFW.GLFW_KEY_LEFT_SHIFT)
            put(0x36, GLFW.GLFW_KEY_RIGHT_SHIFT); put(0x37, GLFW.GLFW_KEY_KP_MULTIPLY); put(0x38, GLFW.GLFW_KEY_LEFT_ALT)
            put(0x39, GLFW.GLFW_KEY_SPACE); put(0x3A, GLFW.GLFW_KEY_CAPS_LOCK); put(0x45, GLFW.GLFW_KEY_NUM_LOCK); put(0x46, GLFW.GLFW_KEY_SCROLL_LOCK)
            put(0x47, GLFW.GLFW_KEY_KP_7); put(0x48, GLFW.GLFW_KEY_KP_8); put(0x49, GLFW.GLFW_KEY_KP_9); put(0x4A, GLFW.GLFW_KEY_KP_SUBTRACT)
            put(0x4B, GLFW.GLFW_KEY_KP_4); put(0x4C, GLFW.GLFW_KEY_KP_5); put(0x4D, GLFW.GLFW_KEY_KP_6); put(0x4E, GLFW.GLFW_KEY_KP_ADD)
            put(0x4F, GLFW.GLFW_KEY_KP_1); put(0x50, GLFW.GLFW_KEY_KP_2); put(0x51, GLFW.GLFW_KEY_KP_3); put(0x52, GLFW.GLFW_KEY_KP_0)
            put(0x53, GLFW.GLFW_KEY_KP_DECIMAL); put(0x8D, GLFW.GLFW_KEY_KP_EQUAL); put(0x9C, GLFW.GLFW_KEY_KP_ENTER)
            put(0x9D, GLFW.GLFW_KEY_RIGHT_CONTROL); put(0xB5, GLFW.GLFW_KEY_KP_DIVIDE); put(0xB7, GLFW.GLFW_KEY_PRINT_SCREEN)
            put(0xB8, GLFW.GLFW_KEY_RIGHT_ALT); put(0xC5, GLFW.GLFW_KEY_PAUSE); put(0xC7, GLFW.GLFW_KEY_HOME); put(0xC8, GLFW.GLFW_KEY_UP)
            put(0xC9, GLFW.GLFW_KEY_PAGE_UP); put(0xCB, GLFW.GLFW_KEY_LEFT); put(0xCD, GLFW.GLFW_KEY_RIGHT); put(0xCF, GLFW.GLFW_KEY_END)
            put(0xD0, GLFW.GLFW_KEY_DOWN); put(0xD1, GLFW.GLFW_KEY_PAGE_DOWN); put(0xD2, GLFW.GLFW_KEY_INSERT); put(0xD3, GLFW.GLFW_KEY_DELETE)
            put(0xDB, GLFW.GLFW_KEY_LEFT_SUPER); put(0xDC, GLFW.GLFW_KEY_RIGHT_SUPER); put(0xDD, GLFW.GLFW_KEY_MENU)
        }

        private val LEGACY_CODES: Map<Int, Int> = LEGACY_KEYS.entries.associate { (code, glfw) -> glfw to code }

        /** The key of a legacy code: a mouse button below 0, none for 0 or a code LWJGL 2 doesn't give a key. */
        private fun legacyKey(code: Int): InputConstants.Key =
            if (code < 0) InputConstants.Type.MOUSE.getOrCreate(code + 100)
            else LEGACY_KEYS[code]?.let(InputConstants.Type.KEYSYM::getOrCreate) ?: InputConstants.UNKNOWN

        /** The game rebuilds its key-to-mapping table here; the stand-in finds mappings by name in
         *  [ALL], which holds no keys, so there is nothing to rebuild. */
        @JvmStatic
        fun resetMapping() {}
    }
}
