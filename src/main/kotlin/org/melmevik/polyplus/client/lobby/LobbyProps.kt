/*
 * Keeps the live lobby props and turns them into draw calls. render first runs prepare, which
 * gathers the scenes of props in the current level, begins each scene once, adds every visible
 * prop to get its row and light, and computes all scenes at one clock reading. The label corners
 * also become finished matrices there. render then only emits the rows and draws the label text.
 * The drawn and texts lists are rebuilt on every render call.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_4608
import net.minecraft.class_638
import org.joml.Matrix4f
import org.joml.Vector3f
import org.melmevik.polyplus.client.pets.PetRenderHook
import org.melmevik.polyplus.client.utils.CosmeticClock

// Render bridge for `LobbyProp`s. `prepare` sorts the frame's props into scenes and computes every
// scene once; the corner labels are transformed out into plain matrices, so `render` is
// bookkeeping: emit each prop, draw the labels.
object LobbyProps {
    private val props = ArrayList<LobbyProp>()
    /**
     * A set, so a scene shared by several props is begun and computed only once per frame;
     * insertion order fixes the order of those calls.
     */
    private val scenes = LinkedHashSet<PropScene>()
    private val drawn = ArrayList<Drawn>()
    private val texts = ArrayList<Text>()
    private var serials = 1L

    // Packed light for label glyphs: full block and sky light.
    private const val FULL_BRIGHT = 0xF000F0

    // Glyph height in font pixels, and the share of the plaque a label may fill.
    private const val GLYPH = 7f
    private const val FILL = 0.78f

    // A prop's light is sampled a little above its origin.
    private const val LIGHT_LIFT = 0.25

    /**
     * Post-increment, so the first call returns 1 and each later call returns one more.
     */
    internal fun serial(): Long = serials++

    fun spawn(
        model: PropModel,
        level: class_638,
        texture: class_2960,
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        scale: Float = 1f,
    ): LobbyProp {
        val prop = LobbyProp(model, level, texture, x, y, z, yaw, scale)
        props += prop
        return prop
    }

    fun remove(prop: LobbyProp) {
        // Removing the same prop twice does nothing, so the scene's forget runs only once per
        // prop.
        if (prop.removed) {
            return
        }
        prop.removed = true
        props -= prop
        prop.scene.forget(prop.wearer)
    }

    // Sort this frame's live props into scenes and compute them. The corner labels are projected
    // into plain matrices right here.
    private fun prepare(level: class_638, cameraX: Double, cameraY: Double, cameraZ: Double) {
        drawn.clear()
        texts.clear()
        // With no props the scenes are neither begun nor computed, and the cleared lists make
        // render draw nothing.
        if (props.isEmpty()) {
            return
        }

        scenes.clear()
        for (prop in props) {
            if (prop.level === level) {
                scenes += prop.scene
            }
        }
        // Every scene is begun before any prop is added to it.
        scenes.forEach(PropScene::begin)

        for (prop in props) {
            if (prop.level !== level) {
                continue
            }
            // An unrevealed deck draws nothing at all: neither the model nor its captions.
            if (LobbyScene.unrevealed(floor(prop.x).toInt(), floor(prop.z).toInt())) {
                continue
            }
            val scene = prop.scene
            val row = scene.add(
                prop,
                (prop.x - cameraX).toFloat(),
                (prop.y - cameraY).toFloat(),
                (prop.z - cameraZ).toFloat(),
            )
            // A negative row means the scene took no slot for this prop, so the prop is neither
            // emitted nor labelled.
            if (row < 0) {
                continue
            }
            drawn += Drawn(
                prop,
                scene,
                row,
                PetRenderHook.light(level, prop.x, prop.y + LIGHT_LIFT, prop.z)
            )
            for (label in prop.labels) {
                // A label whose measured width is not positive, or whose corners give a
                // zero-length edge, yields null and is skipped on its own.
                texts += text(label, cameraX, cameraY, cameraZ) ?: continue
            }
        }

        // One clock reading is shared by every scene, so all props animate against the same
        // instant.
        val now = CosmeticClock.seconds()
        scenes.forEach { it.compute(now) }
    }

    /**
     * Centres a label in the plaque spanned by its topLeft, topRight and bottomLeft corners: scale
     * is the tighter of the width fit and the glyph-height fit, times FILL, and the leftover space
     * is split into an inset along the right edge and a drop along the down edge. For a 2.0 by 0.5
     * plaque and 40-pixel text, scale is min(0.05, 0.0714) * 0.78, about 0.039, so inset is 0.22
     * and drop is about 0.113.
     */
    private fun text(label: PropLabel, cameraX: Double, cameraY: Double, cameraZ: Double): Text? {
        val width = textWidth(label.text)
        if (width <= 0) {
            return null
        }
        val origin = label.topLeft
        val rx = label.topRight.x - origin.x
        val ry = label.topRight.y - origin.y
        val rz = label.topRight.z - origin.z
        val dx = label.bottomLeft.x - origin.x
        val dy = label.bottomLeft.y - origin.y
        val dz = label.bottomLeft.z - origin.z
        val across = sqrt(rx * rx + ry * ry + rz * rz)
        val down = sqrt(dx * dx + dy * dy + dz * dz)
        if (across <= 0.0 || down <= 0.0) {
            return null
        }
        val right = Vector3f((rx / across).toFloat(), (ry / across).toFloat(), (rz / across).toFloat())
        val below = Vector3f((dx / down).toFloat(), (dy / down).toFloat(), (dz / down).toFloat())
        // Glyphs face out of the board, toward the viewer.
        val toward = Vector3f(right).cross(below).negate()

        val scale = min(across.toFloat() / width, down.toFloat() / GLYPH) * FILL
        val inset = (across.toFloat() - width * scale) / 2f
        val drop = (down.toFloat() - GLYPH * scale) / 2f

        val px = (origin.x - cameraX).toFloat() + right.x * inset + below.x * drop
        val py = (origin.y - cameraY).toFloat() + right.y * inset + below.y * drop
        val pz = (origin.z - cameraZ).toFloat() + right.z * inset + below.z * drop
        // Column-major: the scaled glyph axes, then the camera-relative corner the text starts at.
        val matrix = Matrix4f(
            right.x * scale, right.y * scale, right.z * scale, 0f,
            below.x * scale, below.y * scale, below.z * scale, 0f,
            toward.x * scale, toward.y * scale, toward.z * scale, 0f,
            px, py, pz, 1f,
        )
        return Text(label.text, label.color, matrix)
    }

    /**
     * Measured with the same font object that render draws with, so the fitted widths match the
     * drawn glyphs.
     */
    private fun textWidth(text: String): Int = class_310.method_1551().field_1772.method_1727(text)

    @JvmStatic
    fun render(level: class_638?, cameraX: Double, cameraY: Double, cameraZ: Double, poseStack: class_4587, buffers: class_4597) {
        if (level == null) {
            return
        }
        prepare(level, cameraX, cameraY, cameraZ)
        val pose = poseStack.method_23760()
        for (entry in drawn) {
            val scene = entry.scene
            scene.emit(
                entry.row,
                entry.prop.tints,
                pose,
                buffers.getBuffer(PetRenderHook.renderType(entry.prop.texture)),
                entry.light,
                class_4608.field_21444,
            )
        }

        // Labels draw full-bright.
        val font = class_310.method_1551().field_1772
        for (text in texts) {
            // The pose matrix is copied first because JOML's mul writes into its receiver, which
            // would otherwise change the pose used for the labels that follow.
            val matrix = Matrix4f(pose.method_23761()).mul(text.matrix)
            font.method_27521(
                text.text, 0f, 0f, text.color, false, matrix,
                buffers, class_327.class_6415.field_33995, 0, FULL_BRIGHT,
            )
        }
    }

    private class Drawn(val prop: LobbyProp, val scene: PropScene, val row: Int, val light: Int)

    private class Text(val text: String, val color: Int, val matrix: Matrix4f)
}
