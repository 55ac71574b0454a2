/*
 * Finds a place near the player to stage a lobby scene, and explains the outcome to the player.
 * judge scans a coarse grid of outdoor survey cells, and judgeRoom scans a finer grid of room
 * cells. Each cell goes through candidate or roomCandidate, which reject early on cell kind and
 * shape and otherwise score the surrounding disc into a Breakdown. The best accepted Verdict
 * carries every accepted option; choose can draw a weighted random one of these, and report turns
 * a verdict's rejection into an ordered list of Checks. Area and Room accumulators are created
 * fresh for each candidate, and the object itself holds only constants and requirement tables.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.core.BlockPos
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Scores patches of lobby survey data and explains the result in player-facing
 * breakdowns.
 */
object LobbySceneScore {

    /**
     * Raw outdoor score below which a candidate is rejected as DULL. A candidate's breakdown sum
     * minus distance cost equals this score plus WATER_COST, so the floor is 44 raw points, which
     * is what passPoints displays.
     */
    const val MIN_SCORE = 34.0

    // Floors above this height in the Nether are on the roof.
    const val NETHER_ROOF = 127

    /**
     * Grid spacing and reach for judge's scan, the allowed height gap from the player's feet, and
     * the disc radii used by stageShape, padShape and view, all in survey cells.
     */
    private const val CANDIDATE_STEP = 3
    private const val CANDIDATE_REACH = 20
    private const val PLAYER_RISE = 10
    private const val STAGE_RADIUS = 4
    private const val PAD_RADIUS = 8
    private const val VIEW_RADIUS = 16

    /**
     * FLAT_RISE and PAD_RISE are height tolerances for stage and pad cells. The MIN_ values are
     * the shares of a disc that must pass, MAX_VOID caps void cells as a share of loaded cells,
     * and END_EDGE_RADIUS is the disc that nearEdge searches.
     */
    private const val FLAT_RISE = 2
    private const val PAD_RISE = 4
    private const val MIN_FLAT = 0.55
    private const val MIN_PAD = 0.40
    private const val MIN_SKY = 0.40
    private const val MAX_VOID = 0.08
    private const val END_EDGE_RADIUS = 10

    /**
     * Limits checked by rejection(Area). Each share is measured against loaded cells, except
     * MIN_LOADED, which is measured against all visited cells. MAX_RELIEF caps the standard
     * deviation of ground height.
     */
    private const val MAX_WATER = 0.65
    private const val MAX_LAVA = 0.05
    private const val MIN_LOADED = 0.60
    private const val MAX_RELIEF = 26.0

    /**
     * A category earns its full weight once its measured value reaches these; for example, 7
     * distinct blocks earn half of VARIETY_WEIGHT.
     */
    private const val VARIETY_FULL = 14.0
    private const val RELIEF_FULL = 5.0
    private const val BUILT_FULL = 0.12
    private const val LIGHTS_FULL = 8.0

    private const val FLAT_WEIGHT = 30.0
    private const val SKY_WEIGHT = 15.0
    private const val VARIETY_WEIGHT = 20.0
    private const val RELIEF_WEIGHT = 10.0
    private const val BUILT_WEIGHT = 20.0
    private const val LIGHTS_WEIGHT = 8.0
    private const val WATER_COST = 10.0
    private const val FEET_COST = 0.2
    /**
     * Sum of every outdoor category maximum, 113, which equals Breakdown.max when the sky category
     * is present.
     */
    private const val OUTDOOR_MAX = FLAT_WEIGHT + SKY_WEIGHT + VARIETY_WEIGHT + RELIEF_WEIGHT + BUILT_WEIGHT + LIGHTS_WEIGHT + WATER_COST
    private const val FULL_SCORE = 100.0

    // Softness of the weighted random pick among accepted patches.
    private const val PICK_SPREAD = 8.0

    /**
     * Pass mark on the 0 to 100 display scale: 44 / 113 * 100 = 38.9, which rounds to 39.
     * roomCandidate compares Breakdown.total against it, and the requirement labels show it.
     */
    val passPoints = display(44.0, OUTDOOR_MAX)

    /**
     * Scales raw points to a whole percentage of max and clamps the result to 0..100, so negative
     * raw points show as 0; for example, 44 of 113 gives 39.
     */
    private fun display(raw: Double, max: Double): Int =
        (raw / max * 100.0).roundToInt().coerceIn(0, 100)

