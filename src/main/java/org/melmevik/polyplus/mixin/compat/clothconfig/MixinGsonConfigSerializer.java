/*
 * Makes the optional cloth-config serializer tolerate an empty config file. The Gson.fromJson call
 * inside deserialize is wrapped so that the original read runs first. Only if that read yields
 * null is a warning logged and a new instance built by parsing an empty JSON object, so no field
 * gets a value from the file. If the target class or method is missing, this is ignored because
 * require and expect are 0.
 */
package org.melmevik.polyplus.mixin.compat.clothconfig;

import com.google.gson.Gson;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "me.shedaniel.autoconfig.serializer.GsonConfigSerializer", remap = false)
public class MixinGsonConfigSerializer {
    @Unique
    private static final Logger polyplus$LOGGER = LogManager.getLogger("PolyPlus/Compat");

    @WrapOperation(
        method = "deserialize",
        at = @At(
            value = "INVOKE",
            target = "Lcom/google/gson/Gson;fromJson(Ljava/io/Reader;Ljava/lang/Class;)Ljava/lang/Object;"
        ),
        remap = false,
        require = 0,
        expect = 0
    )
    private Object polyplus$defaultsForEmptyFile(Gson gson, Reader reader, Class<?> type, Operation<Object> original) {
        Object config = original.call(gson, reader, type);
        // Gson returns null for an empty reader rather than throwing. That is the only case
        // handled here; non-null results pass through unchanged.
        if (config != null) return config;

        polyplus$LOGGER.warn("The config file for {} is empty, loading its defaults", type.getName());
        return gson.fromJson("{}", type);
    }
}
