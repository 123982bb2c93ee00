/*
 * Builds an account-and-security screen entirely in code. It has a header bar with a back button,
 * a gradient banner, and three tappable cards that open dialogs for changing the password,
 * managing login sessions and setting a security question. Each action runs its API call through
 * app.api.async with an Api.Cb, whose ok shows a success toast and whose fail shows the returned
 * message. The session card is the only one that calls the API before showing anything, because
 * its dialog is built from the fetched list. Views live only as locals, so the screen carries no
 * state between taps.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/**
 * The only field is the App handle, and there is no layout XML. Every view is created in onCreate
 * or inside a dialog method and passed straight to its parent or dialog.
 */
public class SecurityActivity extends Activity {
    /**
     * Taken from App.get() when the activity object is constructed. Its api member performs every
     * call made here, and each dialog reaches it through this field.
     */
    private final App app = App.get();
    /**
     * The empty 44dp view on the right matches the back button's width; the 返回 word beside the
     * button sets the weight-1 title a little right of centre. Rows appear in the order they are added to root.
     */
    @Override protected void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); LinearLayout page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(Ui.color(this,0xfff2f3f5,0xff111111)); LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundResource(R.drawable.bg_header); bar.setElevation(dp(2)); ImageButton backBtn=new ImageButton(this); backBtn.setImageResource(R.drawable.ic_back); backBtn.setBackgroundResource(android.R.color.transparent); backBtn.setPadding(dp(10),dp(10),dp(10),dp(10)); backBtn.setOnClickListener(v->finish()); bar.addView(backBtn,new LinearLayout.LayoutParams(dp(44),dp(44))); TextView backLabel=new TextView(this); backLabel.setText("返回"); backLabel.setTextSize(14); backLabel.setTextColor(Ui.color(this,0xff191919,0xffe6e6e6)); bar.addView(backLabel); TextView bt=new TextView(this); bt.setText("账号与安全"); bt.setTextSize(18); bt.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); bt.setGravity(Gravity.CENTER); bt.setTextColor(Ui.color(this,0xff191919,0xffe6e6e6)); bar.addView(bt,new LinearLayout.LayoutParams(0,dp(54),1)); bar.addView(new View(this),new LinearLayout.LayoutParams(dp(44),dp(44))); page.addView(bar); ScrollView sv=new ScrollView(this); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(14),dp(14),dp(14),dp(24)); LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); android.graphics.drawable.GradientDrawable hb=new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR,new int[]{0xff2e86de,0xff6a5acd}); hb.setCornerRadius(dp(18)); hero.setBackground(hb); hero.setPadding(dp(20),dp(18),dp(20),dp(18)); LinearLayout.LayoutParams hlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); hlp.bottomMargin=dp(12); hero.setLayoutParams(hlp); TextView h1=new TextView(this); h1.setText("账号与安全"); h1.setTextColor(0xffffffff); h1.setTextSize(22); h1.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); TextView h2=new TextView(this); h2.setText("保护账号安全 · 管理登录设备"); h2.setTextColor(0xccffffff); h2.setTextSize(12); h2.setPadding(0,dp(6),0,0); hero.addView(h1); hero.addView(h2); root.addView(hero); root.addView(securityRow("🔑","修改密码","定期更换密码更安全",v->changePasswordDialog())); root.addView(securityRow("📱","登录设备管理","查看并下线其他设备",v->deviceDialog())); root.addView(securityRow("❓","设置安全问题","用于找回密码",v->securityQuestionDialog())); sv.addView(root); page.addView(sv); setContentView(page); }
    /**
     * Builds one menu card: a 44dp round icon, a text column and a trailing arrow. The column gets
     * width 0 with weight 1, so it takes all leftover space and pushes the arrow to the right edge
     * whatever the title length. The 10dp bottom margin spaces the cards as they stack in root.
     * The whole card, not just the arrow, receives the click listener. The title colour comes from
     * Ui.color's light/dark pair, while the icon circle and subtitle colours are fixed in both
     * themes.
     */
    private LinearLayout securityRow(String emoji,String title,String sub,View.OnClickListener click){ LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setBackgroundResource(R.drawable.bg_card); card.setPadding(dp(16),dp(16),dp(16),dp(16)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=dp(10); card.setLayoutParams(lp); TextView icon=new TextView(this); icon.setText(emoji); icon.setTextSize(20); icon.setGravity(Gravity.CENTER); android.graphics.drawable.GradientDrawable ib=new android.graphics.drawable.GradientDrawable(); ib.setShape(android.graphics.drawable.GradientDrawable.OVAL); ib.setColor(0xffeaf2fd); icon.setBackground(ib); LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(dp(44),dp(44)); ilp.rightMargin=dp(14); card.addView(icon,ilp); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); TextView t1=new TextView(this); t1.setText(title); t1.setTextSize(16); t1.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); t1.setTextColor(Ui.color(this,0xff191919,0xffe6e6e6)); TextView t2=new TextView(this); t2.setText(sub); t2.setTextSize(12); t2.setTextColor(0xff9a9a9a); t2.setPadding(0,dp(4),0,0); col.addView(t1); col.addView(t2); card.addView(col,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView arrow=new TextView(this); arrow.setText("›"); arrow.setTextSize(20); arrow.setTextColor(0xffc0c0c0); card.addView(arrow); card.setOnClickListener(click); return card; }
    /**
     * Converts a dp value to pixels using the display density, rounded to the nearest pixel. For
     * example, 14dp at density 2.75 gives 38.5, which Math.round turns into 39px. All sizes,
     * paddings and margins in this class go through it.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); } private Button button(String text,View.OnClickListener l){ Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setOnClickListener(l); return b; }
    /**
     * The password input type masks typed characters. Both fields are read when the async task
     * runs, not when the dialog is built.
     * Boolean.TRUE only signals success to ok(); any error message reaches fail() and is shown as
     * a toast.
     */
    private void changePasswordDialog(){ LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); EditText old=new EditText(this); old.setHint("原密码"); old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); EditText nw=new EditText(this); nw.setHint("新密码（8 位以上，含字母和数字）"); nw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(old); box.addView(nw); new AlertDialog.Builder(this).setTitle("修改密码").setView(box).setNegativeButton("取消",null).setPositiveButton("确定",(d,w)->app.api.async(()->{app.api.changePassword(old.getText().toString(),nw.getText().toString()); return Boolean.TRUE;},new Api.Cb<Boolean>(){public void ok(Boolean x){Ui.toast(SecurityActivity.this,"密码已修改");}public void fail(String m){Ui.toast(SecurityActivity.this,m);}})).show(); }
    /**
     * Loads the session list first and only then builds and shows the dialog. If loading fails,
     * the outer fail toasts the message and no dialog appears. The loop tolerates a null array and
     * skips entries that are not JSON objects. It adds to ids and labels in the same step, so a
     * tapped row's position indexes the matching id. For [obj, null, obj] there are two rows, and
     * row 1 maps to the third entry's id. A missing id reads as 0 through optLong. The current
     * session gets a marker prefix, then the user agent and the IP appear on a second line. The
     * positive button revokes every other session in one call. Tapping a row opens a second
     * confirmation and revokes only that session id, while the list dialog stays open underneath.
     */
    private void deviceDialog(){ app.api.async(()->app.api.sessions(), new Api.Cb<JSONArray>(){public void ok(JSONArray arr){ List<String> labels=new ArrayList<>(); List<Long> ids=new ArrayList<>(); for(int i=0;arr!=null&&i<arr.length();i++){ JSONObject s=arr.optJSONObject(i); if(s!=null){ids.add(s.optLong("id")); labels.add((s.optBoolean("current")?"【当前设备】":"")+s.optString("ua")+"\nIP: "+s.optString("ip"));}} ListView list=new ListView(SecurityActivity.this); list.setAdapter(new ArrayAdapter<>(SecurityActivity.this,android.R.layout.simple_list_item_1,labels)); AlertDialog d=new AlertDialog.Builder(SecurityActivity.this).setTitle("登录设备").setView(list).setNegativeButton("关闭",null).setPositiveButton("下线其他设备",(x,w)->app.api.async(()->{app.api.revokeOtherSessions(); return Boolean.TRUE;},new Api.Cb<Boolean>(){public void ok(Boolean v){Ui.toast(SecurityActivity.this,"其他设备已下线");}public void fail(String m){Ui.toast(SecurityActivity.this,m);}})).create(); list.setOnItemClickListener((p,v,pos,id)->{long sid=ids.get(pos); new AlertDialog.Builder(SecurityActivity.this).setTitle("下线该设备？").setNegativeButton("取消",null).setPositiveButton("下线",(d2,w2)->app.api.async(()->{app.api.revokeSession(sid); return Boolean.TRUE;},new Api.Cb<Boolean>(){public void ok(Boolean v){Ui.toast(SecurityActivity.this,"已下线");}public void fail(String m){Ui.toast(SecurityActivity.this,m);}})).show();}); d.show(); }public void fail(String m){Ui.toast(SecurityActivity.this,m);} });}
    /**
     * Same pattern as the password dialog. All three fields are passed exactly as typed, empty
     * strings included, so any rejection comes back through fail(). The password field uses the
     * same masked input type.
     */
    private void securityQuestionDialog(){ LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); EditText question=new EditText(this); question.setHint("安全问题，例如：我的出生城市？"); EditText answer=new EditText(this); answer.setHint("答案（不区分大小写）"); EditText password=new EditText(this); password.setHint("当前密码（用于验证）"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(question); box.addView(answer); box.addView(password); new AlertDialog.Builder(this).setTitle("设置安全问题").setView(box).setNegativeButton("取消",null).setPositiveButton("保存",(d,w)->app.api.async(()->{app.api.setSecurityQuestion(question.getText().toString(),answer.getText().toString(),password.getText().toString()); return Boolean.TRUE;},new Api.Cb<Boolean>(){public void ok(Boolean x){Ui.toast(SecurityActivity.this,"安全问题已保存");}public void fail(String m){Ui.toast(SecurityActivity.this,m);}})).show(); }
}
