package com.zalbeno;

/**
 * Where the Zalbeno site and its API live. System properties {@code zalbeno.site} and
 * {@code zalbeno.api} override the defaults; neither ends in a slash.
 */
public final class ZalbenoConfig {

    private ZalbenoConfig() {}

    private static final String DEFAULT_SITE = "https://colortool.example";

    /** The site's base address (palette pages, linking, downloads). */
    public static String siteBase() {
        return trim(System.getProperty("zalbeno.site", DEFAULT_SITE));
    }

    /** The API's base address, by default the site's {@code /api}. */
    public static String apiBase() {
        String api = System.getProperty("zalbeno.api");
        return api != null ? trim(api) : siteBase() + "/api";
    }

    private static String trim(String url) {
        String s = url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
