/*
 * Pairs a section title with the list of items under it. Both are plain fields, set and read
 * through accessors with no checks or copying.
 */
package com.seldatix.datatype;

import java.util.ArrayList;

/**
 * 매칭 목록의 한 구역: 머리글 제목과 그 구역의 항목들.
 */
public class MatchingRecyclerViewHeaderItems {

    private String title;
    private ArrayList<ArrayListItems> arrayList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<ArrayListItems> getArrayList() {
        return arrayList;
    }

    public void setArrayList(ArrayList<ArrayListItems> arrayList) {
        this.arrayList = arrayList;
    }
}
