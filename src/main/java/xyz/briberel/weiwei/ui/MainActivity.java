/*
 * Runs the main screen with messages, contacts and profile tabs, and sends a logged-out user to
 * LoginActivity first. The tab field decides which panel is visible and whether conversation
 * reloads are applied. Conversations and contacts are fetched through Api.async, parsed into Conv
 * and Contact lists, and given to their adapters. Socket events reload the conversation list while
 * that tab is shown. Tapping a conversation opens ChatActivity directly, while tapping a contact
 * first fetches the direct conversation with that user. The socket listener is added in onCreate
 * and removed in onDestroy.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.Ws;
import xyz.briberel.weiwei.adapter.ContactAdapter;
import xyz.briberel.weiwei.adapter.ConvAdapter;
import xyz.briberel.weiwei.model.Contact;
import xyz.briberel.weiwei.model.Conv;
import xyz.briberel.weiwei.util.Ui;

/** Main shell with 3 tabs: Messages / Contacts / Me. */
public class MainActivity extends Activity {

    private final App app = App.get();

    private TextView header;
    private TextView tabMessages;
    private TextView tabContacts;
    private TextView tabMe;
    private RecyclerView convList;
    private RecyclerView contactList;
    private LinearLayout profilePanel;

    private ConvAdapter convAdapter;
    private ContactAdapter contactAdapter;

    /**
     * The socket listener and the loadConvs callback also read this value, and they skip their
     * work unless the messages tab is current.
     */
    private int tab = 0; // 0 messages, 1 contacts, 2 me

    /**
     * Only "msg" and "presence" events act, and each reloads the whole conversation list. Events
     * that arrive while another tab is shown are dropped and do not trigger a later refresh.
     */
    private final Ws.Listener wsListener = event -> {
        String op = event.optString("op");
        if ("msg".equals(op) && tab == 0) loadConvs();
        if ("presence".equals(op) && tab == 0) loadConvs();
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The early return comes before setContentView, so with no session no views, adapters or
        // socket listener are set up.
        if (!app.session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        app.afterLogin();

        header = findViewById(R.id.header);
        tabMessages = findViewById(R.id.tab_messages);
        tabContacts = findViewById(R.id.tab_contacts);
        tabMe = findViewById(R.id.tab_me);
        convList = findViewById(R.id.conv_list);
        contactList = findViewById(R.id.contact_list);
        profilePanel = findViewById(R.id.profile_panel);

        convAdapter = new ConvAdapter(conv -> openChat(conv));
        contactAdapter = new ContactAdapter(contact -> openContact(contact));
        convList.setLayoutManager(new LinearLayoutManager(this));
        convList.setAdapter(convAdapter);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.setAdapter(contactAdapter);

        tabMessages.setOnClickListener(v -> selectTab(0));
        tabContacts.setOnClickListener(v -> selectTab(1));
        tabMe.setOnClickListener(v -> selectTab(2));
        findViewById(R.id.btn_logout).setOnClickListener(v -> logout());

        bindProfile();
        selectTab(0);
        // The listener is registered only after convAdapter exists, because events lead to
        // loadConvs and then to submit on that adapter.
        app.ws.addListener(wsListener);
        loadConvs();
        loadContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen, for example from a chat, reloads the conversations if their
        // tab is current, and re-reads the profile from the session.
        if (tab == 0) loadConvs();
        bindProfile();
    }

    private void bindProfile() {
        JSONObject u = app.session.user();
        // With no stored user, the profile views keep whatever they last showed.
        if (u == null) return;
        String name = u.optString("nickname", "");
        TextView avatar = findViewById(R.id.me_avatar);
        Ui.avatar(avatar, name, u.optLong("id"));
        ((TextView) findViewById(R.id.me_name)).setText(name);
        ((TextView) findViewById(R.id.me_phone)).setText(u.optString("phone", ""));
    }

    /**
     * For 0, 1 or 2, exactly one panel is visible and only its tab label uses the brand colour.
     * Selecting a tab also reloads that tab's data. Any other value hides all three panels and
     * sets the header to the "me" title.
     */
    private void selectTab(int which) {
        tab = which;
        convList.setVisibility(which == 0 ? View.VISIBLE : View.GONE);
        contactList.setVisibility(which == 1 ? View.VISIBLE : View.GONE);
        profilePanel.setVisibility(which == 2 ? View.VISIBLE : View.GONE);
        tabMessages.setTextColor(getColor(which == 0 ? R.color.brand : R.color.text_sub));
        tabContacts.setTextColor(getColor(which == 1 ? R.color.brand : R.color.text_sub));
        tabMe.setTextColor(getColor(which == 2 ? R.color.brand : R.color.text_sub));
        header.setText(which == 0 ? R.string.tab_messages : which == 1 ? R.string.tab_contacts : R.string.tab_me);
        if (which == 0) loadConvs();
        if (which == 1) loadContacts();
        if (which == 2) bindProfile();
    }

    /**
     * Fetching and parsing run in the first lambda given to Api.async. A null array gives an empty
     * list, and entries that are not objects are skipped.
     */
    private void loadConvs() {
        app.api.async(() -> {
            JSONArray arr = app.api.convs();
            List<Conv> list = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(Conv.from(o));
            }
            return list;
        }, new Api.Cb<List<Conv>>() {
            @Override public void ok(List<Conv> value) {
                // If the user has left the messages tab, the result is discarded and the next
                // reload fetches it again.
                if (tab == 0) convAdapter.submit(value);
            }
            @Override public void fail(String message) { Ui.toast(MainActivity.this, message); }
        });
    }

