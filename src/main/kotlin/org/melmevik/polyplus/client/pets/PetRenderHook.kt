/*
 * Each frame, render calls prepare, which clears last frame's lists and refreshes every pet's
 * cached asset. It reads each loaded owner's interpolated pose into that pet's owner state, then
 * runs interactions and simulation. Each pet that survives culling gets a root transform and
 * animation variables added as a row of its model's shared scene. Once every scene has computed,
 * the pets that will be drawn in the world get a painted texture and optional glow, stored in
 * lists that line up with drawn by index; draw walks those lists, emits each row, then draws scene
 * effects. A local shoulder pet seen through the owner's own eyes is kept in armPet instead, and
 * renderFirstPerson places it on the arm later, so prepare must run before draw and
 * renderFirstPerson in a frame.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_1306
import net.minecraft.class_1657
import net.minecraft.class_1921
import net.minecraft.class_2338
import net.minecraft.class_239
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_4050
import net.minecraft.class_4184
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_4604
import net.minecraft.class_4608
import net.minecraft.class_630
import net.minecraft.class_638
import net.minecraft.class_761
import net.minecraft.class_9779
import org.joml.Matrix4f
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.render.AdditiveEffectTypes
import org.melmevik.polyplus.client.cosmetics.render.CosmeticEffects
import org.melmevik.polyplus.client.cosmetics.render.CosmeticOrigin
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.cosmetics.render.FirstPersonView
import org.melmevik.polyplus.client.cosmetics.render.WearerJumpRules
import org.melmevik.polyplus.client.cosmetics.render.WearerJumps
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.lobby.LobbyProps
import org.melmevik.polyplus.client.pets.PetManager.Pet
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.CosmeticClock
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Visual pets' per-frame driver. Each frame it simulates every pet whose owner is loaded
 * ([PetSimulation.advance]), has [PetPose] write each visible one's placement into the [PetScene]
 * of its model, paints its texture, and draws the scenes in [draw]. The local player's shoulder
 * pet is drawn on the first-person arm by [renderFirstPerson] instead.
 */
object PetRenderHook {
    /**
     * Holds the single first-person shoulder pet chosen in prepare, with its scene row, side,
     * scale and textures, so renderFirstPerson can draw it later without redoing the pose work; if
     * several pets qualify in one frame, the last one in present order wins.
     */
    private class ArmPet {
        var pet: Pet? = null
        var scene: PetScene? = null
        var row = -1
        var right = true
        var scale = 1f
        var texture: class_2960? = null
        var glow: class_2960? = null
        /**
         * A private copy of the pet's 12-float root, because the shared root scratch is
         * overwritten by the next pet in prepare's loop.
         */
        val root = FloatArray(12)

        /** Scratch for one frame's composed placement, kept here so the draw allocates nothing. */
        val placement: Matrix4f = Matrix4f()
    }

    /**
     * Only one instance exists, so at most one pet is held on the arm per frame.
     */
    private val armPet = ArmPet()

    /** Scratch for inverting the arm's hold onto the model's root, kept here so the draw allocates nothing. */
    private val unrooted = Matrix4f()

    /**
     * Detaches the scene from every pet in present and drawn before clearing them, so a pet not
     * accepted again this frame keeps no scene from last frame. The cleared texture and glow lists
     * stay parallel with drawn. Nulling armPet's scene and texture makes placeOnArm return null
     * until prepare picks a new arm pet.
     */
    fun reset() {
        val frozen = present.size
        for (i in 0 until frozen) present[i].scene = null
        val selected = drawn.size
        for (j in 0 until selected) drawn[j].scene = null
        present.clear()
        drawn.clear()
        textures.clear()
        glows.clear()
        scenes.clear()
        armPet.apply {
            pet = null
            scene = null
            texture = null
            glow = null
        }
    }

    /** Scratch for each pet's root transform, reused across pets. */
    private val root = FloatArray(12)
    /**
     * Filled by PetPose.roleAnchor only for pets that have a shared role; other pets pass it
     * unchanged to scene.add together with a null shared slot.
     */
    private val anchor = FloatArray(4)
    /**
     * Sized to PetVariables.NAMES; prepare writes slots 0 to 11, so NAMES must have at least 12
     * entries.
     */
    private val variables = FloatArray(PetVariables.NAMES.size)
    /**
     * Pets with a resolved asset and a loaded owner this frame, in PetManager order.
     */
    private val present = ArrayList<Pet>()
    /**
     * Pets drawn in the world this frame; after the paint pass it lines up index by index with
     * textures and glows.
     */
    private val drawn = ArrayList<Pet>()
    /**
     * The use key's state on the previous prepared frame, kept for edge detection.
     */
    private var useWasDown = false
    private val textures = ArrayList<class_2960>()
    private val glows = ArrayList<class_2960?>()
    private val scenes = ArrayList<PetScene>()

