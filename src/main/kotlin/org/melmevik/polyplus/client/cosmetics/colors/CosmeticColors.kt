/*
 * Tracks the custom cosmetic colours of every player and runs the local account's colour saves
 * with optimistic updates and server confirmation. byPlayer holds worn colours by account,
 * previews holds unsaved local colours that get prefers, and remembered holds the local account's
 * saved palettes. A save flows from set, restore or deactivate through submit and preflight
 * (palettes loaded, account unchanged, pacer slot free) into send. send opens a ledger entry,
 * applies the colours at once and sends the packet, and confirm then waits for an acknowledgement,
 * an echo, an error or a timeout, with fail rolling the colours back. Every local read goes
 * through account(), which wipes local state when the account changes, and every change bumps
 * revision on the main thread.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import net.minecraft.class_310
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.gui.wardrobe.syncWornPalettes
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Custom cosmetic colours for every player, plus the local account's previews, saved palettes and the saves that change them.
 */
object CosmeticColors {
    /**
     * Keeps only the low 24 bits, so 0xFF112233 is stored as 0x112233; previews, saves and
     * propagated palettes are all masked with it.
     */
    private const val RGB_MASK = 0xFFFFFF
    /**
     * set fails with a message above this many slots, while propagate silently skips the send.
     */
    const val MAX_SLOTS = 32

    /** Account ➜ cosmetic ➜ colours currently worn. */
    private val byPlayer = ConcurrentHashMap<UUID, Map<Int, Map<String, Int>>>()

    /** Unsaved preview colours for the local player, by cosmetic. [get] prefers them. */
    private val previews = ConcurrentHashMap<Int, Map<String, Int>>()

    /** Saved palettes of the local account, by cosmetic. */
    private val remembered = ConcurrentHashMap<Int, Map<String, Int>>()
    /**
     * Pending saves by request ID; particle colour saves are opened with a null cosmetic ID.
     */
    private val saves = ColorSaveLedger<PendingSave>()
    /**
     * reserve(now) returns the time a send may go out; awaitSendSlot sleeps until then, allowing
     * SENDS_PER_WINDOW sends per SEND_WINDOW_MS.
     */
    private val pacer = SendPacer(SENDS_PER_WINDOW, SEND_WINDOW_MS)
    /**
     * Saves capture generation() when they start, and stale(cosmetic, seen) tells whether a later
     * outfit change touched that cosmetic; Int.MIN_VALUE is the particle colour key.
     */
    private val looks = LookChanges()
    /**
     * Generation of aura equip changes, compared before and after a particle save waits for its
     * send slot.
     */
    private val auraChanges = AuraChanges()

    /** Bumped on every change. */
    var revision by mutableIntStateOf(0)
        /**
         * Compose state, so UI reading it recomposes; only changed() increments it, and always on
         * the main thread.
         */
        private set

    /** Account the maps belong to, so [account] invalidates them on a switch. See [switchAccount]. */
    @Volatile private var owner: UUID? = null

    /** Whether a snapshot has delivered the local account's saved palettes, so they can be changed at all. */
    @Volatile var palettesLoaded: Boolean = false
        /**
         * Set true only by applySnapshot when the snapshot carries the local account; reset and
         * switchAccount set it back, and notLoaded blocks saves while it is false.
         */
        private set

    /**
     * accountId maps the in-game player to the local account first; an unknown player yields an
     * empty map.
     */
    fun colorsOf(player: UUID): Map<Int, Map<String, Int>> = byPlayer[accountId(player)].orEmpty()

    /**
     * Colours worn by [player] on [cosmeticId]. For the local player a preview wins when [preview] is set or inside the
     * lobby preview scope.
     */
    fun get(player: UUID, cosmeticId: Int, preview: Boolean = false): Map<String, Int>? {
        // Resolves the in-game player's UUID to the local account so previews and worn colours are
        // found under one key.
        val owner = accountId(player)
        // A preview applies only to the local account, only with the flag or inside the lobby
        // scope, and only when one is staged for this cosmetic; otherwise lookup falls through to
        // worn colours.
        if (previews.isNotEmpty() && (preview || PreviewTryOn.inLobbyScope()) && owner == ClientPlatform.localPlayerUuid()) previews[cosmeticId]?.let {
            return it
        }
        // Null when the player wears no custom colours on this cosmetic.
        return byPlayer[owner]?.get(cosmeticId)
    }

