/*
 * Checks that Orbit loads its catalog from a loopback HTTP bridge, draws the icons it fetches, and
 * refuses bad catalogs and bad bridge addresses while keeping its current list. Each test starts a
 * server over the bridge map with Phone.serve, fills the map with tab-separated lines built by
 * Phone.app behind an "ORBIT/1" header, and starts the suite pointed at that server. It then polls
 * the listed ids or the painted screen until they settle. The server looks up its body on every
 * request, so a test changes what a refresh returns just by replacing the map entry.
 */
package dev.fenleno.store;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RemoteCatalogTest {
    /**
     * Maps a request path to its response body. JUnit makes a new instance for each test, so each
     * test starts with an empty map.
     */
    private final Map<String, byte[]> bridge = new HashMap<>();

    /**
     * Waits until the store lists exactly these ids in this order, because the catalog arrives
     * some time after the first screen.
     */
    private StoreCanvas store(StoreMIDlet midlet, String... ids) throws Exception {
        StoreCanvas store = (StoreCanvas) Phone.current(midlet);
        Phone.await("the bridge's apps", () -> Phone.listed(store).equals(asList(ids)));
        return store;
    }

    @Test
    public void theStoreListsTheBridgeCatalogInItsOrder() throws Exception {
        String url = Phone.serve(bridge);
        // The second id goes out percent-encoded and must be listed as the decoded "café", after
        // zeta, in the order the bridge sends them.
        bridge.put(Phone.CATALOG, ("ORBIT/1\n" + Phone.app("zeta", "Games", 0x112233, "")
                + Phone.app("caf%C3%A9", "Social", 0x445566, "")).getBytes("UTF-8"));
        store(Phone.start(url), "zeta", "caf\u00e9");
    }

    @Test
    public void refreshShowsTheBridgeCatalogAgain() throws Exception {
        String url = Phone.serve(bridge);
        bridge.put(Phone.CATALOG, ("ORBIT/1\n" + Phone.app("one", "Tools", 0x123456, "")).getBytes("UTF-8"));
        StoreCanvas store = store(Phone.start(url), "one");
        // This body is swapped in after the first load, so only a refresh can show it.
        bridge.put(Phone.CATALOG, ("ORBIT/1\n" + Phone.app("two", "Tools", 0x123456, "")
                + Phone.app("three", "Music", 0x123456, "")).getBytes("UTF-8"));
        Phone.refresh(store);
        Phone.await("the new catalog", () -> Phone.listed(store).equals(asList("two", "three")));
    }

    private static byte[] png(int size, int color) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Counts pixels of exactly this RGB, masking off the alpha byte that getRGB returns.
     */
    private static int pixels(Image screen, int color) {
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int count = 0;
        for (int pixel : rgb) if ((pixel & 0xffffff) == color) count++;
        return count;
    }

    @Test
    public void iconsAreFetchedAndDrawnAt40AndOversizedOnesRefused() throws Exception {
        String url = Phone.serve(bridge);
        // The two icons differ by one pixel in side, so 56 is accepted and 57 refused.
        bridge.put("/big.png", png(57, 0x0000ff));
        bridge.put("/small.png", png(56, 0x00ff00));
        bridge.put(Phone.CATALOG, ("ORBIT/1\n" + Phone.app("big", "Tools", 0xff0000, url + "/big.png")
                + Phone.app("small", "Tools", 0x808080, url + "/small.png")).getBytes("UTF-8"));
        StoreCanvas store = store(Phone.start(url), "big", "small");
        Image screen = Image.createImage(store.getWidth(), store.getHeight());
        // The icons are asked for as their rows are painted, and fetched one after the other.
        Phone.await("the small icon", () -> {
            // Repaints on every poll, because painting a row is what asks for its icon.
            store.paint(screen.getGraphics());
            return pixels(screen, 0x00ff00) > 0;
        });
        // The 56-pixel icon is drawn at 40 by 40, so exactly 1600 green pixels show.
        assertEquals(40 * 40, pixels(screen, 0x00ff00));
        assertEquals(0, pixels(screen, 0x0000ff));
        // The refused icon leaves the app on its own tile color, 0xff0000.
        assertTrue("the big app keeps its tile", pixels(screen, 0xff0000) > 0);
    }

    /**
     * Waits for the refusal alert, checks its title and returns its message, whose ending carries
     * the reason.
     */
    private static String refusal(StoreMIDlet midlet) throws Exception {
        Phone.await("Catalog unavailable", () -> Phone.current(midlet) instanceof Alert);
        Alert alert = (Alert) Phone.current(midlet);
        assertEquals("Catalog unavailable", alert.getTitle());
        return alert.getString();
    }

    @Test
    public void aBadCatalogIsRefusedWithItsReasonAndTheListKept() throws Exception {
        String url = Phone.serve(bridge), app = Phone.app("kept", "Tools", 0x123456, ""), many = "";
        // i runs from 0 to 100 inclusive, which makes 101 apps, one more than the limit the
        // message names.
        for (int i = 0; i <= 100; i++) many += Phone.app("app" + i, "Tools", 0x123456, "");
        bridge.put(Phone.CATALOG, ("ORBIT/1\n" + app).getBytes("UTF-8"));
        StoreMIDlet midlet = Phone.start(url);
        StoreCanvas store = store(midlet, "kept");
        // Each pair is a body to serve and the end of the message it must produce. The bodies are:
        // a newer header, an entry with too few fields, an entry whose id is empty, a jad link
        // that is not http, a repeated entry, too many apps, 409601 NUL characters that encode to
        // as many bytes, and no body at all, which the server answers with 404.
        String[][] cases = {
            {"ORBIT/2\n" + app, "Unsupported catalog format."},
            {"ORBIT/1\nkept\tThe kept\tTools\n", "Invalid catalog entry."},
            {"ORBIT/1\n" + app.substring("kept".length()), "Invalid catalog entry."},
            {"ORBIT/1\n" + app.replace("http://", "ftp://"), "Invalid catalog entry."},
            {"ORBIT/1\n" + app + app, "Duplicate app ID."},
            {"ORBIT/1\n" + many, "Catalog exceeds 100 apps."},
            {new String(new char[409601]), "Server response is too large."},
            {null, "Server returned HTTP 404"},
        };
        for (String[] bad : cases) {
            if (bad[0] == null) bridge.remove(Phone.CATALOG);
            else bridge.put(Phone.CATALOG, bad[0].getBytes("UTF-8"));
            // After each refusal the store must come back with the last good list, so every case
            // runs against the same kept catalog.
            Phone.refresh(store);
            assertTrue(bad[1], refusal(midlet).endsWith(bad[1]));
            Phone.command(midlet, "OK");
            Phone.await("the store", () -> Phone.current(midlet) == store);
            assertEquals(asList("kept"), Phone.listed(store));
        }
    }

    /**
     * Fails unless bridgeUrl throws with a message that starts with this reason.
     */
    private static void refused(String address, String reason) {
        try {
            RemoteCatalog.bridgeUrl(address);
            fail(address);
        } catch (Exception e) {
            assertTrue(address, e.getMessage().startsWith(reason));
        }
    }

    @Test
    public void theBridgeAddressMustBeAnHttpOriginOrBridge() throws Exception {
        // Spaces around the address and a trailing slash are dropped.
        assertEquals("http://localhost:8765", RemoteCatalog.bridgeUrl(" http://localhost:8765/ "));
        assertEquals("https://orbit.test/bridge", RemoteCatalog.bridgeUrl("https://orbit.test/bridge/"));
        // origin keeps the scheme and host and drops the bridge path.
        assertEquals("https://orbit.test", RemoteCatalog.origin("https://orbit.test/bridge"));
        // A path other than the bridge, a user part or a query is each refused.
        for (String address : new String[] {"http://orbit.test/apps", "http://me@orbit.test", "http://orbit.test?x"})
            refused(address, "Use the server origin or bridge address");
        refused("ftp://orbit.test", "Use an http:// or https:// server address.");
        // A JAD bridge address with no scheme is refused at startup, with the same alert the
        // catalog refusals use.
        assertTrue(refusal(Phone.start("orbit.test")).endsWith("Use an http:// or https:// server address."));
    }
}
