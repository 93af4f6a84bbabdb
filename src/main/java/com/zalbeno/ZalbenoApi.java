/*
 * Wraps each Zalbeno API endpoint as a blocking call that builds a request, sends it through one
 * shared HttpClient and turns the JSON reply into the records declared here. Text replies go
 * request, then get or send, then exchange, which packs status, body and a Retry-After value into
 * a Resp. A per-endpoint helper then decides which statuses throw and which come back inside the
 * result: ok accepts only 200, limited turns 429 into RateLimited, and searchResult and
 * publishResult throw only on 5xx. Fields are read through lenient readers that give null, 0,
 * false or an empty list for an absent or JSON-null key, so a partial reply still yields a record.
 */
package com.zalbeno;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Blocking HTTP client for the Zalbeno API (call it off the game threads, see {@link Async}).
 *
 * <p>A network failure throws; HTTP outcomes the callers act on (401, 403, 404, duplicates)
 * come back inside the results. A 429 from generate, gradient or analyze throws
 * {@link RateLimited}.
 */
public final class ZalbenoApi {

    private ZalbenoApi() {}

    /**
     * Built by palette(); any field the reply lacks is 0, null, false or an empty list, never an
     * exception.
     */
    public record PaletteSummary(int shortId, String title, List<String> blocks, String author,
                                 int likeCount, boolean liked) {}

    /**
     * statusCode is kept because searchResult also returns for 4xx answers (for example a refused
     * token on the /me calls), in which case the list is empty and page is 1.
     */
    public record SearchResult(List<PaletteSummary> palettes, int page, int pages, int total, int statusCode) {}

    /**
     * Either error is set and every other field is 0, null or empty, or error is null and the rest
     * comes from a 200 reply.
     */
    public record Analysis(int count, List<AnalyzedBlock> ramp, String label, List<String> unknown,
                           List<Finding> findings, String error) {}

    /** One block of an analysis; {@code hue} (degrees) is null for near-greys. */
    public record AnalyzedBlock(String id, String texture, double lightness, List<String> roles,
                                Double hue, double chroma) {}

    public record Finding(String level, String title, String detail, List<String> suggest) {}

    /**
     * likePalette returns this for any status, even 5xx, so liked is false and likeCount is 0
     * whenever the body lacks them; only statusCode says whether they are real.
     */
    public record LikeResult(int statusCode, boolean liked, int likeCount, String message) {}

    /**
     * shortId is an Integer so a reply without one (or with JSON null) gives null rather than 0.
     */
    public record PublishResult(int statusCode, Integer shortId, String title, String author,
                                String error, String message) {}

    /**
     * expiresIn and interval are 0 when the reply omits them.
     */
    public record DeviceStart(String deviceCode, String userCode, String verificationUriComplete,
                              int expiresIn, int interval) {}

    /** HTTP 429: try again after {@code retryAfter} seconds. */
    public static final class RateLimited extends IOException {
        /**
         * Always at least 1, because exchange clamps the header value before it reaches here.
         */
        public final int retryAfter;

        public RateLimited(int retryAfter) {
            super("Rate limited, retry after " + retryAfter + "s");
            this.retryAfter = retryAfter;
        }
    }

    /**
     * Applies per request from sending until the response arrives; running past it throws an
     * HttpTimeoutException, which is an IOException like any network failure.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * One client is shared by every call, including concurrent background ones; the 5 s connect
     * limit is separate from the 10 s request limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /** The running mod's version, from its fabric.mod.json. */
    static String modVersion() {
        // Gives "unknown" when no mod with id zalbeno is loaded; UpdateChecker.isNewer reads that
        // as 0, so "1.2" would count as newer.
        return FabricLoader.getInstance().getModContainer("zalbeno")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Holder class: VALUE, and so the modVersion lookup, is computed when the first request is
     * built, not when ZalbenoApi is loaded.
     */
    private static final class Agent {
        static final String VALUE = "Zalbeno/" + modVersion() + " (Minecraft Fabric mod)";
    }

    // ---- block data ------------------------------------------------------------

    /** Block id -> representative colour 0xRRGGBB. */
    public static Map<String, Integer> fetchBlockColors() throws IOException, InterruptedException {
        Map<String, Integer> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : ok(get("/blocks/colors", null)).getAsJsonObject("colors").entrySet()) {
            // A value such as "#ff8800" loses its '#' and is parsed as hex, giving 0xFF8800; a
            // value that is not hex throws NumberFormatException out of the call.
            out.put(e.getKey(), Integer.parseInt(e.getValue().getAsString().replace("#", ""), 16));
        }
        return out;
    }

