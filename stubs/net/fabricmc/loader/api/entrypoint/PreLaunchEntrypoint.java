// Stand-in for Fabric loader's preLaunch entrypoint type: the launcher (KnotClient) calls it first.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
