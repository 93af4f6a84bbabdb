// Stand-in seam, not part of the host's API: the client's view of its connection to the server
// (what the game's network connection carries from client to server).
package standin;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface ServerEnd {
    /** A command typed by the player, without the leading slash; run as that player on the server thread. */
    void command(String command);

    /** A serverbound payload; it goes through its codec and reaches the server receiver on the server thread. */
    void payload(CustomPacketPayload payload);
}
