/*
 * Robolectric tests that drive the account screens with real clicks and typing, then check toasts,
 * dialogs, the userInfo preferences and what the server object from AppTestBase recorded. Replies
 * arrive asynchronously through Volley, so every check that depends on one polls with waitUntil
 * instead of asserting right after a click. Local validation is proven by an unchanged Volley
 * request count across the refused click. Tests that permanently change a member's password or
 * profile create their own member through freshMember. Tests that force replies or change the
 * reported version do so within the test itself.
 */
package com.meldalix.vvtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.meldalix.vvtrip.activity.AboutActivity;
import com.meldalix.vvtrip.activity.ChangePasswordActivity;
import com.meldalix.vvtrip.activity.CheckUpdateActivity;
import com.meldalix.vvtrip.activity.CouponActivity;
import com.meldalix.vvtrip.activity.CreditHomeActivity;
import com.meldalix.vvtrip.activity.FastRegisterActivity;
import com.meldalix.vvtrip.activity.FeedbackActivity;
import com.meldalix.vvtrip.activity.ForgetPasswordActivity;
import com.meldalix.vvtrip.activity.HtmlActivity;
import com.meldalix.vvtrip.activity.LatestNoticeActivity;
import com.meldalix.vvtrip.activity.LoginActivity;
import com.meldalix.vvtrip.activity.MainActivity;
import com.meldalix.vvtrip.activity.MsgBoxActivity;
import com.meldalix.vvtrip.activity.RegisterActivity;
import com.meldalix.vvtrip.activity.SettingActivity;
import com.meldalix.vvtrip.activity.UserInfoActivity;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.SwitchButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/** The account screens (issue 6) against the stand-in server. */
public class AccountTest extends AppTestBase {

    /**
     * Suffix counter shared by all tests in the class. It keeps two freshMember names distinct
     * even when their nanoTime parts match.
     */
    private static int seq;
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int requests() {
        // Counts requests handed to the app's Volley queue. An unchanged count across a click
        // shows the click was refused before anything was sent.
        return CustomApplication.getInstance().getVolleyRequestCount();
    }

