/*
 * Writes the fields as one JSON object, with each RecordFile as an object inside the "files"
 * array.
 */
package record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** What RecorderActivity returns in its "recordResult" extra, as JSON keyed by the field names. */
public class RecordResult {
    public String type;
    public String source;
    public String messageType;
    public String userId;
    public boolean canDelete;
    public List<RecordFile> files;

    /**
     * JSONObject.wrap turns a null String into JSONObject.NULL, so each key is still written, as
     * null. A null files list gives an empty array.
     */
    public String toJson() {
        try {
            JSONArray fileArray = new JSONArray();
            if (files != null) {
                for (RecordFile file : files) {
                    fileArray.put(new JSONObject()
                            .put("videoPath", JSONObject.wrap(file.videoPath))
                            .put("coverPath", JSONObject.wrap(file.coverPath))
                            .put("size", file.size)
                            .put("duration", file.duration));
                }
            }
            return new JSONObject()
                    .put("type", JSONObject.wrap(type))
                    .put("source", JSONObject.wrap(source))
                    .put("messageType", JSONObject.wrap(messageType))
                    .put("userId", JSONObject.wrap(userId))
                    .put("canDelete", canDelete)
                    .put("files", fileArray)
                    .toString();
        } catch (JSONException e) {
            // Rethrown unchecked so that callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
