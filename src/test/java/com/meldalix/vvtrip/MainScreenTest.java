/*
 * Robolectric tests of MainActivity's home screen: the ad carousel and its indicator dots, the two
 * side panels, auto login from saved preferences, the carousel after the app is left and resumed,
 * the login dialog after a failed auto login, and the two-press back exit. Loading and panel
 * animations finish after the calls that start them, so each test polls with waitUntil from the
 * base class. Where a test needs saved credentials, it writes them before the activity is created.
 */
package com.meldalix.vvtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldalix.vvtrip.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void homeShowsTheServersAdsAndOpensAndClosesTheSidePanels() {
        MainActivity activity = open(MainActivity.class);
        ViewPager ads = activity.findViewById(R.id.vp_home_ad);
        // The adapter is not yet set when the activity opens, so the ad count can be read only
        // after the wait.
        waitUntil(() -> ads.getAdapter() != null);
        assertEquals(3, ads.getAdapter().getCount());
        android.view.ViewGroup dots = activity.findViewById(R.id.ll_home_dot);
        // One dot per ad page, so if the number of ads changes, the two counts must still match.
        assertEquals(ads.getAdapter().getCount(), dots.getChildCount());
        // the dots start in the images that a page change gives them
        assertEquals(R.drawable.home_dot_selected, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.home_dot_unselected, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

        // The left panel is the parent of its frame, and the panel's visibility is checked on that
        // parent.
        View left = (View) activity.findViewById(R.id.leftframe_main).getParent();
        View login = activity.findViewById(R.id.btn_ucnotlogin_login);
        assertNotNull(login);
        // Five rows are expected in lv_ucnotlogin, the menu shown while no one is logged in.
        assertEquals(5, ((ListView) activity.findViewById(R.id.lv_ucnotlogin)).getCount());

        activity.findViewById(R.id.imgbtn_home_uc).performClick();
        // The panel counts as open once the centre frame's parent has slid right (positive
        // translationX); a second click must slide it back to exactly zero.
        waitUntil(() -> ((View) activity.findViewById(R.id.centerframe_main).getParent()).getTranslationX() > 0);
        assertEquals(View.VISIBLE, left.getVisibility());
        activity.findViewById(R.id.imgbtn_home_uc).performClick();
        waitUntil(() -> ((View) activity.findViewById(R.id.centerframe_main).getParent()).getTranslationX() == 0);

        activity.findViewById(R.id.imgbtn_home_more).performClick();
        // The more button slides the centre frame the other way (negative translationX) and shows
        // lv_more with seven rows.
        waitUntil(() -> ((View) activity.findViewById(R.id.centerframe_main).getParent()).getTranslationX() < 0);
        assertEquals(7, ((ListView) activity.findViewById(R.id.lv_more)).getCount());
        activity.findViewById(R.id.imgbtn_home_more).performClick();
        waitUntil(() -> ((View) activity.findViewById(R.id.centerframe_main).getParent()).getTranslationX() == 0);
    }

    @Test
    public void savedCredentialsWithAutoLoginLogInOnStart() {
        // commit() writes the preferences synchronously, so they are stored before open() creates
        // the activity that reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
                .putString("USERNAME", "test").putString("PASSWORD", "123456").putBoolean("AUTO_LOGIN", true).commit();
        MainActivity activity = open(MainActivity.class);
        // Login completes later than start-up; once it does, the user id must be the base class's
        // TEST_USER_ID.
        waitUntil(() -> app().isLoginStatus());
        assertEquals(TEST_USER_ID, app().getUserId());
        // The logged-in panel replaces the logged-out one, so the logout button exists only after
        // that swap.
        waitUntil(() -> activity.findViewById(R.id.btn_uclogin_logout) != null);
        assertEquals("test", ((TextView) activity.findViewById(R.id.tv_uclogin_nickname)).getText().toString());
    }

    @Test
    public void adsRotateAgainAfterTheAppIsLeftAndReturnedTo() {
        // setup() runs the whole create-to-visible sequence, so the carousel starts as it would on
        // a device.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager ads = main.get().findViewById(R.id.vp_home_ad);
        waitUntil(() -> ads.getAdapter() != null);
        // After a full pause, stop, restart and resume, the test passes only once the current page
        // differs from the page shown right after resume.
        main.pause().stop().restart().start().resume();
        int shown = ads.getCurrentItem();
        waitUntil(() -> ads.getCurrentItem() != shown);
    }

    @Test
    public void theSidePanelsLoginOverlayStopsWhenAutoLoginFailsOrItsReplyCannotBeRead() {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
                .putString("USERNAME", "test").putString("PASSWORD", "123456").putBoolean("AUTO_LOGIN", true).commit();
        // There are two rounds: an HTTP 500, then a 200 whose empty object has none of the
        // expected fields. Each reply is queued before the activity starts, so the auto login
        // receives it.
        for (String[] answer : new String[][] {{"500", "{}"}, {"200", "{}"}}) {
            server.answerNext("member_login", Integer.parseInt(answer[0]), answer[1]);
            // Toasts from the previous round are cleared so that the wait matches only this
            // round's text.
            ShadowToast.reset();
            // the panel opens before the login's reply is handled
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
            main.get().findViewById(R.id.imgbtn_home_uc).performClick();
            // Clicking the user-centre button while the login is pending shows the dialog that
            // must later close.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            main.visible();
            waitUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure toast, the same dialog must be dismissed in both rounds.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesOnceShowsTheHint() {
        MainActivity activity = open(MainActivity.class);
        // onKeyDown is called directly. The first press only shows the hint and leaves the
        // activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press comes at once, well inside the two-second window, and must finish the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
