/*
 * Builds a friend entry from a JSON object. The user id, nickname and phone come from the nested
 * "user" object, and a non-empty "remark" replaces the nickname as the display name.
 */
package xyz.briberel.weiwei.model;

import org.json.JSONObject;

/** Friend entry. */
public class Contact {
    public long userId;
    public String name = "";
    public String sub = "";
    public long convId;

    public static Contact from(JSONObject o) {
        Contact c = new Contact();
        // Without a "user" object, userId stays 0 and name and sub stay empty unless a remark is
        // present.
        JSONObject u = o.optJSONObject("user");
        if (u != null) {
            c.userId = u.optLong("id");
            c.name = u.optString("nickname", "");
            c.sub = u.optString("phone", "");
        }
        String remark = o.optString("remark", "");
        if (!remark.isEmpty()) c.name = remark;
        c.convId = o.optLong("convId");
        return c;
    }
}