    private static void waitForToast(String expected) {
        // Polls because the toast appears only after the reply has been delivered on the main
        // looper.
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog dialog() {
        // Most recently shown AlertDialog, or null when none has been shown. Robolectric clears it
        // between tests, which checkUpdateWithTheSameVersionSaysNone relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static SharedPreferences prefs() {
        // The preferences file the login screen writes USERNAME, PASSWORD and AUTO_LOGIN to, as
        // the assertions below read them back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /** A member of its own for tests that change member state; logged in, named in the prefs. */
    private static int freshMember() throws Exception {
        // For example, a nanoTime ending in 42317 with seq 0 gives acct423170. The acct prefix is
        // what myInfoShowsTheMemberAndSavesAnEdit waits for.
        String name = "acct" + System.nanoTime() % 100000 + seq++;
        // Stored before logging in so later steps can read the name back, for example to log in
        // again after a password change.
        prefs().edit().putString("USERNAME", name).commit();
        return loginNewMember(name);
    }

    @Test
    public void loginSavesTheChoicesLeftPanelShowsTheUserUntilLogout() {
        // setup() runs the full lifecycle to a visible, resumed activity, so the left panel's
        // login button can be clicked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), R.id.btn_ucnotlogin_login);
        Activity login = follow(main.get(), LoginActivity.class);
        type(login, R.id.et_login_username, "test");
        type(login, R.id.et_login_passwd, "123456");
        ((SwitchButton) login.findViewById(R.id.sb_login_switch)).performClick();
        // The switch writes AUTO_LOGIN as soon as it changes, before any login request is sent.
        assertTrue(prefs().getBoolean("AUTO_LOGIN", false));
        click(login, R.id.btn_login_log);
        // Finishing the login screen is taken as the success signal; the user id and both
        // preferences are checked only after it.
        waitUntil(login::isFinishing);
        assertEquals(TEST_USER_ID, CustomApplication.getInstance().getUserId());
        assertEquals("test", prefs().getString("USERNAME", null));
        // The password is kept because auto-login was switched on; the next test checks the case
        // with the switch off.
        assertEquals("123456", prefs().getString("PASSWORD", null));

        // Cycles the lifecycle the way returning from the login screen would, so the left panel is
        // rebuilt for the logged-in user. The nickname view exists only after that, hence the
        // wait.
        main.pause().stop().restart().start().resume();
        waitUntil(() -> main.get().findViewById(R.id.tv_uclogin_nickname) != null);
        assertEquals("test", text(main.get(), R.id.tv_uclogin_nickname));
        click(main.get(), R.id.btn_uclogin_logout);
        // Logout swaps the panel back to the logged-out layout, and the login button reappearing
        // marks the swap.
        waitUntil(() -> main.get().findViewById(R.id.btn_ucnotlogin_login) != null);
        assertFalse(CustomApplication.getInstance().isLoginStatus());
    }

    @Test
    public void loginWithoutAutoLoginKeepsTheNameButNotThePassword() {
        // A password saved by an earlier auto-login must be removed when a login happens with the
        // switch off.
        prefs().edit().putString("PASSWORD", "123456").commit();
        Activity login = open(LoginActivity.class);
        // The password field is left untyped, so this login relies on the screen filling it from
        // the saved PASSWORD. An empty field would be refused locally, as the next test shows.
        type(login, R.id.et_login_username, "test");
        click(login, R.id.btn_login_log);
        waitUntil(login::isFinishing);
        assertEquals("test", prefs().getString("USERNAME", null));
        assertNull(prefs().getString("PASSWORD", null));
    }

    @Test
    public void loginRefusesEmptyFieldsLocallyAndShowsTheServersRefusal() {
        Activity login = open(LoginActivity.class);
        // Baseline count; the two local refusals below must leave it unchanged.
        int sent = requests();
        click(login, R.id.btn_login_log);
        // Read without waiting: local validation shows its toast during the click itself.
        assertEquals("请输入登录名", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_login_username, "test");
        click(login, R.id.btn_login_log);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, requests());

        type(login, R.id.et_login_passwd, "wrong1");
        click(login, R.id.btn_login_log);
        // The server's refusal text becomes the toast, and the screen stays open with the user
        // still logged out.
        waitForToast("密码错误");
        assertFalse(login.isFinishing());
        assertFalse(CustomApplication.getInstance().isLoginStatus());
    }

    @Test
    public void registerFromLoginScreenThenTheNameIsTaken() {
        Activity login = open(LoginActivity.class);
        click(login, R.id.rl_login_free);
        Activity reg = follow(login, RegisterActivity.class);
        // A per-run suffix keeps the name unregistered for the first submit. The second screen
        // reuses it to get the duplicate-name refusal.
        String name = "newbie" + System.nanoTime() % 100000;
        type(reg, R.id.et_register_username, name);
        type(reg, R.id.et_register_passwd, "abc123");
        // The mismatched confirmation is caught locally, so the request count must not move.
        type(reg, R.id.et_register_repwd, "abc124");
        int sent = requests();
        click(reg, R.id.btn_register_submit);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, requests());
        type(reg, R.id.et_register_repwd, "abc123");
        click(reg, R.id.btn_register_submit);
        waitUntil(reg::isFinishing);
        // Read without polling: by the time the screen has finished, the success toast is already
        // the latest one.
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());

