// Stand-in for Minecraft's MouseButtonEvent: where a mouse button went down (0 = left).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
