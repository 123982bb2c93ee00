/*
 * Parses a conversation summary from a server JSON object into public fields; the class is
 * Serializable. from reads the id, type, unread count and peer details. It falls back to the
 * peer's nickname when there is no name, and builds lastText through preview from the last
 * message. preview turns a message type and body into the one-line text shown in the list.
 */
package xyz.briberel.weiwei.model;

import java.io.Serializable;

import org.json.JSONObject;

/** Conversation summary (list item). */
public class Conv implements Serializable {
    public long id;
    public String type;
    public String name;
    public long peerId;
    public String peerName;
    public boolean peerOnline;
    public String lastText = "";
    public long lastAt;
    public int unread;

    public static Conv from(JSONObject o) {
        Conv c = new Conv();
        c.id = o.optLong("id");
        // A missing "type" is taken to be a direct conversation.
        c.type = o.optString("type", "direct");
        c.name = o.optString("name", "");
        c.lastAt = o.optLong("updatedAt");
        c.unread = o.optInt("unread");
        JSONObject peer = o.optJSONObject("peer");
        if (peer != null) {
            c.peerId = peer.optLong("id");
            c.peerName = peer.optString("nickname", "");
            c.peerOnline = peer.optBoolean("online");
        }
        // A non-empty "name" is kept. Otherwise the peer nickname is used, or "" when there is no
        // "peer" object, because peerName then stays null.
        if (c.name == null || c.name.isEmpty()) c.name = c.peerName == null ? "" : c.peerName;
        JSONObject last = o.optJSONObject("lastMsg");
        if (last != null) {
            c.lastText = preview(last.optString("type", "text"), last.optString("body", ""));
            // If "updatedAt" is missing or not positive, the last message's "createdAt" is used as
            // the list time.
            if (c.lastAt <= 0) c.lastAt = last.optLong("createdAt");
        }
        return c;
    }

    /**
     * A null type is treated as "text". Text, system and unknown types return the body itself,
     * while each listed media type returns a fixed bracketed label instead of its body.
     */
    public static String preview(String type, String body) {
        if (type == null) type = "text";
        switch (type) {
            case "text": return body;
            case "image": return "[图片]";
            case "voice": return "[语音]";
            case "video": return "[视频]";
            case "file": return "[文件]";
            case "location": return "[位置]";
            case "card": return "[名片]";
            case "redpacket": return "[红包]";
            case "transfer": return "[转账]";
            case "system": return body;
            default: return body;
        }
    }
}