    /**
     * Single-slot lookup through the palette lookup above, so preview rules apply the same way.
     */
    fun get(
        player: UUID,
        cosmeticId: Int,
        slot: String,
        preview: Boolean = false,
    ): Int? = get(player, cosmeticId, preview)?.get(slot)

    /** Colours the local account wears on [cosmeticId]. */
    fun localColors(cosmeticId: Int): Map<String, Int>? = byPlayer[account()]?.get(cosmeticId)

    /** The local account's worn colours for [cosmeticId], falling back to its saved palette. */
    fun remembered(cosmeticId: Int): Map<String, Int>? = localColors(cosmeticId) ?: remembered[cosmeticId]

    /**
     * Stages unsaved colours for previewing [cosmeticId].
     *
     * @param colors Slot → colour integer, stored as RGB.
     */
    fun preview(cosmeticId: Int, colors: Map<String, Int>) {
        // Masked on entry, so later reads never see alpha bits.
        previews[cosmeticId] = colors.mapValues { it.value and RGB_MASK }
        changed()
    }

    /** Drops the preview for [cosmeticId]. */
    fun endPreview(cosmeticId: Int) {
        // revision is bumped only when a preview was actually removed.
        if (previews.remove(cosmeticId) != null) changed()
    }

    /** True while a preview is staged for [cosmeticId]. */
    fun isPreviewing(cosmeticId: Int): Boolean = previews.containsKey(cosmeticId)

    /**
     * Saves [colors] on the cosmetic, or clears its worn colours when [colors] is null or empty.
     *
     * @param colors Slot → colour integer, stored as RGB.
     * @param account Account the save is meant for, defaulting to the active one.
     * @param seenLook [lookGeneration] when the save was started; a later outfit change makes it fail.
     * @return Success once saved, or a failure with a user-facing error message.
     */
    suspend fun set(
        cosmeticId: Int,
        colors: Map<String, Int>?,
        account: UUID = ClientPlatform.localPlayerUuid(),
        seenLook: Long = lookGeneration(),
    ): Result<Unit> {
        // Empty maps count as null, so passing {} clears the worn colours exactly like passing
        // null.
        val normalized = colors?.mapValues { it.value and RGB_MASK }?.takeIf { it.isNotEmpty() }
        // Checked after masking; a 33-slot palette fails before anything is sent or applied.
        if (normalized != null && normalized.size > MAX_SLOTS) {
            return Result.failure(ColorSaveException("A cosmetic can have at most $MAX_SLOTS custom colors."))
        }
        // When clearing, the saved palette stays in remembered, so clearing hides the colours
        // without forgetting them.
        val kept = normalized ?: remembered[cosmeticId]
        // Sent as active, with the normalized palette as both the sent and worn colours.
        return submit(account, cosmeticId, normalized, true, normalized, kept, seenLook)
    }

    suspend fun clear(cosmeticId: Int): Result<Unit> = set(cosmeticId, null)

    /** The local account's worn and kept colours for [cosmeticId]. */
    fun saved(cosmeticId: Int): SavedColors = SavedColors(localColors(cosmeticId), remembered[cosmeticId])

    /**
     * Every state access calls this first, so a changed local UUID triggers switchAccount before
     * any map is read.
     */
    private fun account(): UUID {
        val local = ClientPlatform.localPlayerUuid()
        if (owner != local) switchAccount(local)
        return local
    }

    /** Saves [saved] back: worn colours as active, otherwise kept colours as inactive, otherwise clears them. */
    suspend fun restore(
        cosmeticId: Int,
        saved: SavedColors,
        account: UUID = ClientPlatform.localPlayerUuid(),
        seenLook: Long = lookGeneration(),
    ): Result<Unit> {
        // Restores a snapshot taken by saved() after an attempt that should be undone.
        val worn = saved.worn
        val kept = saved.kept
        return when {
            // Worn colours are sent as active; a missing kept palette falls back to the worn one.
            worn != null -> submit(account, cosmeticId, worn, true, worn, kept ?: worn, seenLook)
            // Only a kept palette: sent as inactive, worn colours removed, palette still
            // remembered.
            kept != null -> submit(account, cosmeticId, kept, false, null, kept, seenLook)
            else -> submit(account, cosmeticId, null, true, null, null, seenLook)
        }
    }

