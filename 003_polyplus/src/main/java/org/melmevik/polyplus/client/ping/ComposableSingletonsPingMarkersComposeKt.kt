/*
 * Holds two stored composable lambdas, one drawing PingMarkersCompose.Content and one drawing
 * PingMarkersCompose.Layer, so each lambda object is created once and reused.
 */
package org.melmevik.polyplus.client.ping

import androidx.compose.runtime.Composable

object `ComposableSingletons$PingMarkersComposeKt` {
    internal val `lambda$2050261542`: @Composable () -> Unit = { PingMarkersCompose.Content() }

    internal val `lambda$1167701`: @Composable () -> Unit = { PingMarkersCompose.Layer() }
}