    /**
     * Builds the player's checklist. The requirement table is picked by realm and, outside the
     * Nether, by whether the profile is interior. The first row whose set holds the rejection is
     * FAILED with reason. When the survey has not passed, the rows after it are UNCHECKED;
     * otherwise every other row is PASSED. A rejection missing from the chosen table, such as
     * WEAKER or ROOF in the outdoor table, fails no row.
     */
    fun report(
        breakdown: Breakdown?,
        rejection: Rejection?,
        surveyPassed: Boolean,
        weaker: Boolean?,
        weakerBlocks: Boolean,
        reason: String? = rejection?.reason,
        profile: Profile = breakdown?.profile ?: Profile.OUTDOOR,
        realm: LobbyRealm = LobbyRealm.OVERWORLD
    ): Report {
        val requirements = when (realm) {
            LobbyRealm.NETHER -> NETHER_REQUIREMENTS
            LobbyRealm.END -> if (profile.interior) END_INTERIOR_REQUIREMENTS else END_REQUIREMENTS
            else -> if (profile.interior) INTERIOR_REQUIREMENTS else REQUIREMENTS
        }
        // This is -1 when the rejection is null or absent from the table. For example, VOID in the
        // outdoor table gives 4: rows 0 to 3 pass, row 4 fails, and rows 5 to 8 are unchecked if
        // surveyPassed is false.
        val failed = requirements.indexOfFirst { rejection != null && it.rejections.contains(rejection) }
        val checks = requirements.mapIndexed { index, requirement ->
            when {
                index == failed -> Check(requirement.label, CheckState.FAILED, reason)
                // The survey fails fast, so rules after the failed rule have not run yet.
                !surveyPassed && failed >= 0 && index >= failed -> Check(requirement.label, CheckState.UNCHECKED, null)
                else -> Check(requirement.label, CheckState.PASSED, null)
            }
        }
        // weaker has three states: null means the comparison with saved scenes has not run, and
        // true means this scene is weaker. When weakerBlocks is false the failed row is
        // non-blocking, so Report.passed stays true and the reason tells the player the scene is
        // kept as an extra.
        val newer = when (weaker) {
            null -> Check(NEWER.label, CheckState.UNCHECKED, null, weakerBlocks)
            true -> Check(
                NEWER.label, CheckState.FAILED,
                if (weakerBlocks) Rejection.WEAKER.reason else "${Rejection.WEAKER.reason}. It will be saved as an extra scene.",
                weakerBlocks
            )
            false -> Check(NEWER.label, CheckState.PASSED, null, weakerBlocks)
        }
        return Report(breakdown, checks + newer, profile)
    }

    /**
     * Returns the highest-scoring accepted cell, with every accepted cell in options. scored
     * tracks the best-scoring verdict that has a breakdown, even a rejected one such as DULL, so a
     * failed result can still show a breakdown. If nothing is accepted, the rejection is the
     * origin cell's, else the first one met in scan order, else SMALL.
     */
    internal fun judge(survey: LobbySurvey): Verdict {
        var best: Verdict? = null
        // The player's own cell is not on the candidate grid, so its rejection is looked up first
        // and takes priority over the cells scanned below.
        var worst: Rejection? = candidate(survey, 0, 0)?.rejection
        var scored: Verdict? = null
        val accepted = ArrayList<Verdict>()
        val reach = CANDIDATE_REACH
        // With reach 20 and step 3, the axis values are -20, -17, ..., -2, 1, ..., 19. That is 14
        // per axis and 196 cells, none of them at 0.
        for (cellX in -reach..reach step CANDIDATE_STEP) {
            for (cellZ in -reach..reach step CANDIDATE_STEP) {
                val verdict = candidate(survey, cellX, cellZ) ?: continue
                // Elvis binds tighter than >, so a null scored compares against negative infinity
                // and the first verdict with a breakdown always wins. Strict > keeps the earlier
                // cell on ties.
                if (verdict.breakdown != null && verdict.score > scored?.score ?: Double.NEGATIVE_INFINITY) {
                    scored = verdict
                }
                if (verdict.rejection != null) {
                    if (cellX == 0 && cellZ == 0) worst = verdict.rejection
                    // Only the first rejection is kept, and a worst already taken from the origin
                    // cell is never replaced.
                    worst = worst ?: verdict.rejection
                } else {
                    accepted.add(verdict)
                    if (verdict.score > best?.score ?: Double.NEGATIVE_INFINITY) best = verdict
                }
            }
        }
        val verdict = best
            ?: return Verdict(null, 0.0, worst ?: Rejection.SMALL, scored?.breakdown, realm = survey.realm)
        // Candidates are built with the default OVERWORLD realm, so the survey's realm is stamped
        // onto the winner and onto each option. options includes the winner itself.
        return verdict.copy(realm = survey.realm, options = accepted.map { it.copy(realm = survey.realm) })
    }

    /**
     * Returns the verdict unchanged for the BEST view or when there are fewer than two options.
     * Otherwise it draws options at random, weighted by score, and offers each draw to keep. A
     * refused draw is removed along with its weight and the draw repeats, so each option is
     * offered at most once. If all are refused, the original verdict is returned.
     */
    fun choose(verdict: Verdict, view: LobbyCaptureView, keep: (Verdict) -> Boolean): Verdict {
        if (view == LobbyCaptureView.BEST || verdict.options.size < 2) return verdict
        val left = verdict.options.toMutableList()
        // Weighted random pick: options scoring closer to the best are likelier.
        val weights = left.map { exp((it.score - verdict.score) / PICK_SPREAD) }.toMutableList()
        while (left.isNotEmpty()) {
            var roll = Random.nextDouble() * weights.sum()
            var index = 0
            // Walks the cumulative weights until the roll is used up. The walk stops before the
            // last index, so any leftover from rounding lands on the last option.
            while (index < weights.lastIndex) {
                roll -= weights[index]
                if (roll <= 0) break
                index++
            }
            if (keep(left[index])) return left[index]
            left.removeAt(index)
            weights.removeAt(index)
        }
        return verdict
    }

