/*
 * Collects paths. deleteRecords deletes each file, ignoring failures, then empties the list so the
 * next batch starts fresh.
 */
package record;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The files recorded since the last delete. */
public class RecordManager {

    private final List<String> records = new ArrayList<>();

    public void addRecord(String path) {
        records.add(path);
    }

    public void deleteRecords() {
        for (String path : records) {
            new File(path).delete();
        }
        records.clear();
    }
}
