// Stand-in for authlib's set of a profile's textures (Mojang's account library, not served by a
// registry): the skin its "textures" property names.
package com.mojang.authlib.minecraft

class MinecraftProfileTextures(val skin: MinecraftProfileTexture?)
