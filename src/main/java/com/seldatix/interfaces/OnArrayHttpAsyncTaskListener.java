package com.seldatix.interfaces;

import com.seldatix.datatype.ArrayListItems;

import java.util.ArrayList;

public interface OnArrayHttpAsyncTaskListener {
    void onHttpAsyncTaskPreExecute();
    /**
     * Receives the parsed list when the request finishes, or null when it failed.
     */
    void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> items);
}
