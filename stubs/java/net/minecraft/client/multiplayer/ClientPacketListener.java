// Stand-in for Minecraft's ClientPacketListener: the client's end of its connection to the server.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import standin.ClientEnd;
import standin.ServerEnd;

public class ClientPacketListener implements ClientEnd {
    private volatile ServerEnd server;

    public ClientPacketListener() {}

    /** Stub-only: the server this connection talks to (set by Minecraft.connect). */
    public void bind(ServerEnd server) {
        this.server = server;
    }

    /** Stub-only: the server side of this connection. */
    public ServerEnd server() {
        if (server == null) throw new IllegalStateException("Not connected");
        return server;
    }

    /** A command as typed, without the slash. */
    public void sendCommand(String command) {
        server().command(command);
    }

    @Override
    public boolean canReceive(Identifier channel) {
        return ClientPlayNetworking.getGlobalReceivers().contains(channel);
    }

    @Override
    public void receive(CustomPacketPayload payload) {
        Minecraft.getInstance().execute(() -> ClientPlayNetworking.deliver(payload));
    }

    @Override
    public void chat(Component message) {
        Minecraft.getInstance().chatLog().add(message);
    }
}
