/*
 * Drives Orbit's built-in catalog with no bridge to reach. Each test starts it offline, presses
 * keys or soft keys on the store canvas, and reads the listed ids or private fields such as detail
 * and status to see the result. LEFT and RIGHT move between sections, '#' opens search, FIRE opens
 * an app's page, and '*' on a page saves it to the record store. The last test also starts a
 * second suite against a loopback bridge, to compare how a catalog app is handed on.
 */
package dev.fenleno.store;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class StoreCanvasTest {
    /**
     * The six built-in apps, in the order the first section lists them.
     */
    private static final List<String> ALL = asList("whatsapp", "opera", "maps", "music", "games", "tools");

    private static StoreCanvas store(StoreMIDlet midlet) {
        return (StoreCanvas) Phone.current(midlet);
    }

    @Test
    public void sectionsListEditorPicksAndSavedApps() throws Exception {
        StoreCanvas store = store(Phone.startOffline());
        assertEquals(ALL, Phone.listed(store));
        // The next section to the right lists four of the six.
        Phone.action(store, Canvas.RIGHT);
        assertEquals(asList("whatsapp", "opera", "music", "games"), Phone.listed(store));
        // FIRE opens whatsapp's page and '*' saves it. After '0', two LEFT presses reach a section
        // that holds only the saved app.
        Phone.action(store, Canvas.FIRE);
        store.keyPressed('*');
        store.keyPressed('0');
        Phone.action(store, Canvas.LEFT);
        Phone.action(store, Canvas.LEFT);
        assertEquals(asList("whatsapp"), Phone.listed(store));
    }

    @Test
    public void starInExploreMovesToTheNextCategory() throws Exception {
        StoreCanvas store = store(Phone.startOffline());
        // Two presses to the right reach the section where '*' steps through categories, and each
        // category here holds one app.
        Phone.action(store, Canvas.RIGHT);
        Phone.action(store, Canvas.RIGHT);
        store.keyPressed('*');
        assertEquals(asList("whatsapp"), Phone.listed(store));
        store.keyPressed('*');
        assertEquals(asList("opera"), Phone.listed(store));
    }

    /**
     * Opens search with '#', types the query into the titled TextBox, ends it with the given soft
     * key and waits for the store to return.
     */
    private static void search(StoreMIDlet midlet, String query, String key) throws Exception {
        store(midlet).keyPressed('#');
        Phone.await("the search box", () -> Phone.current(midlet) instanceof TextBox);
        TextBox box = (TextBox) Phone.current(midlet);
        assertEquals("Find your next favourite", box.getTitle());
        box.setString(query);
        Phone.command(midlet, key);
        Phone.await("the store", () -> Phone.current(midlet) instanceof StoreCanvas);
    }

    @Test
    public void searchFiltersByNameCategoryAndTagline() throws Exception {
        StoreMIDlet midlet = Phone.startOffline();
        StoreCanvas store = store(midlet);
        // Matching ignores case, so OPERA finds opera.
        search(midlet, "OPERA", "Search");
        assertEquals(asList("opera"), Phone.listed(store));
        search(midlet, "travel", "Search");
        assertEquals(asList("maps"), Phone.listed(store));
        search(midlet, "shuffle", "Search");
        assertEquals(asList("music"), Phone.listed(store));
        // Cancel leaves the previous filter in place.
        search(midlet, "nothing like it", "Cancel");
        assertEquals(asList("music"), Phone.listed(store));
        // An empty query lists all six again.
        search(midlet, "", "Search");
        assertEquals(ALL, Phone.listed(store));
    }

    @Test
    public void fireOpensTheSelectedAppsPageAndBackReturns() throws Exception {
        StoreMIDlet midlet = Phone.startOffline();
        StoreCanvas store = store(midlet);
        // DOWN selects the second app, opera, and FIRE opens its page, which is held in detail
        // until Back clears it.
        Phone.action(store, Canvas.DOWN);
        Phone.action(store, Canvas.FIRE);
        assertEquals("opera", ((App) Phone.field(store, "detail")).id);
        Phone.command(midlet, "Back");
        assertNull(Phone.field(store, "detail"));
    }

    @Test
    public void saveOnAPageKeepsTheAppInTheRecordStore() throws Exception {
        StoreCanvas store = store(Phone.startOffline());
        Phone.action(store, Canvas.DOWN);
        Phone.action(store, Canvas.DOWN);
        Phone.action(store, Canvas.FIRE);
        // '*' on a page toggles the saved state. A fresh Library reads the record store, so it
        // sees what the canvas wrote.
        store.keyPressed('*');
        assertTrue(new Library().contains("maps"));
        store.keyPressed('*');
        assertFalse(new Library().contains("maps"));
    }

    private static String alert(StoreMIDlet midlet) throws Exception {
        Phone.await("an alert", () -> Phone.current(midlet) instanceof Alert);
        return Phone.current(midlet).getTitle();
    }

    @Test
    public void getInstallsOpensTheProjectPageOrAnswersPreviewOnly() throws Exception {
        List<String> handedOn = new CopyOnWriteArrayList<>();
        // Keeps whatever follows "URL: " in each message the emulator reports, which is how
        // handing a link to the platform shows up here. The list accepts additions while await
        // reads it.
        Message.addListener((level, title, text, thrown) -> handedOn.add(text.substring(text.indexOf("URL: ") + 5)));
        StoreMIDlet midlet = Phone.startOffline();
        StoreCanvas store = store(midlet);
        // The first FIRE opens whatsapp's page and the second asks to get it, which for this app
        // offers its project page.
        Phone.action(store, Canvas.FIRE);
        Phone.action(store, Canvas.FIRE);
        assertEquals("Open project page?", alert(midlet));
        Phone.command(midlet, "Open page");
        Phone.await("the project page", () -> handedOn.contains("https://j2me.maker.example"));

        store.keyPressed('0');
        Phone.action(store, Canvas.DOWN);
        Phone.action(store, Canvas.FIRE);
        Phone.action(store, Canvas.FIRE);
        // The second built-in app only answers that it is a preview.
        assertEquals("Coming to the catalogue", alert(midlet));

        Map<String, byte[]> bridge = new HashMap<>();
        String url = Phone.serve(bridge);
        bridge.put(Phone.CATALOG, ("ORBIT/1\n" + Phone.app("notes", "Tools", 0x123456, "")).getBytes("UTF-8"));
        StoreMIDlet installer = Phone.start(url);
        StoreCanvas catalog = store(installer);
        Phone.await("the bridge's app", () -> Phone.listed(catalog).equals(asList("notes")));
        Phone.action(catalog, Canvas.FIRE);
        // A catalog app's jad link is handed on at once, and status goes back to empty afterwards.
        Phone.action(catalog, Canvas.FIRE);
        Phone.await("the install", () -> handedOn.contains("http://localhost/notes.jad"));
        Phone.await("the status to clear", () -> "".equals(Phone.field(catalog, "status")));
    }
}
