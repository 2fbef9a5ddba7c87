/*
 * Keeps text as records in one MIDP record store. openStore must run first, because the other
 * store methods use the store it opens. Failures are printed through logError rather than thrown.
 * Strings are stored as bytes in the platform default encoding.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {

    private RecordStore recordStore = null;

    public final void openStore() {
        try {
            // Passing true creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore("max99_2.05_beta", true);
        } catch (Exception e) {
            logError(e.toString());
        }
    }

    public final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            logError(e.toString());
        }
    }

    public final int getRecordCount() {
        try {
            return recordStore.getNumRecords();
        } catch (Exception e) {
            logError(e.toString());
            // 0 stands for both an empty store and a failed read.
            return 0;
        }
    }

    public final void deleteAllRecords() {
        // listRecordStores returns null when this suite owns no record stores, so there is nothing
        // to delete.
        if (RecordStore.listRecordStores() != null) {
            try {
                // The count is read once, and the loop bound grows by one for each missing ID. For
                // example, with records 2 and 3 left, the count is 2: ID 1 fails, the bound
                // becomes 3, and IDs 2 and 3 are deleted.
                int numRecords = recordStore.getNumRecords();

                // record IDs start at 1
                for (int id = 1; id <= numRecords; ++id) {
                    try {
                        recordStore.deleteRecord(id);
                    } catch (InvalidRecordIDException e) {
                        // an ID deleted before: the records still stand one ID further on
                        numRecords++;
                    }
                }
            } catch (Exception e) {
                logError(e.toString());
            }
        }
    }

    public final int addRecord(String text) {
        byte[] bytes = text.getBytes();

        try {
            return recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            logError(e.toString());
            // Record IDs start at 1, so a returned 0 means the add failed.
            return 0;
        }
    }

    public final void setRecord(String text, int recordId) {
        byte[] bytes = text.getBytes();

        try {
            recordStore.setRecord(recordId, bytes, 0, bytes.length);
        } catch (Exception e) {
            logError(e.toString());
        }
    }

    public final String getRecord(int recordId) {
        byte[] buffer = new byte[5];
        // If sizing or reading fails, length stays 0 and an empty string is returned.
        int length = 0;

        try {
            buffer = new byte[recordStore.getRecordSize(recordId)];
            length = recordStore.getRecord(recordId, buffer, 0);
        } catch (Exception e) {
            logError(e.toString());
        }

        return new String(buffer, 0, length);
    }

    private static void logError(String message) {
        System.err.println("Msg: " + message);
    }
}
