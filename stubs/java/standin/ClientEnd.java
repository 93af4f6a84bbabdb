// Stand-in seam, not part of the host's API: the server's view of one connected client
// (what the game's network connection carries from server to client).
package standin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public interface ClientEnd {
    /** True when this client registered a receiver for the channel. */
    boolean canReceive(Identifier channel);

    /** A payload that has been through its codec; the client handles it on its own thread. */
    void receive(CustomPacketPayload payload);

    /** A system chat line that reached this client. */
    void chat(Component message);
}
