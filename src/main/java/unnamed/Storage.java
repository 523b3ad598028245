/*
 * Saves and loads data in MIDP record stores that each hold a single record. writeTable turns a
 * Hashtable into a count followed by key and value strings, replaces the store and adds the bytes
 * as its only record. readTable reads the first record back through readBytes and rebuilds the
 * table from it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Record stores holding one record: a table of texts, or plain bytes.
 */
public final class Storage {
    /**
     * The table kept in the store, empty when there is none.
     */
    public static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        byte[] data = readBytes(name);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The record holds an int count followed by that many UTF-encoded key and value
                // pairs.
                for (int count = in.readInt(); count > 0; count--) {
                    table.put(in.readUTF(), in.readUTF());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return table;
    }

    public static void writeTable(String name, Hashtable table) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Keys and values are written as their toString, so readTable always gives back
            // strings.
            out.writeInt(table.size());
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                out.writeUTF(key.toString());
                out.writeUTF(table.get(key).toString());
            }
            byte[] data = bytes.toByteArray();
            // The bytes are complete before the old store is deleted, so a failure while
            // serialising, such as a string longer than writeUTF allows, leaves the old store as
            // it was.
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
                // no store yet
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first record of the store, or null when there is none.
     */
    public static byte[] readBytes(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                // Only the first record is read, and writeTable always leaves exactly one.
                return records.hasNextElement() ? records.nextRecord() : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // A missing store makes openRecordStore throw, which ends here as null.
            return null;
        }
    }
}