    /** Counts prepared frames; passed to each scene and to the equip tracker. */
    private var frame = 0

    /**
     * Poses every pet in the world for this frame.
     */
    private fun prepare(
        level: class_638,
        cameraX: Double,
        cameraY: Double,
        cameraZ: Double,
        partialTick: Float,
    ) {
        // Reset runs first so no list or scene reference carries over from last frame; frame is
        // bumped before any scene.begin sees it.
        reset()
        frame++
        PetOwnerParts.nextFrame()
        val playing = PetManager.pets()
        val now = PetClock.seconds(partialTick)
        // Falls back to ClientPlatform's UUID when there is no local player entity.
        val localUuid = class_310.method_1551().field_1724?.method_5667() ?: ClientPlatform.localPlayerUuid()
        val today = CosmeticClock.seconds()
        // Runs even when no pets are playing, so the equip tracker classifies every loaded player
        // each frame.
        markOwnersSeen(level, localUuid, today)
        // With nothing playing, present is empty after reset, but interactions still get their
        // update.
        if (playing.isEmpty()) {
            PetInteractions.update(present, localUuid, level, now, today)
            return
        }

        // Reached only when at least one pet is playing.
        CosmeticWearers.begin()
        // Rebase into the level pass's eye-relative space.
        val originX = CosmeticOrigin.x
        val originY = CosmeticOrigin.y
        val originZ = CosmeticOrigin.z
        // These offsets go to scene.begin and are subtracted from each root at 270, moving roots
        // from camera-relative to origin-relative space.
        val offX = (originX - cameraX).toFloat()
        val offY = (originY - cameraY).toFloat()
        val offZ = (originZ - cameraZ).toFloat()

        present.clear()
        // An asset is looked up again only when it is missing or PetAssets.version has changed, so
        // a null lookup is retried every frame.
        val progressive = PetAssets.version
        for (i in playing.indices) {
            val e = playing[i]
            // Cleared first so a pet skipped further down is left with no row, no scene and
            // present false.
            e.row = -1
            e.scene = null
            e.present = false
            if (e.asset == null || e.assetVersion != progressive) {
                e.asset = PetAssets.get(e.cosmeticId)
                e.assetVersion = progressive
            }
            if (e.asset == null) continue
            // A pet whose owner is not loaded in this level is left out of present for the frame.
            val ownerEntity = findOwner(level, e.owner) ?: continue
            // The owner state must be read before PetInteractions.update and PetSimulation read
            // it.
            readOwner(e.ownerState, ownerEntity, partialTick, now)
            e.present = true
            present.add(e)
        }
        PetInteractions.update(present, localUuid, level, now, today)
        // Gather runs over the full present list before any pet advances.
        PetSimulation.gather(present)

        val useDown = useKeyDown()
        // True only on the frame the key goes down; a key held for three frames gives true, false,
        // false.
        val interactHeld = useDown && !useWasDown
        useWasDown = useDown

        for (index in present.indices) {
            val e = present[index]
            val asset = e.asset ?: continue
            val archetype = asset.archetype
            val shoulderPet = archetype == PetArchetype.Shoulder
            // Looked up again because the owner can be missing here even though it was found
            // above.
            val owner = findOwner(level, e.owner) ?: continue
            val state = e.ownerState
            // The local owner's pet always plays fully; another owner's only near the camera.
            PetSimulation.advance(
                e,
                asset,
                state,
                level,
                now,
                e.owner == localUuid || near(e.body, cameraX, cameraY, cameraZ, BRAIN_BLOCKS),
                present
            )
            // Drains this frame's events from the owner state; they are later OR'ed with the equip
            // bits given to scene.add.
            val fired = state.takeEvents()
            val talking = e.body.directive
            val sharedSlot = PetInteractions.sharedRole(e)
            // Without a shared role, the gate is 0.
            val sharedGate = if (sharedSlot != null) PetInteractions.roleAge(talking, today) else 0f
            // The slot this returns decides at 205 whether the local shoulder pet still goes on
            // the first-person arm.
            val slot = e.placement.weigh(sharedSlot, sharedGate, today)
            // ---- The cheer. ----
            if (interactHeld && e.owner == localUuid && petted(e, asset, now)
            ) {
                e.body.cheer(PETTED)
            }
            // Hidden first so that every later continue leaves the pet invisible; it becomes
            // visible only at 326, once the scene accepts it.
            e.body.visible = false
            // A pet whose owner is not shown has still been simulated above; it is only not posed
            // or drawn.
            if (!PetVisibility.shown(owner, localUuid, today)) continue
            if (asset.texture == null) continue

            val alpha = e.body.alpha(now)
            val interpolatedX: Double
            val interpolatedY: Double
            val interpolatedZ: Double
            // A shoulder pet takes its position from the owner's interpolated position, while
            // other pets use their own body interpolated by alpha.
            if (shoulderPet) {
                // Shoulders always follow the body that wears them.
                interpolatedX = state.renderX
                interpolatedY = state.renderY
                interpolatedZ = state.renderZ
            } else {
                interpolatedX = e.body.renderX(alpha)
                interpolatedY = e.body.renderY(alpha)
                interpolatedZ = e.body.renderZ(alpha)
            }

            // Written as !(slot > 0f), so a NaN slot is treated the same as zero.
            val firstPersonArm = shoulderPet && e.owner == localUuid &&
                FirstPersonView.ownEyes() && !(slot > 0f)
            // Reach is CULL_REACH times the larger of 1 and the scale: a scale of 0.5 gives 1.0
            // and a scale of 2 gives 2.0; a shoulder pet adds 1.8, so a scale-1 shoulder pet gives
            // 2.8.
            val reach = CULL_REACH * max(1f, asset.scale) + if (shoulderPet) SHOULDER_TOP else 0.0
            val top = if (shoulderPet) {
                PetSimulation.height(asset) + SHOULDER_TOP
            } else {
                PetSimulation.height(asset)
            }
            // The culling box runs from CULL_HEAD_ROOM below the pet's position up to top plus
            // reach; a first-person arm pet skips view culling entirely.
            if (!firstPersonArm && !PetVisibility.inView(
                    interpolatedX - reach,
                    interpolatedY - CULL_HEAD_ROOM,
                    interpolatedZ - reach,
                    interpolatedX + reach,
                    interpolatedY + top + reach,
                    interpolatedZ + reach
                )
            ) continue
            // A pet whose asset has no scene is skipped for this frame.
            val scene = asset.scene() ?: continue
            scene.begin(frame, offX, offY, offZ)
            val rootX = (interpolatedX - cameraX).toFloat()
            val rootY = (interpolatedY - cameraY).toFloat()
            val rootZ = (interpolatedZ - cameraZ).toFloat()
            val scale = asset.scale * e.body.appear(now)
            val side = PetPose.shoulderAnchor(asset.anchor, state)
            // For a first-person arm pet whose anchor is not "rightArm" or "leftArm", the anchor
            // returned for a null query is used instead.
            val armSide = if (firstPersonArm &&
                side != "rightArm" &&
                side != "leftArm"
            ) {
                PetPose.shoulderAnchor(null, state)
            } else {
                side
            }
            if (shoulderPet) {
                // The anchor switch is checked against the previous anchor before the new one is
                // stored.
                if (WearerJumpRules.anchorSwitched(e.shoulderAnchor, armSide)) WearerJumps.broke(e)
                e.shoulderAnchor = armSide
                PetPose.shoulder(
                    root,
                    state,
                    armSide,
                    rootX,
                    rootY,
                    rootZ,
                    scale,
                    PetOwnerParts.read(ownerEntityId(owner))
                )
            } else {
                // Yaw and pitch are converted to radians, and dividing by 16 turns model pixels
                // into blocks, so a scale of 1 becomes 0.0625.
                PetPose.root(
                    root,
                    rootX,
                    rootY,
                    rootZ,
                    Math.toRadians(e.body.renderYaw(alpha).toDouble()).toFloat(),
                    Math.toRadians(e.body.renderPitch(alpha).toDouble()).toFloat(),
                    scale / 16f
                )
            }
            // The owner's own shoulder pet is never culled for being too close to the camera.
            if (!(shoulderPet && e.owner == localUuid) &&
                !PetVisibility.clearOfCamera(
                    root[3].toDouble(), root[7].toDouble(), root[11].toDouble(), PetSimulation.halfWidth(
                        asset
                    ), PetSimulation.height(asset)
                )
            ) continue

            // For example, with the camera at x 100, the origin at 96 and the pet at 102: rootX is
            // 2 and offX is -4, so root[3] becomes 6, which is the pet's position relative to the
            // origin.
            root[3] -= offX
            root[7] -= offY
            root[11] -= offZ

            // All twelve slots are rewritten for every accepted pet, so no value is carried over
            // from the previous pet; booleans are stored as 1 or 0.
            variables[0] = e.body.mode
            variables[1] = e.body.speed
            variables[2] = e.body.distance
            variables[3] = if (e.body.onGround) 1f else 0f
            variables[4] = if (e.body.inWater) 1f else 0f
            variables[5] = e.body.mood
            // With no current interaction, this slot is 0.
            variables[6] = talking.interaction?.value ?: 0f
            variables[7] = talking.role.toFloat()
            variables[8] = PetInteractions.interactionTime(e, today)
            variables[9] = e.body.action
            variables[10] = e.body.lookYaw(alpha)
            variables[11] = e.body.lookPitch(alpha)
            if (sharedSlot != null) {
                PetPose.roleAnchor(
                    anchor,
                    talking.anchorX,
                    talking.anchorY,
                    talking.anchorZ,
                    talking.anchorYaw,
                    originX,
                    originY,
                    originZ
                )
            }
            // Stored on the pet because paint reads e.colors after the scene pass.
            val colors = CosmeticColors.get(e.owner, e.cosmeticId, PreviewTryOn.lobbyTryOn(owner) != null)
            e.colors = colors
            scene.paintEffects(e.wearer, asset.colorway, colors)

            // The local owner's pet is always 0; any other pet is 2 when far away, or otherwise
            // the owner's emote detail.
            val detail = detail(e, ownerEntityId(owner), localUuid, interpolatedX, interpolatedY, interpolatedZ, cameraX, cameraY, cameraZ)
            // Equip bits come from the tracker or a lobby try-on and are merged with the fired
            // events below.
            val equipEvents = PetEquips.events(e.owner, e.cosmeticId, asset.colorway, frame, today) or
                lobbyEquip(owner, e.cosmeticId)
            val row = scene.add(
                e.wearer,
                root,
                variables,
                state.signals,
                fired or equipEvents,
                PetInteractions.celebrating(e),
                state.inCombat(now),
                detail,
                e.owner == localUuid,
                sharedSlot,
                sharedGate,
                anchor
            )
            // A negative row means the scene refused the pet: it stays invisible and its placement
            // is not committed.
            if (row < 0) continue
            // Commit the placement only once the scene has accepted the pet.
            e.placement.commit()

            // Compared by identity so that each shared scene is listed once and computed once.
            if (scenes.none { it === scene }) scenes.add(scene)
            e.scene = scene
            e.row = row
            e.body.visible = true
            // Light is sampled at half the pet's height.
            e.light = light(level, interpolatedX, interpolatedY + PetSimulation.height(asset) * 0.5, interpolatedZ)
            // An arm pet never goes into drawn; its root is copied because the shared scratch is
            // overwritten by the next pet.
            if (firstPersonArm) {
                armPet.pet = e
                armPet.scene = scene
                armPet.row = row
                armPet.right = armSide == "rightArm"
                armPet.scale = scale
                System.arraycopy(root, 0, armPet.root, 0, 12)
            } else {
                drawn.add(e)
            }
        }
        // Paths are stepped only after every pet has advanced, and scenes compute only after all
        // of their rows are added.
        PetSimulation.stepPaths(now)
        for (index in scenes.indices) scenes[index].compute(today)

        // One timestamp is shared by every paint this frame.
        val paintedAt = System.nanoTime()
        var kept = 0
        // Filters drawn in place down to pets whose paint succeeded, keeping textures and glows
        // aligned by index: if drawn is A, B, C and B's paint is null, drawn becomes A, C and
        // textures becomes tA, tC.
        for (i in drawn.indices) {
            val q = drawn[i]
            val asset = q.asset ?: continue
            val texture = paint(q, asset, paintedAt) ?: continue
            drawn[kept++] = q
            textures.add(texture)
            glows.add(q.asset?.glowTexture)
        }
        // Trims the tail left over after compaction.
        while (drawn.size > kept) drawn.removeAt(drawn.size - 1)
        // The arm pet is painted separately; a null texture makes placeOnArm refuse it.
        val first = armPet.pet
        if (first != null) {
            val s = first.asset
            armPet.texture = if (s != null) paint(first, s, paintedAt) else null
            armPet.glow = first.asset?.glowTexture
        }
    }