    /** Saves the remembered palette as inactive. No-op when there is none. */
    suspend fun deactivate(
        cosmeticId: Int,
        account: UUID = ClientPlatform.localPlayerUuid(),
        seenLook: Long = lookGeneration(),
    ): Result<Unit> {
        // Loaded and account checks come first, because account() may have wiped remembered.
        notLoaded()?.let { return it }
        if (account() != account) return switchedFailure()
        // remembered() prefers worn colours over the saved palette; with neither, it succeeds
        // without sending.
        val kept = remembered(cosmeticId) ?: return Result.success(Unit)
        // Sent as inactive with no worn colours, so the cosmetic stops showing them but keeps the
        // palette.
        return submit(account, cosmeticId, kept, false, null, kept, seenLook)
    }

    /** Sends the [latest] palette once a send slot is free, unless an outfit was applied meanwhile. Returns whether it was sent. */
    internal suspend fun propagate(
        cosmeticId: Int,
        account: UUID,
        seenLook: Long,
        latest: () -> Map<String, Int>?,
    ): Result<Boolean> {
        // A preflight failure becomes a failed Result<Boolean> with the same error.
        preflight(account)?.let { return it.map { false } }
        // Unlike submit, a later outfit change is not an error here; it just reports that nothing
        // was sent.
        if (looks.stale(cosmeticId, seenLook)) return Result.success(false)
        // latest() is read only after the send slot is free, so the newest palette goes out; an
        // empty or oversized one is skipped.
        val palette = latest()?.mapValues { it.value and RGB_MASK }?.takeIf { it.isNotEmpty() && it.size <= MAX_SLOTS }
            ?: return Result.success(false)
        return send(account, cosmeticId, palette, true, palette, palette).map { true }
    }

    /** Marks saves for the changed cosmetics and the particle colour stale. */
    fun lookChanged(auras: Collection<Int>) {
        // Int.MIN_VALUE is always added, so any outfit change also makes a pending particle colour
        // save stale.
        looks.changed(ColourSaves.group(auras) + Int.MIN_VALUE)
    }

    fun lookGeneration(): Long = looks.generation()

    fun lookStale(cosmeticId: Int, seenLook: Long): Boolean = looks.stale(cosmeticId, seenLook)

    /**
     * Records the aura target an equip was started for.
     */
    fun auraEquipStarted(target: Int?) {
        auraChanges.started(target)
    }

    /**
     * Passes the aura now equipped alongside the target so auraChanges can compare them.
     */
    fun auraEquipObserved(target: Int?) {
        auraChanges.observed(target, equippedAura())
    }

    /** Clears the aura colour from the worn palette of [aura], unless a save for it is pending. */
    fun outfitAuraCleared(aura: Int, before: SavedColors?): Boolean {
        // Called for its switch side effect before the pending check.
        val account = account()
        // A pending save for this aura owns the row, so it is left alone and false is returned.
        if (saves.hasPending(aura)) return false
        val worn = before?.worn ?: return false
        // The cleared palette becomes both the worn and the kept colours.
        val cleared = auraColorCleared(worn)
        apply(account, aura, cleared, cleared)
        return true
    }

    private fun equippedAura(): Int? = CosmeticCatalog.localEquipped().equipped[BodySlot.Aura]

