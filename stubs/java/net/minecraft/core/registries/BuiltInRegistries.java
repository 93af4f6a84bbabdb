// Stand-in for Minecraft's BuiltInRegistries: blocks and items from stubs/blocks.tsv, plus air, barrier, brush and written book.
package net.minecraft.core.registries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK;
    public static final Registry<Item> ITEM;

    static {
        Map<Identifier, Block> blocks = new LinkedHashMap<>();
        Map<Identifier, Item> items = new LinkedHashMap<>();
        Block air = new Block(Set.of("air", "replaceable"));
        blocks.put(Identifier.withDefaultNamespace("air"), air);
        items.put(Identifier.withDefaultNamespace("air"), new Item(64));
        blocks.put(Identifier.withDefaultNamespace("barrier"), new Block(Set.of()));
        items.put(Identifier.withDefaultNamespace("barrier"), new Item(64));
        items.put(Identifier.withDefaultNamespace("brush"), new Item(1));
        items.put(Identifier.withDefaultNamespace("written_book"), new Item(1));
        try (InputStream in = BuiltInRegistries.class.getResourceAsStream("/blocks.tsv")) {
            if (in == null) throw new IllegalStateException("blocks.tsv is not on the classpath");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                Set<String> flags = f.length < 4 || f[3].equals("-") ? Set.of() : Set.of(f[3].split(","));
                Identifier id = Identifier.withDefaultNamespace(f[0]);
                blocks.put(id, flags.contains("falling") ? new FallingBlock(flags) : new Block(flags));
                if (!flags.contains("noitem")) items.put(id, new Item(f[0].endsWith("shulker_box") ? 1 : 64));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BLOCK = new Registry<>(blocks, air);
        ITEM = new Registry<>(items, items.get(Identifier.withDefaultNamespace("air")));
    }

    private BuiltInRegistries() {}
}
