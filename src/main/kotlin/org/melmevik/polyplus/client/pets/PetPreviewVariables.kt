/*
 * Turns a player's signals into the pet animation inputs. Index 0 holds a state code, 1 the speed,
 * 3 grounded and 4 in water; 2 stays 0 because every call clears the array first.
 */
package org.melmevik.polyplus.client.pets

import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord

/**
 * The pet preview's variable feed: fills the animation state, speed, grounded and in-water
 * values from a player's signals.
 */
object PetPreviewVariables {

    /**
     * Flying and shoulder pets are never in water, and flying pets are never grounded.
     */
    fun fill(variables: FloatArray, archetype: PetArchetype, signals: PlayerSignalRecord) {
        variables.fill(0f)
        val flying = archetype == PetArchetype.Flying
        val shoulder = archetype == PetArchetype.Shoulder
        val moving = signals.flag(16)
        val inWater = !flying && !shoulder && signals.flag(3)
        // The first matching case wins. For example, with flags 13 and 12 both set the state is 5;
        // with only 12 set and the pet moving, a ground pet gets 1 while a shoulder pet gets 4.
        variables[0] = when {
            signals.flag(13) -> 5f
            signals.flag(12) && (shoulder || !moving) -> 4f
            signals.flag(0) && !moving && !shoulder && !flying -> 3f
            moving -> 1f
            else -> 0f
        }
        variables[1] = if (moving) signals.get(17) else 0f
        variables[3] = if (!flying && !inWater) 1f else 0f
        variables[4] = if (inWater) 1f else 0f
    }
}
