package org.melmevik.polyplus.client.cosmetics.outfits

/** A skin's arm model, as Mojang's profile and the skin library store it ("classic" or "slim"). */
enum class SkinModel(val serializedName: String) {
    Classic("classic"),
    Slim("slim");

    companion object {
        /** The model a stored or reported name stands for; Mojang leaves it out (or says "default") for classic. */
        @JvmStatic
        fun fromSerialized(name: String?): SkinModel =
            if (name.equals(Slim.serializedName, ignoreCase = true)) Slim else Classic
    }
}
