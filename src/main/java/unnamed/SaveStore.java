/*
 * Keeps up to five save slots in one RMS record store. Record 1 holds an index that maps each slot
 * from 1 to 5 to the record id holding its data, and one shared SaveStore keeps a cached copy of
 * that index. save, load and remove each open the store, read or rewrite the index and data, and
 * close the store in finally. Record store errors are printed and show up as a false or null
 * result.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {
    private static SaveStore instance = null;
    /**
     * The one record store that every method opens.
     */
    private static String storeName = "sdk";
    // record 1: [0] = last record id, [slot] = record id of that slot (0 = unused, >5 = removed, id + 5)
    private byte[] recordIndex;

    protected SaveStore() {
        RecordStore store = null;

        try {
            // Opening with create set makes the store on first use; an existing store's record 1
            // is read as the index.
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() >= 1) {
                this.recordIndex = store.getRecord(1);
            } else {
                this.recordIndex = new byte[6];
                // Index entry 0 holds the last record id used; it starts at 1 because the index
                // itself takes record id 1.
                this.recordIndex[0] = 1;
                store.addRecord(this.recordIndex, 0, this.recordIndex.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    public static SaveStore getInstance() {
        if (instance == null) {
            instance = new SaveStore();
        }

        return instance;
    }

    /**
     * Returns false when the slot is out of range or the record store refused the save.
     */
    public final boolean save(int slot, byte[] data) {
        RecordStore store = null;

        try {
            // Slot 0 is the index entry itself, so it and slots above 5 are sent to the catch and
            // the call returns false.
            if (slot != 0 && slot <= 5) {
                store = RecordStore.openRecordStore(storeName, false);
                if (this.recordIndex[slot] == 0) {
                    store.addRecord(data, 0, data.length);
                    // A new record gets the next id after the last one used; e.g. on a fresh store
                    // entry 0 goes from 1 to 2 and the slot gets 2.
                    this.recordIndex[slot] = ++this.recordIndex[0];
                    store.setRecord(1, this.recordIndex, 0, this.recordIndex.length);
                } else if (this.recordIndex[slot] > 5) {
                    // A removed slot reuses its old record: subtracting 5 recovers the id, so 7
                    // overwrites record 2 and the slot is live again.
                    store.setRecord(this.recordIndex[slot] - 5, data, 0, data.length);
                    this.recordIndex[slot] -= 5;
                    store.setRecord(1, this.recordIndex, 0, this.recordIndex.length);
                } else {
                    // A live slot is overwritten in place and the index does not change.
                    store.setRecord(this.recordIndex[slot], data, 0, data.length);
                }
                return true;
            } else {
                throw new RecordStoreException();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }

        }

        return false;
    }

    public final byte[] load(int slot) {
        RecordStore store = null;
        byte[] data = null;

        try {
            if (slot == 0 || slot > 5) {
                throw new RecordStoreException();
            }

            // A free or removed slot returns null without opening the store.
            if (this.recordIndex[slot] != 0 && this.recordIndex[slot] <= 5) {
                store = RecordStore.openRecordStore(storeName, false);
                data = store.getRecord(this.recordIndex[slot]);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }

        }

        return data;
    }

    public final void remove(int slot) {
        RecordStore store = null;

        try {
            if (slot != 0 && slot <= 5) {
                store = RecordStore.openRecordStore(storeName, false);
                // Returning here still closes the store through finally.
                if (this.recordIndex[slot] == 0 || this.recordIndex[slot] > 5) {
                    return;
                }

                // Removal only marks the slot by adding 5 to its id; the data record stays so that
                // a later save can reuse it.
                this.recordIndex[slot] = (byte)(this.recordIndex[slot] + 5);
                store.setRecord(1, this.recordIndex, 0, this.recordIndex.length);
            } else {
                throw new RecordStoreException();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    public final boolean isSlotFree(int slot) {
        // Slot 0 always reports as not free; unused and removed slots both count as free.
        return slot != 0 && (this.recordIndex[slot] == 0 || this.recordIndex[slot] > 5);
    }
}
