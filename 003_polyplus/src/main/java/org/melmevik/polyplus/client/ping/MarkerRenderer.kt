/*
 * Draws ping markers onto a Compose DrawScope, sizing everything in GUI units times a pixel scale
 * k. drawAll takes k from the window width over the GUI width and calls prepare, which rebuilds
 * strokes, text styles and the text and pin caches only when k changes. Each frame then goes
 * through marker: an on-screen ping gets a pin, a distance plate that fades as its info card fades
 * in, and a reply row. An off-screen ping gets its pin clamped to the window edge, with a chevron
 * along its heading and the plate and replies stacked above or below. Every transform shift is
 * undone in a finally block, so one marker's drawing never offsets the next.
 */
package org.melmevik.polyplus.client.ping

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.PolyPlusPartyConfig

/**
 * Draws the markers handed over by [PingMarkers] into the Compose overlay.
 *
 * Each ping gets a pin with its kind's icon, a distance plate and a row of
 * replies. Pings off screen get their pin clamped to the window edge with a
 * chevron pointing toward them, and an expanded pin opens an info card.
 */
internal class MarkerRenderer(
    theme: OneConfigUITheme,
    private val measurer: TextMeasurer,
    private val themeRadius: Float,
) {
    private val fontFamily: FontFamily = theme.fontFamily

    /**
     * One theme background at three opacities, so pins, plates and cards each have their own
     * surface strength.
     */
    private val surface: Color = theme.popupBackground.copy(alpha = PIN_SURFACE_ALPHA)
    private val plateSurface: Color = theme.popupBackground.copy(alpha = PLATE_SURFACE_ALPHA)
    private val cardSurface: Color = theme.popupBackground.copy(alpha = CARD_SURFACE_ALPHA)
    private val textPrimary: Color = theme.textColor
    private val textSecondary: Color = theme.textColorSecondary
    private val iconTint: Color = theme.textColor

    /**
     * Indexed by enum ordinal, so list order follows PingKind.values(). The OR sets the top byte
     * to 0xFF, so each colour is fully opaque whatever getColor() puts there.
     */
    private val kindColors: List<Color> = PingKind.values()
        .map { Color(0xFF000000.toInt() or it.getColor()) }
    /**
     * Same as kindColors, but indexed by PingReply ordinal.
     */
    private val replyColors: List<Color> = PingReply.values()
        .map { Color(0xFF000000.toInt() or it.getColor()) }

    /**
     * Supplies pin outlines for a given half-size and corner radius. Cleared in prepare, since its
     * sizes are in pixels.
     */
    private val pins = PathCache()
    /**
     * A single path, reset and rebuilt for each off-screen marker's chevron.
     */
    private val chevron = Path()

    // Pixels per GUI unit: every size given in GUI units is multiplied by this.
    private var k = 0f
    /**
     * Ring width is in dp through the density, not in GUI units through k. These fields are only
     * valid after prepare. Since k starts at 0, the first drawAll with a positive scale always
     * rebuilds them.
     */
    private var ring = 0f
    private var ringStroke = Stroke(1f)
    private var chevronStroke = Stroke(1f)
    private var plateStyle = TextStyle.Default
    private var titleStyle = TextStyle.Default
    private var detailStyle = TextStyle.Default

    /**
     * Returns without drawing if either GUI dimension is zero or negative, which also keeps the
     * scale division finite. Example: a 1920 px wide scope over a 480 unit GUI gives k = 4.
     */
    fun drawAll(scope: DrawScope, frames: List<PingMarkers.Frame>, now: Long) {
        val gw = PingProjection.guiWidth()
        val gh = PingProjection.guiHeight()
        if (gw <= 0f || gh <= 0f) {
            return
        }
        // The DrawScope is passed as the Density, because it is one.
        prepare(scope, scope.size.width / gw)
        for (frame in frames) {
            marker(scope, frame, gw, gh, now)
        }
    }

    /** Rebuilds strokes, text styles and caches whenever the pixel scale changes. */
    private fun prepare(density: Density, scale: Float) {
        // Exact float comparison: any change in scale, however small, rebuilds every style and
        // empties every cache.
        if (scale == k) {
            return
        }
        k = scale
        // Example: 2 dp on a density of 2 gives a 4 px ring, whatever k is.
        ring = RING_DP * density.density
        ringStroke = Stroke(ring)
        chevronStroke = Stroke(
            CHEVRON_STROKE * scale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
        // Font sizes are meant in pixels, so undo the density the measurer applies to sp.
        val densityFactor = density.density * density.fontScale
        // Example: k = 4, density 2, fontScale 1 gives 7 × 4 / 2 = 14 sp. The measurer turns that
        // into 28 px, which is 7 GUI units at k = 4.
        plateStyle = TextStyle(fontSize = (PLATE_FONT * scale / densityFactor).sp, fontWeight = FontWeight.SemiBold, fontFamily = fontFamily)
        titleStyle = TextStyle(fontSize = (TITLE_FONT * scale / densityFactor).sp, fontWeight = FontWeight.SemiBold, fontFamily = fontFamily)
        detailStyle = TextStyle(fontSize = (DETAIL_FONT * scale / densityFactor).sp, fontWeight = FontWeight.Normal, fontFamily = fontFamily)
        // Cached layouts were measured with the old styles, so they must be dropped along with the
        // pixel-sized pin paths.
        plateTexts.clear()
        titleTexts.clear()
        detailTexts.clear()
        pins.clear()
    }

    private val plateTexts = HashMap<String, TextLayoutResult>()
    private val titleTexts = HashMap<String, TextLayoutResult>()
    private val detailTexts = HashMap<String, TextLayoutResult>()

    /**
     * The cache key is the text alone, so each cache must only ever be used with one style. When
     * it holds 64 entries it is emptied wholesale rather than evicting single entries.
     */
    private fun measure(cache: HashMap<String, TextLayoutResult>, text: String, style: TextStyle): TextLayoutResult {
        cache[text]?.let { return it }
        if (cache.size >= TEXT_CACHE_LIMIT) {
            cache.clear()
        }
        // Single line, no wrapping.
        val result = measurer.measure(text, style, softWrap = false, maxLines = 1)
        cache[text] = result
        return result
    }

    /**
     * A nearly invisible marker is skipped, and its stored heading is forgotten, so a later return
     * starts without old heading state.
     */
    private fun marker(scope: DrawScope, frame: PingMarkers.Frame, gw: Float, gh: Float, now: Long) {
        val ping = frame.ping
        val point = frame.point
        val alpha = frame.alpha
        if (alpha < 0.05f) {
            PingMarkers.forgetHeading(ping.id)
            return
        }
        // Far pins read smaller, but never below a minimum half-size.
        val sizeScale = PolyPlusPartyConfig.pingMarkerScale / 100f
        // Example: distance 0 gives 1.15. Distance 64 gives 1.15 − 0.4 = 0.75, and anything
        // farther stays at 0.75. At 100 % marker scale that far case gives half = 7.5, which is
        // raised to 8.
        val distanceFactor = (1.15f - (frame.distance / 160.0).toFloat()).coerceIn(0.75f, 1.15f)
        val distanceScale = distanceFactor * sizeScale
        val half = (10f * distanceScale).coerceAtLeast(8f)
        val color = kindColors[ping.kind.ordinal]

        if (point.onScreen) {
            // On screen, no heading is used, so its per-ping state is dropped. It is rebuilt when
            // the ping goes off screen.
            PingMarkers.forgetHeading(ping.id)
            val cx = point.x * k
            val cy = point.y * k
            drawPin(scope, cx, cy, half * k, ping.kind, color, alpha)

            // The eased expansion cross-fades the two views: the plate's alpha falls as 1 −
            // expansion, while the card's rises with expansion.
            val expansion = PingMarkers.ease(PingMarkers.expansionOf(ping.id))
            val plateAlpha = alpha * (1f - expansion)
            if (plateAlpha >= 0.05f) {
                val label = measure(plateTexts, PingMarkers.distanceText(frame.distance), plateStyle)
                // The plate starts 3 GUI units below the pin's bottom point, which lies half below
                // its centre.
                val plateTop = cy + (half + 3f) * k
                plate(scope, cx, plateTop, label, plateAlpha)
                if (ping.replies.isNotEmpty()) {
                    // The reply row sits 6 GUI units under the plate's text height.
                    replies(scope, ping.replies, cx, plateTop + label.size.height + 6f * k, plateAlpha)
                }
            }
            if (alpha * expansion >= 0.05f) {
                card(scope, frame, cx, cy, half * k, expansion, now)
            }
            return
        }

        // The raw angle of the projected direction goes through PingMarkers.heading, keyed by ping
        // id and time. The branches above forget that state.
        val heading = PingMarkers.heading(ping.id, atan2(point.dirY, point.dirX).toFloat(), now)
        val dirX = cos(heading).toFloat()
        val dirY = sin(heading).toFloat()

        // Margins keep the pin, its chevron, plate and reply row inside the window.
        val reach = half + 2f + 5f * distanceScale
        val distanceLabel = measure(plateTexts, PingMarkers.distanceText(frame.distance), plateStyle)
        // Dividing by k turns pixel sizes back into GUI units. The 4 is the plate's vertical
        // padding (2 × PLATE_PAD_Y), and the 4.5 is PLATE_PAD_X.
        val labelHeight = distanceLabel.size.height / k + 4f
        val labelHalf = distanceLabel.size.width / k / 2f + 4.5f
        val mx = 6f + maxOf(reach, labelHalf)
        // 15 units is the 13 unit reply row plus its 2 unit gap below the plate.
        val rowsHeight = if (ping.replies.isEmpty()) 0f else 15f
        // The vertical margin adds the plate and replies, because they stack vertically with the
        // pin.
        val my = 6f + reach + labelHeight + rowsHeight
        // Returns the clamped pin centre in GUI units, so it is scaled by k below.
        val (ex, ey) = PingMarkers.clampToEdge(dirX, dirY, gw, gh, mx, my)
        val cx = ex * k
        val cy = ey * k
        drawPin(scope, cx, cy, half * k, ping.kind, color, alpha)

        // Distance from the pin's centre to its diamond outline along the heading.
        val halfDiag = half / (abs(dirX) + abs(dirY))
        drawChevron(scope, cx, cy, dirX, dirY, halfDiag * k, distanceScale, color, alpha)

        // Heading down: stack the plate and replies above the pin instead of below.
        val plateTop = if (dirY > 0.6f) {
            cy - (half + 3f + labelHeight) * k
        } else {
            cy + (half + 3f) * k
        }
        plate(scope, cx, plateTop, distanceLabel, alpha)
        if (ping.replies.isNotEmpty()) {
            // Above the pin, the row ends where the plate begins. Below it, the row starts 2 units
            // under the plate's padded height.
            val rowTop = if (dirY > 0.6f) plateTop - rowsHeight * k
            else plateTop + (labelHeight + 2f) * k
            replies(scope, ping.replies, cx, rowTop, alpha)
        }
    }

    /** One row, two faces: heads at a few responders, icon + count when they pile up. */
    private fun replies(scope: DrawScope, replies: List<PingResponse>, cx: Float, top: Float, alpha: Float) {
        // Three or fewer responders show one face each. More are grouped, and groups are read as
        // (reply, count) pairs.
        val heads = replies.size <= 3
        val groups = if (heads) emptyList() else PingMarkers.replyGroups(replies)
        val size = 10f * k
        val icon = 8f * k
        val countGap = COUNT_GAP * k
        val counts = groups.map { measure(plateTexts, it.second.toString(), plateStyle) }
        val contentWidth = if (heads) {
            // Example: three heads give 3 × 10k + 2 × 2k = 34k before padding.
            replies.size * size + (replies.size - 1) * 2f * k
        } else {
            // Each group is an 8k icon, a 1.5k gap and its count text, with 4k between groups.
            var sum = (groups.size - 1) * 4f * k
            for (count in counts) {
                sum += icon + countGap + count.size.width
            }
            sum
        }
        val padding = REPLY_PAD_X * k
        val height = REPLY_ROW_HEIGHT * k
        val width = contentWidth + padding * 2f
        val left = cx - width / 2f
        // The radius is capped at half the height, so the row is at most pill-shaped.
        val rowRadius = CornerRadius(themeRadius.coerceAtMost(height / 2f))
        scope.drawRoundRect(
            Color.Black,
            Offset(left, top + SHADOW_DROP * k),
            Size(width, height),
            rowRadius,
            alpha = alpha * PLATE_SHADOW_ALPHA,
        )
        scope.drawRoundRect(plateSurface, Offset(left, top), Size(width, height), rowRadius, alpha = alpha)
        var x = left + padding
        // Centres the 10k squares in the 13k row, which leaves 1.5k above and below.
        val centerY = top + (height - size) / 2f
        if (heads) {
            // Head corners are capped at a quarter of the square, so heads stay square-ish under a
            // large theme radius.
            val cornerRadius = CornerRadius(themeRadius.coerceAtMost(size / 4f))
            val border = HEAD_BORDER * k
            for (response in replies) {
                val color = replyColors[response.reply.ordinal]
                // The square is filled in the reply's colour. The face is then drawn inset by the
                // border, so the colour shows as a frame.
                scope.drawRoundRect(color, Offset(x, centerY), Size(size, size), cornerRadius, alpha = alpha)
                val inner = size - border * 2f
                val face = PingFaces.bitmap(response.from)
                if (face != null) {
                    // Destination coordinates are rounded to whole pixels, and FilterQuality.None
                    // scales the face with nearest-neighbour sampling, keeping it blocky.
                    scope.drawImage(
                        face,
                        srcOffset = IntOffset.Zero,
                        srcSize = IntSize(face.width, face.height),
                        dstOffset = IntOffset((x + border).roundToInt(), (centerY + border).roundToInt()),
                        dstSize = IntSize(inner.roundToInt(), inner.roundToInt()),
                        alpha = alpha,
                        filterQuality = FilterQuality.None,
                    )
                } else {
                    // No face yet: fill with the player's placeholder colour.
                    scope.drawRect(Color(PingFaces.placeholder(response.from)), Offset(x + border, centerY + border), Size(inner, inner), alpha = alpha)
                }
                x += size + 2f * k
            }
        } else {
            for (index in groups.indices) {
                val reply = groups[index].first
                val count = counts[index]
                val tint = replyColors[reply.ordinal].copy(alpha = alpha)
                val iconLeft = x
                val iconTop = top + (height - icon) / 2f
                // drawReplyIcon is given only a size, so the icon is placed by shifting the
                // transform. The finally block shifts it back, even if drawing throws.
                scope.drawContext.transform.translate(iconLeft, iconTop)
                try {
                    scope.drawReplyIcon(reply, Size(icon, icon), tint, false)
                } finally {
                    scope.drawContext.transform.translate(-iconLeft, -iconTop)
                }
                x += icon + countGap
                val textTop = top + (height - count.size.height) / 2f
                scope.drawText(count, textPrimary, Offset(x, textTop), alpha = alpha)
                // Advances past the count text plus the 4k gap between groups.
                x += count.size.width + 4f * k
            }
        }
    }

    /** The pin's corner radius: the theme radius, kept within a share of the pin's side. */
    private fun cornerFor(half: Float): Float {
        // half is centre to tip of the diamond, so a side is half × √2. Example: half 40 px gives
        // side ≈ 56.6, so the corner is kept between about 7.9 and 17.0 px.
        val side = half * SQRT2
        return themeRadius.coerceIn(side * MIN_PIN_CORNER, side * MAX_PIN_CORNER)
    }

    private fun drawPin(
        scope: DrawScope,
        cx: Float,
        cy: Float,
        half: Float,
        kind: PingKind,
        color: Color,
        alpha: Float,
    ) {
        val corner = cornerFor(half)
        // Adding layer × spread × √2 to half moves every edge out by layer × spread. The corner
        // grows by the same amount, so the layers stay concentric.
        val spread = SHADOW_SPREAD * k
        // Layered shadow: each layer a little larger than the one before.
        scope.drawContext.transform.translate(cx, cy + SHADOW_DROP * k)
        try {
            for (layer in 1..SHADOW_LAYERS) {
                scope.drawPath(pins.get(half + layer * spread * SQRT2, corner + layer * spread), Color.Black, alpha = alpha * SHADOW_ALPHA)
            }
        } finally {
            scope.drawContext.transform.translate(-cx, -(cy + SHADOW_DROP * k))
        }
        scope.drawContext.transform.translate(cx, cy)
        try {
            scope.drawPath(pins.get(half, corner), surface, alpha = alpha)
            // Inset the ring by half its width so the stroke stays inside the pin's outline.
            val inset = ring / 2f
            // Subtracting inset × √2 from half moves each edge in by exactly inset, the same
            // relation used for the shadow layers.
            scope.drawPath(
                pins.get(half - inset * SQRT2, (corner - inset).coerceAtLeast(0f)),
                color,
                alpha = alpha,
                style = ringStroke,
            )
            // The icon square is 0.9 × half on a side. Shifting by half of that side centres it on
            // the pin, since the icon is drawn from the origin.
            val side = half * ICON_SHARE
            scope.drawContext.transform.translate(-side / 2f, -side / 2f)
            try {
                // The tint keeps its own alpha and scales it by the marker's fade.
                scope.drawPingIcon(kind, Size(side, side), iconTint.copy(alpha = iconTint.alpha * alpha), false)
            } finally {
                scope.drawContext.transform.translate(side / 2f, side / 2f)
            }
        } finally {
            scope.drawContext.transform.translate(-cx, -cy)
        }
    }

    /** A triangle just past the pin's outline, pointing along the heading. */
    private fun drawChevron(
        scope: DrawScope,
        cx: Float,
        cy: Float,
        dx: Float,
        dy: Float,
        edge: Float,
        scale: Float,
        color: Color,
        alpha: Float,
    ) {
        val base = edge + 2f * k
        val length = 5f * scale * k
        val halfWidth = 4.5f * scale * k
        // (px, py) is the heading rotated by 90°, used to spread the chevron's back corners
        // sideways.
        val px = -dy
        val py = dx
        val backX = cx + dx * base
        val backY = cy + dy * base
        chevron.reset()
        // Example: heading right with edge 8k, the back sits at cx + 10k and the tip at cx + 10k +
        // 5 × scale × k. The back corners sit 4.5 × scale × k above and below.
        chevron.moveTo(cx + dx * (base + length), cy + dy * (base + length))
        chevron.lineTo(backX + px * halfWidth, backY + py * halfWidth)
        chevron.lineTo(backX - px * halfWidth, backY - py * halfWidth)
        chevron.close()

        scope.drawContext.transform.translate(0f, SHADOW_DROP * k)
        try {
            scope.drawPath(chevron, Color.Black, alpha = alpha * CHEVRON_SHADOW_ALPHA)
        } finally {
            scope.drawContext.transform.translate(0f, -(SHADOW_DROP * k))
        }
        // After the fill, a round-joined stroke of the same colour softens the triangle's corners
        // and slightly enlarges it.
        scope.drawPath(chevron, color, alpha = alpha)
        scope.drawPath(chevron, color, alpha = alpha, style = chevronStroke)
    }

    /**
     * Centres a padded, rounded plate on cx with its top edge at top, and draws the label inside
     * the padding.
     */
    private fun plate(scope: DrawScope, cx: Float, top: Float, label: TextLayoutResult, alpha: Float) {
        val padX = PLATE_PAD_X * k
        val padY = PLATE_PAD_Y * k
        val width = label.size.width + padX * 2f
        val height = label.size.height + padY * 2f
        val left = cx - width / 2f
        val cornerRadius = CornerRadius(themeRadius.coerceAtMost(height / 2f))
        scope.drawRoundRect(Color.Black, Offset(left, top + SHADOW_DROP * k), Size(width, height), cornerRadius, alpha = alpha * PLATE_SHADOW_ALPHA)
        scope.drawRoundRect(plateSurface, Offset(left, top), Size(width, height), cornerRadius, alpha = alpha)
        scope.drawText(label, textPrimary, Offset(left + padX, top + padY), alpha = alpha)
    }

    /**
     * Info card of an expanded pin, with the item or block it points at when there is one.
     *
     * It grows out of the pin, scaled about the card edge nearest the marker.
     */
    private fun card(scope: DrawScope, frame: PingMarkers.Frame, cx: Float, cy: Float, half: Float, expansion: Float, now: Long) {
        val ping = frame.ping
        // A live item comes from the frame's entity only for ITEM targets. Otherwise a BLOCK
        // target's id gives a stack; any other target gives none.
        val live = if (ping.target?.type == PingTargetType.ITEM) PingMarkers.itemOf(frame.entity) else null
        val stack = live ?: ping.target?.takeIf { it.type == PingTargetType.BLOCK }?.id?.let(PingMarkers::blockStack)
        // Each row is a text and a colour value; the colour only chooses the dimmed style below.
        val rows = PingMarkers.cardLines(frame, live, now)

        val layouts = ArrayList<TextLayoutResult>(rows.size)
        var textWidth = 0f
        var textHeight = 0f
        val lineGap = CARD_LINE_GAP * k
        // The first row is the title, the rest are details.
        for (row in rows.indices) {
            val style = if (row == 0) titleStyle else detailStyle
            val layout = if (row == 0) measure(titleTexts, rows[row].first, style) else measure(detailTexts, rows[row].first, style)
            layouts += layout
            textWidth = maxOf(textWidth, layout.size.width.toFloat())
            // The line gap is added only before rows after the first, so the height has one gap
            // fewer than rows.
            textHeight += layout.size.height + if (row > 0) lineGap else 0f
        }
        val padX = CARD_PAD_X * k
        val padY = CARD_PAD_Y * k
        val accent = ACCENT_WIDTH * k
        val accentSpace = accent + ACCENT_GAP * k
        val stackSize = 16f * k
        // The stack column is 16k wide plus a 4k gap, and the content height is at least the
        // stack's 16k.
        val iconWidth = if (stack != null) stackSize + 4f * k else 0f
        val height = if (stack != null) maxOf(textHeight, stackSize) else textHeight
        val width = padX * 2f + accentSpace + iconWidth + textWidth
        val cardHeight = padY * 2f + height

        val margin = 4f * k
        val gap = 3f * k
        // The card goes below the pin first and flips above if it would pass the bottom margin.
        // maxOf keeps the clamp range from inverting on a card taller than the window, since
        // coerceIn throws when min exceeds max.
        var top = cy + half + gap
        if (top + cardHeight > scope.size.height - margin) {
            top = cy - half - gap - cardHeight
        }
        top = top.coerceIn(margin, maxOf(margin, scope.size.height - margin - cardHeight))
        val left = (cx - width / 2f).coerceIn(margin, maxOf(margin, scope.size.width - margin - width))

        val alpha = frame.alpha * expansion
        // Scale runs from 0.9 to 1.0 as expansion goes from 0 to 1. Example: 0.5 gives 0.95.
        val growth = 0.9f + (1f - 0.9f) * expansion
        // The horizontal anchor is the pin's x, held within the card's span after the card was
        // clamped sideways.
        val anchorX = cx.coerceIn(left, left + width)
        // The anchor is the marker-side edge: when the card opens upward that
        // is its bottom, not the top the clamp left in `top`.
        val anchorY = if (top > cy) top else top + cardHeight
        val cardRadius = CornerRadius(themeRadius.coerceAtMost(cardHeight / 2f))
        val accentColor = kindColors[ping.kind.ordinal]

        // The canvas state is saved around the scale, and the draw size is put back with it in the
        // finally block.
        val restore = scope.drawContext.size
        scope.drawContext.canvas.save()
        try {
            scope.drawContext.transform.scale(growth, growth, Offset(anchorX, anchorY))
            scope.drawRoundRect(Color.Black, Offset(left, top + SHADOW_DROP * k), Size(width, cardHeight), cardRadius, alpha = alpha * CARD_SHADOW_ALPHA)
            scope.drawRoundRect(cardSurface, Offset(left, top), Size(width, cardHeight), cardRadius, alpha = alpha)
            scope.drawRoundRect(
                accentColor,
                Offset(left + padX, top + padY),
                Size(accent, cardHeight - padY * 2f),
                CornerRadius(accent / 2f),
                alpha = alpha,
            )
            val contentLeft = left + padX + accentSpace
            val contentTop = top + padY
            // The item only appears once the card is at least half opaque.
            if (stack != null && alpha >= 0.5f) {
                val ix = contentLeft
                val iy = contentTop + (height - stackSize) / 2f
                // The item is placed outside this canvas, so apply the card's
                // scale about the anchor by hand and convert back to GUI units.
                PingMarkersCompose.placeItem(
                    stack,
                    (anchorX + (ix - anchorX) * growth) / k,
                    (anchorY + (iy - anchorY) * growth) / k,
                    growth,
                )
            }
            // Text is centred within height, which is the taller of the text block and the stack
            // icon.
            var textY = contentTop + (height - textHeight) / 2f
            for (row in layouts.indices) {
                val color = when (row) {
                    0 -> textPrimary
                    // Rows in the hint colour are dimmed further.
                    else -> if (rows[row].second == 0x8E8E96) {
                        textSecondary.copy(alpha = textSecondary.alpha * HINT_ALPHA)
                    } else {
                        textSecondary
                    }
                }
                // Text starts after the stack column, which is zero wide when there is no stack.
                scope.drawText(layouts[row], color, Offset(contentLeft + iconWidth, textY), alpha = alpha)
                textY += layouts[row].size.height + lineGap
            }
        } finally {
            scope.drawContext.canvas.restore()
            scope.drawContext.size = restore
        }
    }

    /**
     * Sizes here are in GUI units and multiplied by k, except RING_DP, which is in dp. Alphas
     * multiply the marker's fade, and SQRT2 converts between the diamond's half-diagonal and its
     * side.
     */
    private companion object {
        const val SQRT2 = 1.4142135f

        const val PIN_SURFACE_ALPHA = 0.92f
        const val PLATE_SURFACE_ALPHA = 0.82f
        const val CARD_SURFACE_ALPHA = 0.90f

        const val RING_DP = 2f
        const val CHEVRON_STROKE = 1.2f

        const val PLATE_FONT = 7f
        const val TITLE_FONT = 7.5f
        const val DETAIL_FONT = 6.5f
        const val TEXT_CACHE_LIMIT = 64

        const val MIN_PIN_CORNER = 0.14f
        const val MAX_PIN_CORNER = 0.30f

        const val SHADOW_LAYERS = 3
        const val SHADOW_SPREAD = 0.6f
        const val SHADOW_DROP = 1f
        const val SHADOW_ALPHA = 0.10f
        const val CHEVRON_SHADOW_ALPHA = 0.30f
        const val PLATE_SHADOW_ALPHA = 0.18f
        const val CARD_SHADOW_ALPHA = 0.22f

        const val ICON_SHARE = 0.90f
        const val PLATE_PAD_X = 4.5f
        const val PLATE_PAD_Y = 2f
        const val CARD_PAD_X = 5f
        const val CARD_PAD_Y = 4f
        const val CARD_LINE_GAP = 1.5f
        const val ACCENT_WIDTH = 2f
        const val ACCENT_GAP = 4f
        const val HINT_ALPHA = 0.7f
        const val REPLY_PAD_X = 3f
        const val REPLY_ROW_HEIGHT = 13f
        const val HEAD_BORDER = 1f
        const val COUNT_GAP = 1.5f
    }
}
