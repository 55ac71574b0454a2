// Stand-in for Minecraft's pack list entry (host class, not rebuilt): a pack whose pack.mcmeta
// was read, with its description.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack implements org.melmevik.polyplus.mixin.client.access.PackResourcesAccessor {
    public enum Position {
        TOP,
        BOTTOM
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Component description;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Component description, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.description = description;
        this.selectionConfig = selectionConfig;
    }

    /** Reads the pack's pack.mcmeta; null when it is missing or has no "pack" section. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig config) {
        try (PackResources open = resources.openPrimary(location); InputStream meta = openOrNull(open.getRootResource("pack.mcmeta"))) {
            if (meta == null) return null;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(meta, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the presence of "pack" is checked; its pack format, features and overlays are
            // never read here.
            JsonObject pack = root.getAsJsonObject("pack");
            if (pack == null) return null;
            JsonElement description = pack.get("description");
            // A description that is not a JSON string shows as its raw JSON text here, where
            // Minecraft decodes it as a text component.
            String text = description == null ? "" : description.isJsonPrimitive() ? description.getAsString() : description.toString();
            return new Pack(location, resources, Component.literal(text), config);
        } catch (Exception e) {
            // Any failure, including malformed JSON, gives null with no warning, where Minecraft
            // logs one.
            return null;
        }
    }

    private static InputStream openOrNull(IoSupplier<InputStream> supplier) throws IOException {
        return supplier == null ? null : supplier.get();
    }

    public PackLocationInfo location() {
        return location;
    }

    public String getId() {
        return location.id();
    }

    /** PackResourcesAccessor's field, as Mixin merges it into the game's class. */
    @Override
    public ResourcesSupplier polyplus$resources() {
        return resources;
    }

    public Component getDescription() {
        return description;
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    public PackResources open() {
        // Only the primary resources are opened; Minecraft's class opens the full pack, overlays
        // included.
        return resources.openPrimary(location);
    }

    public Component getTitle() {
        return location.title();
    }

    public PackSource getPackSource() {
        return location.source();
    }

    /** Every pack the stand-in reads is taken as made for this version. */
    public PackCompatibility getCompatibility() {
        return PackCompatibility.COMPATIBLE;
    }

    public boolean isRequired() {
        return selectionConfig.required();
    }

    public boolean isFixedPosition() {
        return selectionConfig.fixedPosition();
    }

    public Position getDefaultPosition() {
        return selectionConfig.defaultPosition();
    }

    /** Opens the pack to read its root files (pack.png, pack.mcmeta). */
    public PackResources openMetadata() {
        return open();
    }
}
