/*
 * Declares the nested types of the lobby scene: a four-state Phase enum, holder classes, and a
 * small projector. Live carries the mutable per-scene state, including counters, flags and maps of
 * worn cosmetics, join times and sight results per avatar. Projector turns a world point into
 * screen coordinates through LobbyCompat and leaves them in its x and y fields, so begin must run
 * before project. Loaded, Driven, Saved and Label only hold values given at construction, apart
 * from Saved's two defaulted fields.
 */
package org.melmevik.polyplus.client.lobby

import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import kotlin.Pair
import net.minecraft.unmapped.C_03140863
import net.minecraft.unmapped.C_15815210
import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_34267874
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_57778754
import net.minecraft.unmapped.C_74087615
import net.minecraft.unmapped.C_88014908
import net.minecraft.unmapped.C_94584382
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic

object LobbyScene {

   enum class Phase { IDLE, LOADING, READY, FAILED }
   private class Loaded(val entry: LobbySceneEntry, val root: C_74087615)
   internal class Live(
      val listener: C_88014908,
      val level: C_34399650,
      val gameMode: C_34267874,
      val rig: C_57778754,
      val stage: LobbyStage,
      val portrait: LobbyShot,
      val avatars: MutableList<LobbyAvatar>,
      var mood: LobbyMood,
      val captured: Long,
      val posts: MutableList<Pair<C_32594356, C_15815210>>
   ) {
      // Ids for avatars added later start from a fixed base, after the initial avatars.
      var nextAvatarId: Int = 0x504C415A + avatars.size
      var friendTicks: Int = 0
      var extracted: Boolean = false
      var started: Boolean = false
      var startNanos: Long = 0L
      /**
       * Read once from LobbyUtil.nanos when the Live is built, while startNanos stays 0 until
       * something assigns it.
       */
      val builtNanos: Long = LobbyUtil.nanos
      var frames: Long = 0L
      var published: Boolean = false
      var drawn: Boolean = false
      var unstartedTicks: Int = 0
      var frameTime: Double = 0.0
      var frameLook: C_94584382 = C_94584382(0.0, 0.0, 0.0)
      /**
       * Keyed by UUID, so a second entry for the same id replaces the first list.
       */
      val worn: HashMap<UUID, List<AttachedCosmetic>> = HashMap()
      /**
       * A set, so requesting the same cosmetic id twice records it once.
       */
      val requestedCosmetics: HashSet<Int> = HashSet()
      var requestTicks: Int = 0
      var simTick: Long = 0L
      val joined: HashMap<UUID, Long> = HashMap()
      /**
       * Keyed by the avatar object itself, so lookups depend on LobbyAvatar's equals and hashCode.
       */
      val sight: HashMap<LobbyAvatar, Sight> = HashMap()
      var sightEye: C_94584382? = null
   }
   internal class Sight(val clear: Boolean, val invite: String?)
   private class Projector {
      var x: Double = 0.0
      var y: Double = 0.0
      private var renderer: C_03140863? = null
      private var fov: Float = 0f
      fun begin(renderer: C_03140863, fov: Float) {
         this.renderer = renderer
         this.fov = fov
      }

      /**
       * Each call overwrites x and y, so callers read them before projecting the next point;
       * calling this before begin fails at the !! on renderer.
       */
      fun project(px: Double, py: Double, pz: Double) {
         val compat = LobbyCompat
         val renderer = this.renderer!!
         val fov = this.fov
         val screen = compat.project(renderer, C_94584382(px, py, pz), fov)
         x = screen.f_96140729
         y = screen.f_95060918
      }
   }
   private class Driven(
      val elapsed: Double,
      val clock: Long,
      val mouseX: Float,
      val mouseY: Float,
      val aspect: Double,
      val cast: LobbyCast,
      val reveal: LobbyReveal
   )
   private class Saved(
      val scene: C_34399650,
      val level: C_34399650?,
      val player: C_57778754?,
      val gameMode: C_34267874?,
      val camera: C_42232651?,
      val reach: Int
   ) {
      /**
       * Not constructor parameters, so they start as true and 0 and are set after the Saved is
       * built.
       */
      var fancy = true
      var view = 0
   }
   /**
    * invite and whereabouts default to null, so callers may omit them; as a data class, equality
    * compares all six fields.
    */
   data class Label(
      val name: String,
      val x: Float,
      val y: Float,
      val isLocal: Boolean,
      val invite: String? = null,
      val whereabouts: String? = null
   )
}