    /** Saves the particle colour, or clears it when [color] is null. */
    suspend fun saveParticleColor(color: Int?): Result<Unit> {
        // Account, generations and the equipped aura are captured before waiting, so changes made
        // during the wait can be detected.
        val account = account()

        val seenGeneration = looks.generation()
        val seenAuraChange = auraChanges.generation()
        val snapshotAura = equippedAura()

        // Non-null means the account switched while waiting.
        val sendSlot = awaitSendSlot(account)
        if (sendSlot != null) return sendSlot

        // True when an outfit change since the start touched the particle colour key.
        val outfitApplied = looks.stale(Int.MIN_VALUE, seenGeneration)
        // particleSaveBlock weighs the outfit flag and the aura before and after the wait; either
        // block fails without sending.
        when (particleSaveBlock(outfitApplied, snapshotAura, equippedAura(), seenAuraChange, auraChanges.generation())) {
            ParticleSaveBlock.OutfitApplied -> return Result.failure(ColorSaveException("You applied an outfit before your aura color was saved, so the outfit's aura color was kept."))
            ParticleSaveBlock.AuraChanged -> return Result.failure(ColorSaveException("You changed your aura before its color was saved. Pick the color again."))
            null -> {}
        }

        val requestId = CosmeticSync.nextRequestId()
        val packet = ServerboundPacket.SetParticleColor(color, requestId)
        // Without acknowledgement support, the send result alone decides, and particleSaved runs
        // on success.
        if (saves.support == AckSupport.Unsupported) {
            return PolyConnection.sendPacket(packet).map { }.onSuccess { particleSaved(account, snapshotAura, color) }
        }
        // The entry is keyed by colour with no cosmetic, and holds no previous colours because
        // nothing was applied optimistically.
        val entry = saves.open(requestId, null, color) { _ -> PendingSave(null, null, null, null, 0L) }
        PolyConnection.sendPacket(packet).onFailure {
            // The entry is failed only when drop returns true.
            if (saves.drop(entry)) fail(entry, ColorSaveException("Couldn't save your aura color. Check your connection and try again."))
        }
        // No echo is expected, so confirm relies on an acknowledgement, an error or the timeout.
        return confirm(entry, echoExpected = false).onSuccess { particleSaved(account, snapshotAura, color) }
    }

    /** Applies a saved particle colour to the aura's palette, unless the account changed or another save for it is pending. */
    private fun particleSaved(account: UUID, aura: Int?, color: Int?) {
        // Skipped with no aura, after an account switch, or while another save for the aura is
        // pending.
        if (aura == null || account() != account || saves.hasPending(aura)) return
        val kept = remembered[aura]
        val fallback = byPlayer[account]?.get(aura)
        // Clearing the colour when the aura has no worn colours but a saved palette leaves the
        // palette untouched.
        if (color == null && fallback == null && kept != null) return
        // auraPalette builds the result from the saved palette, or else the worn one, plus the
        // colour; it is applied as both worn and kept.
        val saved = auraPalette(kept ?: fallback, color)
        apply(account, aura, saved, saved)
        // CustomPaletteOrder is marked only when a palette remains.
        saved?.let { CustomPaletteOrder.mark(account, listOf(aura)) }
    }

    /**
     * Common path for set, restore and deactivate; unlike propagate, a stale look fails with a
     * message.
     */
    private suspend fun submit(
        expected: UUID,
        cosmeticId: Int,
        colors: Map<String, Int>?,
        active: Boolean,
        worn: Map<String, Int>?,
        kept: Map<String, Int>?,
        seenLook: Long,
    ): Result<Unit> {
        preflight(expected)?.let { return it }
        if (looks.stale(cosmeticId, seenLook)) {
            return Result.failure(ColorSaveException("You applied an outfit before these colors were saved. Try saving them again."))
        }
        return send(expected, cosmeticId, colors, active, worn, kept)
    }

    /** Checks that palettes are loaded and the account is unchanged, then waits for a send slot. Null when the save may go ahead. */
    private suspend fun preflight(expected: UUID): Result<Unit>? {
        // Checked before waiting so an unloaded account fails at once.
        notLoaded()?.let { return it }
        if (account() != expected) return switchedFailure()
        awaitSendSlot(expected)?.let { return it }
        // Checked again after the wait, since reset or switchAccount may have cleared
        // palettesLoaded during the delay.
        return notLoaded()
    }