    // Survey cell kinds: 0 not loaded, 1 void, 2 ground, 3 water, 4 lava, 5 built.
    private fun candidate(survey: LobbySurvey, cellX: Int, cellZ: Int): Verdict? {
        val center = survey.index(cellX, cellZ)
        val kind = survey.kind[center]
        if (kind == 0.toByte()) return null

        val feet = survey.origin.y
        // The stand height is one above the surveyed ground value. stageShape and padShape apply
        // the same +1 to neighbouring cells.
        val height = survey.ground[center] + 1
        if (kind != 2.toByte() && kind != 5.toByte()) {
            return Verdict(null, 0.0, reject(survey, cellX, cellZ, kind))
        }
        if (abs(height - feet) > PLAYER_RISE) return null

        val stage = stageShape(survey, cellX, cellZ, height)
        if (stage.first < MIN_FLAT) return Verdict(null, 0.0, Rejection.SMALL)
        if (stage.second < MIN_SKY) return Verdict(null, 0.0, Rejection.CEILING)
        if (padShape(survey, cellX, cellZ, height) < MIN_PAD) return Verdict(null, 0.0, Rejection.SMALL)

        // The radius-16 view disc, which rejection() checks and the score reads.
        val area = view(survey, cellX, cellZ)
        rejection(area)?.let { return Verdict(null, 0.0, it) }
        val end = survey.realm == LobbyRealm.END
        if (end && nearEdge(survey, cellX, cellZ)) return Verdict(null, 0.0, Rejection.VOID)

        // Outdoor cell offsets are doubled to get block coordinates, while roomCandidate uses its
        // offsets directly.
        val anchor = BlockPos(survey.origin.x + cellX * 2, height, survey.origin.z + cellZ * 2)
        // loaded is at least 1 here, because the centre cell is loaded and rejection() has already
        // required 60% of the disc to be loaded.
        val waterShare = area.water.toDouble() / area.loaded
        if (end) {
            // End scenes drop the sky category, which leaves a maximum of 98. The sum is rescaled
            // to the 113-point range and WATER_COST is subtracted so it lines up with MIN_SCORE.
            // For example, 60 points with cost 1 gives 59 * 113 / 98 - 10 ≈ 58.0.
            val breakdown = breakdown(stage, area, waterShare, cellX, cellZ, sky = false)
            val score = breakdown.categories.sumOf { it.points }.let {
                (it - breakdown.distanceCost) * OUTDOOR_MAX / breakdown.max - 10.0
            }
            return Verdict(anchor, score, if (score < MIN_SCORE) Rejection.DULL else null, breakdown)
        }
        // Uses the same terms as breakdown, except that water is a penalty here instead of
        // dry-land credit. Example: flat 0.8 (24), sky 1.0 (15), 7 blocks (10), relief 2.5 (5),
        // built share 0.06 (10), 4 lights (4), water 0.1 (-1) and cell (4, 1) (-1) score 66.
        val score = FLAT_WEIGHT * stage.first + SKY_WEIGHT * stage.second +
            VARIETY_WEIGHT * min(1.0, area.blocks.size / VARIETY_FULL) +
            RELIEF_WEIGHT * min(1.0, area.relief / RELIEF_FULL) +
            BUILT_WEIGHT * min(1.0, area.built.toDouble() / area.loaded / BUILT_FULL) +
            LIGHTS_WEIGHT * min(1.0, area.lights / LIGHTS_FULL) - WATER_COST * waterShare -
            FEET_COST * (abs(cellX) + abs(cellZ))
        val breakdown = breakdown(stage, area, waterShare, cellX, cellZ)
        return Verdict(anchor, score, if (score < MIN_SCORE) Rejection.DULL else null, breakdown)
    }

    /**
     * Builds the category list for an outdoor or End candidate; the profile is always OUTDOOR.
     * Water appears as Dry land, worth WATER_COST × (1 − water share). Distance is kept apart as
     * distanceCost, at 0.2 per cell of Manhattan distance.
     */
    private fun breakdown(
        stage: Pair<Double, Double>,
        area: Area,
        waterShare: Double,
        cellX: Int,
        cellZ: Int,
        sky: Boolean = true
    ): Breakdown {
        val profile = Profile.OUTDOOR
        val categories = buildList {
            add(Category("flat", "Flat ground", FLAT_WEIGHT * stage.first, FLAT_WEIGHT))
            if (sky) add(Category("sky", "Open sky", SKY_WEIGHT * stage.second, SKY_WEIGHT))
            add(Category("variety", "Block variety", VARIETY_WEIGHT * min(1.0, area.blocks.size / VARIETY_FULL), VARIETY_WEIGHT))
            add(Category("relief", "Hills and slopes", RELIEF_WEIGHT * min(1.0, area.relief / RELIEF_FULL), RELIEF_WEIGHT))
            add(Category("built", "Builds", BUILT_WEIGHT * min(1.0, area.built.toDouble() / area.loaded / BUILT_FULL), BUILT_WEIGHT))
            add(Category("lights", "Lights", LIGHTS_WEIGHT * min(1.0, area.lights / LIGHTS_FULL), LIGHTS_WEIGHT))
            add(Category("dry", "Dry land", WATER_COST * (1.0 - waterShare), WATER_COST))
        }
        return Breakdown(profile, categories, FEET_COST * (abs(cellX) + abs(cellZ)))
    }

    /**
     * Maps a non-standable centre cell to a rejection. Void gives VOID and water on the player's
     * own cell gives FLOODED. Anything else, including lava anywhere and water on other cells,
     * gives SMALL.
     */
    private fun reject(survey: LobbySurvey, cellX: Int, cellZ: Int, kind: Byte): Rejection =
        when {
            kind == 1.toByte() -> Rejection.VOID
            cellX == 0 && cellZ == 0 && survey.kind[survey.index(0, 0)] == 3.toByte() -> Rejection.FLOODED
            else -> Rejection.SMALL
        }

