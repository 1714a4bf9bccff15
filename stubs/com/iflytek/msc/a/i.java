package com.iflytek.msc.a;

import com.iflytek.speech.RecognizerResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Stand-in for the iFlytek speech SDK's result parser. The stand-in cloud (com.iflytek.msc.b.b)
 * returns plain text with no semantics, so the text is the whole result.
 */
public class i {

    /** when true every result is final */
    public static boolean a = false;

    /** the text of a result; empty for no result */
    public static String c(byte[] data, String enc) throws UnsupportedEncodingException {
        return data == null ? "" : new String(data, enc);
    }

    /** fills in the semantics of a result: the stand-in cloud sends none */
    public static void a(RecognizerResult result, byte[] data, String enc) {
    }

    /** a grammar-mode result, cloud grammar */
    public static ArrayList<RecognizerResult> a(byte[] data, String enc)
            throws UnsupportedEncodingException {
        ArrayList<RecognizerResult> list = new ArrayList<RecognizerResult>();
        RecognizerResult result = new RecognizerResult();
        result.text = c(data, enc);
        list.add(result);
        return list;
    }

    /** a grammar-mode result, local grammar */
    public static ArrayList<RecognizerResult> b(byte[] data, String enc)
            throws UnsupportedEncodingException {
        return a(data, enc);
    }
}
