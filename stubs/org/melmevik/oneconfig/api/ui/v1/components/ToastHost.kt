// Stand-in for OneConfig's toast host (the maker's library, not served): the shown toasts stacked
// at [alignment] (over the whole space, or in place where it is composed), each in its style, until
// its time is up or it is clicked away.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ToastHost(modifier: Modifier = Modifier, alignment: Alignment = Alignment.TopCenter, inPlace: Boolean = false) {
    val theme = OneConfigTheme.current
    Box(if (inPlace) modifier else modifier.fillMaxSize(), contentAlignment = alignment) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (toast in Toasts.shown.toList()) {
                LaunchedEffect(toast) {
                    delay((toast.until - System.currentTimeMillis()).coerceAtLeast(0L))
                    Toasts.shown.remove(toast)
                }
                val shape = theme.popupShape
                Box(
                    Modifier.widthIn(max = 360.dp).background(theme.surface, shape)
                        .border(1.dp, toast.style?.stroke?.takeOrElse { toast.type.color } ?: toast.type.color, shape)
                        .clickable { Toasts.shown.remove(toast) }.padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(toast.message, color = toast.style?.ink?.takeOrElse { theme.text } ?: theme.text, style = theme.typography.body)
                }
            }
        }
    }
}