    /**
     * Returns the first limit the view disc breaks, in a fixed order. For example, 100 cells with
     * 70 loaded passes the loaded floor of 60, but 6 void cells exceed 70 × 0.08 = 5.6 and give
     * VOID. Lava shares the FLOODED rejection with water.
     */
    private fun rejection(area: Area): Rejection? = when {
        area.loaded < area.cells * MIN_LOADED -> Rejection.UNLOADED
        area.void > area.loaded * MAX_VOID -> Rejection.VOID
        area.water > area.loaded * MAX_WATER -> Rejection.FLOODED
        area.lava > area.loaded * MAX_LAVA -> Rejection.FLOODED
        area.relief > MAX_RELIEF -> Rejection.UNEVEN
        else -> null
    }

    /**
     * True if any cell within END_EDGE_RADIUS is void or unloaded, so an unloaded neighbour also
     * rejects an End candidate as VOID.
     */
    private fun nearEdge(survey: LobbySurvey, cellX: Int, cellZ: Int): Boolean {
        var edge = false
        forCells(cellX, cellZ, END_EDGE_RADIUS) { x, z ->
            val kind = survey.kind[survey.index(x, z)]
            if (kind == 1.toByte() || kind == 0.toByte()) edge = true
        }
        return edge
    }

    /**
     * Returns two shares of the radius-4 disc. The first is the share of standable cells within
     * FLAT_RISE of the stand height. The second is the share of cells whose top is at most one
     * above ground, which counts as open sky. An unclipped disc holds 49 cells; forCells trims it
     * at the grid border, and the shares divide by the cells actually visited.
     */
    private fun stageShape(survey: LobbySurvey, cellX: Int, cellZ: Int, height: Int): Pair<Double, Double> {
        var cells = 0
        var flat = 0
        var sky = 0
        forCells(cellX, cellZ, STAGE_RADIUS) { x, z ->
            val index = survey.index(x, z)
            cells++
            val kind = survey.kind[index]
            val ground = survey.ground[index] + 1
            if ((kind == 2.toByte() || kind == 5.toByte()) && abs(ground - height) <= FLAT_RISE) flat++
            if (survey.top[index] - survey.ground[index] <= 1) sky++
        }
        return Pair(flat.toDouble() / cells, sky.toDouble() / cells)
    }

    /**
     * Share of the radius-8 disc that is standable within PAD_RISE of the stand height. It uses a
     * looser height tolerance and a wider disc than the stage test.
     */
    private fun padShape(survey: LobbySurvey, cellX: Int, cellZ: Int, height: Int): Double {
        var cells = 0
        var land = 0
        forCells(cellX, cellZ, PAD_RADIUS) { x, z ->
            val index = survey.index(x, z)
            cells++
            val kind = survey.kind[index]
            if (
                (kind == 2.toByte() || kind == 5.toByte()) &&
                abs(survey.ground[index] + 1 - height) <= PAD_RISE
            ) land++
        }
        return land.toDouble() / cells
    }

    /**
     * Every loaded cell, void and water included, adds to loaded, lights and block variety. Only
     * ground and built cells feed the height sums behind relief, and unloaded cells add only to
     * cells.
     */
    private fun view(survey: LobbySurvey, cellX: Int, cellZ: Int): Area {
        val area = Area()
        forCells(cellX, cellZ, VIEW_RADIUS) { x, z ->
            val kind = survey.kind[survey.index(x, z)]
            area.cells++
            if (kind == 0.toByte()) return@forCells
            if (kind == 1.toByte()) area.void++
            else if (kind == 3.toByte()) area.water++
            else if (kind == 4.toByte()) area.lava++
            else if (kind == 5.toByte()) area.built++
            area.loaded++
            val index = survey.index(x, z)
            if (survey.lit[index]) area.lights++
            area.blocks.add(survey.block[index])
            if (kind == 2.toByte() || kind == 5.toByte()) {
                val ground = survey.ground[index].toDouble()
                area.land++
                area.sum += ground
                area.sumSquares += ground * ground
            }
        }
        return area
    }

    /**
     * Visits each cell within the radius of the centre, clipped to the -32..32 square; a radius of
     * 0 visits only the centre.
     */
    private fun forCells(cellX: Int, cellZ: Int, radius: Int, visit: (Int, Int) -> Unit) {
        val squared = radius * radius
        for (x in max(-32, cellX - radius)..min(32, cellX + radius)) {
            for (z in max(-32, cellZ - radius)..min(32, cellZ + radius)) {
                if ((x - cellX) * (x - cellX) + (z - cellZ) * (z - cellZ) <= squared) visit(x, z)
            }
        }
    }

    /**
     * Order matters here: report fails the first row whose set holds the rejection and may mark
     * every later row unchecked.
     */
    private val REQUIREMENTS = listOf(
        Requirement("Normal sky", setOf(Rejection.DIMENSION)),
        Requirement("Above ground", setOf(Rejection.UNDERGROUND)),
        Requirement("Open sky", setOf(Rejection.ENCLOSED, Rejection.CEILING)),
        Requirement("Room to stand", setOf(Rejection.SMALL, Rejection.NO_STAGE)),
        Requirement("Solid ground all around", setOf(Rejection.VOID)),
        Requirement("Not flooded", setOf(Rejection.FLOODED)),
        Requirement("Area loaded", setOf(Rejection.UNLOADED)),
        Requirement("Ground not too steep", setOf(Rejection.UNEVEN)),
        Requirement("Scene score of at least $passPoints", setOf(Rejection.DULL))
    )

