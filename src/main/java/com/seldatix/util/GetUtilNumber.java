package com.seldatix.util;

import java.util.Calendar;
import java.util.Random;

/**
 * 날짜, 인증번호, 휴대폰번호에 관한 계산 모음.
 */
public class GetUtilNumber {

    /**
     * 오늘 날짜를 yyyyMMdd 형태의 숫자로 돌려준다. 예: 2024년 3월 7일은 20240307. 0은 되지 않는다.
     */
    public int generatorDateNumber() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * SMS 인증번호: 100000 ~ 999999 의 여섯 자리 숫자 (앞자리가 0이 아니다).
     */
    public int generatorCertNumber() {
        // nextInt(900000) gives 0 to 899999, so the sum spans 100000 to 999999.
        return 100000 + new Random().nextInt(900000);
    }

    /**
     * 숫자만으로 된 휴대폰번호인지 확인한다. 010, 011, 016, 017, 018, 019 로 시작하는 10~11자리.
     */
    public boolean isPhoneNumber(String phoneNumber) {
        // matches needs the whole string to fit, so dashes or spaces fail.
        return phoneNumber.matches("01[016789][0-9]{7,8}");
    }

    /**
     * 화면 표시용 번호: 11자리는 010-1234-5678, 10자리는 011-123-4567. 그 밖의 길이는 그대로 돌려준다.
     */
    public String getPhoneNumber(String phoneNumber) {
        if (phoneNumber.length() == 11) {
            return phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 7) + "-" + phoneNumber.substring(7);
        } else if (phoneNumber.length() == 10) {
            return phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6);
        }
        return phoneNumber;
    }

    /**
     * 오늘 날짜 {년, 월, 일}. 호출하는 쪽에서 년도에서 19를 빼 가입 가능한 가장 늦은 출생년도를 구한다.
     */
    public int[] getAdultDate() {
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based here too, hence the + 1.
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * 윤년 여부: 4로 나누어지고 100으로 나누어지지 않거나, 400으로 나누어지는 해.
     */
    public boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }
}