    private suspend fun send(
        local: UUID,
        cosmeticId: Int,
        colors: Map<String, Int>?,
        active: Boolean,
        worn: Map<String, Int>?,
        kept: Map<String, Int>?,
    ): Result<Unit> {
        // Re-checked after the look check, right before state is touched.
        if (account() != local) return switchedFailure()
        val requestId = CosmeticSync.nextRequestId()
        // When open hands over an earlier entry, this save inherits its previous colours and
        // baseline, so a failure rolls back to the state before the chain rather than to another
        // unconfirmed save.
        val entry = saves.open(requestId, cosmeticId, worn) { earlier ->
            PendingSave(
                worn, kept,
                if (earlier != null) earlier.value.previousWorn else byPlayer[local]?.get(cosmeticId),
                if (earlier != null) earlier.value.previousKept else remembered[cosmeticId],
                earlier?.value?.baselineRequestId ?: 0L,
            )
        }
        // An echo is expected only once the account's equipment is known.
        val echoExpected = CosmeticSync.equipmentKnown(local)
        // Applied before the packet goes out, so the colours show at once; the entry is already
        // open, so fail can roll them back.
        apply(local, cosmeticId, worn, kept)
        PolyConnection.sendPacket(
            ServerboundPacket.SetCosmeticColors(cosmeticId, colors, active, requestId),
        ).onFailure {
            // A send failure fails the entry only when drop returns true, which rolls the colours
            // back.
            if (saves.drop(entry)) fail(entry, ColorSaveException("Couldn't save your colors. Check your connection and try again."))
        }
        return confirm(entry, echoExpected)
    }

    /**
     * Example: when reserve returns now + 3000, the coroutine sleeps 3000 ms and then re-checks
     * the account.
     */
    private suspend fun awaitSendSlot(local: UUID): Result<Unit>? {
        val now = System.currentTimeMillis()
        val wait = pacer.reserve(now) - now
        if (wait > 0L) delay(wait)
        if (account() != local) return switchedFailure()
        return null
    }

    private suspend fun confirm(entry: ColorSaveLedger.Entry<PendingSave>, echoExpected: Boolean): Result<Unit> {
        // Waits up to CONFIRM_TIMEOUT_MS for an acknowledgement, echo or error to complete the
        // outcome.
        val settled = withTimeoutOrNull(CONFIRM_TIMEOUT_MS) { entry.value.outcome.await() }
        if (settled != null) return settled
        // On timeout the ledger decides from its own record whether the save counts as saved,
        // rejected or unconfirmed.
        when (val verdict = saves.expire(entry, echoExpected)) {
            SaveVerdict.Saved -> succeed(entry)
            is SaveVerdict.Rejected -> fail(entry, ColorSaveException(rejectionMessage(verdict.code)))
            SaveVerdict.Unconfirmed -> fail(entry, ColorSaveException("Poly+ didn't confirm your colors. Try saving again."))
            // A null verdict settles nothing here, and the outcome is awaited below as set
            // elsewhere.
            null -> {}
        }
        return entry.value.outcome.await()
    }

    /**
     * compute drops the player's key when the inner map empties, so byPlayer never holds empty
     * maps; remembered is set or removed to match kept.
     */
    private fun apply(player: UUID, cosmeticId: Int, worn: Map<String, Int>?, kept: Map<String, Int>?) {
        byPlayer.compute(player) { _, current ->
            val next = current.orEmpty().toMutableMap()
            if (worn == null) next.remove(cosmeticId) else next[cosmeticId] = worn
            next.takeIf { it.isNotEmpty() }
        }
        if (kept == null) remembered.remove(cosmeticId) else remembered[cosmeticId] = kept
        changed()
    }

    private fun succeed(entry: ColorSaveLedger.Entry<PendingSave>) {
        entry.value.outcome.complete(Result.success(Unit))
        // Later pending saves rebase onto this confirmed save, so if they fail they roll back to
        // its colours rather than to older ones.
        for (later in saves.pendingAfter(entry)) later.value.rebase(entry.requestId, entry.value.worn, entry.value.kept)
    }

