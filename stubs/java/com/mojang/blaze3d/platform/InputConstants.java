// Stand-in for blaze3d's InputConstants: only the key codes the mod names (GLFW values).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_G = 71;

    private InputConstants() {}
}
