/*
 * Searches contacts, groups and messages as the user types and opens a chat for the chosen result.
 * Three parallel lists share one index per row: labels feeds the adapter, types marks how to open
 * the row and ids holds the matching id. Each non-empty text change starts an async search whose
 * reply rebuilds all three lists together, and clicks read the same position from types and ids.
 * So the lists must always be cleared and appended in step, or a row would open the wrong target.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** 全局搜索 */
public class GlobalSearchActivity extends Activity {

    private final App app = App.get();
    private final List<String> labels = new ArrayList<>();
    /**
     * Each entry is a one-element array: 0 means the id is a contact id, 1 means it is already a
     * conversation id; groups and messages both use 1.
     */
    private final List<int[]> types = new ArrayList<>();
    /**
     * Contact id for contact rows, group id for group rows and the containing conversation id for
     * message rows.
     */
    private final List<Long> ids = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_global_search);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        EditText input = findViewById(R.id.search_input);
        ListView list = findViewById(R.id.search_list);
        // The adapter wraps the labels list itself, so changes to labels appear only after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Trimming makes whitespace-only input count as empty.
                final String q = s.toString().trim();
                if (q.isEmpty()) {
                    // An empty query clears the results without sending a request.
                    labels.clear(); types.clear(); ids.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Each change sends its own request, so several may be in flight; the check in ok
                // keeps only the reply matching the current text.
                app.api.async(() -> app.api.globalSearch(q), new Api.Cb<JSONObject>() {
                    @Override public void ok(JSONObject r) {
                        // A reply for a query the box no longer holds is dropped. Results replace
                        // the list wholesale, ordered contacts, then groups, then messages.
                        if (!q.equals(input.getText().toString().trim())) return;
                        labels.clear(); types.clear(); ids.clear();
                        // contacts
                        JSONArray c = r != null ? r.optJSONArray("contacts") : null;
                        for (int i = 0; c != null && i < c.length(); i++) {
                            JSONObject o = c.optJSONObject(i);
                            if (o != null) {
                                // A contact with a remark shows it in full-width brackets, e.g.
                                // nickname "Li" with remark "boss" gives "联系人：Li（boss）".
                                labels.add("联系人：" + o.optString("nickname") +
                                    (o.optString("remark").isEmpty() ? "" : "（" + o.optString("remark") + "）"));
                                types.add(new int[]{0});
                                ids.add(o.optLong("id"));
                            }
                        }
                        // groups
                        JSONArray g = r != null ? r.optJSONArray("groups") : null;
                        for (int i = 0; g != null && i < g.length(); i++) {
                            JSONObject o = g.optJSONObject(i);
                            if (o != null) {
                                labels.add("群聊：" + o.optString("name"));
                                types.add(new int[]{1});
                                ids.add(o.optLong("id"));
                            }
                        }
                        // messages
                        JSONArray msgs = r != null ? r.optJSONArray("messages") : null;
                        for (int i = 0; msgs != null && i < msgs.length(); i++) {
                            JSONObject o = msgs.optJSONObject(i);
                            if (o != null) {
                                labels.add("消息：" + o.optString("body"));
                                types.add(new int[]{1});
                                // Message rows store their convId rather than a message id, so
                                // tapping opens the conversation that contains the message.
                                ids.add(o.optLong("convId"));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    @Override public void fail(String m) { Ui.toast(GlobalSearchActivity.this, m); }
                });
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        list.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores any position outside the current results.
            if (position >= labels.size()) return;
            int[] type = types.get(position);
            long targetId = ids.get(position);
            if (type[0] == 0) {
                // contact → open chat
                app.api.async(() -> app.api.directConv(targetId), new Api.Cb<JSONObject>() {
                    @Override public void ok(JSONObject r) {
                        if (r == null) return;
                        Intent it = new Intent(GlobalSearchActivity.this, ChatActivity.class);
                        it.putExtra("convId", r.optLong("id"));
                        it.putExtra("title", r.optString("name"));
                        it.putExtra("peerId", targetId);
                        startActivity(it);
                    }
                    @Override public void fail(String m) { Ui.toast(GlobalSearchActivity.this, m); }
                });
            } else {
                // Group and message rows already hold a conversation id, so the chat opens
                // directly, with no title extra.
                Intent it = new Intent(GlobalSearchActivity.this, ChatActivity.class);
                it.putExtra("convId", targetId);
                startActivity(it);
            }
        });
    }
}
