package record;

/** One recorded video: its file, its cover picture, its size in bytes and its duration in ms. */
public class RecordFile {
    public String videoPath;
    public String coverPath;
    public long size;
    public long duration;
}
