// Stand-in for Minecraft's (defaulted) Registry: id <-> value, unknown ids give the default (air).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byId;
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final T defaultValue;

    public Registry(Map<Identifier, T> entries, T defaultValue) {
        this.byId = Map.copyOf(entries);
        entries.forEach((id, v) -> byValue.put(v, id));
        this.defaultValue = defaultValue;
    }

    public T getValue(Identifier id) {
        T v = id == null ? null : byId.get(id);
        return v != null ? v : defaultValue;
    }

    public Identifier getKey(T value) {
        Identifier id = byValue.get(value);
        return id != null ? id : byValue.get(defaultValue);
    }
}
