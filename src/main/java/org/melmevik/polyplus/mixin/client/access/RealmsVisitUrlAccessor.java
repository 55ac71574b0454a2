/*
 * Reads the target URI of a Realms VisitUrl notification.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.realmsclient.dto.RealmsNotification;

import java.net.URI;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a Realms {@code VisitUrl} notification's target URI. */
@SuppressWarnings("unused")
@Mixin(RealmsNotification.VisitUrl.class)
public interface RealmsVisitUrlAccessor {
    /**
     * Returns the stored URI as it is; it is not parsed or checked again.
     */
    @Accessor("url")
    URI polyplus$url();
}
