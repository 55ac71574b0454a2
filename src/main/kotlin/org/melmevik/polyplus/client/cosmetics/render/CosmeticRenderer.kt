/*
 * Turns a wearer's equipped cosmetics and set bonuses into per-frame scene rows and draws them, or
 * in collect mode only records the rows. Both render and collect first track the wearer, then fill
 * the shared root array, then call draws. draws walks every body slot and then the bonus effects,
 * calling draw for each one. draw adds a scene row and, outside collect mode, fills a pooled Draw;
 * render then emits each model draw and, in preview, each distinct effect source once. The root
 * array, draw list and pool are single shared instances, so calls must not overlap or nest.
 */
package org.melmevik.polyplus.client.cosmetics.render

import java.util.UUID
import net.minecraft.class_10055
import net.minecraft.class_1309
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_591
import net.minecraft.class_922
import org.melmevik.polyplus.client.bedrock.render.BedrockAttachedModelRenderer
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.cosmetics.sets.BonusEffects
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.render.PlayerRenderContext

/**
 * Draws a player's equipped cosmetics and set bonus effects.
 */
object CosmeticRenderer {
    /**
     * Used as the back offset for Backpack and Tail cosmetics when a chestplate is equipped; every
     * other case passes 0.
     */
    private const val CHESTPLATE_BACK_OFFSET = 1.5f
    /**
     * Root array shared by every scene row of the current wearer; layerRoot refills it at the
     * start of each render or collect, before any row is added.
     */
    private val root = FloatArray(12)

    /**
     * Cached once so the slot loop doesn't copy the entries on each call; slots are visited in
     * enum order, always before the bonus effects.
     */
    private val BODY_SLOTS = BodySlot.entries.toTypedArray()
    /**
     * draws returns this list itself rather than a copy, so its contents are only valid until the
     * next render or collect clears it.
     */
    private val drawList = ArrayList<Draw>(8)

    // Slots recycle across renders; new ones are only added when the pool runs out.
    private val drawPool = ArrayList<Draw>(8)
    /**
     * Count of pool entries handed out in this pass; draws resets it to 0, so entries from the
     * previous pass get overwritten.
     */
    private var drawsUsed = 0

    /**
     * Hands out the next pooled Draw and grows the pool only when every entry is in use: a pass
     * with 3 draws after one with 2 reuses the first two and adds one.
     */
    private fun obtainDraw(): Draw {
        if (drawsUsed == drawPool.size) drawPool.add(Draw())
        return drawPool[drawsUsed++]
    }

    fun render(
        poseStack: class_4587,
        bufferSource: class_4597,
        lightCoords: Int,
        state: class_10055,
        playerModel: class_591,
        equipment: CosmeticEquipment,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>,
        wearer: Long,
        preview: Boolean,
    ) {
        val context = PlayerRenderContext.from(state)
        // Tracking happens before the invisibility check; preview passes a distance of 0.0 instead
        // of the state's value.
        val tracked = track(wearer, state.field_53528, if (preview) 0.0 else state.field_53332, preview)
        val events = context.signals.events(0)
        // The wearer is tracked even while invisible; only drawing is skipped.
        if (context.isInvisible) return
        // The root array must be filled before draws runs, because every scene.add receives this
        // array.
        layerRoot(poseStack, preview)
        if (preview) {
            val view = poseStack.method_23760().method_23761()
            // Runs after layerRoot on the same root array, with the matrix of the current pose.
            PreviewEffects.place(tracked, view, root)
        }
        val overlay = class_922.method_23622(state, 0f)

        val draws = draws(
            tracked,
            events,
            equipment,
            context,
            playerModel,
            particleColor,
            chestplateEquipped,
            hiddenSlots,
        )

        for (draw in draws) {
            // Draws whose scene hides the model still added their rows and still count for preview
            // effect sources below; only the emit is skipped.
            if (!draw.model) continue
            // The buffer is looked up per draw because texture and translucency can differ from
            // one cosmetic to the next.
            val consumer = bufferSource.getBuffer(BedrockAttachedModelRenderer.renderType(draw.texture, draw.translucent))
            draw.scene.emit(draw.frame, draw.row, poseStack.method_23760(), consumer, lightCoords, overlay, draw.color)
        }

        // Every draw is scanned here, including the ones skipped above for having no model.
        if (preview) for (source in previewSources(tracked, draws))
            CosmeticEffects.drawPreview(source, tracked.previewModel, poseStack, bufferSource)
    }