    /**
     * The room counterpart of judge, on the grid -10, -8, ..., 10 (121 cells, origin included).
     * worst keeps the whole Verdict so its profile can label a failed result. The origin's
     * rejection overrides earlier ones, and later ones never replace it. With nothing accepted,
     * the profile falls back from scored to worst, then to CAVE in the Nether or INDOOR elsewhere.
     */
    fun judgeRoom(room: LobbyRoom): Verdict {
        var best: Verdict? = null
        var worst: Verdict? = null
        var scored: Verdict? = null
        val accepted = ArrayList<Verdict>()
        for (cellX in -CAVE_REACH..CAVE_REACH step ROOM_STEP) {
            for (cellZ in -CAVE_REACH..CAVE_REACH step ROOM_STEP) {
                val verdict = roomCandidate(room, cellX, cellZ) ?: continue
                if (verdict.breakdown != null && verdict.score > scored?.score ?: Double.NEGATIVE_INFINITY) {
                    scored = verdict
                }
                if (verdict.rejection != null) {
                    if (cellX == 0 && cellZ == 0) worst = verdict
                    worst = worst ?: verdict
                } else {
                    accepted.add(verdict)
                    if (verdict.score > best?.score ?: Double.NEGATIVE_INFINITY) best = verdict
                }
            }
        }
        best?.let {
            return it.copy(realm = room.realm, options = accepted.map { option -> option.copy(realm = room.realm) })
        }
        val profile =
            scored?.profile ?: worst?.profile ?: if (room.realm == LobbyRealm.NETHER) Profile.CAVE else Profile.INDOOR
        val rejection = worst?.rejection ?: Rejection.ROOM
        return Verdict(null, 0.0, rejection, scored?.breakdown, profile, room.realm)
    }

    /**
     * Judges one indoor or cave cell; null means skip. Water, lava, void and blocked centre cells
     * are rejected at once. The view disc is then tested for loading, lava, water and floor size.
     * Only after that is a breakdown built, so the later rejections LOW_CEILING, CAMERA, DARK and
     * DULL still carry a score and breakdown that judgeRoom's scored can use.
     */
    private fun roomCandidate(room: LobbyRoom, cellX: Int, cellZ: Int): Verdict? {
        val center = room.index(cellX, cellZ)
        val kind = room.kind[center]
        if (kind == 0.toByte()) return null
        val origin = cellX == 0 && cellZ == 0
        if (kind == 3.toByte()) return Verdict(null, 0.0, if (origin) Rejection.FLOODED else Rejection.ROOM, profile = if (room.realm == LobbyRealm.NETHER) Profile.CAVE else Profile.INDOOR)
        if (kind == 4.toByte()) return Verdict(null, 0.0, Rejection.LAVA, profile = if (room.realm == LobbyRealm.NETHER) Profile.CAVE else Profile.INDOOR)
        if (kind != 2.toByte() && kind != 5.toByte()) return Verdict(null, 0.0, Rejection.ROOM, profile = if (room.realm == LobbyRealm.NETHER) Profile.CAVE else Profile.INDOOR)

        // Room floor values serve directly as the stand height, with no +1 as in the outdoor
        // survey.
        val height = room.floor[center]
        if (abs(height - room.origin.y) > ROOM_PLAYER_RISE) return null
        val nether = room.realm == LobbyRealm.NETHER
        if (nether && height > NETHER_ROOF) return Verdict(null, 0.0, Rejection.ROOF, profile = Profile.CAVE)

        val area = roomView(room, cellX, cellZ, height)
        val builtShare = if (area.loaded == 0) 0.0 else area.crafted.toDouble() / area.loaded
        // The profile is CAVE in the Nether, in any CAVE_BIOMES key, or when under 12% of loaded
        // cells are crafted.
        val profile =
            if (nether || builtShare < CAVE_BUILT || room.biome in CAVE_BIOMES) Profile.CAVE
            else Profile.INDOOR
        val lavaCap = if (nether) NETHER_MAX_LAVA else MAX_ROOM_LAVA
        if (area.loaded < area.cells * MIN_LOADED) return Verdict(null, 0.0, Rejection.UNLOADED, profile = profile)
        // Any lava within 5 cells (squared distance 25) rejects the cell whatever the share. Lava
        // farther out counts only against lavaCap, which is 35% in the Nether against 6%
        // elsewhere.
        if (area.lavaNear > 0 || area.lava > area.loaded * lavaCap) return Verdict(null, 0.0, Rejection.LAVA, profile = profile)
        if (area.water > area.loaded * MAX_ROOM_WATER) return Verdict(null, 0.0, Rejection.FLOODED, profile = profile)
        // At least 64 cells must be standable floor within ROOM_FLAT_RISE of the stand height,
        // with 3 or more headroom.
        if (area.floor < ROOM_CELLS) return Verdict(null, 0.0, Rejection.ROOM, profile = profile)

        val stage = roomStage(room, cellX, cellZ, height)
        val breakdown = roomBreakdown(room, area, stage.first, builtShare, profile, cellX, cellZ)
        // Room scores are not rescaled: they are the raw sum minus distance cost, out of a maximum
        // of 109.
        val score = breakdown.categories.sumOf { it.points } - breakdown.distanceCost
        val anchor = BlockPos(room.origin.x + cellX, height, room.origin.z + cellZ)
        val rejection = when {
            stage.second < MIN_HEAD_SHARE -> Rejection.LOW_CEILING
            !cameraFits(room, cellX, cellZ, height) -> Rejection.CAMERA
            // Average light over open cells, with open clamped to at least 1. For example, light
            // summing to 300 over 60 open cells averages 5: too dark outside the Nether (6) but
            // enough inside it (3).
            area.light / area.open.coerceAtLeast(1) < (if (nether) NETHER_MIN_LIGHT else MIN_LIGHT) -> Rejection.DARK
            // With the 109-point maximum, the sum minus distance cost must reach about 42 to round
            // up to 39.
            breakdown.total < passPoints -> Rejection.DULL
            else -> null
        }
        // The anchor is kept only when the cell is accepted, so a rejected verdict keeps its score
        // but has no position.
        return Verdict(anchor.takeIf { rejection == null }, score, rejection, breakdown, profile)
    }

