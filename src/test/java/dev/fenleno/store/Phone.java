package dev.fenleno.store;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** Starts Orbit as MicroEmulator's headless phone runs it, presses its keys and reads what it shows. */
final class Phone {
    /**
     * Path and query the bridge is asked for; serve matches the whole request URI, so a catalog
     * body must be put under exactly this key.
     */
    static final String CATALOG = "/catalog?format=tsv";

    private Phone() {
    }

    /** Starts the suite with a JAD that points it at this bridge, and waits for its first screen. */
    static StoreMIDlet start(String bridge) throws Exception {
        File jad = File.createTempFile("orbit", ".jad");
        jad.deleteOnExit();
        try (Writer out = new FileWriter(jad)) {
            // MIDlet-Version is what the About screen shows; Orbit-Bridge-URL is where Orbit
            // fetches its catalog.
            out.write("MIDlet-Name: Orbit\nMIDlet-Version: 4.5.6\nMIDlet-Vendor: Orbit\n"
                    + "MIDlet-1: Orbit,,dev.fenleno.store.StoreMIDlet\nOrbit-Bridge-URL: " + bridge + "\n");
        }
        // The system class loader makes StoreMIDlet the test's own class, so the cast below and
        // the reflective reads work.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system",
                "dev.fenleno.store.StoreMIDlet", "--propertiesjad", jad.getPath()});
        StoreMIDlet midlet = (StoreMIDlet) MIDletBridge.getCurrentMIDlet();
        await("the first screen", () -> current(midlet) != null);
        return midlet;
    }

    /** Starts Orbit with no bridge to reach, and dismisses the "Catalog unavailable" alert. */
    static StoreMIDlet startOffline() throws Exception {
        // Nothing is expected to listen on port 1, so the first refresh fails and raises the
        // alert.
        StoreMIDlet midlet = start("http://localhost:1");
        await("Catalog unavailable", () -> current(midlet) instanceof Alert);
        command(midlet, "OK");
        await("the store", () -> current(midlet) instanceof StoreCanvas);
        return midlet;
    }

    static Displayable current(StoreMIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // 200 polls of 50 ms give about 10 seconds; the check after the loop catches a condition
        // met during the last sleep.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        if (!done.getAsBoolean()) throw new AssertionError("Timed out waiting for " + what);
    }

    static void action(StoreCanvas canvas, int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void tap(StoreCanvas canvas, int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /** Taps the header's refresh icon. */
    static void refresh(StoreCanvas store) {
        // On a 240-pixel-wide screen this taps x = 179, y = 24; the About icon sits 35 pixels
        // further right.
        tap(store, store.getWidth() - 112 + 35 + 16, 24);
    }

    /** Presses the soft key that the current screen labels so, as the phone's own keys do. */
    static void command(StoreMIDlet midlet, String label) throws Exception {
        Displayable screen = current(midlet);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(screen))
            if (((Command) command).getLabel().equals(label)) {
                // Goes through the display's command dispatch, so the screen's listener sees a
                // soft-key press; the first matching label wins.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) command, screen);
                return;
            }
        throw new AssertionError("No " + label + " on " + screen);
    }

    /** A private field, for what Orbit keeps but shows only as pixels. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The ids of the apps that the store lists, top to bottom. */
    static List<String> listed(StoreCanvas store) {
        List<String> ids = new ArrayList<>();
        for (Object app : (Vector) field(store, "visible")) ids.add(((App) app).id);
        return ids;
    }

    /** A catalog line in the bridge's format. */
    static String app(String id, String category, int color, String iconUrl) {
        // Twelve tab-separated fields; the colour goes out as unpadded hex, so 0x0000ff is written
        // as ff.
        return id + "\tThe " + id + "\t" + category + "\tA tagline\tA description\t12 KB\thttp://localhost/" + id
                + ".jad\t" + id.charAt(0) + "\t" + Integer.toHexString(color) + "\t1\t" + iconUrl + "\t1.0\n";
    }

    /** A loopback bridge that answers each request with its body, or 404 where there is none. */
    static String serve(Map<String, byte[]> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().toString());
            // -1 sends no body; an empty body would give length 0, which HttpServer takes as
            // chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }
}
