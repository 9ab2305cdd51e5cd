package com.seldatix.datatype;

public class DBDataType {
    /**
     * Matching uses exact String equality, so a label with different spacing or an extra character
     * returns null. A null argument throws NullPointerException, because a Java switch on a null
     * String does so.
     */
    public String getRlgCd(String rlgCd) {
        switch (rlgCd) {
            case "무교":
                return "01";
            case "기독교":
                return "02";
            case "천주교":
                return "03";
            case "불교":
                return "04";
            case "천도교":
                return "05";
            case "원불교":
                return "06";
            // This label maps to "99" rather than the next number "07", so codes in this table
            // skip from "06" to "99".
            case "기타":
                return "99";
        }
        // Any label not listed ends here, so the caller gets null rather than an exception and
        // must check for it before storing the code.
        return null;
    }

    public String getAlcCd(String alcCd) {
        switch (alcCd) {
            case "약간":
                return "01";
            case "즐기는편":
                return "02";
            case "많이":
                return "03";
            // This label takes "99" instead of "04", so codes in this category are not contiguous
            // either.
            case "못마심":
                return "99";
        }
        return null;
    }

    public String getBlkCd(String blkCd) {
        switch (blkCd) {
            // The slash is part of the label, so "욕설" on its own returns null.
            case "욕설/비방":
                return "01";
            case "사진도용":
                return "02";
            case "음란성":
                return "03";
            case "허위정보":
                return "04";
        }
        return null;
    }

    public String getPerCd(String perCd) {
        switch (perCd) {
            case "상냥한":
                return "01";
            case "대범한":
                return "02";
            case "외향적인":
                return "03";
            case "내향적인":
                return "04";
            case "사교적인":
                return "05";
            case "분석적인":
                return "06";
            case "듬직한":
                return "07";
            // This is the only label in the table with an inner space, and the space must match
            // exactly.
            case "지켜주고 싶은":
                return "08";
            case "세밀한":
                return "09";
            case "거침없는":
                return "10";
            case "착한":
                return "11";
        }
        return null;
    }

    /**
     * Men's and women's body types use separate tables that share some codes. "01" and "03" give
     * the same labels in both, but "02" is "슬림탄탄" here and "슬림섹시" in getWomanBodTypCd. A stored
     * code therefore has to be read back through the table of the same gender.
     */
    public String getManBodTypCd(String bodTypCd) {
        switch (bodTypCd) {
            case "슬림":
                return "01";
            case "슬림탄탄":
                return "02";
            case "보통":
                return "03";
            case "근육질":
                return "04";
            case "다부진":
                return "05";
            case "푸근한":
                return "06";
            case "우람한":
                return "07";
        }
        return null;
    }

    public String getWomanBodTypCd(String bodTypCd) {
        switch (bodTypCd) {
            case "슬림":
                return "01";
            case "슬림섹시":
                return "02";
            case "보통":
                return "03";
            case "볼륨감":
                return "04";
            case "볼륨섹시":
                return "05";
            case "포근한":
                return "06";
        }
        return null;
    }


    /**
     * The code is looked up and its label returned; the method stores nothing. Codes must be exact
     * two-character strings, so "1" or " 01" give null instead of "무교".
     */
    public String setRlgCd(String rlgCd) {
        switch (rlgCd) {
            case "01":
                return "무교";
            case "02":
                return "기독교";
            case "03":
                return "천주교";
            case "04":
                return "불교";
            case "05":
                return "천도교";
            case "06":
                return "원불교";
            case "99":
                return "기타";
        }
        return null;
    }

    public String setAlcCd(String alcCd) {
        switch (alcCd) {
            case "01":
                return "약간";
            case "02":
                return "즐기는편";
            case "03":
                return "많이";
            case "99":
                return "못마심";
        }
        return null;
    }

    public String setBlkCd(String blkCd) {
        switch (blkCd) {
            case "01":
                return "욕설/비방";
            case "02":
                return "사진도용";
            case "03":
                return "음란성";
            case "04":
                return "허위정보";
        }
        return null;
    }

    public String setPerCd(String perCd) {
        switch (perCd) {
            case "01":
                return "상냥한";
            case "02":
                return "대범한";
            case "03":
                return "외향적인";
            case "04":
                return "내향적인";
            case "05":
                return "사교적인";
            case "06":
                return "분석적인";
            case "07":
                return "듬직한";
            case "08":
                return "지켜주고 싶은";
            case "09":
                return "세밀한";
            case "10":
                return "거침없는";
            case "11":
                return "착한";
        }
        return null;
    }

    public String setManBodTypCd(String bodTypCd) {
        switch (bodTypCd) {
            case "01":
                return "슬림";
            case "02":
                return "슬림탄탄";
            case "03":
                return "보통";
            case "04":
                return "근육질";
            case "05":
                return "다부진";
            case "06":
                return "푸근한";
            case "07":
                return "우람한";
        }
        return null;
    }

    public String setWomanBodTypCd(String bodTypCd) {
        switch (bodTypCd) {
            case "01":
                return "슬림";
            case "02":
                return "슬림섹시";
            case "03":
                return "보통";
            case "04":
                return "볼륨감";
            case "05":
                return "볼륨섹시";
            case "06":
                return "포근한";
        }
        return null;
    }

    /**
     * Only an uppercase "Y" or "N" is recognised, so "y" returns null. The class has no method
     * that maps these labels back to "Y" or "N".
     */
    public String setSkYn(String skYn) {
        switch (skYn) {
            case "Y":
                return "흡연";
            case "N":
                return "비흡연";
        }
        return null;
    }

}
