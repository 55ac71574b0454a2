// Stand-in for Minecraft's sound events (host class, not rebuilt): the ones the project plays,
// under the game's ids (registered ones as holders, as in the game).
package net.minecraft.sounds

import net.minecraft.core.Holder
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

object SoundEvents {
    private val REGISTRY = ResourceKey.createRegistryKey<SoundEvent>(Identifier.fromNamespaceAndPath("minecraft", "sound_event"))

    @JvmField val UI_BUTTON_CLICK: Holder.Reference<SoundEvent> = holder("ui.button.click")
    @JvmField val AMBIENT_CAVE: Holder.Reference<SoundEvent> = holder("ambient.cave")
    @JvmField val PLAYER_LEVELUP: SoundEvent = event("entity.player.levelup")
    @JvmField val NOTE_BLOCK_PLING: Holder.Reference<SoundEvent> = holder("block.note_block.pling")
    @JvmField val NOTE_BLOCK_BELL: Holder.Reference<SoundEvent> = holder("block.note_block.bell")
    @JvmField val NOTE_BLOCK_CHIME: Holder.Reference<SoundEvent> = holder("block.note_block.chime")
    @JvmField val FIREWORK_ROCKET_BLAST: SoundEvent = event("entity.firework_rocket.blast")
    @JvmField val FIREWORK_ROCKET_TWINKLE: SoundEvent = event("entity.firework_rocket.twinkle")
    @JvmField val BOOK_PAGE_TURN: SoundEvent = event("item.book.page_turn")
    @JvmField val BOOK_PUT: SoundEvent = event("item.book.put")
    @JvmField val LEVER_CLICK: SoundEvent = event("block.lever.click")

    /** Intermediary name of [NOTE_BLOCK_PLING] (003 PingInput's ping cue). */
    val field_14793 get() = NOTE_BLOCK_PLING

    /** Intermediary name of [LEVER_CLICK] (005 LobbyLights' lamp switch). */
    val field_14962 get() = LEVER_CLICK

    private fun event(name: String): SoundEvent = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", name))

    private fun holder(name: String): Holder.Reference<SoundEvent> =
        event(name).let { Holder.Reference(ResourceKey.create(REGISTRY, it.location), it) }
}
