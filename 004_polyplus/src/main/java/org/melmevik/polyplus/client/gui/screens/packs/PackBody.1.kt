package org.melmevik.polyplus.client.gui.screens.packs

@Composable
private fun PackGhost(view: PackView, origin: Offset) {
    val drag = view.drag
    // The lift springs between 0 and 1; it is null while no drag is active.
    val lift = if (drag.active) PackVisuals.animateFloatAsState(if (drag.lifted) 1f else 0f) else null
    // What to draw is a function of the drag rather than of the spring, so the item and the count
    // are remembered against it and only the part that moves is read each frame.
    val ghost = remember(drag.active, drag.gesture?.packs?.size) {
        if (!drag.active) {
            null
        } else {
            Ghost(
                item = view.ghostItem(),
                label = packCountLabel(view.session.noun, drag.gesture?.packs?.size ?: 1),
            )
        }
    }
    if (drag.active && ghost != null && lift != null) {
        // Holds the ghost's measured extent, which the pivot below divides by.
        val cursor = remember { mutableStateOf(Offset.Zero) }
        val width = packSlotWidth(view)
        Box(
            modifier = Modifier
                .offset {
                    val pointer = drag.cursor - drag.grab
                    // With one column the ghost is pinned to the left edge and spans the full
                    // width.
                    val left = if (view.singleColumn) 0f else pointer.x

                    IntOffset(
                        (left - origin.x).roundToInt(),
                        (pointer.y + packLiftOffset() * lift.value - origin.y).roundToInt(),
                    )
                }
                .then(if (view.singleColumn) Modifier.fillMaxWidth() else Modifier.width(width.dp))
                .height(PackRowHeight)
                .onGloballyPositioned { cursor.packGhostMeasured(it) }
                .graphicsLayer {
                    // With PackLift at 1, a full lift scales the row to 1.03.
                    val scale = 1f + PackLift * LIFT_SCALE * lift.value
                    scaleX = scale
                    scaleY = scale
                    // The row grows around the grabbed point: a grab at 40 px on a 200 px row
                    // gives a pivot of 0.2. The floor of 1 avoids dividing by zero before the
                    // first measurement.
                    transformOrigin = TransformOrigin(
                        pivotFractionX = drag.grab.x / cursor.value.x.coerceAtLeast(1f),
                        pivotFractionY = drag.grab.y / cursor.value.y.coerceAtLeast(1f),
                    )
                    // The shadow deepens with the lift and is gone when the row rests.
                    shadowElevation = PackLift * 18.dp.toPx() * lift.value
                    shape = PackShape
                    // Shadow casting and the clip are different layers, so without this the lift
                    // shadow is cut off in a hard rectangle just below the panel.
                    clip = false
                }
                .clip(PackShape)
                .background(PackSurface)
                .border(1.dp, AccentColor, PackShape),
            contentAlignment = Alignment.CenterStart,
        ) {
            PackGhostRow(
                item = ghost.item,
                label = ghost.label,
                selected = view.draggedSelected,
                interactive = false,
            )
        }
    }
}

/**
 * What the ghost draws, built once per gesture.
 *
 * @param item a stand-in for what is dragged, since a folder needs an icon too.
 * @param label the count line the ghost shows while more than one pack is moving.
 */
private class Ghost(val item: PackItem, val label: String)

/**
 * The prompts a session raises instead of acting on its own.
 */
@Composable
private fun PackDialogs(session: PackSession) {
    when (val dialog = session.dialog) {
        null -> Unit
        is PackDialog.Delete -> {
            val count = dialog.packs.size
            val noun = session.noun
            val title = if (count == 1) "Delete this $noun?" else "Delete $count $noun?"
            val subject = when {
                // Packs outside Poly+ get a separate warning, with the wording chosen by count.
                dialog.crossesPrefix && count == 1 -> "This $noun is outside Poly+ and will be permanently deleted from disk."
                dialog.crossesPrefix -> "These $noun are outside Poly+ and will be permanently deleted from disk."
                count == 1 -> "This $noun will be permanently deleted from disk."
                else -> "These $noun will be permanently deleted from disk."
            }
            ConfirmDialog.DeleteConfirmation(
                title = title,
                message = "$subject This cannot be undone.",
                confirm = "Delete",
                onConfirm = session::delete,
                onDismiss = session::dismissDialog,
            )
        }
        is PackDialog.DeleteFailed -> {
            InfoDialog(
                title = "Couldn't delete the ${session.noun}",
                message = "Something was locking ${dialog.stuck}. It was left in place.",
                onDismiss = session::dismissDialog,
            )
        }
    }
}
