/*
 * Wraps the Gson.fromJson(Reader, Class) call inside the serializer's deserialize, so a null
 * result, which Gson gives for empty input, is replaced by a parse of an empty JSON object.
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

// when Gson reads nothing from an empty config file, the config's defaults are loaded instead
@Pseudo
@Mixin(targets = "me/shedaniel/autoconfig/serializer/GsonConfigSerializer", remap = false)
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
        // The real read runs first, and any exception it throws passes through unchanged.
        Object config = original.call(gson, reader, type);
        // A non-null result is returned as is, so only the null case changes.
        if (config != null) return config;

        // The log names the config class, not the file path.
        polyplus$LOGGER.warn("The config file for {} is empty, loading its defaults", type.getName());
        // Parsing "{}" makes Gson build a new instance with no field set from JSON, so each field
        // keeps the value it was created with.
        return gson.fromJson("{}", type);
    }
}