    /**
     * Records one wearer's attachment rows without drawing anything.
     */
    fun collect(
        poseStack: class_4587,
        state: class_10055,
        playerModel: class_591,
        equipment: CosmeticEquipment,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>,
        wearer: Long,
    ) {
        val context = PlayerRenderContext.from(state)
        val tracked = track(wearer, state.field_53528, state.field_53332, false)
        val events = context.signals.events(0)
        if (context.isInvisible) return
        layerRoot(poseStack, false)
        draws(
            tracked,
            events,
            equipment,
            context,
            playerModel,
            particleColor,
            chestplateEquipped,
            hiddenSlots,
            collect = true,
        )
    }

    /**
     * The collection pass sampled from the player itself, where no render state or pose stack is
     * filled: [entityId] and [distanceSq] stand for the state's, and the rows are rooted at the
     * entity's position, turned by its body yaw.
     */
    fun collect(
        renderContext: PlayerRenderContext,
        playerModel: class_591,
        equipment: CosmeticEquipment,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>,
        wearer: Long,
        entityId: Int,
        distanceSq: Double,
    ) {
        val tracked = track(wearer, entityId, distanceSq, false)
        val events = renderContext.signals.events(0)
        if (renderContext.isInvisible) return
        val entity = class_310.method_1551().field_1687?.method_8469(entityId) as? class_1309 ?: return
        CosmeticOrigin.fromWorld(root, entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.field_6283, 1f)
        draws(tracked, events, equipment, renderContext, playerModel, particleColor, chestplateEquipped, hiddenSlots, collect = true)
    }

    private fun layerRoot(poseStack: class_4587, preview: Boolean) {
        if (preview) PreviewTryOn.previewRoot(root) else CosmeticOrigin.fromLayer(root, CosmeticView.layerPose(poseStack.method_23760().method_23761()))
    }

    /**
     * The distinct preview effect sources of this frame's draws.
     */
    private fun previewSources(wearer: CosmeticWearers.Wearer, draws: List<Draw>): List<EffectSource> {
        // Sources are deduplicated by identity, so two draws sharing one source draw its preview
        // only once.
        val sources = ArrayList<EffectSource>(2)
        for (draw in draws) {
            val source = draw.scene.previewSource(wearer.id) ?: continue
            if (sources.none { it === source }) sources.add(source)
        }
        return sources
    }

    private fun track(wearer: Long, entityId: Int, distanceSq: Double, preview: Boolean): CosmeticWearers.Wearer {
        // begin is always called right before track, on both the render and collect paths.
        CosmeticWearers.begin()
        return CosmeticWearers.track(wearer, entityId, distanceSq, preview)
    }

    /**
     * The draws for one wearer. In collect mode the scene rows are only recorded
     * and no draws are returned.
     */
    private fun draws(
        wearer: CosmeticWearers.Wearer,
        events: Int,
        equipment: CosmeticEquipment,
        renderContext: PlayerRenderContext,
        playerModel: class_591,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>,
        collect: Boolean = false,
    ): List<Draw> {
        // A null owner means no per-player colours are looked up, and outside preview no bonuses
        // apply.
        val owner = CosmeticWearers.colorOwner(wearer)
        val draws = drawList
        draws.clear()
        // Resetting the counter here recycles every pooled Draw from the previous pass.
        drawsUsed = 0

        for (slot in BODY_SLOTS) {
            val equipped = equipment[slot] ?: continue
            val cosmetic = equipped.cosmetic ?: continue
            // In preview, the try-on equip events for this cosmetic are merged into the frame's
            // events.
            val slotEvents = if (wearer.preview) events or PreviewTryOn.equipEvents(cosmetic.cosmeticId) else events
            if (cosmetic.slot in hiddenSlots) continue

            // The particle colour only tints auras without their own asset.
            val tint = particleColor.takeIf { cosmetic.slot == BodySlot.Aura && cosmetic.scene.asset == null }
            // For example, a Tail with a chestplate equipped gets 1.5, while an Aura gets 0 either
            // way.
            val backOffset = if (chestplateEquipped && (cosmetic.slot == BodySlot.Backpack || cosmetic.slot == BodySlot.Tail)) CHESTPLATE_BACK_OFFSET else 0f
            // Only slot cosmetics pass equipped = true, which makes draw add their own equip
            // events.
            draw(wearer, cosmetic, owner, playerModel, renderContext, backOffset, slotEvents, tint, collect, equipped = true)?.let(draws::add)
        }

        // Set bonus effects are drawn as scenes of their own unless their slot is hidden.
        if (BonusEffects.SLOT !in hiddenSlots) {
            // Preview uses the try-on bonuses, otherwise the owner's; with no owner and no
            // preview, no bonus is drawn.
            val bonuses = when {
                wearer.preview -> BonusEffects.loaded(PreviewTryOn.previewBonuses())
                owner != null -> BonusEffects.forPlayer(owner)
                else -> emptyList()
            }
            for (bonus in bonuses) {
                // Each bonus gets its own event bits on top of the frame's events, and is drawn
                // with no tint and no back offset.
                val bonusEvents = events or CosmeticEquips.bonusEvents(wearer, owner, bonus)
                draw(
                    wearer, bonus.cosmetic, owner, playerModel, renderContext,
                    0f, bonusEvents, null, collect,
                )?.let(draws::add)
            }
        }

        return draws
    }

