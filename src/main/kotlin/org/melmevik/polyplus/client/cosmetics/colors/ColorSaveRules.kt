/*
 * Pure rules for colour saves: which palettes a save may write or keep, whether an outfit or aura
 * change blocks the particle save, which lock ids a save takes, what one outfit apply writes for
 * each aura body, and how paired results combine into one outcome. Palette merges use map plus, so
 * later maps win on shared keys. auraPalette underlies the outfit and clear helpers.
 * holdUntilSettled ties a release to a job that the work reports.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import java.util.UUID
import kotlinx.coroutines.Job

/**
 * The palette key for the aura colour; auraPalette always drops it and adds it back only when a
 * colour is given.
 */
const val AURA_SLOT: String = "aura"

/**
 * A lock id that auraHold always includes, so every aura hold also covers the particle colour.
 */
const val PARTICLE_COLOUR_LOCK: Int = Int.MIN_VALUE

/**
 * Everyone's colours you may write: your saved set, what you left on worn bodies, and the current
 * colours of any body still [pending].
 */
fun ownPalettes(
    saved: Map<Int, Map<String, Int>>,
    worn: Map<Int, Map<String, Int>>,
    current: Map<Int, Map<String, Int>>,
    pending: (Int) -> Boolean,
): Map<Int, Map<String, Int>> = saved + worn + current.filterKeys(pending)

/**
 * The palettes to keep alongside [worn]: the active saved set when there is one, otherwise the
 * current colours of every body that is not equipped.
 */
fun snapshotWorn(
    activeSaved: Map<Int, Map<String, Int>>?,
    worn: Map<Int, Map<String, Int>>,
    equipped: Collection<Int>,
    current: Map<Int, Map<String, Int>>,
): Map<Int, Map<String, Int>> =
    if (activeSaved != null) activeSaved + worn
    else current.filterKeys { it !in equipped } + worn

/**
 * Returns null when the particle save may go ahead. E.g. no outfit, aura 4 selected and worn, and
 * both change counts 0 gives null; raising auraChange to 1 gives AuraChanged. The defaults make
 * the counts equal, so a caller that passes neither compares only the auras.
 */
fun particleSaveBlock(
    outfitApplied: Boolean,
    selectedAura: Int?,
    equippedAura: Int?,
    seenAuraChange: Long = 0L,
    auraChange: Long = 0L,
): ParticleSaveBlock? = when {
    // An applied outfit always blocks the particle save.
    outfitApplied -> ParticleSaveBlock.OutfitApplied
    // No aura change since it was last seen, and the selection still matches what is worn.
    seenAuraChange == auraChange && selectedAura == equippedAura -> null
    else -> ParticleSaveBlock.AuraChanged
}

/** The lock ids held for an aura: the particle colour lock, plus the equipped aura when there is one. */
fun auraHold(equipped: Int?): List<Int> = listOfNotNull(PARTICLE_COLOUR_LOCK, equipped)

/**
 * Whether swapping from [equipped] to [next] must wait because a save is still running over any of
 * the equipped aura's lock ids.
 */
fun auraSwapBlocked(
    equipped: Int?,
    next: Int?,
    saving: (Int) -> Boolean,
): Boolean = next != equipped && auraHold(equipped).any(saving)

/**
 * Which lock ids one outfit save takes. While [writesColour] is set, the equipped aura's hold and
 * the next aura are both locked; otherwise only an aura about to be swapped out is locked.
 */
fun outfitColourLocks(equipped: Int?, next: Int?, writesColour: Boolean): List<Int> = when {
    // distinct drops the repeat when next equals the equipped aura: equipped 5 and next 5 give
    // [lock, 5, 5], which becomes [lock, 5].
    writesColour -> (auraHold(equipped) + listOfNotNull(next)).distinct()
    // A swap that writes no colour: equipped null and next 3 give only the particle colour lock.
    next != equipped -> auraHold(equipped)
    else -> emptyList()
}

/** Whether an outfit's particle colour will be written at all: anything but a blank outfit without a colour. */
fun outfitWritesColour(
    blank: Boolean?,
    particleColor: Int?,
): Boolean = blank != true || particleColor != null

/** Whether one outfit apply changed the look: either it did not keep the look, or the colour moved. */
fun outfitResultChangesLook(
    keepLook: Boolean,
    color: Int?,
    colorBefore: Int?,
): Boolean = !keepLook || color != colorBefore

/**
 * The aura-colour palette one outfit apply owes one body: the whole palette to write, or null when
 * writing on top of the last reported palette (or the own stored one when there is no report)
 * would give the same result as writing on top of the own stored palette.
 */