    /**
     * Composes the held pet's placement on the first-person arm into [ArmPet.placement]: the arm's
     * transform, offset to the arm's side and top, with the pet's own root inverted out.
     *
     * Returns the held pet's scene, or null when no pet is held on this arm.
     */
    private fun placeOnArm(
        right: Boolean,
        x: Float,
        y: Float,
        z: Float,
        xRot: Float,
        yRot: Float,
        zRot: Float,
    ): PetScene? {
        val scene = armPet.scene ?: return null
        // Also refuses the pet when the arm side differs or the view is no longer through the
        // owner's own eyes.
        if (armPet.texture == null || armPet.right != right || !FirstPersonView.ownEyes()) return null
        val r = armPet.root
        // JOML's set takes column-major arguments, so root is read as a row-major 3x4 matrix whose
        // translation is r[3], r[7], r[11].
        unrooted.set(
            r[0], r[4], r[8], 0f,
            r[1], r[5], r[9], 0f,
            r[2], r[6], r[10], 0f,
            r[3], r[7], r[11], 1f
        ).invertAffine()
        // Arm part values are in pixels, hence the division by 16; the scale of 1 becomes k =
        // 0.0625. The negative y and z scales flip those axes. Points pass through the inverted
        // root first, then the scale, the side and top offset, the rotation, and finally the
        // translation to the arm's pivot.
        val k = armPet.scale / 16f
        armPet.placement.translation(x / 16f, y / 16f, z / 16f)
            .rotateZYX(zRot, yRot, xRot)
            .translate(if (right) -ARM_OUTER else ARM_OUTER, -ARM_TOP, 0f)
            .scale(k, -k, -k)
            .mul(unrooted)
        return scene
    }

