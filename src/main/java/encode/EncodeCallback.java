package encode;

import java.util.List;

import record.RecordFile;

public interface EncodeCallback {
    /** The files of the recording just stopped. */
    void onEncodeFinished(List<RecordFile> paths);
}
