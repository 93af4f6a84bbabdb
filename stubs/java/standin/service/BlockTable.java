// Stands in for the Zalbeno palette web service's block data (stubs/blocks.tsv) and the colour maths behind generate, gradient and analyze.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import standin.BlockData;

/** Vanilla blocks with their colours in OKLab, and the searches over them. */
final class BlockTable {

    /** One block; {@code lab} is its colour in OKLab (L 0..1). */
    record Block(String id, int rgb, String texture, Set<String> flags, double[] lab) {
        double lightness() { return lab[0]; }
        double chroma() { return Math.hypot(lab[1], lab[2]); }
        /** Hue in degrees, or null for near-greys. */
        Double hue() {
            if (chroma() < 0.03) return null;
            double h = Math.toDegrees(Math.atan2(lab[2], lab[1]));
            return Math.round((h < 0 ? h + 360 : h) * 10) / 10.0;
        }
        /** A plain full block with an item: what generated palettes are made of. */
        boolean full() {
            return flags.isEmpty() || flags.equals(Set.of("falling"));
        }
    }

    final Map<String, Block> byId = new LinkedHashMap<>();

    BlockTable() {
        for (BlockData.Row row : BlockData.rows()) {
            byId.put(row.id(), new Block(row.id(), row.rgb(), row.texture(), row.flags(), lab(row.rgb())));
        }
    }

    Block get(String id) {
        return id == null ? null : byId.get(id.toLowerCase().replaceFirst("^minecraft:", ""));
    }

    /** sRGB 0xRRGGBB to OKLab. */
    static double[] lab(int rgb) {
        double r = lin(rgb >> 16 & 255), g = lin(rgb >> 8 & 255), b = lin(rgb & 255);
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        return new double[] {
            0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
            1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
            0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s};
    }

    private static double lin(int c) {
        double v = c / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    static double dist(double[] x, double[] y) {
        return Math.sqrt(sq(x[0] - y[0]) + sq(x[1] - y[1]) + sq(x[2] - y[2]));
    }

    private static double sq(double d) { return d * d; }

    private static double[] lch(double l, double c, double hRad) {
        return new double[] {l, c * Math.cos(hRad), c * Math.sin(hRad)};
    }

    /** The full block nearest {@code target} that is neither in {@code used} nor the same colour as one. */
    Block nearest(double[] target, Collection<Block> used) {
        Set<Integer> rgbs = new HashSet<>();
        for (Block u : used) rgbs.add(u.rgb());
        Block best = null;
        double bestD = Double.MAX_VALUE;
        for (Block b : byId.values()) {
            if (!b.full() || used.contains(b) || rgbs.contains(b.rgb())) continue;
            double d = dist(target, b.lab());
            if (d < bestD) { bestD = d; best = b; }
        }
        return best;
    }

    /** Up to {@code k} ids near {@code target}, leaving out {@code exclude}. */
    List<String> suggest(double[] target, Collection<Block> exclude, int k) {
        List<Block> used = new ArrayList<>(exclude);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < k; i++) {
            Block b = nearest(target, used);
            if (b == null) break;
            used.add(b);
            out.add(b.id());
        }
        return out;
    }