    /**
     * Returns the fixed bit 128 when a lobby try-on reports an equip for this frame, otherwise 0,
     * so the result can be OR'ed with other event bits.
     */
    private fun lobbyEquip(owner: Any, constellationId: Int): Int {
        val itsOwn = PreviewTryOn.lobbyTryOn(owner) ?: return 0
        return if (itsOwn.lobbyEquip(CosmeticWearers.frame, constellationId)) 128 else 0
    }

    /**
     * Paints the pet's texture for its current colorway and colours, reusing the held paint while
     * it still matches.
     */
    private fun paint(e: Pet, asset: PetAsset, now: Long): class_2960? {
        val model = e.scene
        // The scene may override the asset's colorway for this row.
        val variant = if (model != null) model.colorway(e.row) else -1
        // A negative variant from the scene means the asset's own colorway is used.
        val colorway = if (variant >= 0) variant else asset.colorway
        val colors = e.colors
        val textures = e.painted
        // Repaints only when matches reports that the held paint no longer fits; otherwise the
        // held texture is reused.
        if (!textures.matches(asset, asset.paintGeneration, colorway, colors, now)) {
            textures.hold(asset, asset.paintGeneration, colorway, colors, asset.paint(colorway, colors, now))
        }
        val paint = textures.paint ?: return null
        // A null paint returns null, and the caller then drops the pet from this frame's draw.
        paint.drawnFrame = PetFrames.frame
        return paint.texture
    }