    /** Block id -> texture name under block/. */
    public static Map<String, String> fetchBlockTextures() throws IOException, InterruptedException {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : ok(get("/blocks/textures", null)).getAsJsonObject("textures").entrySet()) {
            out.put(e.getKey(), e.getValue().getAsString());
        }
        return out;
    }

    /** The PNG of a block texture. */
    public static byte[] fetchTextureBytes(String texture) throws IOException, InterruptedException {
        // enc encodes the texture name as one path segment, so a slash inside it becomes %2F.
        HttpResponse<byte[]> r = HTTP.send(request("/textures/" + enc(texture) + ".png", null).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Every non-200 throws here, 404 included, unlike getPalette which maps 404 to null.
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " for texture " + texture);
        return r.body();
    }

    /** Every palette tag in use. */
    public static List<String> fetchTags() throws IOException, InterruptedException {
        // A reply without a tags array gives an empty list; a non-200 throws.
        return strings(ok(get("/tags", null)), "tags");
    }

    // ---- palettes ----------------------------------------------------------------

    public static SearchResult searchPalettes(String query, int page, int size) throws IOException, InterruptedException {
        // No sort, seed or token is sent.
        return searchPalettes(query, page, size, null, null, null);
    }

    public static SearchResult searchPalettes(String query, int page, int size, String sort)
            throws IOException, InterruptedException {
        return searchPalettes(query, page, size, sort, null, null);
    }

    /**
     * Search by title, tag, author or {@code #id}; sort is popular, newest, oldest or random (with a seed).
     * With a token, each result's liked flag is that account's own.
     */
    public static SearchResult searchPalettes(String query, int page, int size, String sort, String seed, String token)
            throws IOException, InterruptedException {
        // A null query is sent as an empty q; page and size go out unchecked. Example: "red
        // brick", page 2, size 20 gives /palettes?q=red%20brick&page=2&size=20.
        String q = "/palettes?q=" + enc(query == null ? "" : query) + "&page=" + page + "&size=" + size;
        if (sort != null) q += "&sort=" + enc(sort);
        // An empty seed is treated like null and left off.
        if (seed != null && !seed.isEmpty()) q += "&seed=" + enc(seed);
        return searchResult(get(q, token));
    }

    /** A discover category: featured, trending, popularWeek or recentlyLoved. */
    public static SearchResult fetchDiscover(String category, int page, int size) throws IOException, InterruptedException {
        // Sent without a token.
        return searchResult(get("/discover?category=" + enc(category) + "&page=" + page + "&size=" + size, null));
    }

    public static List<PaletteSummary> fetchMyPalettes(String token) throws IOException, InterruptedException {
        // Only the first page of up to 100 is read, so palettes past that are not returned; a
        // refused token gives an empty list rather than an exception, since searchResult throws
        // only on 5xx.
        return fetchMyPalettesPage(token, 1, 100).palettes();
    }

    public static SearchResult fetchMyPalettesPage(String token, int page, int size) throws IOException, InterruptedException {
        return searchResult(get("/me/palettes?page=" + page + "&size=" + size, token));
    }

    public static List<PaletteSummary> fetchLikedPalettes(String token) throws IOException, InterruptedException {
        // Same single-page limit and 4xx handling as fetchMyPalettes.
        return fetchLikedPalettesPage(token, 1, 100).palettes();
    }

    public static SearchResult fetchLikedPalettesPage(String token, int page, int size) throws IOException, InterruptedException {
        return searchResult(get("/me/liked?page=" + page + "&size=" + size, token));
    }

    /** A palette by {@code 12} or {@code #12}, or null when there is none. */
    public static PaletteSummary getPalette(String id) throws IOException, InterruptedException {
        // Trims and drops one leading '#', so "  #12 " becomes "12".
        String n = id == null ? "" : id.trim().replaceFirst("^#", "");
        // One to nine digits keeps parseInt in range (999,999,999 is below the int maximum); null,
        // "abc", "-3" or a ten-digit id return null with no request made.
        if (!n.matches("\\d{1,9}")) return null;
        Resp r = get("/palettes/" + Integer.parseInt(n), null);
        // Only 404 means no palette; any other non-200 throws through ok.
        if (r.status == 404) return null;
        return palette(ok(r));
    }

    /** Like or unlike (a toggle). */
    public static LikeResult likePalette(String token, int shortId) throws IOException, InterruptedException {
        // The body is an empty object; whether this likes or unlikes is decided by the service.
        Resp r = send("POST", "/palettes/" + shortId + "/like", token, new JsonObject());
        JsonObject o = r.json();
        // No status check and no 429 handling: the status goes to the caller inside the result.
        return new LikeResult(r.status, bool(o, "liked"), num(o, "likeCount"), str(o, "message"));
    }

    public static PublishResult publishPalette(String token, String title, List<String> blocks, List<String> tags,
                                               String description, String origin) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        // array() turns a null list into [], so null blocks or tags are sent as empty arrays.
        body.add("blocks", array(blocks));
        body.add("tags", array(tags));
        body.addProperty("description", description);
        body.addProperty("origin", origin);
        return publishResult(send("POST", "/palettes", token, body));
    }

    /** Replace the blocks of one of the caller's palettes. */
    public static PublishResult updatePalette(String token, int shortId, List<String> blocks)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.add("blocks", array(blocks));
        // PUT carries only the blocks key; status handling is the same as publishing.
        return publishResult(send("PUT", "/palettes/" + shortId, token, body));
    }

    // ---- generation and analysis ------------------------------------------------------

    /** A palette from a colour name, a block, or (both null) at random; null when the seed is unknown. */
    public static PaletteSummary generatePalette(String token, String color, String block, int count)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        // Each seed is sent only when given, so with both null the body holds just count.
        if (color != null) body.addProperty("color", color);
        if (block != null) body.addProperty("block", block);
        body.addProperty("count", count);
        // generated maps 429 to RateLimited, any other 4xx to null and a 5xx to an IOException.
        return generated(send("POST", "/generate", token, body));
    }

    /** Blocks stepping from one block's colour to the other's; null for unknown ids. */
    public static PaletteSummary generateGradient(String token, String from, String to, int count)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("from", from);
        body.addProperty("to", to);
        body.addProperty("count", count);
        return generated(send("POST", "/gradient", token, body));
    }

    /** Colour analysis of a block list; a refused list comes back with {@code error} set. */
    public static Analysis analyzePalette(String token, List<String> blocks) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.add("blocks", array(blocks));
        // limited runs first so a 429 throws before the body is read.
        Resp r = limited(send("POST", "/analyze", token, body));
        JsonObject o = r.json();
        if (r.status >= 500) throw new IOException("HTTP " + r.status);
        // Any other non-200 becomes a refused Analysis; with no message in the body, a 400 gives
        // error "HTTP 400".
        if (r.status != 200) {
            String msg = str(o, "message");
            return new Analysis(0, List.of(), null, List.of(), List.of(), msg != null ? msg : "HTTP " + r.status);
        }
        List<AnalyzedBlock> ramp = new ArrayList<>();
        for (JsonElement e : arr(o, "ramp")) {
            JsonObject b = e.getAsJsonObject();
            ramp.add(new AnalyzedBlock(str(b, "id"), str(b, "texture"), dbl(b, "lightness"), strings(b, "roles"),
                    b.has("hue") && !b.get("hue").isJsonNull() ? b.get("hue").getAsDouble() : null, dbl(b, "chroma")));
        }
        List<Finding> findings = new ArrayList<>();
        for (JsonElement e : arr(o, "findings")) {
            JsonObject f = e.getAsJsonObject();
            findings.add(new Finding(str(f, "level"), str(f, "title"), str(f, "detail"), strings(f, "suggest")));
        }
        return new Analysis(num(o, "count"), ramp, str(o, "label"), strings(o, "unknown"), findings, null);
    }

    // ---- account linking and version ------------------------------------------------------

    /** Start device linking for a player; the player opens the returned link to approve. */
    public static DeviceStart deviceStart(String uuid, String username) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("username", username);
        // Any non-200 throws through ok; absent fields become null or 0.
        JsonObject o = ok(send("POST", "/device/start", null, body));
        return new DeviceStart(str(o, "deviceCode"), str(o, "userCode"), str(o, "verificationUriComplete"),
                num(o, "expiresIn"), num(o, "interval"));
    }

    /** One poll: {@code status} pending, approved (with {@code token}), denied, expired or not_found. */
    public static JsonObject devicePoll(String deviceCode) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("deviceCode", deviceCode);
        // Sent without a token; 4xx answers are returned as parsed JSON so the caller reads status
        // from them, and a body that is not an object yields an empty object with no status.
        Resp r = send("POST", "/device/poll", null, body);
        if (r.status >= 500) throw new IOException("HTTP " + r.status);
        return r.json();
    }

    /** The newest published mod version. */
    public static String fetchLatestVersion() throws IOException, InterruptedException {
        // Null when the reply has no version; UpdateChecker treats null as no update.
        return str(ok(get("/mod/version", null)), "version");
    }

    // ---- plumbing -----------------------------------------------------------------

    private record Resp(int status, String body, int retryAfter) {
        /** The body as an object; empty when it is not one. */
        JsonObject json() {
            try {
                // A body that is not valid JSON, or is an array or a plain value, gives an empty
                // object instead of throwing.
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException ex) {
                return new JsonObject();
            }
        }
    }

    private static HttpRequest.Builder request(String path, String token) {
        // Each path starts with "/" and apiBase never ends in one, so the two join without a
        // doubled slash.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ZalbenoConfig.apiBase() + path))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", Agent.VALUE)
                .header("Accept", "application/json");
        // With a null token the request goes out with no Authorization header.
        if (token != null) b.header("Authorization", "Bearer " + token);
        return b;
    }

    private static Resp get(String path, String token) throws IOException, InterruptedException {
        return exchange(request(path, token).GET());
    }

    private static Resp send(String method, String path, String token, JsonObject body)
            throws IOException, InterruptedException {
        // Content-Type is set only on calls that carry a JSON body.
        return exchange(request(path, token).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private static Resp exchange(HttpRequest.Builder b) throws IOException, InterruptedException {
        // The body is decoded as UTF-8 whatever charset the response names.
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int retry = 1;
        try {
            // Retry-After is read on every response, not just 429; an absent header gives "1".
            retry = Integer.parseInt(r.headers().firstValue("Retry-After").orElse("1").trim());
        } catch (NumberFormatException ignored) {
            // keep 1
        }
        // Clamped so a "0" or negative header still yields 1; "30" stays 30, and a header that is
        // not a plain integer falls back to 1.
        return new Resp(r.statusCode(), r.body(), Math.max(1, retry));
    }

    /** The body of a 200, else an IOException. */
    private static JsonObject ok(Resp r) throws IOException {
        // Only exactly 200 passes; a 201 or 204 throws too.
        if (r.status != 200) throw new IOException("HTTP " + r.status);
        return r.json();
    }

    private static Resp limited(Resp r) throws RateLimited {
        if (r.status == 429) throw new RateLimited(r.retryAfter);
        return r;
    }

    private static PaletteSummary generated(Resp r) throws IOException {
        limited(r);
        // Per the callers' contract a 4xx here means an unknown colour, block or id, reported as
        // null.
        if (r.status >= 400 && r.status < 500) return null;
        return palette(ok(r));
    }

    private static SearchResult searchResult(Resp r) throws IOException {
        // 4xx answers pass through with their status so callers can act on 401, 403 or 404.
        if (r.status >= 500) throw new IOException("HTTP " + r.status);
        JsonObject o = r.json();
        List<PaletteSummary> list = new ArrayList<>();
        for (JsonElement e : arr(o, "palettes")) list.add(palette(e.getAsJsonObject()));
        // An absent page reads as 0 and is raised to 1; pages and total stay 0.
        return new SearchResult(list, Math.max(1, num(o, "page")), num(o, "pages"), num(o, "total"), r.status);
    }

    private static PublishResult publishResult(Resp r) throws IOException {
        if (r.status >= 500) throw new IOException("HTTP " + r.status);
        JsonObject o = r.json();
        Integer id = o.has("shortId") && !o.get("shortId").isJsonNull() ? o.get("shortId").getAsInt() : null;
        return new PublishResult(r.status, id, str(o, "title"), str(o, "author"), str(o, "error"), str(o, "message"));
    }

    /**
     * Shared by search, getPalette and generated, so all of them default absent fields the same
     * way.
     */
    private static PaletteSummary palette(JsonObject o) {
        return new PaletteSummary(num(o, "shortId"), str(o, "title"), strings(o, "blocks"), str(o, "author"),
                num(o, "likeCount"), bool(o, "liked"));
    }

    private static JsonArray array(List<String> items) {
        JsonArray a = new JsonArray();
        if (items != null) items.forEach(a::add);
        return a;
    }

    private static JsonArray arr(JsonObject o, String key) {
        // A key holding anything but an array counts as an empty array, so callers can loop
        // without checks.
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(o, key)) out.add(e.getAsString());
        return out;
    }

    private static String str(JsonObject o, String key) {
        // getAsString also accepts a JSON number and returns its text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        // Absent or JSON-null gives 0, which callers cannot tell from a real 0.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static double dbl(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0.0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static String enc(String s) {
        // URLEncoder writes spaces as '+', which paths do not read as a space; a literal '+' is
        // already %2B by then, so only spaces change: "dark oak" becomes "dark%20oak", "a+b"
        // becomes "a%2Bb".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