fun outfitAuraWrite(
    own: Map<String, Int>?,
    latest: Map<String, Int>?,
    color: Int?,
): Map<String, Int>? {
    // The result of writing over the own stored palette, the baseline that the reported palette is
    // compared against.
    val applied = auraPalette(own, color)
    // E.g. own {hat: 2}, latest {hat: 2, aura: 9}, color null: both give {hat: 2}, so null. With
    // latest {hat: 7} the result is {hat: 7}, which is written.
    return auraPalette(latest ?: own, color)?.takeIf { it != applied }
}

/**
 * What one apply writes for one aura body: the whole palette to write, nothing because the body
 * already says it, or, when resending and there is no palette at all, the plain clear.
 */
fun outfitAuraStep(
    own: Map<String, Int>?,
    latest: Map<String, Int>?,
    color: Int?,
    resend: Boolean,
): OutfitAuraStep {
    // A differing palette is written first, whether or not this is a resend.
    outfitAuraWrite(own, latest, color)?.let { return OutfitAuraStep.Write(it) }
    if (!resend) return OutfitAuraStep.Settled
    // A resend rewrites the own palette. When nothing is left (no stored entries besides aura, and
    // no colour), the body gets Clear instead.
    return auraPalette(own, color)?.let { OutfitAuraStep.Write(it) } ?: OutfitAuraStep.Clear
}

/** The worn palette with its aura colour removed. */
fun auraColorCleared(worn: Map<String, Int>?): Map<String, Int>? = auraPalette(worn, null)

/**
 * The palette one aura slot writes: [stored] with its aura entry replaced by [color] (as RGB), or
 * null when the result is empty.
 */
fun auraPalette(stored: Map<String, Int>?, color: Int?): Map<String, Int>? {
    // Any old aura entry is removed first, so a null colour clears it rather than keeping it.
    val palette = (stored ?: emptyMap()) - AURA_SLOT
    // The mask drops the alpha byte: 0xFF112233 becomes 0x112233. With a colour the result is
    // never empty, so null comes only from an empty palette with no colour.
    return color?.let { palette + (AURA_SLOT to (it and 0xFFFFFF)) } ?: palette.ifEmpty { null }
}

/**
 * Whether a preview snapshot may be adopted for [account]: never when the account was rejected,
 * otherwise when it is among the requested accounts, or among the players when nothing was
 * requested.
 */
fun snapshotCarriesAccount(
    account: UUID,
    requested: Collection<String>?,
    players: Collection<String>,
    rejected: Collection<String>,
): Boolean = !hasAccount(rejected, account) && hasAccount(requested ?: players, account)

/**
 * The whole outcome of a paired save. When some results failed and others succeeded, [undo] is
 * asked to revert the indices that succeeded, and the failure message says whether it did.
 */
suspend fun pairedOutcome(
    results: List<Result<Unit>>,
    undo: suspend (List<Int>) -> Boolean,
): Result<Unit> {
    // No failure means success; otherwise failed holds the first failure in order.
    val failed = results.firstOrNull { it.isFailure } ?: return Result.success(Unit)
    // When nothing succeeded there is nothing to undo, so the first failure is returned as it is.
    if (results.all { it.isFailure }) return failed
    // Indices of the successful results, e.g. [fail, ok, ok] gives [1, 2]; undo reports whether it
    // reverted them.
    val undone = undo(results.indices.filter { results[it].isSuccess })
    return Result.failure(ColorSaveException(when {
        // More than two results get the wording for many colours; two or fewer get the wording for
        // two sides.
        results.size > 2 && undone -> "Some of your colors didn't save, so nothing changed. Try again."
        results.size > 2 -> "Some of your colors didn't save. Try again."
        undone -> "Only one side saved, so neither changed. Try again."
        else -> "Only one side saved. Try again to match both sides."
    }))
}

// Entries that are not valid UUIDs never match.
private fun hasAccount(accounts: Collection<String>, account: UUID): Boolean =
    accounts.any { runCatching { UUID.fromString(it) }.getOrNull() == account }

/**
 * Runs [work], which may report a job it started. [release] runs once that job has completed, or
 * right away when no job was reported, whether or not [work] succeeded.
 */
suspend fun <T> holdUntilSettled(release: () -> Unit, work: suspend ((Job) -> Unit) -> T): T {
    // Set by the callback handed to work; a later report replaces an earlier one, so only the last
    // job delays release.
    var settling: Job? = null
    return try {
        work { settling = it }
    } finally {
        // With no job reported, release runs straight away. For a job that has already completed,
        // invokeOnCompletion runs the handler at once.
        when (val job = settling) {
            null -> release()
            else -> job.invokeOnCompletion { release() } ?: release()
        }
    }
}