    /**
     * Whether the owner's look ray hits the pet within [PET_REACH], with nothing under the
     * crosshair closer than the pet.
     */
    private fun petted(e: Pet, asset: PetAsset, now: Double): Boolean {
        // Shoulder pets can never be petted.
        if (asset.archetype == PetArchetype.Shoulder) return false
        val player = e.ownerState
        val eyeX = player.renderX
        val eyeY = player.renderY + player.eyeHeight
        val eyeZ = player.renderZ
        val look = Math.toRadians(player.renderHeadYaw.toDouble())
        val tilt = Math.toRadians(player.renderPitch.toDouble())
        // Yaw 0 with pitch 0 gives the direction (0, 0, 1); a pitch of 90 gives dirY -1, looking
        // straight down. The direction always has unit length.
        val dirX = -sin(look) * cos(tilt)
        val dirY = -sin(tilt)
        val dirZ = cos(look) * cos(tilt)
        val body = e.body.alpha(now)
        val half = PetSimulation.halfWidth(asset)
        // The box stands on the pet's feet: half its width each side, and its full height upward.
        val hit = rayBox(
            eyeX, eyeY, eyeZ,
            dirX, dirY, dirZ,
            e.body.renderX(body) - half,
            e.body.renderY(body),
            e.body.renderZ(body) - half,
            e.body.renderX(body) + half,
            e.body.renderY(body) + PetSimulation.height(asset),
            e.body.renderZ(body) + half
        )
        // A negative value means a miss; a hit beyond PET_REACH is also rejected.
        if (hit < 0 || hit > PET_REACH) return false
        val wall = crosshairDistance(eyeX, eyeY, eyeZ)
        // Anything under the crosshair that is closer than the pet blocks the petting.
        return wall == null || wall >= hit
    }

