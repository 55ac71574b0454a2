package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows an error in the danger colour and, when there are error steps, a list of them below a heading.
@Composable
fun ColumnScope.AccountStatusText(busy: String?, error: String?, errorSteps: List<String>?) {
    // A null error draws nothing and leaves no gap.
    if (error != null) {
        SocialText(
            text = error,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            fontSize = 12.sp,
            color = socialDangerText,
            textAlign = TextAlign.Center,
        )
    }
    // Steps render whether or not error is set, so a list can appear with no message above it.
    // Null and empty both hide the heading too, so it never shows alone.
    if (!errorSteps.isNullOrEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            SocialText(
                text = "What you can do:",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // The isNullOrEmpty check smart-casts errorSteps to non-null here, so no safe call is
            // needed. Steps appear in list order.
            errorSteps.forEach { step ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    SocialText(
                        text = "•",
                        fontSize = 12.sp,
                        color = socialTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                    SocialText(
                        text = step,
                        fontSize = 12.sp,
                        color = socialTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
