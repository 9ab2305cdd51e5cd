package com.seldatix.interfaces;

import java.util.HashMap;

public interface OnHttpAsyncTaskListener {
    void onHttpAsyncTaskPreExecute();
    /**
     * The result arrives as a key-value map of strings, or null when the request failed.
     */
    void onHttpAsyncTaskPostExecute(HashMap<String, String> data);
}
