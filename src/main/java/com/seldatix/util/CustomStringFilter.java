package com.seldatix.util;

import java.util.regex.Pattern;

/**
 * 닉네임 검사용: 영문자가 들어 있는지 확인한다.
 */
public class CustomStringFilter {

    private String mStr;

    public CustomStringFilter(String str) {
        this.mStr = str;
    }

    /**
     * 영문자(A-Z, a-z)가 하나라도 있으면 true.
     */
    public boolean EnglishFilter() {
        // find looks anywhere in the string, so "한a" counts; an empty string gives false.
        return Pattern.compile("[A-Za-z]").matcher(mStr).find();
    }
}