    /**
     * Scores room size against 170 floor cells, flat share, crafted share against 25%, average
     * light against 12, block variety and cave beauty. Cave beauty blends the biome weight (45%)
     * with features (55%). Features are per-cell beauty averaged over loaded cells plus capped
     * water and lava bonuses, divided by FEATURE_FULL and capped at 1.
     */
    private fun roomBreakdown(room: LobbyRoom, area: Room, flat: Double, builtShare: Double, profile: Profile, cellX: Int, cellZ: Int): Breakdown {
        val open = area.open.coerceAtLeast(1)
        val categories = arrayListOf(
            Category("room", "Room size", ROOM_WEIGHT * min(1.0, area.floor / ROOM_FULL), ROOM_WEIGHT),
            Category("flat", "Flat floor", ROOM_FLAT_WEIGHT * flat, ROOM_FLAT_WEIGHT),
            Category("built", "Builds", ROOM_BUILT_WEIGHT * min(1.0, builtShare / ROOM_BUILT_FULL), ROOM_BUILT_WEIGHT),
            Category("lights", "Lights", ROOM_LIGHTS_WEIGHT * min(1.0, (area.light / open) / ROOM_LIGHT_FULL), ROOM_LIGHTS_WEIGHT),
            Category("variety", "Block variety", ROOM_VARIETY_WEIGHT * min(1.0, area.blocks.size / VARIETY_FULL), ROOM_VARIETY_WEIGHT)
        )
        val loaded = area.loaded.coerceAtLeast(1).toDouble()
        // Unlisted biomes get OTHER_CAVE. The Nether reads its own table, and every other realm
        // reads the cave table.
        val biome = cave(room.realm)[room.biome] ?: OTHER_CAVE
        // Water adds at most 0.15 × 4 = 0.6 and lava at most 0.02 × 20 = 0.4. For example, lush
        // caves (1.0) with features 0.5 earns 25 × (0.45 + 0.275) ≈ 18.1.
        val pools = min(POOL_CAP, area.water / loaded) * POOL_POINTS
        val glow = min(LAVA_GLOW_CAP, area.lava / loaded) * LAVA_GLOW_POINTS
        val features = min(1.0, (area.beauty / loaded + pools + glow) / FEATURE_FULL)
        categories.add(Category("cave", "Cave beauty", BEAUTY_WEIGHT * (BIOME_SHARE * biome + 0.55 * features), BEAUTY_WEIGHT))
        return Breakdown(profile, categories, ROOM_FEET_COST * (abs(cellX) + abs(cellZ)))
    }

    // Room cell kinds match the survey's, with 6 for a blocked cell.
    private fun roomView(room: LobbyRoom, cellX: Int, cellZ: Int, height: Int): Room {
        val area = Room()
        roomCells(cellX, cellZ, ROOM_VIEW) { x, z ->
            val index = room.index(x, z)
            area.cells++
            val kind = room.kind[index]
            if (kind == 0.toByte()) return@roomCells
            area.loaded++
            val near = (x - cellX) * (x - cellX) + (z - cellZ) * (z - cellZ) <= 25
            if (room.crafted[index]) area.crafted++
            if (room.lit[index]) area.lights++
            area.beauty += room.beauty[index]
            area.blocks.add(room.block[index])
            if (room.crown[index].toInt() != 0) area.blocks.add(room.crown[index].toInt())
            when (kind.toInt()) {
                3 -> area.water++
                4 -> {
                    area.lava++
                    if (near) area.lavaNear++
                }
                6 -> return@roomCells
            }
            area.open++
            area.light += room.light[index]
            val standable = kind == 2.toByte() || kind == 5.toByte()
            if (standable && abs(room.floor[index] - height) <= ROOM_FLAT_RISE && room.headroom[index] >= STAND_HEADROOM) area.floor++
        }
        return area
    }

    /**
     * Works over the radius-3 disc, which holds 29 cells when unclipped. It returns the share of
     * standable cells within 1 of the stand height, and the share of loaded, unblocked cells whose
     * floor plus headroom reaches at least 5 above the stand height.
     */
    private fun roomStage(room: LobbyRoom, cellX: Int, cellZ: Int, height: Int): Pair<Double, Double> {
        var cells = 0
        var flat = 0
        var head = 0
        roomCells(cellX, cellZ, ROOM_STAGE) { x, z ->
            val index = room.index(x, z)
            cells++
            val kind = room.kind[index]
            if ((kind == 2.toByte() || kind == 5.toByte()) && abs(room.floor[index] - height) <= STAGE_FLAT_RISE) flat++
            if (kind != 6.toByte() && kind != 0.toByte() && room.floor[index] + room.headroom[index] >= height + CAMERA_HEADROOM) head++
        }
        return Pair(flat.toDouble() / cells, head.toDouble() / cells)
    }

