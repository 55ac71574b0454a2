// Stand-in for Minecraft's environment attributes (host class, not rebuilt): the sky-light colour and
// factor, sky colour and fog colour (packed ARGB ints and a factor), under their intermediary names too.
package net.minecraft.world.attribute

object EnvironmentAttributes {
    @JvmField val SKY_LIGHT_COLOR = EnvironmentAttribute("visual/sky_light_color", -1)
    @JvmField val SKY_LIGHT_FACTOR = EnvironmentAttribute("visual/sky_light_factor", 1f)
    @JvmField val SKY_COLOR = EnvironmentAttribute("visual/sky_color", 0xFF78A7FF.toInt())
    @JvmField val FOG_COLOR = EnvironmentAttribute("visual/fog_color", 0xFFC0D8FF.toInt())

    @JvmField val field_64345 = SKY_LIGHT_COLOR
    @JvmField val field_64346 = SKY_LIGHT_FACTOR
    @JvmField val field_63746 = SKY_COLOR
    @JvmField val field_63742 = FOG_COLOR
}