    /** Fails the save and rolls its optimistic colours back while they are still shown. */
    private fun fail(entry: ColorSaveLedger.Entry<PendingSave>, error: ColorSaveException) {
        entry.value.outcome.complete(Result.failure(error))
        // Particle saves have no cosmetic and never roll back.
        val cosmeticId = entry.cosmeticId ?: return
        val local = ClientPlatform.localPlayerUuid()
        // A later pending save for the same cosmetic owns the row now.
        if (saves.hasPending(cosmeticId)) return
        // Rolls back only while the row still shows entry.expected, the value given to open;
        // otherwise something newer has replaced it.
        if (byPlayer[local]?.get(cosmeticId) == entry.expected) {
            apply(local, cosmeticId, entry.value.previousWorn, entry.value.previousKept)
        }
    }

    /** Settles an acknowledged colour save and applies the saved colours unless another save for the cosmetic is pending. */
    internal fun handle(packet: ClientboundPacket.CosmeticColorsSaved) {
        // Called for its switch side effect before the ledger is touched.
        account()
        // Unknown or already settled request IDs are ignored.
        val entry = saves.acknowledge(packet.requestId) ?: return
        // While a later save for the cosmetic is pending, its optimistic colours stay shown.
        if (!saves.hasPending(packet.cosmeticId)) {
            val colors = packet.colors?.takeIf { it.isNotEmpty() }
            // Inactive saves yield no worn colours, so the row is removed.
            val worn = colors?.takeIf { packet.active }
            byPlayer.compute(ClientPlatform.localPlayerUuid()) { _, current ->
                val next = current.orEmpty().toMutableMap()
                if (worn == null) next.remove(packet.cosmeticId) else next[packet.cosmeticId] = worn
                next.takeIf { it.isNotEmpty() }
            }
            // remembered changes only when colours came back, so a clear keeps the palette.
            if (colors != null) remembered[packet.cosmeticId] = colors
            changed()
        }
        succeed(entry)
    }

    internal fun handle(packet: ClientboundPacket.ParticleColorSaved) {
        // Particle acknowledgements only settle the entry, since particleSaved runs from
        // saveParticleColor.
        saves.acknowledge(packet.requestId)?.let(::succeed)
    }

    /** Errors with a request ID fail that save; otherwise a known rejection code fails the matching uncorrelated save. */
    internal fun handleError(packet: ClientboundPacket.Error) {
        // An error with a request ID fails exactly that save.
        val requestId = packet.requestId
        if (requestId != null) {
            saves.reject(requestId)?.let { fail(it, ColorSaveException(rejectionMessage(packet.code))) }
            return
        }
        // Without an ID, only these codes are matched against pending saves.
        if (packet.code !in REJECTION_CODES) return
        // Example: a message ending in "cosmetic 42" gives 42; no trailing digits gives null.
        val cosmeticId = TRAILING_ID.find(packet.message)?.groupValues?.get(1)?.toIntOrNull()
        saves.uncorrelated(packet.code, cosmeticId)?.let { fail(it, ColorSaveException(rejectionMessage(packet.code))) }
    }

    /** Confirms pending particle colour saves matching [color]. */
    internal fun handleParticleEcho(color: Int?) {
        // Every pending particle save matching the echoed colour is confirmed.
        for (entry in saves.echo(null, color)) succeed(entry)
    }

    /**
     * internal_server_error and unknown codes get the generic message.
     */
    private fun rejectionMessage(code: String): String = when (code) {
        "rate_limited" -> "You're changing colors too fast. Wait a few seconds and try again."
        "bad_request" -> "Poly+ didn't accept those colors."
        "not_owned" -> "Custom colors aren't available for this cosmetic."
        else -> "Couldn't save your colors. Try again."
    }

