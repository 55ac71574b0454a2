// Stand-in for Minecraft's hostile-mob marker (host interface, not rebuilt).
package net.minecraft.world.entity.monster

interface Enemy
