// Stand-in data, not part of any host API: the rows of stubs/blocks.tsv, read by both the host and the web service stand-ins.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class BlockData {
    private BlockData() {}

    /** One vanilla block: id, colour 0xRRGGBB, texture name under block/, flags. */
    public record Row(String id, int rgb, String texture, Set<String> flags) {}

    /** Every row of /blocks.tsv on the classpath, in file order. */
    public static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        try (InputStream in = BlockData.class.getResourceAsStream("/blocks.tsv")) {
            if (in == null) throw new IllegalStateException("blocks.tsv is not on the classpath");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                Set<String> flags = f.length < 4 || f[3].equals("-") ? Set.of() : Set.of(f[3].split(","));
                rows.add(new Row(f[0], Integer.parseInt(f[1], 16), f[2], flags));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