    private void loadContacts() {
        app.api.async(() -> {
            JSONArray arr = app.api.contacts();
            List<Contact> list = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(Contact.from(o));
            }
            return list;
        }, new Api.Cb<List<Contact>>() {
            // Unlike conversations, contacts are applied whatever tab is current.
            @Override public void ok(List<Contact> value) { contactAdapter.submit(value); }
            @Override public void fail(String message) { Ui.toast(MainActivity.this, message); }
        });
    }

    private void openChat(Conv c) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CONV_ID, c.id);
        intent.putExtra(ChatActivity.EXTRA_TITLE, c.name);
        intent.putExtra(ChatActivity.EXTRA_PEER_ID, c.peerId);
        // Only the exact type "group" marks the chat as a group.
        intent.putExtra(ChatActivity.EXTRA_IS_GROUP, "group".equals(c.type));
        // When the summary has no peer object, the conversation name stands in for the peer name.
        intent.putExtra(ChatActivity.EXTRA_PEER_NAME, c.peerName == null ? c.name : c.peerName);
        startActivity(intent);
    }

    private void openContact(Contact c) {
        // Asks the API for the direct conversation with this contact's userId before opening the
        // chat. A null reply shows an error toast and opens nothing.
        app.api.async(() -> app.api.directConv(c.userId), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject value) {
                if (value == null) {
                    Ui.toast(MainActivity.this, "\u6d7c\u6c33\u763d\u9352\u6d98\u7f13\u6fb6\u8fab\u89e6");
                    return;
                }
                Conv conv = Conv.from(value);
                // If the returned conversation has neither a name nor a peer nickname, the
                // contact's display name is used, which is the remark when one is set.
                if (conv.name == null || conv.name.isEmpty()) conv.name = c.name;
                openChat(conv);
            }
            @Override public void fail(String message) { Ui.toast(MainActivity.this, message); }
        });
    }

    private void logout() {
        // The server logout comes first, then the app's local state is cleared. Finishing removes
        // this screen from the back stack, so Back from the login screen does not return here.
        app.api.logout();
        app.logout();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops socket events from reloading lists through this destroyed activity.
        app.ws.removeListener(wsListener);
        super.onDestroy();
    }
}