    /** Adds one cosmetic's scene row and returns the draw, if any. */
    private fun draw(
        wearer: CosmeticWearers.Wearer,
        cosmetic: AttachedCosmetic,
        owner: UUID?,
        playerModel: class_591,
        renderContext: PlayerRenderContext,
        backOffset: Float,
        events: Int,
        tint: Int?,
        collect: Boolean,
        equipped: Boolean = false,
    ): Draw? {
        // An unregistered texture skips the cosmetic entirely, before any painting or row is
        // added.
        if (!RemoteTextures.isRegistered(cosmetic.texture)) return null

        // Colours stay null when there is no owner, and texture then receives null colours.
        val colors = owner?.let { CosmeticColors.get(it, cosmetic.cosmeticId, wearer.preview) }
        // Painting happens only for wearers with an owner whose scene has effects.
        if (owner != null && cosmetic.scene.hasEffects) cosmetic.scene.paint(wearer.id, cosmetic.colorway, colors)

        val eventBits = if (equipped) events or CosmeticEquips.events(wearer, cosmetic) else events
        val row = cosmetic.scene.add(
            wearer,
            playerModel,
            renderContext,
            backOffset,
            eventBits,
            root,
            collect,
        )
        // A negative row means the scene added nothing; in collect mode the row is kept, but no
        // Draw is taken from the pool.
        if (row < 0 || collect) return null

        val texture = texture(wearer, cosmetic, colors)
        return obtainDraw().apply {
            this.texture = texture; scene = cosmetic.scene; frame = CosmeticWearers.frame
            // With no tint the colour is -1, every bit set; a tint of 0x80FF0000 gives 0x80 after
            // ushr 24, so it forces the translucent render type.
            this.row = row; color = tint ?: -1
            // A tint that isn't fully opaque, or a translucent texture, needs the translucent render type.
            translucent = (tint != null && tint ushr 24 != 0xFF) || RemoteTextures.isTranslucent(texture)
            // Decides only whether render emits this draw; the row was added either way.
            model = cosmetic.scene.showsModel(wearer, cosmetic.slot)
        }
    }

    /** The texture a cosmetic's scene samples for this wearer. */
    internal fun texture(wearer: CosmeticWearers.Wearer, cosmetic: AttachedCosmetic, owner: UUID?): class_2960 {
        // For callers that have an owner but not its colours; it resolves them the same way draw
        // does, then shares the private overload.
        val colors = owner?.let { CosmeticColors.get(it, cosmetic.cosmeticId, wearer.preview) }
        return texture(wearer, cosmetic, colors)
    }

    private fun texture(wearer: CosmeticWearers.Wearer, cosmetic: AttachedCosmetic, colors: Map<String, Int>?): class_2960 {
        // A reaction colorway of -1 means none is active, so the cosmetic's own colorway is used.
        val reaction = cosmetic.scene.reactionColorway(wearer.id)
        val colorway = if (reaction != -1) reaction else cosmetic.colorway
        return PaletteTextures.texture(CosmeticWearers.look(wearer, cosmetic.scene), wearer.id, cosmetic, colorway, colors)
    }

    /** One resolved draw of the frame, reused across frames. */
    private class Draw {
        /**
         * Both lateinit fields are assigned by draw before the Draw is returned, so render never
         * reads them unset.
         */
        lateinit var texture: class_2960
        lateinit var scene: CosmeticScene
        var frame = 0
        var row = 0
        var color = 0
        var translucent = false
        var model = false
    }
}
