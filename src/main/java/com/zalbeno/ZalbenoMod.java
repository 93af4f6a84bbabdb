/*
 * Fabric entrypoint that wires the mod together at startup. It loads stored tokens, registers
 * commands, the four server-to-client payload types, and the client hello payload with its
 * receiver. It then registers the capture wand, starts background cache warming and the update
 * check, and hooks player join, player disconnect and server stopping. Token loading comes first
 * so the map and file path are ready before anything registered here can read or store a token.
 */
package com.zalbeno;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZalbenoMod implements ModInitializer {
    public static final String MOD_ID = "zalbeno";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Runs before anything else so commands and join handlers find saved tokens and a file
        // path to save to.
        TokenStore.load();

        // Brigadier commands.
        PaletteCommands.register();

        // Server→client payloads.
        PayloadTypeRegistry.clientboundPlay().register(CaptureSelectionPayload.TYPE, CaptureSelectionPayload.STREAM_CODEC);
        // Each payload type is registered with its codec so the server can encode it when sending
        // to clients.
        PayloadTypeRegistry.clientboundPlay().register(OpenAnalysisPayload.TYPE, OpenAnalysisPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LinkTokenPayload.TYPE, LinkTokenPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LoadedPalettePayload.TYPE, LoadedPalettePayload.STREAM_CODEC);
        // Client→server hello carrying the client's feature version.
        PayloadTypeRegistry.serverboundPlay().register(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC);
        // Remembers the feature version each client reports, keyed by the sender's UUID; the
        // disconnect handler below clears it.
        ServerPlayNetworking.registerGlobalReceiver(ClientHelloPayload.TYPE,
                (payload, context) -> ClientHelloPayload.remember(context.player().getUUID(), payload.featureVersion()));

        // The capture wand (item + its server handlers).
        CaptureWand.register();

        // Prime the data caches off the main thread.
        Async.io("colors-warm", BlockColors::warm);
        // Each cache warms on its own I/O task so startup does not wait on network or disk.
        Async.io("textures-warm", BlockTextures::warm);
        Async.io("tags-warm", TagStore::warm);

        // Update check, reported to players on JOIN.
        UpdateChecker.check();

        // On join: report an available update, send the player's link token, then greet them.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            UpdateChecker.notifyIfOutdated(handler.player, server);
            LinkTokenPayload.syncTo(handler.player);
            PaletteCommands.greet(handler.player);
        });

        // Drop per-player session state when a player leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Per-player session state is dropped so entries do not build up across joins and
            // leaves.
            PaletteCommands.forgetPlayer(handler.player.getUUID());
            ClientHelloPayload.forget(handler.player.getUUID());
        });
        // Server shutdown: restore every still-open preview.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> PaletteCommands.restoreAllPreviews());

        LOGGER.info("Zalbeno initialized \u2014 colortool.example");
    }
}
