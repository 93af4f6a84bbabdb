// Stands in for the Zalbeno palette web service: an in-memory copy of its JSON API (under /api) and its link page, on loopback.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** The palette service: palettes, likes, accounts and device linking in memory, block data from blocks.tsv. */
public final class PaletteService {

    private static final long DAY = 86_400_000L;
    private static final int RATE_MAX = 20;
    private static final long RATE_WINDOW_MS = 10_000;
    private static final int LINK_SECONDS = 300;

    /** The mod's generate colour names. */
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("red", 0xB02E26), Map.entry("orange", 0xF9801D), Map.entry("yellow", 0xFED83D),
            Map.entry("gold", 0xD4A017), Map.entry("lime", 0x80C71F), Map.entry("green", 0x5E7C16),
            Map.entry("teal", 0x2A8C8C), Map.entry("cyan", 0x169C9C), Map.entry("light_blue", 0x3AB3DA),
            Map.entry("blue", 0x3C44AA), Map.entry("purple", 0x8932B8), Map.entry("magenta", 0xC74EBD),
            Map.entry("pink", 0xF38BAA), Map.entry("brown", 0x835432), Map.entry("tan", 0xD2B48C),
            Map.entry("white", 0xF9FFFE), Map.entry("gray", 0x474F52), Map.entry("light_gray", 0x9D9D97),
            Map.entry("black", 0x1D1D21));

    private static final class Palette {
        int id;
        String title, ownerId, author, description;
        List<String> blocks, tags;
        long created;
        /** Account id -> when it liked this palette, in like order. */
        final Map<String, Long> likes = new LinkedHashMap<>();
    }

    private record Account(String id, String name) {}

    private static final class Device {
        String deviceCode, userCode, uuid, username, status = "pending", token;
        long expires;
    }

    private final BlockTable blocks = new BlockTable();
    private final List<Palette> palettes = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, ArrayDeque<Long>> calls = new HashMap<>();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String latestVersion;
    private HttpServer server;
    private ExecutorService executor;
    private int nextId = 1;

    private PaletteService(String latestVersion) {
        this.latestVersion = latestVersion;
        seed();
    }

    /** Starts on 127.0.0.1 at {@code port} (0 = a free one), reporting {@code latestModVersion} as the newest mod. */
    public static PaletteService start(int port, String latestModVersion) throws IOException {
        PaletteService s = new PaletteService(latestModVersion);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.executor = Executors.newVirtualThreadPerTaskExecutor();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Stand-in seam for tests: every pending device code expires now. */
    public synchronized void expireDeviceCodes() {
        for (Device d : devices.values()) d.expires = 0;
    }

    // ---- seed data ---------------------------------------------------------------

    private void seed() {
        Object[][] seeds = {
            {"Cozy Cabin", "Birchwood", "cabin,rustic,wood", 40, 14,
                "oak_planks,spruce_planks,stripped_oak_log,spruce_log,cobblestone,lantern"},
            {"Desert Temple", "SandyFeet", "desert,warm", 35, 9,
                "sandstone,cut_sandstone,chiseled_sandstone,smooth_sandstone,orange_terracotta,terracotta,red_sandstone"},
            {"Ocean Monument", "Tidecaller", "ocean,cool", 30, 11,
                "prismarine,prismarine_bricks,dark_prismarine,sea_lantern,cyan_concrete,light_blue_stained_glass"},
            {"Nether Fortress", "Emberly", "nether,dark", 26, 7,
                "nether_bricks,red_nether_bricks,netherrack,blackstone,polished_blackstone_bricks,magma_block,shroomlight,crimson_planks"},
            {"Cherry Blossom Garden", "Petalsoft", "cherry,pink,garden", 21, 18,
                "cherry_planks,cherry_leaves,stripped_cherry_log,pink_concrete,pink_wool,white_concrete,quartz_block,pink_terracotta,calcite,pink_glazed_terracotta"},
            {"Medieval Castle", "Birchwood", "medieval,castle,stone", 18, 12,
                "stone_bricks,mossy_stone_bricks,cracked_stone_bricks,cobblestone,andesite,polished_andesite,dark_oak_planks,spruce_log,gravel,deepslate_bricks,chiseled_stone_bricks"},
            {"Modern Minimal", "Quartzline", "modern,minimal", 15, 5,
                "white_concrete,light_gray_concrete,gray_concrete,black_concrete,smooth_quartz,glass"},
            {"End City", "Voidwalker", "end,purple", 12, 6,
                "end_stone,end_stone_bricks,purpur_block,purpur_pillar,obsidian,crying_obsidian"},
            {"Autumn Forest", "Petalsoft", "autumn,warm,wood", 9, 8,
                "orange_terracotta,red_terracotta,yellow_terracotta,dark_oak_log,spruce_planks,brown_wool,acacia_planks,hay_block"},
            {"Copper Age", "Tinkerer", "copper,industrial", 6, 4,
                "copper_block,exposed_copper,weathered_copper,oxidized_copper,cut_copper,tuff_bricks,polished_tuff"},
            {"Deep Dark", "Voidwalker", "dark,cave", 4, 10,
                "deepslate_tiles,sculk,cobbled_deepslate,polished_deepslate,chiseled_deepslate,deepslate_bricks,cyan_terracotta,soul_soil,black_concrete,gray_concrete"},
            {"Snowy Village", "Frostbyte", "winter,cool,village", 2, 3,
                "snow_block,packed_ice,blue_ice,spruce_planks,stripped_spruce_log,white_wool,light_blue_concrete,cobblestone"},
        };
        long now = System.currentTimeMillis();
        Random r = new Random(7);
        for (Object[] s : seeds) {
            Palette p = new Palette();
            p.id = nextId++;
            p.title = (String) s[0];
            p.author = (String) s[1];
            p.ownerId = "seed:" + p.author;
            p.tags = List.of(((String) s[2]).split(","));
            p.created = now - (int) s[3] * DAY;
            p.blocks = List.of(((String) s[5]).split(","));
            p.description = "A " + p.tags.get(0) + " palette by " + p.author + ".";
            int likes = (int) s[4];
            for (int i = 0; i < likes; i++) {
                long age = (long) (r.nextDouble() * Math.min((int) s[3], 10) * DAY);
                p.likes.put("seed:fan" + i, now - age);
            }
            palettes.add(p);
        }
    }

    // ---- HTTP plumbing -----------------------------------------------------------------

    private record Reply(int status, String type, byte[] body, int retryAfter) {
        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8), 0);
        }
        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), 0);
        }
    }

    private record Req(String method, String path, Map<String, String> query, JsonObject body, String token, String who) {}

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            JsonObject body = new JsonObject();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (raw.length > 0) {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) body = e.getAsJsonObject();
            }
            Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    body, token, token != null ? "t:" + token : "a:" + ex.getRemoteAddress().getAddress().getHostAddress());
            synchronized (this) {
                reply = route(req);
            }
        } catch (RuntimeException e) {
            reply = error(400, "BAD_REQUEST", "Malformed request: " + e.getMessage());
        }
        if (reply.retryAfter() > 0) ex.getResponseHeaders().set("Retry-After", String.valueOf(reply.retryAfter()));
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static final Pattern PALETTE = Pattern.compile("/api/palettes/(\\d{1,9})(/like)?");
    private static final Pattern TEXTURE = Pattern.compile("/api/textures/([a-z0-9_]+)\\.png");

    private Reply route(Req r) {
        String key = r.method() + " " + r.path();
        Matcher pm = PALETTE.matcher(r.path());
        if (pm.matches()) {
            Palette p = byId(Integer.parseInt(pm.group(1)));
            if (pm.group(2) != null && r.method().equals("POST")) return like(r, p);
            if (pm.group(2) == null && r.method().equals("GET")) {
                return p == null ? error(404, "NOT_FOUND", "No such palette.") : Reply.json(200, json(p, viewer(r)));
            }
            if (pm.group(2) == null && r.method().equals("PUT")) return update(r, p);
        }
        Matcher tm = TEXTURE.matcher(r.path());
        if (tm.matches() && r.method().equals("GET")) return texture(tm.group(1));
        return switch (key) {
            case "GET /api/blocks/colors" -> blockMap("colors", b -> String.format("%06X", b.rgb()));
            case "GET /api/blocks/textures" -> blockMap("textures", BlockTable.Block::texture);
            case "GET /api/tags" -> tags();
            case "GET /api/palettes" -> search(r);
            case "POST /api/palettes" -> publish(r);
            case "GET /api/discover" -> discover(r);
            case "GET /api/me/palettes" -> mine(r, false);
            case "GET /api/me/liked" -> mine(r, true);
            case "POST /api/generate", "POST /api/gradient", "POST /api/analyze" -> limited(r);
            case "GET /api/mod/version" -> {
                JsonObject o = new JsonObject();
                o.addProperty("version", latestVersion);
                o.addProperty("download", base() + "/download");
                yield Reply.json(200, o);
            }
            case "POST /api/device/start" -> deviceStart(r);
            case "POST /api/device/poll" -> devicePoll(r);
            case "GET /link" -> linkPage(r);
            default -> error(404, "NOT_FOUND", "No route for " + key);
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Reply error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("message", message);
        return Reply.json(status, o);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private static int intParam(Map<String, String> q, String key, int def, int min, int max) {
        try {
            return Math.clamp(Integer.parseInt(q.getOrDefault(key, String.valueOf(def))), min, max);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Account viewer(Req r) {
        return r.token() == null ? null : tokens.get(r.token());
    }

    private Palette byId(int id) {
        for (Palette p : palettes) if (p.id == id) return p;
        return null;
    }

    private JsonObject json(Palette p, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("shortId", p.id);
        o.addProperty("title", p.title);
        o.add("blocks", array(p.blocks));
        o.addProperty("author", p.author);
        o.addProperty("likeCount", p.likes.size());
        o.addProperty("liked", viewer != null && p.likes.containsKey(viewer.id()));
        o.add("tags", array(p.tags));
        o.addProperty("description", p.description);
        o.addProperty("createdAt", p.created);
        return o;
    }

    private static JsonArray array(List<String> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** One page of {@code list} in the shape every list endpoint answers with. */
    private Reply page(List<Palette> list, Req r, Account viewer) {
        int size = intParam(r.query(), "size", 10, 1, 100);
        int page = intParam(r.query(), "page", 1, 1, 100_000);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) items.add(json(list.get(i), viewer));
        JsonObject o = new JsonObject();
        o.add("palettes", items);
        o.addProperty("page", page);
        o.addProperty("pages", Math.max(1, (list.size() + size - 1) / size));
        o.addProperty("total", list.size());
        return Reply.json(200, o);
    }

    // ---- block data -------------------------------------------------------------

    private Reply blockMap(String key, java.util.function.Function<BlockTable.Block, String> value) {
        JsonObject map = new JsonObject();
        for (BlockTable.Block b : blocks.byId.values()) map.addProperty(b.id(), value.apply(b));
        JsonObject o = new JsonObject();
        o.add(key, map);
        return Reply.json(200, o);
    }

    /** A blank 16x16 PNG in the colour of the first block using that texture. */
    private Reply texture(String name) {
        BlockTable.Block block = blocks.byId.values().stream().filter(b -> b.texture().equals(name)).findFirst().orElse(null);
        if (block == null) return error(404, "NOT_FOUND", "No texture " + name);
        byte[] png = pngs.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, 0xFF000000 | block.rgb());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        return new Reply(200, "image/png", png, 0);
    }

    private Reply tags() {
        TreeSet<String> all = new TreeSet<>();
        for (Palette p : palettes) all.addAll(p.tags);
        JsonObject o = new JsonObject();
        o.add("tags", array(new ArrayList<>(all)));
        return Reply.json(200, o);
    }

    // ---- search and discover -----------------------------------------------------------

    private Reply search(Req r) {
        String q = r.query().getOrDefault("q", "").trim().toLowerCase();
        List<Palette> hits = new ArrayList<>();
        if (q.matches("#?\\d{1,9}")) {
            Palette p = byId(Integer.parseInt(q.replace("#", "")));
            if (p != null) hits.add(p);
        } else {
            String[] words = q.isEmpty() ? new String[0] : q.split("\\s+");
            for (Palette p : palettes) {
                String hay = (p.title + " " + p.author + " " + String.join(" ", p.tags)).toLowerCase();
                boolean all = true;
                for (String w : words) all &= hay.contains(w);
                if (all) hits.add(p);
            }
        }
        String sort = r.query().getOrDefault("sort", "popular");
        switch (sort) {
            case "newest" -> hits.sort(Comparator.comparingLong((Palette p) -> p.created).reversed());
            case "oldest" -> hits.sort(Comparator.comparingLong(p -> p.created));
            case "random" -> {
                hits.sort(Comparator.comparingInt(p -> p.id));
                String seed = r.query().get("seed");
                java.util.Collections.shuffle(hits, seed == null || seed.isEmpty() ? new Random() : new Random(seed.hashCode()));
            }
            case "popular" -> hits.sort(popular());
            default -> { return error(400, "BAD_SORT", "Sort must be popular, newest, oldest or random."); }
        }
        return page(hits, r, viewer(r));
    }

    private static Comparator<Palette> popular() {
        return Comparator.comparingInt((Palette p) -> p.likes.size()).reversed()
                .thenComparing(Comparator.comparingLong((Palette p) -> p.created).reversed());
    }

    private static long lastLike(Palette p) {
        return p.likes.values().stream().mapToLong(Long::longValue).max().orElse(0);
    }

    private static long likesSince(Palette p, long since) {
        return p.likes.values().stream().filter(t -> t >= since).count();
    }

    private Reply discover(Req r) {
        long now = System.currentTimeMillis();
        List<Palette> list = new ArrayList<>();
        for (Palette p : palettes) if (!p.likes.isEmpty()) list.add(p);
        switch (r.query().getOrDefault("category", "featured")) {
            case "featured" -> {
                // The better-liked half, rotated by the day, so the first pick changes daily.
                list.sort(popular());
                list = new ArrayList<>(list.subList(0, (list.size() + 1) / 2));
                if (!list.isEmpty()) java.util.Collections.rotate(list, -(int) (now / DAY % list.size()));
            }
            case "trending" -> {
                list.removeIf(p -> likesSince(p, now - 2 * DAY) == 0);
                list.sort(Comparator.comparingLong((Palette p) -> likesSince(p, now - 2 * DAY)).reversed()
                        .thenComparing(popular()));
            }
            case "popularWeek" -> {
                list.removeIf(p -> p.created < now - 7 * DAY);
                list.sort(popular());
            }
            case "recentlyLoved" -> list.sort(Comparator.comparingLong(PaletteService::lastLike).reversed());
            default -> { return error(400, "BAD_CATEGORY", "Category must be featured, trending, popularWeek or recentlyLoved."); }
        }
        return page(list, r, viewer(r));
    }

    private Reply mine(Req r, boolean liked) {
        Account a = viewer(r);
        if (a == null) return error(401, "UNAUTHORIZED", "Unknown or missing token.");
        List<Palette> list = new ArrayList<>();
        for (Palette p : palettes) if (liked ? p.likes.containsKey(a.id()) : p.ownerId.equals(a.id())) list.add(p);
        if (liked) list.sort(Comparator.comparingLong((Palette p) -> p.likes.get(a.id())).reversed());
        else list.sort(Comparator.comparingLong((Palette p) -> p.created).reversed());
        return page(list, r, a);
    }

    // ---- writes ----------------------------------------------------------------------

    private Reply like(Req r, Palette p) {
        Account a = viewer(r);
        if (a == null) return error(401, "UNAUTHORIZED", "Link your account to like palettes.");
        if (p == null) return error(404, "NOT_FOUND", "No such palette.");
        boolean liked = p.likes.remove(a.id()) == null;
        if (liked) p.likes.put(a.id(), System.currentTimeMillis());
        JsonObject o = new JsonObject();
        o.addProperty("liked", liked);
        o.addProperty("likeCount", p.likes.size());
        return Reply.json(200, o);
    }

    /** The block list's problem, or null when it is fine. */
    private Reply checkBlocks(List<String> list) {
        if (list.size() < 2) return error(400, "TOO_FEW_BLOCKS", "A palette needs at least 2 different blocks.");
        List<String> unknown = list.stream().filter(b -> blocks.get(b) == null).toList();
        if (!unknown.isEmpty()) return error(400, "UNKNOWN_BLOCKS", "Unknown blocks: " + String.join(", ", unknown));
        return null;
    }

    private Reply publish(Req r) {
        Account a = viewer(r);
        if (a == null) return error(401, "UNAUTHORIZED", "Link your account to publish.");
        String title = str(r.body(), "title");
        title = title == null ? "" : title.trim();
        if (title.length() < 5 || title.length() > 80) return error(400, "BAD_TITLE", "Title must be 5-80 characters.");
        String desc = str(r.body(), "description");
        desc = desc == null ? "" : desc.trim();
        if (desc.length() > 200) return error(400, "BAD_DESCRIPTION", "Description must be 200 characters or fewer.");
        List<String> list = new ArrayList<>(new LinkedHashSet<>(strings(r.body(), "blocks")));
        Reply bad = checkBlocks(list);
        if (bad != null) return bad;
        Set<String> set = new HashSet<>(list);
        for (Palette p : palettes) {
            if (p.ownerId.equals(a.id()) && new HashSet<>(p.blocks).equals(set)) {
                JsonObject o = new JsonObject();
                o.addProperty("error", "DUPLICATE");
                o.addProperty("message", "You already published these blocks as #" + p.id + ".");
                o.addProperty("shortId", p.id);
                return Reply.json(409, o);
            }
        }
        Palette p = new Palette();
        p.id = nextId++;
        p.title = title;
        p.ownerId = a.id();
        p.author = a.name();
        p.description = desc;
        p.blocks = List.copyOf(list);
        p.tags = strings(r.body(), "tags").stream().map(t -> t.trim().toLowerCase()).filter(t -> !t.isEmpty())
                .distinct().limit(10).toList();
        p.created = System.currentTimeMillis();
        palettes.add(p);
        return Reply.json(201, written(p));
    }

    private Reply update(Req r, Palette p) {
        Account a = viewer(r);
        if (a == null) return error(401, "UNAUTHORIZED", "Link your account to update palettes.");
        if (p == null) return error(404, "NOT_FOUND", "No such palette.");
        if (!p.ownerId.equals(a.id())) return error(403, "FORBIDDEN", "That palette isn't yours.");
        List<String> list = new ArrayList<>(new LinkedHashSet<>(strings(r.body(), "blocks")));
        Reply bad = checkBlocks(list);
        if (bad != null) return bad;
        p.blocks = List.copyOf(list);
        return Reply.json(200, written(p));
    }

    private static JsonObject written(Palette p) {
        JsonObject o = new JsonObject();
        o.addProperty("shortId", p.id);
        o.addProperty("title", p.title);
        o.addProperty("author", p.author);
        return o;
    }

    // ---- generate, gradient, analyze (rate limited) ---------------------------------------

    private Reply limited(Req r) {
        long now = System.currentTimeMillis();
        ArrayDeque<Long> q = calls.computeIfAbsent(r.path() + " " + r.who(), k -> new ArrayDeque<>());
        while (!q.isEmpty() && q.peekFirst() <= now - RATE_WINDOW_MS) q.pollFirst();
        if (q.size() >= RATE_MAX) {
            int wait = (int) Math.max(1, (q.peekFirst() + RATE_WINDOW_MS - now + 999) / 1000);
            Reply e = error(429, "RATE_LIMITED", "Too many requests; retry in " + wait + "s.");
            return new Reply(429, e.type(), e.body(), wait);
        }
        q.addLast(now);
        return switch (r.path()) {
            case "/api/generate" -> generate(r);
            case "/api/gradient" -> gradient(r);
            default -> analyze(r);
        };
    }

    private static int count(Req r) {
        return r.body().has("count") ? Math.clamp(r.body().get("count").getAsInt(), 2, 12) : 6;
    }

    private Reply generate(Req r) {
        String color = str(r.body(), "color"), blockId = str(r.body(), "block");
        Random rnd = new Random(random.nextLong());
        BlockTable.Block keep = null;
        double[] base;
        String title;
        if (blockId != null) {
            keep = blocks.get(blockId);
            if (keep == null) return error(400, "UNKNOWN_BLOCK", "Unknown block " + blockId);
            base = keep.lab();
            title = keep.id().replace('_', ' ') + " palette";
        } else if (color != null) {
            String c = color.trim().toLowerCase().replaceFirst("^#", "");
            Integer rgb = COLORS.get(c);
            if (rgb == null && c.matches("[0-9a-f]{6}")) rgb = Integer.parseInt(c, 16);
            if (rgb == null) return error(400, "UNKNOWN_COLOR", "Unknown colour " + color);
            base = BlockTable.lab(rgb);
            title = c.replace('_', ' ') + " palette";
        } else {
            List<BlockTable.Block> full = blocks.byId.values().stream().filter(BlockTable.Block::full).toList();
            base = full.get(rnd.nextInt(full.size())).lab();
            title = "Random palette";
        }
        List<String> ids = blocks.ramp(base, keep, count(r), rnd).stream().map(BlockTable.Block::id).toList();
        return Reply.json(200, generated(Character.toUpperCase(title.charAt(0)) + title.substring(1), ids));
    }

    private Reply gradient(Req r) {
        BlockTable.Block from = blocks.get(str(r.body(), "from")), to = blocks.get(str(r.body(), "to"));
        if (from == null || to == null) return error(400, "UNKNOWN_BLOCK", "Both ends must be known block ids.");
        if (from == to) return error(400, "SAME_BLOCK", "Pick two different blocks.");
        List<String> ids = blocks.gradient(from, to, count(r)).stream().map(BlockTable.Block::id).toList();
        return Reply.json(200, generated("Gradient", ids));
    }

    private static JsonObject generated(String title, List<String> ids) {
        JsonObject o = new JsonObject();
        o.addProperty("shortId", 0);
        o.addProperty("title", title);
        o.add("blocks", array(ids));
        o.addProperty("likeCount", 0);
        o.addProperty("liked", false);
        return o;
    }

    private Reply analyze(Req r) {
        JsonObject a = blocks.analyze(strings(r.body(), "blocks"));
        return a != null ? Reply.json(200, a) : error(400, "TOO_FEW_BLOCKS", "Need at least 2 known blocks to analyse.");
    }

    // ---- device linking ------------------------------------------------------------------

    private String code(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Reply deviceStart(Req r) {
        String uuid = str(r.body(), "uuid"), username = str(r.body(), "username");
        if (uuid == null || uuid.isBlank() || username == null || username.isBlank()) {
            return error(400, "BAD_REQUEST", "uuid and username are required.");
        }
        long now = System.currentTimeMillis();
        devices.values().removeIf(d -> d.expires < now - 60_000);
        Device d = new Device();
        d.deviceCode = code(16);
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
            d.userCode = sb + "-" + (1000 + random.nextInt(9000));
        } while (userCode(d.userCode) != null);
        d.uuid = uuid;
        d.username = username;
        d.expires = now + LINK_SECONDS * 1000L;
        devices.put(d.deviceCode, d);
        JsonObject o = new JsonObject();
        o.addProperty("deviceCode", d.deviceCode);
        o.addProperty("userCode", d.userCode);
        o.addProperty("verificationUriComplete", base() + "/link?code=" + d.userCode);
        o.addProperty("expiresIn", LINK_SECONDS);
        o.addProperty("interval", 2);
        return Reply.json(200, o);
    }

    private Device userCode(String code) {
        for (Device d : devices.values()) if (d.userCode.equalsIgnoreCase(code)) return d;
        return null;
    }

    private static String status(Device d) {
        return d.status.equals("pending") && System.currentTimeMillis() > d.expires ? "expired" : d.status;
    }

    private Reply devicePoll(Req r) {
        Device d = devices.get(String.valueOf(str(r.body(), "deviceCode")));
        JsonObject o = new JsonObject();
        String status = d == null ? "not_found" : status(d);
        o.addProperty("status", status);
        if (d != null && !status.equals("pending")) devices.remove(d.deviceCode); // answered once
        if (status.equals("approved")) o.addProperty("token", d.token);
        return Reply.json(d == null ? 404 : 200, o);
    }

    /** The site page the player opens: approves the code ({@code &deny} refuses it). */
    private Reply linkPage(Req r) {
        Device d = userCode(r.query().getOrDefault("code", ""));
        if (d == null) return Reply.text(404, "Unknown link code.");
        switch (status(d)) {
            case "expired" -> { return Reply.text(410, "This link code has expired. Run /palette link again."); }
            case "approved" -> { return Reply.text(200, "Already linked. You can return to Minecraft."); }
            case "denied" -> { return Reply.text(200, "This link request was denied."); }
            default -> { }
        }
        if (r.query().containsKey("deny")) {
            d.status = "denied";
            return Reply.text(200, "Link request denied.");
        }
        Account a = new Account(d.uuid, d.username);
        // Older tokens of the account now name it by its current username too.
        tokens.replaceAll((t, old) -> old.id().equals(a.id()) ? a : old);
        d.token = code(20);
        tokens.put(d.token, a);
        for (Palette p : palettes) if (p.ownerId.equals(a.id())) p.author = a.name();
        d.status = "approved";
        return Reply.text(200, "Linked Minecraft account " + d.username + " to Zalbeno. You can return to the game.");
    }
}
