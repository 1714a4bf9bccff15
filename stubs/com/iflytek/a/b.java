package com.iflytek.a;

import com.iflytek.speech.SpeechError;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the iFlytek speech SDK's recorder (the microphone). It reads 16-bit little-endian
 * mono PCM at the session's rate from the file the system property vvtrip.voice.pcm names and
 * hands it on in chunks at the pace a microphone would, then silence once the file is done;
 * without the property it records silence. A file that cannot be read is a recording error.
 */
public class b {

    public interface a {
        void a(byte[] buffer, int size);

        void a(SpeechError error);
    }

    public static final int ERROR_RECORD = 20006;

    private final int rate;
    private final int chunk;
    private volatile boolean running;

    public b(int rate, int chunkBytes) {
        this.rate = rate;
        this.chunk = chunkBytes;
    }

    /** starts recording to the listener */
    public void a(final a listener) {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = System.getProperty("vvtrip.voice.pcm");
                byte[] buf = new byte[chunk];
                long chunkMs = chunk * 1000L / (rate * 2);
                InputStream in = null;
                try {
                    if (path != null) {
                        in = new FileInputStream(path);
                    }
                    while (running) {
                        int n = 0;
                        while (in != null && n < chunk) {
                            int got = in.read(buf, n, chunk - n);
                            if (got < 0) {
                                in.close();
                                in = null;
                            } else {
                                n += got;
                            }
                        }
                        Arrays.fill(buf, n, chunk, (byte) 0);
                        Thread.sleep(chunkMs);
                        if (running) {
                            listener.a(buf, chunk);
                        }
                    }
                } catch (IOException ex) {
                    listener.a(new SpeechError(ERROR_RECORD, "录音失败：" + ex.getMessage()));
                } catch (InterruptedException ex) {
                    // stopped
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }, "recorder").start();
    }

    /** stops recording; harmless when not recording */
    public void a() {
        running = false;
    }
}