    /**
     * Tries 16 headings 22.5° apart and succeeds on the first heading where all 9 outward steps
     * are clear. A clear step is a loaded, unblocked cell inside the ±20 grid, with floor no more
     * than 3 above the stand and ceiling at least 5 above it. Heading 0 checks cellX + 1..9 on the
     * same row; at 45°, steps 1, 2 and 3 round to offsets 1, 1 and 2.
     */
    private fun cameraFits(room: LobbyRoom, cellX: Int, cellZ: Int, height: Int): Boolean {
        repeat(CAMERA_HEADINGS) { heading ->
            val angle = heading * Math.PI * 2.0 / CAMERA_HEADINGS
            if ((1..CAMERA_REACH).all { step ->
                    val x = cellX + (cos(angle) * step).roundToInt()
                    val z = cellZ + (sin(angle) * step).roundToInt()
                    // A step outside the ±20 grid fails its whole heading.
                    val index = if (abs(x) <= 20 && abs(z) <= 20) room.index(x, z) else return@all false
                    val kind = room.kind[index]
                    kind != 6.toByte() && kind != 0.toByte() && room.floor[index] <= height + CAMERA_STEP_UP && room.floor[index] + room.headroom[index] >= height + CAMERA_HEADROOM
                }) return true
        }
        return false
    }

    /**
     * The same disc walk as forCells, but clipped to the room grid's -20..20 square.
     */
    private fun roomCells(cellX: Int, cellZ: Int, radius: Int, visit: (Int, Int) -> Unit) {
        val squared = radius * radius
        for (x in max(-20, cellX - radius)..min(20, cellX + radius)) {
            for (z in max(-20, cellZ - radius)..min(20, cellZ + radius)) {
                if ((x - cellX) * (x - cellX) + (z - cellZ) * (z - cellZ) <= squared) visit(x, z)
            }
        }
    }

    /**
     * A per-candidate accumulator filled by view and read by rejection() and the scoring code.
     */
    private class Area {
        var cells = 0
        var loaded = 0
        var void = 0
        var water = 0
        var lava = 0
        var built = 0
        var lights = 0
        var sum = 0.0
        var sumSquares = 0.0
        var land = 0
        val blocks = HashSet<Int>()
        /**
         * The population standard deviation of ground heights: heights 60 and 64 give sqrt(3848 −
         * 3844) = 2. coerceAtLeast(0) keeps rounding error from reaching sqrt as a tiny negative.
         */
        val relief: Double get() = if (land == 0) 0.0 else sqrt((sumSquares / land - sum / land * (sum / land)).coerceAtLeast(0.0))
    }

    /**
     * A null rejection marks an accepted cell, and a rejected cell has no anchor. options and the
     * realm are filled in only on the verdict that judge or judgeRoom returns.
     */
    data class Verdict(
        val anchor: BlockPos?,
        val score: Double,
        val rejection: Rejection?,
        val breakdown: Breakdown? = null,
        val profile: Profile = breakdown?.profile ?: Profile.OUTDOOR,
        val realm: LobbyRealm = LobbyRealm.OVERWORLD,
        val options: List<Verdict> = emptyList()
    )

    data class Breakdown(val profile: Profile, val categories: List<Category>, val distanceCost: Double) {
        /**
         * 113 for outdoor, 98 for the End without sky, and 109 for rooms.
         */
        val max: Double get() = categories.sumOf { it.max }
        /**
         * Uses the same scale as passPoints; for example, 50 points less a cost of 2 out of 113
         * displays 42.
         */
        val total: Int get() = display(categories.sumOf { it.points } - distanceCost, max)
    }

    data class Category(val key: String, val label: String, val points: Double, val max: Double)
    data class Report(
        val breakdown: Breakdown?,
        val checks: List<Check>,
        val profile: Profile = breakdown?.profile ?: Profile.OUTDOOR
    ) {
        /**
         * Only blocking rows can fail the report, and UNCHECKED rows never do.
         */
        val passed: Boolean get() = checks.none { it.blocking && it.state == CheckState.FAILED }
    }

    data class Check(val label: String, val state: CheckState, val reason: String?, val blocking: Boolean = true)
    enum class CheckState { PASSED, FAILED, UNCHECKED }
    enum class Profile(val label: String, val key: String) {
        OUTDOOR("Outdoor", "outdoor"),
        INDOOR("Indoor", "indoor"),
        CAVE("Cave", "cave");

        val interior: Boolean get() = this != OUTDOOR

        companion object {
            /**
             * A null or unknown key falls back to OUTDOOR.
             */
            fun of(key: String?) = entries.firstOrNull { it.key == key } ?: OUTDOOR
        }
    }

    private class Requirement(val label: String, val rejections: Set<Rejection>)
    /**
     * report shows this reason on a failed row unless the caller passes its own text.
     */
    enum class Rejection(val reason: String) {
        DIMENSION("Only works in the Overworld, Nether and End"),
        UNDERGROUND("You are underground"),
        ENCLOSED("Needs open sky"),
        CEILING("Something is blocking the sky overhead"),
        SMALL("Needs more flat ground to stand on"),
        VOID("Too close to the edge of the world"),
        FLOODED("Too much water nearby"),
        UNEVEN("The ground is too steep"),
        DULL("Not interesting enough yet"),
        UNLOADED("Not enough of the area is loaded yet"),
        NO_STAGE("Could not find a good place to stand"),
        WEAKER("You already have a better scene from here"),
        ROOM("Room is too small"),
        LOW_CEILING("Ceiling is too low for the camera"),
        CAMERA("Not enough room for the camera to stand back"),
        DARK("Too dark here. Add some lights."),
        LAVA("Too close to lava"),
        ROOF("You are above the Nether roof")
    }