    /**
     * Applies a bulk colour snapshot: worn colours for every listed player, and the local account's saved palettes when the
     * snapshot carries them.
     */
    internal fun applySnapshot(
        players: Collection<String>,
        colors: Map<String, Map<String, Map<String, Int>>>,
        saved: Map<String, Map<String, Int>>? = null,
        savedActive: List<Int>? = null,
        requested: Collection<String>? = null,
        rejected: Collection<String> = emptyList(),
        equipped: Map<String, Map<BodySlot, Int>> = emptyMap(),
    ) {
        // account() runs first so a switch clears state before the snapshot is applied.
        val local = account()
        // Whether this snapshot speaks for the local account, judged from the requested, listed
        // and rejected IDs.
        val self = snapshotCarriesAccount(local, requested, players, rejected)
        // Saved palettes are read only for the local account.
        val parsedSaved = if (self) saved?.let { byCosmetic(it) } else null
        // Example: savedActive [3, 7] with a saved palette only for 3 gives {3: palette}.
        val activeSaved = parsedSaved?.let { kept -> savedActive.orEmpty().mapNotNull { cosmeticId -> kept[cosmeticId]?.let { cosmeticId to it } }.toMap() }
        // Cosmetic IDs equipped by the local account in the snapshot, empty when absent.
        val localEquipped = equipped.entries.firstOrNull { parse(it.key) == local }?.value?.values.orEmpty()
        var localWorn: Map<Int, Map<String, Int>>? = null
        (players + colors.keys).forEach { wireId ->
            val player = parse(wireId) ?: return@forEach
            val worn = byCosmetic(colors[wireId].orEmpty())
            // snapshotWorn merges the local account's active palettes, snapshot colours, equipment
            // and current worn colours.
            val built = if (player == local) snapshotWorn(activeSaved, worn, localEquipped, byPlayer[player].orEmpty()) else worn
            if (built.isEmpty()) byPlayer.remove(player) else byPlayer[player] = built
            if (player == local) localWorn = built
        }
        // When the local account was not listed, active palettes are added under the current
        // colours, with current colours winning on collisions.
        if (localWorn == null && activeSaved != null && activeSaved.isNotEmpty()) byPlayer.compute(local) { _, current -> activeSaved + current.orEmpty() }
        if (self) {
            if (parsedSaved != null) {
                // ownPalettes gets hasPending, so rows with pending saves are handled by the
                // pending save.
                val next = ownPalettes(parsedSaved, localWorn.orEmpty(), remembered, saves::hasPending)
                // retainAll drops palettes missing from the new set before putAll writes the rest.
                remembered.keys.retainAll(next.keys)
                remembered.putAll(next)
            } else localWorn?.let(remembered::putAll)
            // On the first load, resync the worn palettes on the main thread.
            val seeded = !palettesLoaded
            palettesLoaded = true
            if (seeded) ClientPlatform.runOnMain { syncWornPalettes(CosmeticCatalog.localEquipped().ids()) }
        } else localWorn?.let(remembered::putAll)
        changed()
    }

    /**
     * Non-numeric cosmetic IDs and empty palettes are dropped.
     */
    private fun byCosmetic(colors: Map<String, Map<String, Int>>): Map<Int, Map<String, Int>> = colors.mapNotNull { (id, palette) ->
        id.toIntOrNull()?.let { it to palette }
    }.filter { it.second.isNotEmpty() }.toMap()

    /** Applies a player's live colour change and confirms matching pending saves of the local player. */
    internal fun handle(packet: ClientboundPacket.PlayerColorsChanged) {
        // An unparsable player UUID makes the packet a no-op.
        val player = parse(packet.player) ?: return
        val colors = packet.colors?.takeIf { it.isNotEmpty() }
        put(player, packet.cosmeticId, colors)
        // Only the local account's changes can confirm pending saves.
        if (player == ClientPlatform.localPlayerUuid()) for (entry in saves.echo(packet.cosmeticId, colors)) succeed(entry)
    }

    /** Drops a player's colours. */
    internal fun forget(player: UUID) {
        // revision is bumped only when the player had colours.
        if (byPlayer.remove(player) != null) changed()
    }

    /** Fails every pending save and clears all colour state after the connection to Poly+ is lost. */
    internal fun reset() {
        // Pending saves are failed before the maps are cleared, so any awaiting caller gets an
        // error.
        for (entry in saves.reset()) {
            entry.value.outcome.complete(Result.failure(ColorSaveException("Lost connection to Poly+ before your colors were saved.")))
        }
        byPlayer.clear()
        previews.clear()
        remembered.clear()
        auraChanges.forget()
        palettesLoaded = false
        changed()
    }