    /**
     * Slab test: returns the distance along the ray to the box entry, 0 when the origin is inside,
     * or -1 on a miss. For example, with origin x 0, direction x 1 and a box spanning x 2 to 3,
     * one is 2 and two is 3, so near becomes 2.
     */
    private fun rayBox(
        ox: Double, oy: Double, oz: Double,
        dx: Double, dy: Double, dz: Double,
        minX: Double, minY: Double, minZ: Double,
        maxX: Double, maxY: Double, maxZ: Double,
    ): Double {
        var near = 0.0
        var far = Double.MAX_VALUE
        for (axis in 0 until 3) {
            val origin = when (axis) {
                0 -> ox
                1 -> oy
                else -> oz
            }
            val direction = when (axis) {
                0 -> dx
                1 -> dy
                else -> dz
            }
            val low = when (axis) {
                0 -> minX
                1 -> minY
                else -> minZ
            }
            val high = when (axis) {
                0 -> maxX
                1 -> maxY
                else -> maxZ
            }
            // A ray parallel to this axis misses unless the origin lies inside the slab.
            if (direction == 0.0) {
                if (origin < low || origin > high) return -1.0
                continue
            }
            val one = (low - origin) / direction
            val two = (high - origin) / direction
            near = max(near, min(one, two))
            far = min(far, max(one, two))
            if (near > far) return -1.0
        }
        return near
    }

    /**
     * Compares squared distances to avoid a square root; BRAIN_BLOCKS of 32 compares against 1024.
     */
    private fun near(body: PetBody, cameraX: Double, cameraY: Double, cameraZ: Double, blocks: Double): Boolean {
        val dx = body.x - cameraX
        val dy = body.y - cameraY
        val dz = body.z - cameraZ
        return dx * dx + dy * dy + dz * dz <= blocks * blocks
    }

    private fun detail(e: Pet, ownerId: Int, localUuid: UUID, x: Double, y: Double, z: Double, cameraX: Double, cameraY: Double, cameraZ: Double): Int {
        if (e.owner == localUuid) return 0
        val ownerState = e.ownerState
        val byPlayer = CosmeticWearers.emoteDetail(
            CosmeticWearers.wearerId(e.owner),
            ownerId,
            dist(ownerState.renderX, ownerState.renderY, ownerState.renderZ, cameraX, cameraY, cameraZ),
        )
        // dist returns a squared distance, which matches MINIMAL_DETAIL_SQ: a pet 70 blocks away
        // gives 4900, above 4096, so it gets detail 2.
        val abroad = dist(x, y, z, cameraX, cameraY, cameraZ) > MINIMAL_DETAIL_SQ
        return if (abroad) 2 else byPlayer
    }

    private fun dist(x: Double, y: Double, z: Double, cameraX: Double, cameraY: Double, cameraZ: Double): Double {
        val dx = x - cameraX
        val dy = y - cameraY
        val dz = z - cameraZ
        return dx * dx + dy * dy + dz * dz
    }

    private fun findOwner(level: class_638, owner: UUID): class_1657? = level.method_18470(owner)

    private fun markOwnersSeen(level: class_638, localUuid: UUID, now: Double) {
        // Sights are pruned before any player is classified as shown or hidden.
        PetVisibility.pruneSights(now)
        for (player in level.method_18456()) {
            if (PetVisibility.shown(player, localUuid, now)) {
                PetEquips.seen(player.method_5667(), frame, now)
            } else {
                PetEquips.hidden(player.method_5667())
            }
        }
    }

    private fun ownerEntityId(player: class_1657): Int = player.method_5628()

    private fun readOwner(owner: PetOwner, player: class_1657, partialTick: Float, now: Double) {
        owner.x = player.method_23317()
        owner.y = player.method_23318()
        owner.z = player.method_23321()
        owner.bodyYaw = player.field_6283
        owner.headYaw = player.field_6241
        owner.pitch = player.method_36455()
        // Position is interpolated from the previous tick to the current one: previous 10, current
        // 11 and partialTick 0.25 give 10.25.
        owner.renderX = player.field_6014 + (player.method_23317() - player.field_6014) * partialTick
        owner.renderY = player.field_6036 + (player.method_23318() - player.field_6036) * partialTick
        owner.renderZ = player.field_5969 + (player.method_23321() - player.field_5969) * partialTick
        owner.renderBodyYaw = lerpDegrees(partialTick, player.field_6220, player.field_6283)
        owner.renderHeadYaw = lerpDegrees(partialTick, player.field_6259, player.field_6241)
        owner.renderPitch = player.field_6004 + (player.method_36455() - player.field_6004) * partialTick
        owner.limbSwing = player.field_42108.method_48572(partialTick)
        // The limb amount is capped at 1.
        owner.limbAmount = min(player.field_42108.method_48570(partialTick), 1f)
        owner.eyeHeight = player.method_5751().toDouble()
        owner.leftHanded = player.method_6068() == class_1306.field_6182
        // readBody runs after renderBodyYaw and renderPitch are set, because it reads both.
        readBody(owner, player, partialTick)
        val fixed = PreviewTryOn.lobbySignals(player)
        // Fixed lobby signals take precedence over sampled ones.
        owner.signals = fixed ?: PlayerSignals.sample(player, partialTick)
        owner.observe(now)
    }

