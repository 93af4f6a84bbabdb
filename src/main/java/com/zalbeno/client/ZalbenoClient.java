package com.zalbeno.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalbeno.ClientHelloPayload;
import com.zalbeno.LinkTokenPayload;
import com.zalbeno.LoadedPalettePayload;
import com.zalbeno.OpenAnalysisPayload;
import com.zalbeno.ZalbenoMod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Client entrypoint: the payload receivers, the hello on join and the key
 * that opens the Palettes screen. The payload types themselves are registered
 * by {@link ZalbenoMod}.
 */
public class ZalbenoClient implements ClientModInitializer {
    /** 1 = this client ships the block-glyph font, so the server may use it in chat. */
    private static final int FEATURE_VERSION = 1;

    private static KeyMapping openKey;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(LinkTokenPayload.TYPE,
                (payload, context) -> ClientTokens.set(payload.token()));
        ClientPlayNetworking.registerGlobalReceiver(OpenAnalysisPayload.TYPE,
                (payload, context) -> context.client().setScreenAndShow(
                        new AnalysisScreen(payload.heading(), payload.blocks())));
        ClientPlayNetworking.registerGlobalReceiver(LoadedPalettePayload.TYPE,
                (payload, context) -> PalettesScreen.loadSlots(payload.blocks()));
        // CaptureSelectionPayload is left unregistered: with no renderer here, the server keeps
        // drawing the selection with particles.

        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> ClientPlayNetworking.send(new ClientHelloPayload(FEATURE_VERSION)));

        openKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.zalbeno.palettes", InputConstants.KEY_G,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath(ZalbenoMod.MOD_ID, "main"))));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Every click since the last tick is taken, so none is left to fire later.
            while (openKey.consumeClick()) client.setScreenAndShow(new PalettesScreen());
        });
    }
}
