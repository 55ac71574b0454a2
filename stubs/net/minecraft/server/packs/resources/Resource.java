// Stand-in for Minecraft's resource (host class, not rebuilt): one file of a resource pack, named
// by the pack it comes from, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class Resource {
    private final String packId;
    private final Callable<InputStream> streamSupplier;

    public Resource(String packId, Callable<InputStream> streamSupplier) {
        this.packId = packId;
        this.streamSupplier = streamSupplier;
    }

    public String sourcePackId() {
        return packId;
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
