/*
 * Tests of voice search, QR scanning and shake-to-draw. The voice tests steer the recorder and the
 * recognition engine through the system properties vvtrip.voice.pcm (audio file) and
 * vvtrip.voice.transcript (answer text). The scan tests build NV21 camera frames holding a ZXing
 * QR code and push them through the camera's preview callback. The shake tests register an
 * accelerometer on the shadow sensor manager, send it readings, and queue server replies with
 * answerNext. Each screen's result is the next started intent or values on the app object, and
 * some of those intents are replayed into real activities.
 */
package com.meldalix.vvtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldalix.vvtrip.activity.CaptureActivity;
import com.meldalix.vvtrip.activity.FilterActivity;
import com.meldalix.vvtrip.activity.GBuyDetailActivity;
import com.meldalix.vvtrip.activity.GTicketDetailActivity;
import com.meldalix.vvtrip.activity.HolidayDetailActivity;
import com.meldalix.vvtrip.activity.ScanActivity;
import com.meldalix.vvtrip.activity.ShakeActivity;
import com.meldalix.vvtrip.activity.VoiceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class VoiceScanShakeTest extends AppTestBase {

    @After
    public void clearVoiceSettings() {
        // System properties persist across tests in the same JVM, so one test's audio or
        // transcript would otherwise reach the next.
        System.clearProperty("vvtrip.voice.pcm");
        System.clearProperty("vvtrip.voice.transcript");
    }

    // ---------------------------------------------------------------- voice

    /** 16 kHz 16-bit PCM: a short pause, then 0.6 s of a loud tone standing for speech. */
    private static File speechPcm() throws IOException {
        File file = File.createTempFile("speech", ".pcm");
        file.deleteOnExit();
        // 0.9 s at 16000 samples/s and 2 bytes per sample gives 2*16000*9/10 = 28800 bytes (14400
        // samples). The array starts at zero, so samples 0 to 4799 (0.3 s) stay silent.
        byte[] pcm = new byte[2 * 16000 * 9 / 10];
        // Samples 4800 to 14399 hold a 440 Hz sine of amplitude 8000. Its RMS is about 8000/√2 ≈
        // 5657, far above the 500 the engine counts as speech.
        for (int n = 16000 * 3 / 10; n < pcm.length / 2; n++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
            // Little-endian: the low byte comes first, then the high byte by arithmetic shift, so
            // s = -2 is stored as 0xFE, 0xFF.
            pcm[2 * n] = (byte) s;
            pcm[2 * n + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file;
    }

    /**
     * Builds the voice screen and presses speak. It returns once any activity start has been
     * queued, which the silence test also relies on, so the assertions run only after the
     * recording round has ended.
     */
    private static VoiceActivity speak() {
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        voice.findViewById(R.id.btn_voice_speak).performClick();
        waitUntil(() -> shadowOf(voice).peekNextStartedActivity() != null);
        return voice;
    }

    private static String bubble(ListView list, int position) {
        // A fresh row is built from the adapter (no recycled view); position 0 is the greeting.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_voice_item_msg)).getText().toString();
    }

    @Test
    public void speakingAddsTheWordsAndSearchesForThemLessTheLastCharacter() throws IOException {
        // Both properties are read by the speech code while recording, so they must be set before
        // speak().
        System.setProperty("vvtrip.voice.pcm", speechPcm().getPath());
        System.setProperty("vvtrip.voice.transcript", "三亚。");
        VoiceActivity voice = speak();

        ListView chat = voice.findViewById(R.id.lv_voice_list);
        // Two rows: the greeting, then the heard words.
        assertEquals(2, chat.getAdapter().getCount());
        assertEquals("三亚。", bubble(chat, 1));
        Intent search = shadowOf(voice).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), search.getComponent().getClassName());
        // The search parameters travel on the app object: type 8 and the transcript without its
        // final character.
        assertEquals(8, app().getProductFilterType());
        assertEquals("三亚", app().getKeyword());

        // The captured intent is replayed into a real FilterActivity, whose list must come to
        // include the expected title from the server.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, search).setup().get();
        ListView results = ((PullToRefreshListView) filter.findViewById(R.id.ptrlv_nottuan_filter)).getRefreshableView();
        waitUntil(() -> titles(results).contains("三亚5日自由行"));
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_xlv_filter_title);
            // Rows whose view lacks tv_xlv_filter_title are skipped instead of failing.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void silenceAddsNoBubble() {
        // The pcm property is not set, so the recorder sends only silence. No speech is heard, so
        // the engine returns nothing even though a transcript is set; only the greeting remains
        // and the keyword stays empty.
        System.setProperty("vvtrip.voice.transcript", "三亚。");
        VoiceActivity voice = speak();

        ListView chat = voice.findViewById(R.id.lv_voice_list);
        assertEquals(1, chat.getAdapter().getCount());
        assertEquals("欢迎来到示例旅行语音查询！", bubble(chat, 0));
        assertEquals("", app().getKeyword());
    }

    // ---------------------------------------------------------------- scan

    /** An NV21 preview frame of the camera's 640x480 preview: white, with the QR code of text (if any) in it. */
    private static byte[] frame(String text) throws Exception {
        int width = 640;
        int height = 480;
        // NV21 is a full Y plane (640*480 = 307200 bytes) followed by interleaved V/U at a quarter
        // of the resolution, half as many bytes again: 460800 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Y at 0xff is white, and chroma at 0x80 is neutral, so the blank frame has no colour.
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Dark modules set Y to 0 at an offset of (170, 90), which centres the
                        // 300x300 code: (640-300)/2 = 170 and (480-300)/2 = 90.
                        nv21[(y + 90) * width + x + 170] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** Opens the scanner from the scan screen, shows the camera a frame with no code, then one with code. */
    private static ScanActivity scan(String code) throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.btn_scan_start).performClick();
        // The for-result queue and the plain started-activity queue each hold the request; the
        // next assert takes it from the plain queue too, so opened() later sees only what the scan
        // result starts.
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(request.intent, shadowOf(scan).getNextStartedActivity());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // The camera is read through reflection from CaptureActivity's field named camera, so
        // renaming that field breaks these tests.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // A frame with no code must leave the capture running; the frame with the code must finish
        // it with RESULT_OK and the text as the result extra.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(code));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra("result"));

        // Robolectric does not pass results between separately built activities, so the capture's
        // result is handed to the scan screen here.
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        return scan;
    }

    private static Intent opened(Activity activity) {
        // The started intent comes after an asynchronous lookup, so opened() waits for it and then
        // takes it off the queue.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void goodsCodeOpensTheDetailScreenOfItsKind() throws Exception {
        Intent detail = opened(scan("VVG4003"));
        assertEquals(GTicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The goods id set on the app object must be 4003, the number taken from the scanned text.
        assertEquals(4003, app().getGoodsId());
    }

    @Test
    public void categoryCodeOpensItsList() throws Exception {
        Intent list = opened(scan("VVC67"));
        assertEquals(FilterActivity.class.getName(), list.getComponent().getClassName());
        // The default of true means this passes only if the extra is present and false.
        assertFalse(list.getBooleanExtra("IS_TAG", true));
        assertEquals(5, app().getProductFilterType());
        assertEquals("签证", app().getHeaderText());
    }

    @Test
    public void unknownCodeShowsTheServersAnswer() throws Exception {
        // For a code of neither known form, the test expects a toast with the server's reply and
        // no started screen.
        ScanActivity scan = scan("http://example.com/other");
        waitUntil(() -> "无法识别的二维码".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- shake

    @Test
    public void shakingDrawsTodaysRedPacketsUntilTheDailyLimit() {
        app().setUserId(1000); // the seeded member "traveller": no other test draws for him
        app().setLoginStatus(true);
        // The accelerometer is added before the activity is built, so it already exists when the
        // screen registers its listener during setup.
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        View finish = shake.findViewById(R.id.ll_shake_finish);
        ImageView image = shake.findViewById(R.id.iv_shake_result);
        TextView text = shake.findViewById(R.id.tv_shake_result);
        Button go = shake.findViewById(R.id.btn_shake_go);
        // Readings (3, 4, 15) have a magnitude of √(9+16+225) = √250 ≈ 15.8, against 9.8 for
        // gravity alone.
        Runnable jolt = () -> sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {3, 4, 15}).build());

        // gravity alone (9.8 on one axis) is no shake
        int requests = app().getVolleyRequestCount();
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 9.8f, 0}).build());
        // An unchanged Volley request count shows that gravity alone sent no draw request.
        assertEquals(requests, app().getVolleyRequestCount());

        // first draw: a prize, its goods shown and opened
        jolt.run();
        waitUntil(() -> finish.getVisibility() == View.VISIBLE);
        // A prize vibrates for 200 ms. The order of outcomes (prize, none, group buy, limit) comes
        // from the server's draws for member 1000.
        assertEquals(200, shadowOf(shake.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(R.drawable.shake_coupon, shadowOf(image.getBackground()).getCreatedFromResId());
        assertEquals("恭喜您！抢到为为旅游三亚5日自由行!", text.getText().toString());
        assertEquals("去查看", go.getText().toString());
        go.performClick();
        assertEquals(HolidayDetailActivity.class.getName(), opened(shake).getComponent().getClassName());
        // Goods 1001 opens the holiday detail, and the button also hides the result panel.
        assertEquals(1001, app().getGoodsId());
        assertEquals(View.GONE, finish.getVisibility());

        // second draw: no prize
        jolt.run();
        waitUntil(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.shake_disappoint, shadowOf(image.getBackground()).getCreatedFromResId());
        assertEquals("差一点就抢到红包了哦，别气馁，继续加油！", text.getText().toString());
        assertEquals("确定", go.getText().toString());
        // Without a prize, the button only closes the panel and starts no activity.
        go.performClick();
        assertEquals(View.GONE, finish.getVisibility());
        assertNull(shadowOf(shake).getNextStartedActivity());

        // third draw: the group-buy prize
        jolt.run();
        waitUntil(() -> finish.getVisibility() == View.VISIBLE);
        go.performClick();
        assertEquals(GBuyDetailActivity.class.getName(), opened(shake).getComponent().getClassName());
        assertEquals(3001, app().getGoodsId());

        // the day's three draws are used up
        jolt.run();
        waitUntil(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals("您今天抢红包次数已达上限哦！", text.getText().toString());
        assertEquals(R.drawable.shake_disappoint, shadowOf(image.getBackground()).getCreatedFromResId());
        // The fourth shake hits the daily limit: the panel shows the limit text and hides the
        // button.
        assertEquals(View.GONE, go.getVisibility());
    }

    @Test
    public void aShakeWhoseRequestFailsOrIsRefusedOrUnreadableLetsTheNextShakeAskAgain() {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        View finish = shake.findViewById(R.id.ll_shake_finish);
        Runnable jolt = () -> sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {3, 4, 15}).build());
        String method = "pocket_get_today_pocket_new";

        // a failed request, an error status and a reply without items each end with a toast
        String[][] faults = {{"500", "{}"}, {"200", "{\"status\":\"error\",\"msg\":\"稍后再试\"}"}, {"200", "{\"status\":\"success\"}"}};
        for (String[] fault : faults) {
            // The reset makes the wait match this round's toast only; each queued fault is
            // consumed only if this shake sends a request.
            ShadowToast.reset();
            server.answerNext(method, Integer.parseInt(fault[0]), fault[1]);
            jolt.run();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        }

        // and the next shake still asks the server
        server.answerNext(method, 200, "{\"status\":\"success\",\"items\":{\"new_pocket_count\":0}}");
        jolt.run();
        waitUntil(() -> finish.getVisibility() == View.VISIBLE);
    }
}
