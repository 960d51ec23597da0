/*
 * A built-in list of entries and the filter used to select from them by search text, category and
 * editor flag.
 */
package dev.fenleno.store;

public final class Catalog {
    /**
     * An empty url marks a discovery or preview entry with nothing to download.
     */
    public static final App[] APPS = new App[] {
        new App("whatsapp", "WhatsApp J2ME", "Social", "Old phone. New conversations.",
            "A modern community client for classic phones. Link your account through the companion bridge and keep conversations close. Independent project; not affiliated with Meta. Requires MIDP 2.0, CLDC 1.1 and an internet connection. The project page provides public and self-hosted builds.",
            "Build varies", "https://j2me.maker.example", "W", 0x358953, true),
        new App("opera", "Opera Mini", "Internet", "The web, pocket-sized.",
            "The browser that made the mobile web feel possible. An essential chapter in the Java phone story. This is a discovery entry: a verified compatible download is not bundled with this store.",
            "Classic pick", "", "O", 0xbe4148, true),
        new App("maps", "Mobile maps", "Travel", "Take the scenic route.",
            "Remember exploring a new city from a tiny screen? Our travel collection celebrates lightweight mapping tools. A compatible, verified release has not been added yet.",
            "Collection preview", "", "+", 0x427eb0, false),
        new App("music", "Pocket music", "Music", "Your entire world on shuffle.",
            "A collection for local music players, playlists and the soundtrack to your commute. Verified Java ME releases will appear here as the catalogue grows.",
            "Collection preview", "", "M", 0x8963a4, true),
        new App("games", "Arcade essentials", "Games", "One more round. Always.",
            "Small screens. Unforgettable high scores. A home for keypad-friendly arcade games. This collection is awaiting verified, redistributable releases.",
            "Collection preview", "", "G", 0xc38230, true),
        new App("tools", "Everyday tools", "Tools", "Little apps. Big difference.",
            "Notes, timers and useful little companions that respect your phone's memory. This collection is awaiting verified Java ME releases.",
            "Collection preview", "", "T", 0x4b9192, false)
    };

        /**
         * The query is lowercased and trimmed, and an empty query matches every entry because
         * indexOf("") is 0. Name, category and tagline are searched, but not the description. For
         * example, " Map" matches "Mobile maps". The category must equal "All" or match exactly,
         * including case.
         */
        public static boolean matches(App app, String query, String category, boolean editorsOnly) {
            String q = query.toLowerCase().trim();
            return (!editorsOnly || app.editor) && (category.equals("All") || app.category.equals(category)) &&
                (app.name + " " + app.category + " " + app.tagline).toLowerCase().indexOf(q) >= 0;
        }
}
