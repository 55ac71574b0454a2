// Stand-in for Minecraft's resource (host class, not rebuilt): one file of a resource pack, named
// by the pack it comes from, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.Callable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackSource;

public class Resource {
    private final PackResources source;
    private final Callable<InputStream> streamSupplier;

    public Resource(PackResources source, Callable<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    /** A file of the pack [packId], a pack of the game's own (the class path, a test's). */
    public Resource(String packId, Callable<InputStream> streamSupplier) {
        this(new PackResources() {
            private final PackLocationInfo location = new PackLocationInfo(packId, Component.literal(packId), PackSource.DEFAULT, Optional.empty());

            @Override
            public IoSupplier<InputStream> getRootResource(String... path) {
                return null;
            }

            @Override
            public PackLocationInfo location() {
                return location;
            }

            @Override
            public void close() {
            }
        }, streamSupplier);
    }

    /** The pack the file comes from. */
    public PackResources source() {
        return source;
    }

    public String sourcePackId() {
        return source.location().id();
    }

    /** Intermediary name of {@link #sourcePackId}. */
    public String method_14480() {
        return sourcePackId();
    }

    public java.io.BufferedReader openAsReader() throws IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(open(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Intermediary name of {@link #open}. */
    public InputStream method_14482() throws IOException {
        return open();
    }

    public InputStream open() throws IOException {
        try {
            return streamSupplier.call();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
