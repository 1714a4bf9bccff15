package com.iflytek.speech;

import java.util.ArrayList;

/**
 * Stand-in for the iFlytek speech SDK's RecognizerResult: one piece of recognised text and the
 * semantics parsed from it (the stand-in cloud sends none).
 */
public class RecognizerResult {

    public String text = "";

    public ArrayList<String> semanteme = new ArrayList<String>();
}
