/*
 * Lists the onboarding pages as a closed set, so a when over OnboardingStep can cover every case;
 * only Mods and Guide carry per-page data, and the rest are singletons.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.features.OnboardingFeatures

internal sealed interface OnboardingStep {
    data object Accessibility : OnboardingStep
    data object Terms : OnboardingStep
    data object LookAndFeel : OnboardingStep
    data object ModOrder : OnboardingStep
    data object Sprint : OnboardingStep
    data class Mods(val cards: List<OnboardingFeatures.ModCard>) : OnboardingStep
    data object BlockHighlight : OnboardingStep
    data object MotionBlur : OnboardingStep
    data class Guide(val guide: ModGuide) : OnboardingStep
    data object Done : OnboardingStep
}
