// Stand-in for the e4mc mod's client (another mod, not served): the hosting session it runs for the
// open LAN world, if any. PolyPlus's E4mcCompat reads it by reflection. Started by its client entrypoint
// (the installed mod's fabric.mod.json), it looks each client tick whether the singleplayer world is open
// to LAN: once it is, a session starts and announces its address in chat, as e4mc does (e4mc's relay is
// not on this machine, so the address is the world's LAN address here, localhost and its port); it stops
// when the world closes to LAN or is left.
package link.e4mc;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

public final class E4mcClient implements ClientModInitializer {
    public static QuiclimeSession session;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(E4mcClient::tick);
    }

    private static void tick(Minecraft minecraft) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        boolean published = server != null && server.isPublished();
        if (published && session == null) {
            session = new QuiclimeSession();
            session.state = QuiclimeSession.State.STARTED;
            String address = java.net.InetAddress.getLoopbackAddress().getHostName() + ":" + server.getPort();
            minecraft.gui.getChat().addMessage(Component.translatable("text.e4mc_minecraft.domainAssigned", Component.literal(address)));
        } else if (!published && session != null) {
            session.state = QuiclimeSession.State.STOPPED;
            session = null;
        }
    }
}
