/*
 * Holds one path. deleteFile does nothing while the path is null, and keeps the path after
 * deleting.
 */
package record;

import java.io.File;

/** The file of the recording under way. */
public class RecordFileManager {

    private String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void deleteFile() {
        if (filePath != null) {
            new File(filePath).delete();
        }
    }
}