    /**
     * Used for INDOOR and CAVE profiles in the Overworld, and as the base of the End and Nether
     * interior tables.
     */
    private val INTERIOR_REQUIREMENTS = listOf(
        Requirement("Normal world", setOf(Rejection.DIMENSION)),
        Requirement("Big enough room", setOf(Rejection.ROOM, Rejection.NO_STAGE)),
        Requirement("Room for the camera", setOf(Rejection.LOW_CEILING, Rejection.CAMERA)),
        Requirement("Bright enough", setOf(Rejection.DARK)),
        Requirement("Not flooded", setOf(Rejection.FLOODED, Rejection.LAVA)),
        Requirement("Area loaded", setOf(Rejection.UNLOADED)),
        Requirement("Scene score of at least $passPoints", setOf(Rejection.DULL))
    )

    private val END_REQUIREMENTS = listOf(
        Requirement("Above ground", setOf(Rejection.UNDERGROUND)),
        Requirement("Nothing overhead", setOf(Rejection.ENCLOSED, Rejection.CEILING)),
        Requirement("Room to stand", setOf(Rejection.SMALL, Rejection.NO_STAGE)),
        Requirement("Solid ground all around", setOf(Rejection.VOID)),
        Requirement("Not flooded", setOf(Rejection.FLOODED)),
        Requirement("Area loaded", setOf(Rejection.UNLOADED)),
        Requirement("Ground not too steep", setOf(Rejection.UNEVEN)),
        Requirement("Scene score of at least $passPoints", setOf(Rejection.DULL))
    )

    /**
     * The End interior table is the interior table without its DIMENSION row.
     */
    private val END_INTERIOR_REQUIREMENTS = INTERIOR_REQUIREMENTS.filter { Rejection.DIMENSION !in it.rejections }

    /**
     * report uses this table for every Nether profile; the ROOF check comes first.
     */
    private val NETHER_REQUIREMENTS = listOf(Requirement("Below the Nether roof", setOf(Rejection.ROOF))) + END_INTERIOR_REQUIREMENTS

    private val NEWER = Requirement("Better than your saved scenes here", setOf(Rejection.WEAKER))

    /**
     * Room-scan tuning. The grid, reach and disc radii are in room cells, the rises and headrooms
     * are in blocks, and the weights add up to the room breakdown's maximum of 109.
     */
    private const val ROOM_STEP = 2
    private const val CAVE_REACH = 10
    private const val ROOM_PLAYER_RISE = 4
    private const val ROOM_VIEW = 12
    private const val ROOM_STAGE = 3
    private const val ROOM_FLAT_RISE = 2
    private const val STAGE_FLAT_RISE = 1
    private const val STAND_HEADROOM = 3
    private const val CAMERA_HEADROOM = 5
    private const val CAMERA_REACH = 9
    private const val CAMERA_STEP_UP = 3
    private const val CAMERA_HEADINGS = 16
    private const val ROOM_CELLS = 64
    private const val MIN_HEAD_SHARE = 0.70
    private const val MIN_LIGHT = 6.0
    private const val MAX_ROOM_WATER = 0.50
    private const val MAX_ROOM_LAVA = 0.06
    private const val NETHER_MAX_LAVA = 0.35
    private const val NETHER_MIN_LIGHT = 3.0
    private const val CAVE_BUILT = 0.12
    private const val ROOM_FULL = 170.0
    private const val ROOM_BUILT_FULL = 0.25
    private const val ROOM_LIGHT_FULL = 12.0
    private const val FEATURE_FULL = 2.0
    private const val POOL_CAP = 0.15
    private const val POOL_POINTS = 4.0
    private const val LAVA_GLOW_CAP = 0.02
    private const val LAVA_GLOW_POINTS = 20.0
    private const val BIOME_SHARE = 0.45
    private const val ROOM_WEIGHT = 25.0
    private const val ROOM_FLAT_WEIGHT = 15.0
    private const val ROOM_BUILT_WEIGHT = 20.0
    private const val ROOM_LIGHTS_WEIGHT = 12.0
    private const val ROOM_VARIETY_WEIGHT = 12.0
    private const val BEAUTY_WEIGHT = 25.0
    private const val ROOM_FEET_COST = 0.1
    private const val OTHER_CAVE = 0.15

    // Cave biome weights for the cave beauty score; these biomes also count as caves.
    private val CAVE_BIOMES = mapOf(
        "minecraft:lush_caves" to 1.0,
        "minecraft:dripstone_caves" to 0.6,
        "minecraft:deep_dark" to 0.0
    )
    /**
     * Nether biome weights, used only for cave beauty. Unlike CAVE_BIOMES they do not set the
     * profile, since every Nether candidate is already CAVE.
     */
    private val NETHER_BIOMES = mapOf(
        "minecraft:crimson_forest" to 1.0,
        "minecraft:warped_forest" to 1.0,
        "minecraft:basalt_deltas" to 0.7,
        "minecraft:soul_sand_valley" to 0.6,
        "minecraft:nether_wastes" to 0.3
    )

    /**
     * A per-candidate accumulator filled by roomView. light sums cell light values, while lights
     * counts lit cells.
     */
    private class Room {
        var cells = 0
        var loaded = 0
        var open = 0
        var floor = 0
        var water = 0
        var lava = 0
        var lavaNear = 0
        var crafted = 0
        var lights = 0
        var light = 0.0
        var beauty = 0.0
        val blocks = HashSet<Int>()
    }

    /**
     * Picks the biome-weight table that roomBreakdown reads.
     */
    private fun cave(realm: LobbyRealm) = if (realm == LobbyRealm.NETHER) NETHER_BIOMES else CAVE_BIOMES
}
