// Stand-in for Minecraft's KeyMapping: a named key that counts its clicks until consumeClick() takes them.
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();
    private final AtomicInteger clickCount = new AtomicInteger();

    /** The default key and the category only matter to the controls screen, which the stand-in has not. */
    public KeyMapping(String name, int keyCode, Category category) {
        ALL.put(name, this);
    }

    public boolean consumeClick() {
        return clickCount.getAndUpdate(c -> c > 0 ? c - 1 : 0) > 0;
    }

    static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    void click() {
        clickCount.incrementAndGet();
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
