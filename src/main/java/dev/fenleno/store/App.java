/*
 * An immutable catalog entry whose fields are all public and final. The ten-argument constructor
 * serves the built-in entries and fills in an empty icon URL and ota false. RemoteCatalog.parse
 * uses the full form with ota true.
 */
package dev.fenleno.store;

public final class App {
    /**
     * size is display text rather than a byte count, and remote entries append " / v" plus their
     * version.
     */
    public final String id, name, category, tagline, description, size, url, letter, iconUrl;
    public final boolean ota;
    /**
     * color is a 0xRRGGBB value.
     */
    public final int color;
    public final boolean editor;

    public App(String id, String name, String category, String tagline, String description, String size, String url, String letter, int color, boolean editor) {
        this(id, name, category, tagline, description, size, url, letter, color, editor, "", false);
    }
    public App(String id, String name, String category, String tagline, String description, String size, String url, String letter, int color, boolean editor, String iconUrl, boolean ota) {
        this.id = id; this.name = name; this.category = category; this.tagline = tagline;
        this.description = description; this.size = size; this.url = url; this.letter = letter;
        this.iconUrl = iconUrl; this.ota = ota; this.color = color; this.editor = editor;
    }
}
