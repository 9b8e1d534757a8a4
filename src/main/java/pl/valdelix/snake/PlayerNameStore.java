/*
 * Keeps the player's name across runs in record 1 of a single record store. The constructor opens
 * the store, creating it if needed, and reads that record as a UTF string. If the read fails, it
 * starts from an empty name, adds a one-byte record and writes the empty name over it.
 * setPlayerName and close each write the current name back to record 1.
 */
package pl.valdelix.snake;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PlayerNameStore {

    private RecordStore recordStore;
    private String playerName;


    public PlayerNameStore() {
        try {
            // The second argument creates the store when it does not yet exist.
            recordStore = RecordStore.openRecordStore("cfg3", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        try {
            // On a new store there is no record 1, so this throws a RecordStoreException and the
            // outer catch sets up the first record.
            byte[] data = recordStore.getRecord(1);

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                playerName = dis.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        } catch (RecordStoreException e) {
            playerName = "";
            try {
                // In a fresh store the first added record gets ID 1, which saveRecord then
                // overwrites with the encoded empty name.
                recordStore.addRecord(new byte[] { 0 }, 0, 1);
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
                throw new RuntimeException(e1.getMessage());
            }
            saveRecord();

        }
    }


    /**
     * Encodes the name with writeUTF, matching readUTF in the constructor, and replaces record 1.
     * Any I/O or store failure becomes a RuntimeException.
     */
    private void saveRecord() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(playerName);
            byte[] data = baos.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (RecordStoreException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public final void close() {
        try {
            saveRecord();
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public final String getPlayerName() {
        return playerName;
    }

    public final void setPlayerName(String nick) {
        playerName = nick;
        // Saved immediately, so the name persists even if close is never reached.
        saveRecord();
    }
}
