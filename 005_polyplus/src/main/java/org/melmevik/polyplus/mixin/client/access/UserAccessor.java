/*
 * Mutable setters that overwrite the final fields of an existing class_320 instance in place: its
 * name, UUID, access token, optional xuid and class_321 type.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_320;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_320.class)
public interface UserAccessor {
    @Mutable @Accessor("field_1982") void setName(String name);
    @Mutable @Accessor("field_1985") void setUuid(UUID uuid);
    @Mutable @Accessor("field_1983") void setAccessToken(String accessToken);
    @Mutable @Accessor("field_34960") void polyplus$setXuid(Optional<String> xuid);
    @Mutable @Accessor("field_1984") void setType(class_320.class_321 type);
}