    /**
     * Reads the owner's sleeping, gliding or swimming lean into [owner]; in any other state it
     * stays upright.
     */
    private fun readBody(owner: PetOwner, player: class_1657, partialTick: Float) {
        // Clearing the lean every frame means a lean never outlasts the state that caused it.
        owner.upright()
        if (player.method_41328(class_4050.field_18078)) {
            val bed = player.method_18401()
            // With no bed position, the body yaw is used and no shift is applied.
            if (bed == null) {
                owner.sleepYaw = owner.renderBodyYaw
                return
            }
            owner.sleepYaw = PetPose.sleepYaw(
                bed.method_10148(),
                bed.method_10165()
            )
            val reach = player.method_18381(class_4050.field_18076) - SLEEP_EYE_DROP
            // The shift points against the bed direction, scaled by the eye height at that pose
            // minus SLEEP_EYE_DROP.
            owner.sleepShiftX = -bed.method_10148() * reach
            owner.sleepShiftZ = -bed.method_10165() * reach
            return
        }
        if (player.method_6128()) {
            // Pitch ramps in over the flight's first moments.
            val flight = player.method_6003() + partialTick
            // Flight ticks are squared and divided by GLIDE_RAMP: 5 ticks gives 0.25, and 10 or
            // more gives 1. At full amount with a pitch of 0, the lean is -90.
            val amount = (flight * flight / GLIDE_RAMP).coerceIn(0f, 1f)
            if (!player.method_6123()) {
                owner.leanPitch = amount * (-90f - owner.renderPitch)
            }
            val facing = player.method_5828(partialTick)
            val travel = player.method_18798()
            owner.leanYaw = PetPose.glideYaw(
                facing.field_1352, facing.field_1350, travel.field_1352, travel.field_1350
            )
            return
        }
        val glide = player.method_6024(partialTick)
        if (glide > 0f) {
            // In water the lean also follows the look pitch.
            owner.leanPitch = glide * if (player.method_5799()) -90f - owner.renderPitch else -90f
            owner.swimShift = player.method_20232()
        }
    }

    /**
     * Polled every prepared frame; prepare turns it into a press edge.
     */
    private fun useKeyDown(): Boolean {
        val minecraft = class_310.method_1551()
        return minecraft.field_1690.field_1904.method_1434()
    }

