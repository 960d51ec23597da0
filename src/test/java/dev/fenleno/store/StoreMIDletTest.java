/*
 * Checks what the MIDlet does on start, from the About icon and on Exit, each through a fresh
 * headless run.
 */
package dev.fenleno.store;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StoreMIDletTest {
    @Test
    public void startShowsTheStoreAndRefreshesTheCatalog() throws Exception {
        // The socket accepts connections but never answers, so the refresh started at launch stays
        // pending and status keeps "Refreshing...".
        try (ServerSocket silentBridge = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StoreMIDlet midlet = Phone.start("http://localhost:" + silentBridge.getLocalPort());
            assertTrue(Phone.current(midlet) instanceof StoreCanvas);
            assertEquals("Refreshing...", Phone.field(Phone.current(midlet), "status"));
        }
    }

    @Test
    public void aboutShowsTheSuiteVersionAndBackReturns() throws Exception {
        StoreMIDlet midlet = Phone.startOffline();
        StoreCanvas store = (StoreCanvas) Phone.current(midlet);
        // The header's About icon sits 35 pixels to the right of the refresh icon that
        // Phone.refresh taps.
        Phone.tap(store, store.getWidth() - 112 + 70 + 16, 24);
        Phone.await("About", () -> Phone.current(midlet) instanceof AboutCanvas);
        // The version comes from the MIDlet-Version line of the JAD that Phone.start writes.
        assertEquals("4.5.6", Phone.field(Phone.current(midlet), "version"));
        Phone.command(midlet, "Back");
        Phone.await("the store", () -> Phone.current(midlet) == store);
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        StoreMIDlet midlet = Phone.startOffline();
        Phone.command(midlet, "Exit");
        // Exit has ended the MIDlet once the emulator's current MIDlet is a different one.
        Phone.await("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
