/*
 * Builds a chat message from a server JSON object by copying its top-level fields, then parsing
 * the nested extra string for file, image and voice details.
 */
package xyz.briberel.weiwei.model;

import org.json.JSONObject;

public class Message {
    public long id, convId, fromId, createdAt, seq;
    public String fromName = "", type = "text", body = "", fileUrl = "";
    public boolean recalled, mine, showTime;

    // 解析自 extra（文件/图片/语音）
    public String fileId = "", fileName = "", extraJson = "";
    public long fileSize;
    public int width, height, duration;

    /**
     * Missing keys fall back to 0, false or the given default, so a partial object still produces
     * a message.
     */
    public static Message from(JSONObject o) {
        Message m = new Message();
        m.id = o.optLong("id");
        m.convId = o.optLong("convId");
        m.fromId = o.optLong("fromId");
        m.type = o.optString("type", "text");
        m.body = o.optString("body", "");
        m.createdAt = o.optLong("createdAt");
        m.seq = o.optLong("seq");
        m.recalled = o.optBoolean("recalled");
        m.fileUrl = o.optString("fileUrl", "");
        JSONObject from = o.optJSONObject("from");
        // Without a from object, fromName keeps its empty default.
        if (from != null) m.fromName = from.optString("nickname", "");
        String extra = o.optString("extra", "");
        // The raw extra text is kept even when it fails to parse below.
        m.extraJson = extra;
        if (extra != null && !extra.isEmpty()) {
            // Malformed extra is swallowed, leaving the file and media fields at their defaults.
            try {
                JSONObject e = new JSONObject(extra);
                m.fileId = e.optString("fileId", "");
                m.fileName = e.optString("name", "");
                m.fileSize = e.optLong("size", 0);
                m.width = e.optInt("width", 0);
                m.height = e.optInt("height", 0);
                m.duration = e.optInt("duration", 0);
            } catch (Exception ignore) {}
        }
        return m;
    }
}
