/*
 * Runs a phone app-store front end: a canvas shows the catalog while background threads load the
 * catalog, fetch icons and hand download links to the platform. The MIDlet's own monitor guards
 * the shared flags and queues, and each result goes back to the canvas through callSerially on the
 * UI thread. A generation counter, raised on every reload, lets late icon results from an earlier
 * catalog be dropped. One refresh, one icon worker and one launch run at a time.
 */
package dev.fenleno.store;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class StoreMIDlet extends MIDlet implements CommandListener {
    private StoreCanvas canvas;
    private TextBox search;
    /**
     * Apps waiting for an icon fetch, served in FIFO order by the single worker thread.
     */
    private final Vector iconQueue = new Vector();
    /**
     * Apps already requested since the last reload, so each icon is fetched once unless forgetIcon
     * clears it.
     */
    private final Vector attemptedIcons = new Vector();
    private boolean loading, iconWorker, launching;
    /**
     * Raised by each reload; the icon worker records it at dequeue time to detect stale results.
     */
    private int generation;
    private final Command find = new Command("Search", Command.OK, 1);
    private final Command cancel = new Command("Cancel", Command.BACK, 2);

    public void startApp() {
        // Only the first start builds the canvas and loads the catalog; a resume after pauseApp
        // just shows the canvas again.
        boolean first = canvas == null;
        if (first) {
            canvas = new StoreCanvas(this);
        }
        showStore();
        if (first) reload();
    }

    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}

    void showStore() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    void search(String query) {
        search = new TextBox("Find your next favourite", query, 60, TextField.ANY);
        search.addCommand(find);
        search.addCommand(cancel);
        search.setCommandListener(this);
        Display.getDisplay(this).setCurrent(search);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Cancel skips this and returns to the store with the query unchanged.
        if (command == find) canvas.setQuery(search.getString());
        showStore();
    }

    synchronized void reload() {
        // A refresh requested while one is running is ignored.
        if (loading) return;
        loading = true;
        generation++;
        // Pending and attempted icons belong to the old catalog, so both lists are cleared before
        // the new one arrives.
        iconQueue.removeAllElements();
        attemptedIcons.removeAllElements();
        canvas.setStatus("Refreshing...");
        // An application property, when present, overrides the built-in bridge URL.
        final String bridge = getAppProperty("Orbit-Bridge-URL");
        new Thread(new Runnable() { public void run() {
            try {
                final App[] apps = RemoteCatalog.load(bridge == null ? StoreConfig.BRIDGE_URL : bridge);
                Display.getDisplay(StoreMIDlet.this).callSerially(new Runnable() { public void run() {
                    canvas.setCatalog(apps); loading = false; }});
            } catch (Exception e) {
                Display.getDisplay(StoreMIDlet.this).callSerially(new Runnable() { public void run() {
                    loading = false; canvas.setStatus("");
                    // setCatalog is not called on failure, so the canvas keeps its previous list.
                    message("Catalog unavailable", "Your current list has been kept. Check your internet connection and try Refresh catalog again. " + e.getMessage());
                }});
            }
        }}).start();
    }

    /**
     * Lets the canvas ask for an icon again after the icon has been requested once.
     */
    synchronized void forgetIcon(App app) { attemptedIcons.removeElement(app); }

    synchronized void requestIcon(App candidate) {
        // Requests are dropped during a refresh or when eight are queued; a dropped app is not
        // marked attempted, so a later call can queue it.
        if (loading || attemptedIcons.contains(candidate) || iconQueue.size() >= 8) return;
        attemptedIcons.addElement(candidate); iconQueue.addElement(candidate);
        // A worker already running will pick up the new entry.
        if (iconWorker) return;
        iconWorker = true;
        new Thread(new Runnable() { public void run() {
            while (true) {
                App app; int requestGeneration;
                synchronized (StoreMIDlet.this) {
                    // The empty check and the flag reset share requestIcon's lock, so a new
                    // request either sees the worker still running or starts a fresh one.
                    if (iconQueue.size() == 0) { iconWorker = false; return; }
                    app = (App) iconQueue.elementAt(0); iconQueue.removeElementAt(0); requestGeneration = generation;
                }
                try {
                    final Image image = RemoteCatalog.icon(app.iconUrl);
                    // Icons fetched for an earlier catalog load are dropped.
                    Display.getDisplay(StoreMIDlet.this).callSerially(new Runnable() { public void run() {
                        // If reload ran during the fetch, the generations differ and the image is
                        // discarded.
                        if (requestGeneration == generation) canvas.setIcon(app, image); }});
                } catch (Exception ignored) {}
            }
        }}).start();
    }

    void about() {
        String version = getAppProperty("MIDlet-Version");
        // A missing version property is shown as an empty string.
        Display.getDisplay(this).setCurrent(new AboutCanvas(this, version == null ? "" : version));
    }

    void message(String title, String body) {
        Alert alert = new Alert(title, body, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // After the alert is dismissed the display returns to the store canvas.
        Display.getDisplay(this).setCurrent(alert, canvas);
    }

    void open(final App app) {
        // An empty URL marks an editorial preview with nothing to open.
        if (app.url.length() == 0) {
            message("Coming to the catalogue", "This is an editorial preview. A verified download has not been added yet.");
            return;
        }
        // OTA installs go straight to launch without the browser confirmation.
        if (app.ota) { launch(app); return; }
        Alert alert = new Alert("Open project page?", "Your browser will open the official project page. Choose a build compatible with your phone. Data charges may apply.", null, AlertType.CONFIRMATION);
        final Command proceed = new Command("Open page", Command.OK, 1), abort = new Command("Cancel", Command.CANCEL, 2);
        alert.addCommand(proceed); alert.addCommand(abort); alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new CommandListener() { public void commandAction(Command command, Displayable displayable) {
            showStore(); if (command == proceed) launch(app);
        }});
        Display.getDisplay(this).setCurrent(alert);
    }

    private synchronized void launch(final App app) {
        // A second launch is ignored until the first one fails and clears the flag.
        if (launching) return; launching = true;
        if (canvas != null) canvas.setStatus(app.ota ? "Starting install..." : "Opening page...");
        new Thread(new Runnable() { public void run() {
            try {
                // MIDP's platformRequest returns true when the MIDlet must exit before the request
                // can proceed, so the app exits; otherwise the flag and status are reset.
                if (platformRequest(app.url)) notifyDestroyed();
                else Display.getDisplay(StoreMIDlet.this).callSerially(new Runnable() { public void run() {
                    synchronized (StoreMIDlet.this) { launching = false; }
                    if (canvas != null) canvas.setStatus("");
                }});
            } catch (Exception e) {
                Display.getDisplay(StoreMIDlet.this).callSerially(new Runnable() { public void run() {
                    synchronized (StoreMIDlet.this) { launching = false; }
                    if (canvas != null) canvas.setStatus("");
                    message(app.ota ? "Could not start installation" : "Could not open page", "Check your connection and try again. " + e.getMessage());
                }});
            }
        }}).start();
    }

    void exit() { notifyDestroyed(); }
}
