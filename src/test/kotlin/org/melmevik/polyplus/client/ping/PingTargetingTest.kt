/*
 * Registers zombie, stone and lava under their vanilla ids, loads an empty level with the player
 * at the origin looking south, and checks PingTargeting.raycast as things are placed in the line
 * of sight. An empty view gives null. A stone block 40 ahead gives a GO ping on the block, and a
 * zombie nearer on the same line takes over as an ENEMY ping. A shorter render distance puts the
 * zombie out of reach, so the block wins again. Looking slightly down hits lava for a DANGER ping.
 * A second test checks labels made from translation keys.
 */
package org.melmevik.polyplus.client.ping

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.level.block.Block
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient

/** A ping marks what the player looks at, the nearest of blocks and entities. */
class PingTargetingTest {
    /**
     * Implements Enemy, the vanilla marker for hostile mobs; the test expects it to be pinged as
     * ENEMY.
     */
    private class Zombie : LivingEntity(ZOMBIE), Enemy

    @Test
    fun `a ping marks the looked-at block, an enemy in front of it, and nothing past the view for entities`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val level = ClientLevel()
        val player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) } // looks south, along +z
        minecraft.loadLevel(level, "test")
        minecraft.player = player
        try {
            assertNull(PingTargeting.raycast(1f))
            // The block sits one above the player's feet, in line with a level look, so the ray
            // meets its near face at z 40.
            level.setBlock(BlockPos(0, 65, 40), stone.defaultBlockState(), 3)
            // The lava lies at foot level 3 blocks ahead, below the level line of sight, so it
            // only matters once the player looks down.
            level.setBlock(BlockPos(0, 64, 3), lava.defaultBlockState(), 3)
            minecraft.gameRenderer.render(1f, 0L, true)

            val wall = PingTargeting.raycast(1f)!!
            assertEquals(PingKind.GO, wall.kind)
            assertEquals(PingTarget(PingTargetType.BLOCK, "minecraft:stone"), wall.target)
            // z is 40.0, the block's near face, not its centre at 40.5.
            assertEquals(40.0, wall.z, 1e-9)

            // Placed at z 30.5, between the player and the wall, so the nearer hit wins.
            val zombie = Zombie().apply { snapTo(0.5, 64.0, 30.5, 0f, 0f) }
            level.addEntity(zombie)
            val enemy = PingTargeting.raycast(1f)!!
            assertEquals(PingKind.ENEMY, enemy.kind)
            assertEquals(PingTarget(PingTargetType.ENTITY, "minecraft:zombie", zombie.getUUID().toString(), zombie.id), enemy.target)
            // The entity ping reports the entity's own z, 30.5, not a point on its box.
            assertEquals(30.5, enemy.z, 1e-9)

            // Entities past the view distance (2 chunks: 32 blocks) are skipped; blocks still reach 64.
            zombie.snapTo(0.5, 64.0, 35.5, 0f, 0f)
            // The zombie at 35.5 is past 32, while the stone at 40 is within 64, so the result
            // falls back to the block.
            minecraft.options.renderDistance = 2
            assertEquals(PingTargetType.BLOCK, PingTargeting.raycast(1f)!!.target!!.type)

            // Looking down at the lava: a danger ping where the ray strikes its top.
            player.snapTo(0.5, 64.0, 0.5, 0f, 10f)
            minecraft.gameRenderer.render(1f, 0L, true)
            val danger = PingTargeting.raycast(1f)!!
            assertEquals(PingKind.DANGER, danger.kind)
            assertEquals(65.0, danger.y, 1e-9)
        } finally {
            minecraft.options.renderDistance = 12
            minecraft.player = null
            minecraft.loadLevel(null, "test")
        }
    }

    @Test
    fun `legacy translation keys without a translation read as words`() {
        // Keys without a translation are split into words at capitals or underscores: PigZombie
        // becomes Pig Zombie and stone_brick becomes Stone Brick. Text that is not a key comes
        // back unchanged.
        assertEquals("Pig Zombie", PingTargeting.localLabel("entity.PigZombie.name"))
        assertEquals("Stone Brick", PingTargeting.localLabel("tile.stone_brick.name"))
        assertEquals("Steve", PingTargeting.localLabel("Steve"))
    }

    private companion object {
        /**
         * Registered in the companion, so each id is registered once however many tests run.
         */
        val ZOMBIE: EntityType<Zombie> = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier("minecraft", "zombie"), EntityType(0.6f, 1.95f))
        val stone: Block = Registry.register(BuiltInRegistries.BLOCK, Identifier("minecraft", "stone"), Block())
        val lava: Block = Registry.register(BuiltInRegistries.BLOCK, Identifier("minecraft", "lava"), Block())
    }
}