    /** The eye-to-crosshair distance [petted] tests a pet against, when the crosshair hits something. */
    private fun crosshairDistance(x: Double, y: Double, z: Double): Double? {
        val hit = class_310.method_1551().field_1765 ?: return null
        // A miss result counts as having nothing under the crosshair.
        if (hit.method_17783() == class_239.class_240.field_1333) return null
        val location = hit.method_17784()
        val dx = location.field_1352 - x
        val dy = location.field_1351 - y
        val dz = location.field_1350 - z
        // Returns a true distance rather than a squared one, so it compares directly with rayBox's
        // result along a unit direction.
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /**
     * A reused mutable block position, so light allocates nothing.
     */
    private val lightPos = class_2338.class_2339()

    /**
     * The packed lightmap value at the given position in [level].
     */
    internal fun light(level: class_638, x: Double, y: Double, z: Double): Int {
        // floor is needed before the conversion: -0.5 floors to block -1, whereas toInt alone
        // would give 0.
        val pos = lightPos.method_10103(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
        return class_761.method_23794(level, pos)
    }

    internal fun renderType(texture: class_2960): class_1921 {
        // PetTextures decides between the translucent and the other render type.
        return if (PetTextures.isTranslucent(texture))
            class_1921.method_23580(
                texture
            )
        else class_1921.method_23578(texture)
    }

    internal fun glowType(texture: class_2960): class_1921 = AdditiveEffectTypes.get(texture)

    /**
     * Base half-size of the culling box, in blocks, before scaling by the asset's size.
     */
    private const val CULL_REACH = 1.0

    /** Extra room below a pet's feet for view culling, in blocks. */
    private const val CULL_HEAD_ROOM = 0.5

    /** Model pixels per block. */
    private const val PIXELS_PER_BLOCK = 16f

    /** How far, in blocks, an owner can reach to pet their pet. */
    private const val PET_REACH = 3.0

    /** How strongly a pet cheers when petted. */
    private const val PETTED = 0.3f

    /** Within this distance of the camera, in blocks, a pet is simulated in full. */
    private const val BRAIN_BLOCKS = 32.0

    /** The wearer's height added to a shoulder pet's culling box, in blocks. */
    private const val SHOULDER_TOP = 1.8

    /** Subtracted from the standing eye height to place a sleeping owner's shoulder pet. */
    private const val SLEEP_EYE_DROP = 0.1f

    /** Squared flight ticks over which the glide lean ramps in. */
    private const val GLIDE_RAMP = 100f

    /** Sideways offset of a held pet from the arm's centre line, in blocks. */
    private const val ARM_OUTER = 0.0625f

    /** Downward offset of a held pet from the arm's pivot, in blocks. */
    private const val ARM_TOP = 0.125f

    private const val FULL_BRIGHT = 0xF000F0

    /** Squared distance from the camera beyond which a pet draws at minimal detail. */
    private const val MINIMAL_DETAIL_SQ = 4096.0

    /** Interpolates between two angles in degrees along the shorter way round. */
    private fun lerpDegrees(t: Float, from: Float, to: Float): Float {
        return from + PetSimulation.wrapDegrees(to - from) * t
    }

    /**
     * Unpacks the arm part's six fields into the overload above.
     */
    private fun placeOnArm(arm: class_630, right: Boolean): PetScene? {
        return placeOnArm(
            right,
            arm.field_3657,
            arm.field_3656,
            arm.field_3655,
            arm.field_3654,
            arm.field_3675,
            arm.field_3674
        )
    }

    /**
     * Renders the local player's shoulder pet held on the first-person arm, posed by [placeOnArm].
     */
    @JvmStatic
    fun renderFirstPerson(poseStack: class_4587, buffers: class_4597, light: Int, arm: class_630, right: Boolean) {
        // Draws nothing unless placeOnArm accepts this arm; the glow, when present, reuses the
        // same row and placement at FULL_BRIGHT.
        val scene = placeOnArm(arm, right) ?: return
        val texture = armPet.texture ?: return
        val pose = poseStack.method_23760()
        val buffer = buffers.getBuffer(renderType(texture))
        scene.emitPlaced(armPet.row, armPet.placement, pose, buffer, light, class_4608.field_21444)
        val glow = armPet.glow ?: return
        val glow1 = buffers.getBuffer(glowType(glow))
        scene.emitPlaced(armPet.row, armPet.placement, pose, glow1, FULL_BRIGHT, class_4608.field_21444)
    }

    @JvmStatic
    fun capture(frustum: class_4604) {
        // Whatever frustum is stored here is what PetVisibility holds when prepare culls.
        PetVisibility.frustum = frustum
    }

    /**
     * Prepares and draws every pet for this frame, then the lobby props.
     */
    @JvmStatic
    fun render(level: class_638?, camera: class_4184, deltaTracker: class_9779, poseStack: class_4587, buffers: class_4597) {
        // With no level, nothing is prepared or drawn, including the lobby props.
        if (level == null) return
        val position = camera.method_19326()
        prepare(level, position.field_1352, position.field_1351, position.field_1350, deltaTracker.method_60637(false))
        draw(poseStack, buffers)
        LobbyProps.render(level, position.field_1352, position.field_1351, position.field_1350, poseStack, buffers)
    }

    /**
     * Relies on textures and glows lining up with drawn by index after prepare's compaction.
     */
    private fun draw(poseStack: class_4587, buffers: class_4597) {
        val pose = poseStack.method_23760()
        for (index in drawn.indices) {
            val e = drawn[index]
            val model = e.scene
            if (model != null) {
                val row = e.row
                val buffer = buffers.getBuffer(renderType(textures[index]))
                model.emit(row, pose, buffer, e.light, class_4608.field_21444)
            }
            val glow = glows[index]
            if (glow != null) {
                val scene = e.scene
                if (scene != null) {
                    val row = e.row
                    val buffer1 = buffers.getBuffer(glowType(glow))
                    scene.emit(row, pose, buffer1, FULL_BRIGHT, class_4608.field_21444)
                }
            }
        }
        // Effects are drawn once per scene, after all pet rows.
        for (sceneIndex in scenes.indices) {
            if (scenes[sceneIndex].hasEffects) {
                CosmeticEffects.drawNow(scenes[sceneIndex].effectSource, poseStack, buffers)
            }
        }
    }
}
