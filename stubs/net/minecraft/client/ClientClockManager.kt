// Stand-in for Minecraft's client clock manager (host class, not rebuilt): the time each world
// clock shows, as the server's updates set it and the level's ticks advance it. The listed
// MixinPolyTimeClockManager's and MixinPolyTimeClockInstance's head hooks run in getTotalTicks and
// totalTicks (PolyTime, which would change those answers, has no stand-in).
package net.minecraft.client

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.core.Holder
import net.minecraft.world.clock.ClockNetworkState
import net.minecraft.world.clock.WorldClock
import org.melmevik.polyplus.mixin.compat.polytime.MixinPolyTimeClockInstance
import org.melmevik.polyplus.mixin.compat.polytime.MixinPolyTimeClockManager
import org.melmevik.polyplus.mixin.compat.polytime.PolyTimeClockInstanceAccessor
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

class ClientClockManager(private val gameTime: () -> Long) {
    /** One clock as the client runs it: its ticks as the last update set them, moved on by its rate each tick. */
    class ClientClockInstance(state: ClockNetworkState) : PolyTimeClockInstanceAccessor {
        private var totalTicks: Long = state.totalTicks
        private var partialTick: Float = state.partialTick
        private val rate: Float = state.rate

        fun tick() {
            val moved = partialTick + rate
            totalTicks += moved.toLong()
            partialTick = moved - moved.toLong()
        }

        fun totalTicks(): Long {
            val head = CallbackInfoReturnable<Long>("totalTicks", true)
            MixinHandlers.call(MixinHandlers.shadowing(MixinPolyTimeClockInstance(), "totalTicks" to totalTicks), "polyplus\$lobbyClock", head)
            return if (head.isCancelled) head.returnValue else totalTicks
        }

        /** The stored ticks, as the game's accessor mixin (PolyTimeClockInstanceAccessor) reads them. */
        override fun `polyplus$totalTicks`(): Long = totalTicks
    }

    private val clocks: MutableMap<Holder<WorldClock>, ClientClockInstance> = HashMap()

    /** The listed mixin's view of this manager: its shadowed clocks are these. */
    private val polyTime = MixinHandlers.shadowing(MixinPolyTimeClockManager(), "clocks" to clocks)

    fun handleUpdates(gameTime: Long, updates: Map<Holder<WorldClock>, ClockNetworkState>) {
        updates.forEach { (clock, state) -> clocks[clock] = ClientClockInstance(state) }
    }

    fun tick() = clocks.values.forEach(ClientClockInstance::tick)

    /** The ticks [definition] shows; a clock no update set runs with the game time. */
    fun getTotalTicks(definition: Holder<WorldClock>): Long {
        val head = CallbackInfoReturnable<Long>("getTotalTicks", true)
        MixinHandlers.call(polyTime, "polyplus\$lobbyClock", definition, head)
        return if (head.isCancelled) head.returnValue else clocks[definition]?.totalTicks() ?: gameTime()
    }
}