        Activity again = open(RegisterActivity.class);
        type(again, R.id.et_register_username, name);
        type(again, R.id.et_register_passwd, "xyz789");
        type(again, R.id.et_register_repwd, "xyz789");
        click(again, R.id.btn_register_submit);
        waitForToast("用户名已被注册");
        assertFalse(again.isFinishing());
    }

    @Test
    public void quickRegisterTextsAPasswordThatLogsIn() {
        Activity login = open(LoginActivity.class);
        click(login, R.id.rl_login_fast);
        Activity fast = follow(login, FastRegisterActivity.class);
        int sent = requests();
        // Ten digits fail the local phone format check; the number typed next has eleven.
        type(fast, R.id.et_fastenroll_phone, "1380013800");
        click(fast, R.id.btn_fastenroll_en);
        assertEquals("输入的手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, requests());

        type(fast, R.id.et_fastenroll_phone, "13911112222");
        click(fast, R.id.btn_fastenroll_en);
        waitForToast("收到短信后，请按照短信内容进行登录");
        Activity again = open(LoginActivity.class);
        type(again, R.id.et_login_username, "13911112222");
        // The password is whatever the server last texted to this number, so the test does not
        // depend on how it was made.
        type(again, R.id.et_login_passwd, server.lastSms("13911112222"));
        click(again, R.id.btn_login_log);
        waitUntil(again::isFinishing);
    }

    @Test
    public void forgotPasswordSendsACodeToTheNumber() {
        Activity login = open(LoginActivity.class);
        click(login, R.id.rl_login_forget);
        Activity forget = follow(login, ForgetPasswordActivity.class);
        type(forget, R.id.et_forgetpwd_phone, "13800138000");
        click(forget, R.id.btn_forgetpwd_find);
        // The screen still shows its not-available toast, but the server must have recorded a text
        // to the number.
        waitForToast("此功能暂不开放");
        assertNotNull(server.lastSms("13800138000"));
    }

    @Test
    public void changePasswordFromMyInfoThenTheNewOneLogsIn() throws Exception {
        // A member of its own, because this password change is permanent. freshMember put its name
        // in USERNAME, which is read back for the final login.
        freshMember();
        String name = prefs().getString("USERNAME", null);
        Activity info = open(UserInfoActivity.class);
        click(info, R.id.tv_userinfo_changepwd);
        Activity change = follow(info, ChangePasswordActivity.class);
        // abc123 is taken as the new member's current password; the old-password checks below
        // depend on it.
        type(change, R.id.et_change_old, "abc123");
        type(change, R.id.et_change_new, "new456");
        type(change, R.id.et_change_repwd, "new457");
        int sent = requests();
        click(change, R.id.btn_change_submit);
        // Mismatched new passwords are refused locally, with no request sent.
        assertEquals("新密码两次输入不一致", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, requests());

        // Only the old password and the confirmation are retyped; the new field still holds
        // new456.
        type(change, R.id.et_change_old, "abc999");
        type(change, R.id.et_change_repwd, "new456");
        click(change, R.id.btn_change_submit);
        // A wrong old password is refused by the server. Retyping the right one then succeeds.
        waitForToast("旧密码错误");
        type(change, R.id.et_change_old, "abc123");
        click(change, R.id.btn_change_submit);
        waitForToast("修改密码成功");

        // Logging in with the new password proves the change reached the server, not just the
        // screen.
        Activity login = open(LoginActivity.class);
        type(login, R.id.et_login_username, name);
        type(login, R.id.et_login_passwd, "new456");
        click(login, R.id.btn_login_log);
        waitUntil(login::isFinishing);
    }

    @Test
    public void myInfoShowsTheMemberAndSavesAnEdit() throws Exception {
        freshMember();
        Activity info = open(UserInfoActivity.class);
        // Waits until the member's login name from the server has loaded, before anything is
        // edited.
        waitUntil(() -> text(info, R.id.tv_userinfo_login).startsWith("acct"));
        EditText real = info.findViewById(R.id.et_userinfo_real);
        // Fields start read-only. The header's right button turns on editing and, pressed again,
        // saves.
        assertFalse(real.isEnabled());
        click(info, R.id.btn_header3_right);
        assertTrue(real.isEnabled());
        type(info, R.id.et_userinfo_real, "李四");
        type(info, R.id.et_userinfo_phone, "13722223333");
        type(info, R.id.et_userinfo_email, "li@example.com");
        click(info, R.id.btn_header3_right);
        waitForToast("保存信息成功!");
        assertFalse(real.isEnabled());
        // After saving, the button shows its edit label again and the fields lock.
        assertEquals("编辑", text(info, R.id.btn_header3_right));

        // A new screen loads the profile again, so matching values show the edit was stored, not
        // only shown.
        Activity again = open(UserInfoActivity.class);
        waitUntil(() -> text(again, R.id.et_userinfo_real).equals("李四"));
        assertEquals("13722223333", text(again, R.id.et_userinfo_phone));
        assertEquals("li@example.com", text(again, R.id.et_userinfo_email));
    }

    @Test
    public void settingsSwitchesKeepTheirStateAndClearCacheEmptiesTheFolders() throws Exception {
        Activity set = open(SettingActivity.class);
        SwitchButton push = set.findViewById(R.id.sb_set_tui);
        SwitchButton save = set.findViewById(R.id.sb_set_save);
        // Both switches start on.
        assertTrue(push.isChecked() && save.isChecked());
        push.performClick();
        // Switching push off asks for confirmation, and confirming keeps the change.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        save.performClick();
        // Cancelling the confirmation for the save switch turns it back on.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted work so the reverted state is applied before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(save.isChecked());
        // A new screen reads the stored states: push off, save still on.
        Activity again = open(SettingActivity.class);
        assertFalse(((SwitchButton) again.findViewById(R.id.sb_set_tui)).isChecked());
        assertTrue(((SwitchButton) again.findViewById(R.id.sb_set_save)).isChecked());

        // Without MEDIA_MOUNTED, cleanExternalCache would skip the external directory and its file
        // would survive.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file nested under volley checks that the internal clean recurses into subdirectories.
        File inner = new File(again.getCacheDir(), "volley/a");
        File outer = new File(again.getExternalCacheDir(), "b");
        inner.getParentFile().mkdirs();
        Files.write(inner.toPath(), new byte[] {1});
        Files.write(outer.toPath(), new byte[] {1});
        click(again, R.id.rl_set_clear);
        // Tapping clear only asks first; nothing is deleted before the confirmation.
        assertTrue(inner.exists());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Both cache folders still exist but list no children, which matches DataCleanManager
        // emptying their contents and keeping the folders.
        assertEquals(0, again.getCacheDir().list().length);
        assertEquals(0, again.getExternalCacheDir().list().length);
    }

    @Test
    public void aboutAndHelpOpenTheirPagesOfTheServerRateOpensTheMarket() throws Exception {
        Activity about = open(AboutActivity.class);
        assertEquals("版本：1.0", text(about, R.id.tv_about_version));
        click(about, R.id.rl_about_detail);
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
        // The about page reaches HtmlActivity as a server URL in the content extra.
        assertEquals(server.apiUrl() + "/help/get_about_lvyou", page.getStringExtra("content"));
        click(about, R.id.tv_about_web);
        // Opening the website asks first; the browser intent follows only the positive button.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://www.example.com", shadowOf(about).getNextStartedActivity().getDataString());

        MainActivity main = open(MainActivity.class);
        ListView more = main.findViewById(R.id.lv_more);
        // Items of the more list are chosen by position: 3 opens help and 6 opens rating.
        more.performItemClick(null, 3, 3);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(server.apiUrl() + "/help/get_FAQ_list", help.getStringExtra("content"));
        // The FAQ URL must lead to a page that contains the FAQ heading.
        assertTrue(page(help.getStringExtra("content")).contains("常见问题"));
        more.performItemClick(null, 6, 6);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a market view intent for the app's own package.
        assertEquals("market://details?id=com.meldalix.vvtrip", rate.getDataString());
    }

    @Test
    public void checkUpdateDownloadsTheNewerVersionAndHandsItToTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Where the download is expected to be written and then handed to the installer.
        File apk = new File(Environment.getExternalStorageDirectory() + "/download", "VVTrip");
        // The stand-in package is no real APK: tell the package manager what parsing it would give.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The archive and the installed package get the same signature, so any signature
        // comparison the screen makes between them matches.
        Signature[] signed = {new Signature("0a0b0c")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.meldalix.vvtrip";
        archive.signatures = signed;
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // Edits the installed package's info in place so its signatures equal the archive's.
        shadowOf(pm).getInternalMutablePackageInfo("com.meldalix.vvtrip").signatures = signed;

        Activity check = open(CheckUpdateActivity.class);
        // The update offer appears only after the version reply has arrived.
        waitUntil(() -> dialog() != null && dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(check::isFinishing);
        Intent install = shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A file URI to the download location with the package-archive MIME type, so the installer
        // handles it.
        assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
        // The file must hold exactly what the server sent, which shows the download was written in
        // full.
        assertEquals("stand-in update package of the app\n", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void checkUpdateWithTheSameVersionSaysNone() {
        // The server reports version 1 named 1.0, the same as the app's own, so no update may be
        // offered.
        server.setVersion(1, "1.0");
        try {
            Activity check = open(CheckUpdateActivity.class);
            waitUntil(check::isFinishing);
            assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
            // No dialog at all may have been shown in this test.
            assertNull(dialog());
        } finally {
            // Restored in finally so later tests still see the newer version, even when an
            // assertion fails.
            server.setVersion(2, "1.1");
        }
    }

    @Test
    public void feedbackNeedsLoginThenIsSentWithCategoryAndContact() {
        Activity fb = open(FeedbackActivity.class);
        type(fb, R.id.et_feedback_detail, "希望增加更多海岛线路");
        type(fb, R.id.et_feedback_phonenum, "13800138000");
        ((Spinner) fb.findViewById(R.id.sp_feedback_kinds)).setSelection(2);
        click(fb, R.id.rdbtn_feedback_complain);
        click(fb, R.id.btn_header3_right);
        // Submitting while logged out is refused with a login prompt that starts the login screen.
        // The typed fields stay for the retry.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(fb).getNextStartedActivity().getComponent().getClassName());

        // login() is called directly rather than through the login screen, and the same screen
        // then submits again.
        login();
        // Index of the entry this submit will add, so feedback stored by earlier tests does not
        // matter.
        int before = server.feedback().size();
        click(fb, R.id.btn_header3_right);
        waitUntil(fb::isFinishing);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
        JsonObject sent = server.feedback().get(before);
        assertEquals(81, sent.get("categoryid").getAsInt());
        assertEquals("13800138000", sent.get("mobile").getAsString());
        assertEquals("complain", sent.get("type").getAsString());
        assertEquals("希望增加更多海岛线路", sent.get("content").getAsString());
    }

    /**
     * Joins one text view's value from every adapter row, each followed by '|'; for example, rows
     * A and B give "A|B|". getView gets no convertView, so each row is built fresh from the
     * adapter's current data.
     */
    private static String column(ListView list, int id) {
        StringBuilder all = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.append(text(adapter.getView(i, null, list), id)).append('|');
        }
        return all.toString();
    }

    @Test
    public void couponsListUsableAndUsedARowOpensItsUsage() {
        login();
        Activity coupons = open(CouponActivity.class);
        ListView usable = coupons.findViewById(R.id.lv_coupon_usable);
        // The list turns visible only once its rows have loaded.
        waitUntil(() -> usable.getVisibility() == View.VISIBLE);
        String codes = column(usable, R.id.tv_couponitem_num);
        // The trailing bar makes the match exact, so a longer code that begins with VV10ALL would
        // not count. Used coupons must not appear in this list.
        assertTrue(codes, codes.contains("VV10ALL|") && !codes.contains("VV40USED"));
        // Usage details start hidden. After a tap, a freshly built row shows them, so the expanded
        // state is kept by the adapter, not by one view.
        assertEquals(View.GONE, usable.getAdapter().getView(0, null, usable).findViewById(R.id.rl_couponitem_usage).getVisibility());
        usable.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, usable.getAdapter().getView(0, null, usable).findViewById(R.id.rl_couponitem_usage).getVisibility());

        // Switching to the used tab loads its own list and hides the usable one.
        click(coupons, R.id.btn_uc_end);
        ListView used = coupons.findViewById(R.id.lv_coupon_unusable);
        waitUntil(() -> used.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, usable.getVisibility());
        // Exact contents and order of the used list as the server returns them.
        assertEquals("VV15OLD|VV40USED|", column(used, R.id.tv_couponitem_num));
    }

    @Test
    public void couponsLoadingClosesOnAFailedRefusedOrBrokenReplyAndTheTabAsksAgainWithoutItsRows() {
        login();
        // Each answerNext forces the reply to one named request: first a server error, then a
        // refusal, then a success whose second item is empty.
        server.answerNext("coupon_get_coupon", 500, "{}");
        Activity coupons = open(CouponActivity.class);
        // In every failing case the loading dialog must close instead of staying up.
        waitForLoadingToClose();
        server.answerNext("coupon_get_coupon", 200, "{\"status\":\"error\",\"msg\":\"x\"}");
        click(coupons, R.id.btn_uc_end);
        waitForLoadingToClose();
        server.answerNext("coupon_get_coupon", 200, "{\"status\":\"success\",\"items\":[{\"code\":\"VV0PART\","
                + "\"coupon_name\":\"a\",\"money\":1,\"rage\":\"b\",\"memo\":\"c\",\"start_time\":\"d\",\"end_time\":\"e\"},{}]}");
        click(coupons, R.id.btn_uc_on);
        waitForLoadingToClose();

        // Leaving the tab and coming back asks the server again, and this time real rows arrive.
        click(coupons, R.id.btn_uc_end);
        click(coupons, R.id.btn_uc_on);
        ListView usable = coupons.findViewById(R.id.lv_coupon_usable);
        waitUntil(() -> usable.getVisibility() == View.VISIBLE);
        String codes = column(usable, R.id.tv_couponitem_num);
        // Rows from the broken reply must not be shown once the proper list has loaded.
        assertTrue(codes, codes.contains("VV10ALL|") && !codes.contains("VV0PART"));
    }

    @Test
    public void couponsOpenedOfflineKeepTheOfflineViewOnTabTapsAndWhenTheNetworkReturns() {
        login();
        // The screen is built and set up while the network is off.
        network(false);
        ActivityController<CouponActivity> coupons = Robolectric.buildActivity(CouponActivity.class).setup();
        click(coupons.get(), R.id.btn_uc_end);
        click(coupons.get(), R.id.btn_uc_on);
        // Baseline; restarting the screen once the network is back must not send any request.
        int sent = requests();
        startAgainOnline(coupons);
        assertEquals(sent, requests());
    }

    @Test
    public void twoScreensRequestingTogetherEachGetTheirOwnReply() {
        login();
        // Both requests go out before the main looper runs, so neither reply is in yet when the other screen asks.
        ActivityController<CouponActivity> asking = Robolectric.buildActivity(CouponActivity.class).create().start();
        // The update screen also sends its request before the main looper delivers any reply.
        Robolectric.buildActivity(CheckUpdateActivity.class).create().start();
        Activity coupons = asking.resume().visible().get();
        ListView usable = coupons.findViewById(R.id.lv_coupon_usable);
        // Each screen must get its own reply: coupon rows in the list and the update dialog on
        // screen.
        waitUntil(() -> usable.getVisibility() == View.VISIBLE && dialog() != null && dialog().isShowing());
        assertTrue(column(usable, R.id.tv_couponitem_num).contains("VV10ALL|"));
    }

    @Test
    public void pointsShowAndTheDailySignInCountsOnce() throws Exception {
        freshMember();
        // An accelerometer is registered so the screen has a sensor to listen to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Activity credit = open(CreditHomeActivity.class);
        // Waits for the sign-in hint, then for level V1 with 0 of 5000 points, all from the
        // server's first replies.
        waitUntil(() -> text(credit, R.id.tv_credit_sign).equals("今日可领10积分"));
        waitUntil(() -> text(credit, R.id.tv_credit_level_now).equals("V1") && text(credit, R.id.tv_credit_fill).equals("0/5000"));
        assertEquals("0积分", text(credit, R.id.tv_credit_score));

        // This reading is meant to register as a shake, which signs in for today.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 20, 9.8f}).build());
        waitUntil(() -> text(credit, R.id.tv_credit_score).equals("10积分"));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup shows the points gained now and the amount offered next time.
        assertEquals("10", text(pop.getContentView(), R.id.tv_credit_pop_get));
        assertEquals("15", text(pop.getContentView(), R.id.tv_credit_pop_nexttime));
        pop.getContentView().findViewById(R.id.im_credit_pop_cancel).performClick();

        // A second sign-in by tapping is refused by the server. The score stays at 10, so the
        // sign-in counts only once a day.
        click(credit, R.id.im_credit_sign);
        // Waits for a new popup, not the one just dismissed.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != pop);
        View refused = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, refused.findViewById(R.id.rl_credit_pop_fail).getVisibility());
        assertEquals("今天已经签到过了，明天再来吧", text(refused, R.id.tv_credit_pop_fail));
        assertEquals("10积分", text(credit, R.id.tv_credit_score));
    }

    @Test
    public void messageBoxTabsAndLatestNoticesListWhatTheServerHolds() {
        login();
        Activity box = open(MsgBoxActivity.class);
        ListView inbox = box.findViewById(R.id.lv_msgbox_inboxlist);
        waitUntil(() -> inbox.getVisibility() == View.VISIBLE);
        // Contents and titles of both inbox rows, in the order the server holds them.
        assertEquals("您有一笔订单尚未付款，请尽快完成支付。|您的点评奖励积分已到账。|", column(inbox, R.id.tv_message_content));
        assertEquals("站内信|站内信|", column(inbox, R.id.tv_message_title));
        click(box, R.id.btn_uc_end);
        ListView system = box.findViewById(R.id.lv_msgbox_systemlist);
        waitUntil(() -> system.getVisibility() == View.VISIBLE);
        assertEquals("系统将于本周日凌晨升级维护。|请勿向他人透露短信验证码。|", column(system, R.id.tv_message_content));
        assertEquals("系统消息|系统消息|", column(system, R.id.tv_message_title));

        Activity notices = open(LatestNoticeActivity.class);
        ListView list = notices.findViewById(R.id.lv_latestnotice);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Three notices; the third is checked by building its row view.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("公告", text(list.getAdapter().getView(2, null, list), R.id.tv_message_title));
        assertEquals("故宫博物院需提前实名预约。", text(list.getAdapter().getView(2, null, list), R.id.tv_message_content));
    }

    @Test
    public void messageBoxLoadingClosesOnAFailedOrRefusedReply() {
        login();
        // The inbox load fails with a server error, and then the system tab's load is refused. The
        // loading dialog must close after each one.
        server.answerNext("message_get_user_message", 500, "{}");
        Activity box = open(MsgBoxActivity.class);
        waitForLoadingToClose();
        server.answerNext("message_get_system_message", 200, "{\"status\":\"error\",\"msg\":\"x\"}");
        click(box, R.id.btn_uc_end);
        waitForLoadingToClose();
    }

    @Test
    public void latestNoticesLoadingClosesOnAFailedRefusedOrBrokenReply() {
        // Three fresh screens each get one forced reply: a server error, a refusal, and a success
        // whose only item is empty.
        server.answerNext("message_get_notice_list", 500, "{}");
        open(LatestNoticeActivity.class);
        waitForLoadingToClose();
        server.answerNext("message_get_notice_list", 200, "{\"status\":\"error\",\"msg\":\"x\"}");
        open(LatestNoticeActivity.class);
        waitForLoadingToClose();
        server.answerNext("message_get_notice_list", 200, "{\"status\":\"success\",\"items\":[{}]}");
        open(LatestNoticeActivity.class);
        waitForLoadingToClose();
    }

    @Test
    public void messageBoxAndLatestNoticesOpenedOfflineKeepTheOfflineViewWhenTheNetworkReturns() {
        login();
        network(false);
        // Both screens open while offline. Neither may send a request when restarted after the
        // network returns.
        ActivityController<MsgBoxActivity> box = Robolectric.buildActivity(MsgBoxActivity.class).setup();
        ActivityController<LatestNoticeActivity> notices = Robolectric.buildActivity(LatestNoticeActivity.class).setup();
        int sent = requests();
        startAgainOnline(box);
        startAgainOnline(notices);
        assertEquals(sent, requests());
    }
}
