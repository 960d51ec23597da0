/*
 * Keeps saved app IDs as one pipe-delimited string such as "|music|games|", stored as record 1 of
 * the "orbit-saved" record store. The constructor loads it and ignores any failure, so the library
 * then starts empty. toggle adds or removes an ID and writes the string back.
 */
package dev.fenleno.store;

import javax.microedition.rms.RecordStore;

public final class Library {
    /**
     * Pipes at both ends let contains match whole IDs only, so "|map|" is not found in "|maps|".
     */
    private String saved = "|";

    public Library() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("orbit-saved", true);
            if (store.getNumRecords() > 0) saved = new String(store.getRecord(1), "UTF-8");
        } catch (Exception ignored) {} finally {
            try { if (store != null) store.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    public boolean contains(String id) { return saved.indexOf("|" + id + "|") >= 0; }

    public void toggle(String id) throws Exception {
        String updated;
        // i is the ID's leading pipe, so cutting id.length()+1 characters keeps the trailing pipe.
        // For example, removing "music" from "|music|games|" leaves "|games|".
        if (contains(id)) { int i = saved.indexOf("|" + id + "|"); updated = saved.substring(0, i) + saved.substring(i + id.length() + 1); }
        else updated = saved + id + "|";

        RecordStore store = RecordStore.openRecordStore("orbit-saved", true);
        try {
            byte[] data = updated.getBytes("UTF-8");
            // The first save adds the record, which is record 1 in a new store, and later saves
            // overwrite it.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            // Memory changes only after the write succeeds, so a failed write leaves both copies
            // as they were.
            saved = updated;
        } finally { store.closeRecordStore(); }
    }
}
