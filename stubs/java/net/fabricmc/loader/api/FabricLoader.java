// Stand-in for Fabric Loader's FabricLoader: the config dir and the mod described by /fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile JsonObject mod;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The system property fabric.configDir, else run/config. */
    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "run/config"));
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject m = mod();
        // Only the single mod read from /fabric.mod.json is known here, so any other id, such as
        // minecraft or fabricloader, gives empty, unlike Fabric Loader, which has a container for
        // every loaded mod.
        if (!id.equals(m.get("id").getAsString())) return Optional.empty();
        String version = m.get("version").getAsString();
        return Optional.<ModContainer>of(() -> () -> () -> version);
    }

    /** Stand-in only: the class names listed under that entrypoint key. */
    public List<String> entrypoints(String key) {
        List<String> out = new ArrayList<>();
        JsonObject all = mod().getAsJsonObject("entrypoints");
        if (all != null && all.has(key)) for (JsonElement e : all.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private JsonObject mod() {
        if (mod == null) {
            try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
                if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mod;
    }
}
