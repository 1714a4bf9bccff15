/*
 * Runs one speech-recognition session as a state machine. a() dispatches on e_2: o() connects and
 * moves to start, a_() opens the recorder and moves to recording, p() feeds audio and polls
 * results until VAD end or timeout, b_() drains leftover audio and moves to waitresult, and q()
 * polls for the final result. Recorder callbacks copy audio into queue r. b(boolean) moves each
 * polled chunk into s and then into l, so j() can return everything captured. Results reach i_3
 * through a(boolean) or n(). When the session ends, b() closes the recorder, stores traffic
 * counters and reports cancel or end.
 */
package com.iflytek.msc.b;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.msc.a.h;
import com.iflytek.msc.a.i;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.g;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 语音识别会话类，上层所有调用操作都转换为会话的状态转换。 每个会话创建后，会根据初始状态一步步发起网络连接，录音等操作。
 * 当用户取消会话，或者会话遇到错误，或者会话完成后，会执行会话结束回调。
 */

public class c extends com.iflytek.msc.c.c
        implements com.iflytek.a.b.a {
    /**
     * Volatile, so a listener set in the synchronized a(String, String, String, g) is visible to
     * whichever thread runs the state handlers.
     */
    protected volatile g i_3 = null;
    /**
     * Set in a_() from elapsedRealtime when recording starts; p() measures the a_3 timeout from
     * it.
     */
    protected long j = 0;
    // 默认的语义分析场景为短信

    protected boolean k = true;
    // 引擎类，执行VAD并提供识别结果
    protected b l = new b();
    // 录音器类，执行录音
    protected com.iflytek.a.b m = null;
    // 语音识别的语义分析场景，场景和语法都为空时为sms

    protected String p = null;
    // 执行语音识别时的语法，默认为null

    protected String q = null;
    // 待送入引擎的音频流缓存
    protected ConcurrentLinkedQueue<byte[]> r = null;
    // 收集到的音频流，调用j()时通过该缓存返回
    protected ConcurrentLinkedQueue<byte[]> s = null;
    // 统计数据上下行流量

    public static int n = 0;
    /**
     * Static, so n and o hold only the counters of the most recently ended session, shared by all
     * instances.
     */
    public static int o = 0;

    /**
     * 会话类初始化
     *
     * @param ctx 上下文
     */

    public c(Context ctx) {
        super(ctx);
        // Both queues start empty; r holds chunks not yet fed to l, and s holds chunks already
        // taken from r.
        r = new ConcurrentLinkedQueue<byte[]>();
        s = new ConcurrentLinkedQueue<byte[]>();
    }

    /**
     * 使用外部传入的音频缓存队列初始化
     *
     * @param audio 录音音频
     * @param ctx   上下文
     */

    public c(ConcurrentLinkedQueue<byte[]> audio, Context ctx) {
        super(ctx);
        s = new ConcurrentLinkedQueue<byte[]>();
        // r is the caller's own queue, so chunks queued there are fed along with recorder data,
        // and b(boolean) removes them from that queue as it polls.
        r = audio;
    }

    /**
     * 实现基类状态机，执行各个状态相关动作，包括连接服务器，开始录音，识别录音音频，调用录音结束回调以及结果回调等。
     */
    @Override
    protected void a()
            throws Exception {
        // Any state without a branch here, such as exiting, only reaches super.a().
        if (e_2 == com.iflytek.msc.c.c.a.init) {
            o();
        } else if (e_2 == com.iflytek.msc.c.c.a.start) {
            a_();
        } else if (e_2 == com.iflytek.msc.c.c.a.recording) {
            p();
        } else if (e_2 == com.iflytek.msc.c.c.a.stoprecord) {
            b_();
        } else if (e_2 == com.iflytek.msc.c.c.a.waitresult) {
            q();
        }

        super.a();
    }

    /**
     * 出错时回调函数
     *
     * @param ie 异常
     */
    @Override
    public void a(com.iflytek.speech.SpeechError ie) {
        // The error is stored before d(), so b() later reports "error" plus its code to l and
        // passes it to i_3.a(h_2).
        h_2 = ie;
        d();
    }

    /**
     * 开始语音识别，传入参数为语义分析场景、语法文件以及回调函数 如果场景和语法文件都为空，则默认按照sms场景进行识别。
     *
     * @param scene    语义分析场景
     * @param grammar  语法文件
     * @param listener 识别结果回调函数
     */
    public synchronized void a(String scene, String text, String grammar,
                               g listener) {
        this.i_3 = listener;
        // Falls back to "sms" only when both are empty. For example, scene "" and grammar null
        // give p = "sms", while scene null and grammar "g1" leave p null, which makes h() choose
        // the 20000 ms timeout.
        if (TextUtils.isEmpty(scene) && TextUtils.isEmpty(grammar)) {
            this.p = "sms";
        } else {
            this.p = scene;
        }
        a(text);
        this.q = grammar;
        h.a("startListening called");
        // g() runs only after the listener, scene, text and grammar are set.
        g();
    }

    /**
     * 结果回调函数，isLast为true或结果为最后的结果时，回调后结束会话
     *
     * @param isLast 是否是最后的结果
     * @throws SpeechError
     * @throws UnsupportedEncodingException
     */
    public void a(boolean isLast)
            throws SpeechError, UnsupportedEncodingException {
        RecognizerResult szResult = new RecognizerResult();

        szResult.text = i.c(l.g(), "utf-8");
        i.a(szResult, l.g(), "utf-8");
        // isLast becomes true if the caller passed true, if i.a is set, or if any semanteme was
        // parsed. So a(false) that yields one semanteme entry is still delivered as last and ends
        // the session.
        if (isLast == true || i.a
                || szResult.semanteme.size() > 0) {
            isLast = true;
        } else {
            isLast = false;
        }

        if (i_3 != null && e_2 != com.iflytek.msc.c.c.a.exiting) {
            // With b_3 set, the listener gets m()'s raw-text list instead of the parsed szResult.
            if (!b_3) {
                ArrayList<RecognizerResult> list = new ArrayList<RecognizerResult>();
                list.add(szResult);
                i_3.a(list, isLast);
            } else {
                ArrayList<RecognizerResult> list = m();
                i_3.a(list, isLast);
            }
        }
//		最后的结果回调后结束会话
        if (isLast) d();
    }


    /**
     * 将音频放入待处理的缓存队列
     *
     * @param audio 录制音频流
     */

    public void a(byte[] audio) {
        // Null and empty chunks are dropped, so r never holds an empty array and a null from
        // poll() always means the queue is empty.
        if (audio == null || audio.length == 0) {
        } else {
            r.add(audio);
        }
    }

    /**
     * 录音回调函数，录音时不断调用。
     * 会话未退出时，将录音数据放入缓存队列
     */
    @Override
    public void a(byte[] buffer, int readsize) {
        if (readsize > 0 && e_2 != com.iflytek.msc.c.c.a.exiting) {
            // Copies exactly readsize bytes into a new array, so the queued chunk shares no
            // storage with buffer. For example, readsize 640 from a 1024-byte buffer queues a
            // 640-byte chunk.
            byte slice[] = new byte[readsize];
            System.arraycopy(buffer, 0, slice, 0, readsize);
            a(slice);
        }
    }

    /**
     * 处理录到的音频流 首先送入引擎，需要检测时检查是否VAD结束，如果VAD结束，则调用l()结束录音，否则回调音量更新接口
     * 录音过程中以及结束录音时，缓存队列中的录音流都经由这里送给识别引擎。
     *
     * @param chunk    音频流
     * @param checkVad 是否进行VAD端点检测
     * @throws SpeechError
     */

    protected void a(byte[] chunk, boolean checkVad)
            throws SpeechError {
        long vadStartTime = System.currentTimeMillis();
        // Every chunk reaches l; the end-point and volume checks below run only when checkVad is
        // true.
        l.a(chunk, chunk.length);

        if (checkVad == true) {
            //检测到语音终点
            if (l.d()) {
                h.a("VadCheck Time: Vad End Point");
                // l() stops recording only if the state is still recording.
                l();
            } else { // 未检测到语音终点时处理
                int volume = l.e();
                b(chunk, volume);

                long vadCheckTime = System.currentTimeMillis() - vadStartTime;
                h.a("VadCheck Time:" + vadCheckTime + " Volume="
                        + volume);
            }
        }
    }

    /**
     * 调用engine进行连接
     *
     * @throws SpeechError , IOException
     */
    void o() throws SpeechError, IOException {
        h.a("start connecting");
        if (!com.iflytek.b.c.a(f())) {
            com.iflytek.msc.a.c.a(c_2);
        }
        // 打开网络连接
        b.a(c_2, com.iflytek.speech.b.d()
                .getInitParam());
        a(com.iflytek.msc.c.c.a.start);
    }

    /**
     * 从缓存队列中取一段音频送入引擎进行识别
     *
     * @param checkVad 是否进行VAD端点检测
     * @return 缓存队列为空时返回false，否则返回true
     * @throws SpeechError
     */

    public boolean b(boolean checkVad)
            throws SpeechError {
        // Non-blocking; returns false at once when nothing is queued.
        byte[] data = r.poll();
        if (data == null) {
            return false;
        }

        // The chunk is added to s before it is fed, so j() includes it even if a(data, checkVad)
        // throws.
        s.add(data);
        a(data, checkVad);

        return true;
    }

    /**
     * 开始录音，录音参数从SpeechConfig中获取
     */
    void a_() throws SpeechError, IOException,
            InterruptedException {
        h.a("start  record");
        m = new com.iflytek.a.b(SpeechConfig.a(),
                SpeechConfig.b());

        // Once the session is exiting, m.a(this) and the i_3.b() notification below are skipped.
        if (e_2 != com.iflytek.msc.c.c.a.exiting) {
            m.a(this);
        }
        // The timestamp is taken before l.a(...), so the time spent in that call counts toward the
        // a_3 timeout.
        j = SystemClock.elapsedRealtime();
        l.a(c_2, p, f(), q,
                k);

        if (e_2 != com.iflytek.msc.c.c.a.exiting) {
            if (null != i_3) {
                i_3.b();
            }
        }

        a(com.iflytek.msc.c.c.a.recording);
    }

    /**
     * Nulls m after m.a(), so the repeated calls from b_(), q() and b() act on the recorder only
     * once.
     */
    private void u() {
        if (m != null) {

            m.a();
            m = null;
        }
    }

    /**
     * 停止录音，录音结果进行识别
     */
    void b_() throws SpeechError, IOException,
            InterruptedException {

        // Each pass feeds at most one leftover chunk with VAD checking. Only a pass that finds r
        // empty calls l.c() and moves to waitresult.
        u();
        // 因为从录音开始到录音结束的过程中，可能会有录音流没有读入引擎，因此录音结束需要将缓存队列中的录音流数据送一次引擎
        // 当无录音流送入引擎时，结束录音
        if (!b(true)) {
            l.c();
            a(com.iflytek.msc.c.c.a.waitresult);
        }
    }

    /**
     * 连接会话关闭时处理函数，包括（录音引擎关闭、获取上下行流量、调用回调等）
     */
    @Override
    protected void b() {
        h.a("onSessionEnd");
        u();

        // 获取上行流量
        n = l.b("upflow");
        // 获取下行流量

        o = l.b("downflow");

        // A user abort takes precedence over a stored error when choosing the status string.
        if (d) {

            l.a("user abort");
        } else if (h_2 != null) {
            l.a("error" + h_2.getErrorCode());
        } else {
            l.a("success");
        }

        super.b();

        if (null != i_3) {
            if (d) {

                h.a("RecognizerListener#onCancel");
                i_3.c();
            } else {

                // 发生错误时，这里的h_2不为空。
                h.a("RecognizerListener#onEnd");
                // On success h_2 is null, so the same callback reports both success and error.
                i_3.a(h_2);
            }
        }
    }

    /**
     * 取消连接会话操作
     */
    @Override
    public void c() {
        if (m != null) {
            m.a();
        }
        super.c();
    }

    /**
     * 根据语义分析场景设置短信模式和语音超时时间
     */

    @Override
    protected void h() {
        // For example, p = "sms" gives k true and 30000 ms, and p null gives k false and 20000 ms.
        // f().a("speech_timeout", a_3) then receives that value as its second argument, and its
        // result replaces a_3.
        k = true;
        if (!TextUtils.isEmpty(p) && p.contains("sms")) {
            k = true;
            a_3 = 30000;
        } else {
            k = false;
            a_3 = 20000;
        }
        a_3 = f().a("speech_timeout", a_3);
        h.a("mSpeechTimeOut=" + a_3);
        super.h();
    }

    /**
     * 录音音量更新回调，于接收录音流送入识别引擎时一起发出
     */
    public void b(byte[] data, int volume) {
        // data is not used; only the volume is forwarded, and only while a listener is set and the
        // session is not exiting.
        if (i_3 != null && e_2 != com.iflytek.msc.c.c.a.exiting) {
            i_3.a(volume);
        }
    }

    /**
     * 获取已经录制的音频数据
     *
     * @return 录音队列
     */

    public ConcurrentLinkedQueue<byte[]> j() {
        byte[] data;
        // Draining r into s makes the returned queue hold every chunk; drained chunks are no
        // longer fed to l. The field s itself is returned.
        while ((data = r.poll()) != null) {
            s.add(data);
        }

        return s;
    }

    /**
     * 停止录音，控制好状态机，完成合法的状态转移
     *
     * @return 停止录音结果
     */
    public synchronized boolean k() {
        // Only a recording session can be stopped; in any other state this returns false and
        // leaves the state unchanged.
        if (e_2 != com.iflytek.msc.c.c.a.recording) {
            h.a("endRecognize fail  status is :"
                    + e_2);
            return false;
        }
        if (m != null) {
            m.a();
        }
        a(com.iflytek.msc.c.c.a.stoprecord);
        return true;
    }

    /**
     * 当VAD检测到语音终点或录音超时时调用
     * 录音状态下停止录音，并通知回调函数
     */
    public void l() {
        // Reached from VAD end in a(byte[], boolean) and from the timeout in p(); i_3.a() is
        // called only inside the recording check.
        if (com.iflytek.msc.c.c.a.recording == e_2) {

            k();

            if (null != i_3) {
                i_3.a();
            }
        }
    }

    /**
     * 将引擎结果封装为识别结果列表
     */
    public ArrayList<RecognizerResult> m() {
        ArrayList<RecognizerResult> list = new ArrayList<RecognizerResult>();
        RecognizerResult rst;
        try {
            rst = new RecognizerResult();
            // Returns an empty list when l.g() is null or decoding throws; otherwise the list
            // holds one result whose text is the raw bytes decoded as UTF-8.
            if (l.g() != null) {
                rst.text = new String(l.g(), "utf-8");
                list.add(rst);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return list;
    }

    private boolean t() {
        // True when a grammar is set or f().c("grt") holds; c(boolean) then delivers through n()
        // instead of a(boolean).
        return !TextUtils.isEmpty(q)
                || f().c("grt");
    }

    private void s() throws SpeechError,
            UnsupportedEncodingException {
        b.a state = l.h();
        // Only hasResult and resultOver trigger delivery; any other state returns without a
        // callback.
        switch (state) {
            case hasResult:
                c(false);
                break;
            case resultOver:
                c(true);
                break;
        }
    }

    private void c(boolean over) throws SpeechError,
            UnsupportedEncodingException {
        // f records when the latest result arrived; q() later passes it to a(f, g).
        f = SystemClock.elapsedRealtime();

        if (t()) {
            // The grammar path always delivers as final and ends the session, whatever over is.
            n();
        } else {
            a(over);
        }
    }

    void p() throws SpeechError, IOException,
            InterruptedException {
        // Feeds one chunk per pass and polls results only when l.f() is true. An empty queue
        // sleeps 20 ms so the loop does not spin.
        if (b(true)) {
            if (l.f()) {
                s();
            }
        } else {
            Thread.sleep(20);
        }

        // For example, with a_3 = 20000 and j = 1000, the first pass at elapsed time 21001 calls
        // l() to stop recording.
        if (SystemClock.elapsedRealtime() - j > a_3) {
            l();
        }
    }

    /**
     * 在录音完成后，等待服务器结果，尝试从下行数据中提取结果。
     */
    void q() throws SpeechError, InterruptedException,
            UnsupportedEncodingException {
        u();
        s();

        // The 100 ms wait happens only if s() did not already move the session out of waitresult.
        if (e_2 == com.iflytek.msc.c.c.a.waitresult) {
            Thread.sleep(100);
        }
        a(f, g);
    }

    /**
     * 语音识别结果回调函数，回调后结束会话
     */
    public void n() throws SpeechError,
            UnsupportedEncodingException {
        if (i_3 != null && e_2 != com.iflytek.msc.c.c.a.exiting) {
            if (!b_3) {
                ArrayList<RecognizerResult> list;

                // The choice between i.a and i.b follows com.iflytek.b.c.a(f()), the same test o()
                // uses before connecting.
                if (!com.iflytek.b.c.a(f())) {
                    list = i.a(l.g(), "utf-8");
                } else {
                    list = i.b(l.g(), "utf-8");
                }
                i_3.a(list, true);

            } else {
                ArrayList<RecognizerResult> list = m();
                i_3.a(list, true);
            }
        }

        // d() runs even when no listener is set or the session is exiting, so n() always ends the
        // session.
        d();
    }

}