    /** Sets [player]'s colours for [cosmeticId], remembering them when they belong to the local account. */
    private fun put(player: UUID, cosmeticId: Int, colors: Map<String, Int>?) {
        byPlayer.compute(player) { _, current ->
            val next = current.orEmpty().toMutableMap()
            if (colors == null) next.remove(cosmeticId) else next[cosmeticId] = colors
            next.takeIf { it.isNotEmpty() }
        }
        // Worn colours of the local account also become its remembered palette; a clear leaves the
        // palette.
        if (colors != null && player == account()) remembered[cosmeticId] = colors
        changed()
    }

    private fun changed() {
        // Posted to the main thread because revision is Compose state.
        ClientPlatform.runOnMain { revision++ }
    }

    /**
     * Malformed strings yield null instead of throwing.
     */
    private fun parse(uuid: String): UUID? = runCatching { UUID.fromString(uuid) }.getOrNull()

    /** Maps the in-game player's UUID to the local account's UUID. */
    private fun accountId(uuid: UUID): UUID =
        if (uuid == class_310.method_1551().field_1724?.method_5667()) ClientPlatform.localPlayerUuid()
        else uuid

    private fun switchedFailure(): Result<Unit> =
        Result.failure(ColorSaveException("You switched accounts before your colors were saved."))

    /**
     * account() runs first so a switch resets palettesLoaded before it is read.
     */
    private fun notLoaded(): Result<Unit>? {
        account()
        if (palettesLoaded) return null
        // Requests the local account's data so a later snapshot can load the palettes.
        CosmeticSync.subscribeLocalAccount()
        return Result.failure(ColorSaveException("Your saved colors are still loading. Try again in a moment."))
    }

    /** Fails pending saves and clears the local account's state when another account takes over. */
    @Synchronized private fun switchAccount(local: UUID) {
        // @Synchronized plus this re-check make concurrent callers switch only once.
        if (owner == local) return
        owner = local
        // Pending saves of the previous account fail with the switched-account error.
        for (entry in saves.reset()) entry.value.outcome.complete(switchedFailure())
        previews.clear()
        remembered.clear()
        auraChanges.forget()
        palettesLoaded = false
        changed()
    }

    /**
     * Five seconds before confirm asks the ledger for a verdict.
     */
    private const val CONFIRM_TIMEOUT_MS = 5_000L

    /** At most [SENDS_PER_WINDOW] saves per [SEND_WINDOW_MS]. */
    private const val SENDS_PER_WINDOW = 8
    /**
     * Eight sends per eleven seconds.
     */
    private const val SEND_WINDOW_MS = 11_000L
    /**
     * Codes that may fail a save when the error carries no request ID.
     */
    private val REJECTION_CODES = setOf(
        "rate_limited",
        "bad_request",
        "not_owned",
        "internal_server_error",
    )
    /**
     * Captures the trailing digits, ignoring trailing whitespace.
     */
    private val TRAILING_ID = Regex("(\\d+)\\s*$")

    /**
     * A save reserved before its request is sent or awaited.
     *
     * [previousWorn]/[previousKept] are restored if the save fails while its colours are still shown. [rebase] moves them
     * to a later confirmed save's colours.
     */
    private class PendingSave(
        val worn: Map<String, Int>?,
        val kept: Map<String, Int>?,
        previousWorn: Map<String, Int>?,
        previousKept: Map<String, Int>?,
        baselineRequestId: Long,
    ) {
        // Completed by succeed, fail, reset or switchAccount; confirm awaits it.
        val outcome = CompletableDeferred<Result<Unit>>()
        @Volatile var previousWorn: Map<String, Int>? = previousWorn
            private set
        @Volatile var previousKept: Map<String, Int>? = previousKept
            private set
        @Volatile var baselineRequestId: Long = baselineRequestId
            private set

        @Synchronized fun rebase(requestId: Long, worn: Map<String, Int>?, kept: Map<String, Int>?) {
            // Only moves forward: with baseline 12, rebasing to 10 is ignored and to 15 is
            // applied.
            if (requestId <= baselineRequestId) return
            previousWorn = worn
            previousKept = kept
            baselineRequestId = requestId
        }
    }
}
