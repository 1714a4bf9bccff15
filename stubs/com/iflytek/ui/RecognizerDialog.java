package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.g;

import java.util.ArrayList;

/**
 * Stand-in for the iFlytek speech SDK's RecognizerDialog (the SDK is not available). Each show runs
 * one real recognition session of the first commit's com.iflytek.msc.b.c, whose recorder and engine
 * are themselves stand-ins (com.iflytek.a.b, com.iflytek.msc.b.b). The session's results and its
 * end are handed to the RecognizerDialogListener on the main thread. "说完了" stops the recording,
 * "取消" (or back) cancels the session, which ends without onEnd.
 */
public class RecognizerDialog extends Dialog {

    private final Handler main = new Handler(Looper.getMainLooper());
    private String scene;
    private String params;
    private String grammar;
    private RecognizerDialogListener listener;
    private com.iflytek.msc.b.c session;
    private TextView state;
    private ProgressBar meter;

    public RecognizerDialog(Context context, String initParam) {
        super(context);
        com.iflytek.speech.b.d().a(initParam);
    }

    public void setEngine(String engine, String params, String grammar) {
        this.scene = engine;
        this.params = params;
        this.grammar = grammar;
    }

    public void setSampleRate(SpeechConfig.RATE rate) {
        SpeechConfig.a(rate);
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("语音识别");
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        state = new TextView(getContext());
        meter = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        meter.setMax(30);
        LinearLayout buttons = new LinearLayout(getContext());
        Button done = new Button(getContext());
        done.setText("说完了");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session != null) {
                    session.k();
                }
            }
        });
        Button cancel = new Button(getContext());
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        buttons.addView(done);
        buttons.addView(cancel);
        root.addView(state);
        root.addView(meter);
        root.addView(buttons);
        setContentView(root);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (session != null) {
                    session.c();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        state.setText("正在连接…");
        meter.setProgress(0);
        final RecognizerDialogListener target = listener;
        session = new com.iflytek.msc.b.c(getContext());
        session.a(scene, params, grammar, new g() {
            @Override
            public void a(final ArrayList<RecognizerResult> results, final boolean isLast) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onResults(results, isLast);
                    }
                });
            }

            @Override
            public void b() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        state.setText("请说话…");
                    }
                });
            }

            @Override
            public void a() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        state.setText("正在识别…");
                    }
                });
            }

            @Override
            public void a(final int volume) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        meter.setProgress(volume);
                    }
                });
            }

            @Override
            public void c() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }

            @Override
            public void a(final SpeechError error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        target.onEnd(error);
                    }
                });
            }
        });
    }
}