    /**
     * {@code count} distinct blocks around {@code base}, spread from dark to light, sorted by
     * lightness. {@code keep} (may be null) is always one of them.
     */
    List<Block> ramp(double[] base, Block keep, int count, Random rnd) {
        double l0 = base[0], c0 = Math.hypot(base[1], base[2]), h0 = Math.atan2(base[2], base[1]);
        double lo = Math.clamp(l0 - 0.3, 0.2, 0.6), hi = Math.clamp(l0 + 0.3, 0.55, 0.95);
        List<double[]> targets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double l = lo + (hi - lo) * i / Math.max(1, count - 1) + (rnd.nextDouble() - 0.5) * 0.04;
            double c = c0 * Math.max(0.35, 1 - Math.abs(l - l0) * 1.2);
            targets.add(lch(l, c, h0 + (rnd.nextDouble() - 0.5) * 0.3));
        }
        // The targets closest to the base colour pick first, so they get the most faithful blocks.
        targets.sort(Comparator.comparingDouble(t -> Math.abs(t[0] - l0)));
        List<Block> chosen = new ArrayList<>();
        if (keep != null) {
            chosen.add(keep);
            targets.remove(targets.stream().min(Comparator.comparingDouble(
                    t -> Math.abs(t[0] - keep.lightness()))).orElseThrow());
        }
        for (double[] t : targets) {
            Block b = nearest(t, chosen);
            if (b != null) chosen.add(b);
        }
        chosen.sort(Comparator.comparingDouble(Block::lightness));
        return chosen;
    }

    /** From {@code from} to {@code to} in {@code count} steps: the nearest distinct block at each. */
    List<Block> gradient(Block from, Block to, int count) {
        List<Block> chosen = new ArrayList<>(List.of(from, to));
        List<Block> mids = new ArrayList<>();
        for (int i = 1; i < count - 1; i++) {
            double t = i / (double) (count - 1);
            double[] target = new double[3];
            for (int k = 0; k < 3; k++) target[k] = from.lab()[k] + (to.lab()[k] - from.lab()[k]) * t;
            Block b = nearest(target, chosen);
            if (b == null) break;
            chosen.add(b);
            mids.add(b);
        }
        List<Block> out = new ArrayList<>();
        out.add(from);
        out.addAll(mids);
        out.add(to);
        return out;
    }

    /** Colour analysis of a block list, or null when fewer than two of them are known. */
    JsonObject analyze(List<String> ids) {
        LinkedHashSet<Block> known = new LinkedHashSet<>();
        List<String> unknown = new ArrayList<>();
        for (String id : ids) {
            Block b = get(id);
            if (b != null) known.add(b);
            else if (!unknown.contains(id)) unknown.add(id);
        }
        if (known.size() < 2) return null;
        List<Block> ramp = new ArrayList<>(known);
        ramp.sort(Comparator.comparingDouble(Block::lightness));
        Block dark = ramp.get(0), light = ramp.get(ramp.size() - 1);
        List<Double> chromas = ramp.stream().map(Block::chroma).sorted().toList();
        double median = chromas.get(chromas.size() / 2);

        JsonArray rampJson = new JsonArray();
        for (Block b : ramp) {
            JsonObject o = new JsonObject();
            o.addProperty("id", b.id());
            o.addProperty("texture", b.texture());
            o.addProperty("lightness", round(b.lightness()));
            o.addProperty("hue", b.hue());
            o.addProperty("chroma", round(b.chroma()));
            JsonArray roles = new JsonArray();
            if (b == dark) roles.add("darkest");
            if (b == light) roles.add("lightest");
            if (b.chroma() >= 0.09 && b.chroma() >= 2 * median) roles.add("accent");
            o.add("roles", roles);
            rampJson.add(o);
        }

        JsonArray findings = new JsonArray();
        double range = light.lightness() - dark.lightness();
        List<String> fix = new ArrayList<>();
        if (dark.lightness() > 0.35) {
            fix.addAll(suggest(lch(Math.max(0.2, dark.lightness() - 0.3), dark.chroma(), hueRad(dark)), known, 2));
        }
        if (light.lightness() < 0.75) {
            fix.addAll(suggest(lch(Math.min(0.93, light.lightness() + 0.3), light.chroma() * 0.6, hueRad(light)), known, 2));
        }
        String span = "Lightness runs from " + pct(dark.lightness()) + " to " + pct(light.lightness()) + ".";
        if (range >= 0.5) finding(findings, "good", "Strong value range", span, List.of());
        else if (range >= 0.3) finding(findings, "warn", "Limited value range", span + " Add a darker or lighter block.", fix);
        else finding(findings, "bad", "Low contrast", span + " The blocks blur together from a distance.", fix);

        double gap = 0;
        int at = 0;
        List<String> twins = new ArrayList<>();
        for (int i = 1; i < ramp.size(); i++) {
            Block a = ramp.get(i - 1), b = ramp.get(i);
            if (dist(a.lab(), b.lab()) < 0.04) twins.add(name(a) + " / " + name(b));
            double d = b.lightness() - a.lightness();
            if (d > gap) { gap = d; at = i; }
        }
        if (!twins.isEmpty()) {
            finding(findings, "warn", "Near-identical blocks", String.join(", ", twins.subList(0, Math.min(3, twins.size())))
                    + (twins.size() > 3 ? " and more" : "") + " are hard to tell apart; swap one of each for another shade.", List.of());
        }
        if (gap > 0.3 && ramp.size() >= 2) {
            Block a = ramp.get(at - 1), b = ramp.get(at);
            double[] mid = new double[3];
            for (int k = 0; k < 3; k++) mid[k] = (a.lab()[k] + b.lab()[k]) / 2;
            finding(findings, "warn", "Big jump in lightness",
                    "Nothing bridges " + name(a) + " and " + name(b) + ".", suggest(mid, known, 2));
        }

        List<Double> hues = new ArrayList<>();
        double x = 0, y = 0, sumC = 0;
        for (Block b : ramp) {
            if (b.hue() == null) continue;
            hues.add(b.hue());
            x += b.lab()[1];
            y += b.lab()[2];
            sumC += b.chroma();
        }
        int families = families(hues);
        if (hues.isEmpty()) {
            finding(findings, "good", "Neutral palette", "Greys and near-greys go with anything.", List.of());
        } else if (families <= 1) {
            finding(findings, "good", "Harmonious hues", "The colours share one hue family.", List.of());
        } else if (families == 2) {
            finding(findings, "good", "Two hue families", "A main colour with a contrasting accent.", List.of());
        } else {
            List<String> neutral = suggest(lch((dark.lightness() + light.lightness()) / 2, 0, 0), known, 2);
            finding(findings, "warn", "Competing hues",
                    families + " separate hue families fight for attention; let neutrals carry more of it.", neutral);
        }

        String temp;
        if (hues.isEmpty()) temp = "Neutral";
        else if (Math.hypot(x, y) < 0.3 * sumC) temp = "Mixed";
        else {
            double h = Math.toDegrees(Math.atan2(y, x));
            if (h < 0) h += 360;
            temp = h < 110 || h >= 330 ? "Warm" : h >= 150 && h < 300 ? "Cool" : "Balanced";
        }
        String contrast = range >= 0.5 ? "high" : range >= 0.3 ? "medium" : "low";

        JsonObject out = new JsonObject();
        out.addProperty("count", known.size());
        out.add("ramp", rampJson);
        out.addProperty("label", temp + ", " + contrast + " contrast");
        JsonArray unk = new JsonArray();
        unknown.forEach(unk::add);
        out.add("unknown", unk);
        out.add("findings", findings);
        return out;
    }

    /** Hue groups: sorted hues split wherever the circular gap exceeds 45 degrees. */
    private static int families(List<Double> hues) {
        if (hues.size() < 2) return hues.size();
        List<Double> h = new ArrayList<>(hues);
        h.sort(null);
        int gaps = 0;
        for (int i = 0; i < h.size(); i++) {
            double next = i + 1 < h.size() ? h.get(i + 1) : h.get(0) + 360;
            if (next - h.get(i) > 45) gaps++;
        }
        return Math.max(1, gaps);
    }

    private static double hueRad(Block b) {
        return Math.atan2(b.lab()[2], b.lab()[1]);
    }

    private static void finding(JsonArray out, String level, String title, String detail, List<String> suggest) {
        JsonObject f = new JsonObject();
        f.addProperty("level", level);
        f.addProperty("title", title);
        f.addProperty("detail", detail);
        JsonArray s = new JsonArray();
        suggest.forEach(s::add);
        f.add("suggest", s);
        out.add(f);
    }

    private static String name(Block b) { return b.id().replace('_', ' '); }

    private static String pct(double l) { return Math.round(l * 100) + "%"; }

    private static double round(double v) { return Math.round(v * 1000) / 1000.0; }
}
