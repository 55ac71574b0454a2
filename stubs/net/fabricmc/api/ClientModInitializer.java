// Stand-in for Fabric loader's client entrypoint type: the launcher (KnotClient) calls it.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
