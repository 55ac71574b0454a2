package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** The panel body of [ModalContent]: only the caller's content. */
@Composable
private fun ColumnScope.modalContentPanel(content: @Composable () -> Unit) {
    content()
}

/** Recomposes [ModalContent] with the same arguments. */
@Composable
private fun BoxScope.modalContentRecompose(
    title: String,
    onBack: () -> Unit,
    shell: ScreenShell,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    ModalContent(title, onBack, shell, chrome, content)
}

/** Recomposes [NavRow] with the same modifier. */
@Composable
private fun navRowRecompose(modifier: Modifier) {
    NavRow(modifier)
}

// Two gradient bands built from the theme's page background: the top one fades from
// .92 through .74 to clear, the bottom one fades from clear up to .6.
@Composable
private fun BoxScope.shadeContent() {
    // Each stop below sets its own alpha through copy, so the theme's own alpha never reaches the
    // gradients.
    val ink = OneConfigTheme.current.pageBackground.copy(alpha = 1f)
    // Stops run over 150dp, so the 0.74 stop sits at 0.42 × 150 ≈ 63dp from the top.
    Box(
        Modifier.fillMaxWidth().height(150.dp).background(
            Brush.verticalGradient(
                0f to ink.copy(alpha = 0.92f),
                0.42f to ink.copy(alpha = 0.74f),
                1f to ink.copy(alpha = 0.0f),
            ),
        ),
    )
    // Drawn after the top band, so where a parent shorter than 350dp makes the bands overlap, this
    // one paints over it.
    Box(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(200.dp)
            .background(Brush.verticalGradient(listOf(ink.copy(alpha = 0.0f), ink.copy(alpha = 0.6f)))),
    )
}

/** Recomposes [Shade]. */
@Composable
private fun BoxScope.shadeRecompose() {
    Shade()
}

/** Recomposes [LobbyFrame] with the same arguments. */
@Composable
private fun BoxScope.lobbyFrameRecompose(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    lift: Boolean,
    content: @Composable () -> Unit,
) {
    LobbyFrame(title, onBack, chrome, lift, content)
}

/** [MenuFrame]'s body: the modal content in a full-size box, using the menu shell. */
@Composable
private fun menuFrameContent(title: String, onBack: () -> Unit, chrome: Boolean, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Unlike the in-game body, no dim or shade is drawn here.
        ModalContent(title, onBack, ScreenShell.Menu, chrome, content)
    }
}

/** Recomposes [MenuFrame] with the same arguments. */
@Composable
private fun BoxScope.menuFrameRecompose(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    MenuFrame(title, onBack, chrome, content)
}

/** [InGameFrame]'s body: dim, shade, then the modal content using the in-game shell. */
@Composable
private fun BoxScope.inGameFrameContent(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    // Dim the whole frame with the theme background before laying the shade over it.
    val ink = OneConfigTheme.current.pageBackground.copy(alpha = 1f)
    // Drawn first so the shade and content paint over it; matchParentSize follows the box's size
    // without setting it, unlike fillMaxSize. At the top edge the 0.45 dim under the 0.92 shade
    // gives about 1 − 0.55 × 0.08 ≈ 0.96 coverage.
    Box(Modifier.matchParentSize().background(ink.copy(alpha = 0.45f)))
    Shade()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ModalContent(title, onBack, ScreenShell.InGame, chrome, content)
    }
}

/** Recomposes [InGameFrame] with the same arguments. */
@Composable
private fun BoxScope.inGameFrameRecompose(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    InGameFrame(title, onBack, chrome, content)
}
