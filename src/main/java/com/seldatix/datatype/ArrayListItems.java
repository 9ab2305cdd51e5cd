/*
 * Holds one record's values as a mutable bean: thirty-two private String fields, each reached only
 * through its own public getter and setter. No method reads or changes any field but its own, so
 * properties share no state, need no call order and get no validation. A property never set reads
 * back as null. Values that look like counts, fees or dates are also kept as text, so any parsing
 * or formatting is left to the code that fills or reads the object.
 */
package com.seldatix.datatype;

public class ArrayListItems {

    /**
     * The class declares no constructor, so instances start with every field null and are filled
     * one property at a time through the setters.
     */
    private String mbrCd;
    private String nicNm;
    private String areaCd;
    private String repPic;
    private String age;
    private String seq;
    private String msg;
    private String msgTyp;
    private String updDt;
    private String updDtm;
    private String pdNm;
    /**
     * Fees are plain text, so no currency, scale or sign rule applies here; whatever string is set
     * comes back unchanged.
     */
    private String pdFee;
    private String pdForFee;
    private String pdCd;
    private String berry;
    private String berryTyp;
    private String inAppId;
    private String berryRcCd;
    private String pushCnt;
    private String mbrPicFlNm1;
    private String creDt;
    private String opYn;
    private String celNo;
    private String chkYn;
    private String tarMbrCd;
    private String birDt;
    private String chatYn;
    private String chatTyp;
    private String chatNo;
    /**
     * This is a String like every other field, so a caller that needs the number must parse it and
     * handle null or non-numeric text itself.
     */
    private String cmTotalRowCount;
    private String cmMsg;
    private String title;


    /**
     * Getters hand back the stored reference with no default applied, so an unset field returns
     * null rather than an empty string.
     */
    public String getCmMsg() {
        return cmMsg;
    }

    /**
     * Setters accept any value, null and empty strings included, and each call fully replaces the
     * earlier value.
     */
    public void setCmMsg(String cmMsg) {
        this.cmMsg = cmMsg;
    }

    public String getCmTotalRowCount() {
        return cmTotalRowCount;
    }

    public void setCmTotalRowCount(String cmTotalRowCount) {
        this.cmTotalRowCount = cmTotalRowCount;
    }

    public String getChatNo() {
        return chatNo;
    }

    public void setChatNo(String chatNo) {
        this.chatNo = chatNo;
    }

    public String getChatTyp() {
        return chatTyp;
    }

    public void setChatTyp(String chatTyp) {
        this.chatTyp = chatTyp;
    }

    public String getChatYn() {
        return chatYn;
    }

    public void setChatYn(String chatYn) {
        this.chatYn = chatYn;
    }

    public String getCelNo() {
        return celNo;
    }

    public void setCelNo(String celNo) {
        this.celNo = celNo;
    }

    public String getMbrCd() {
        return mbrCd;
    }

    public void setMbrCd(String mbrCd) {
        this.mbrCd = mbrCd;
    }

    public String getOpYn() {
        return opYn;
    }

    public void setOpYn(String opYn) {
        this.opYn = opYn;
    }

    public String getCreDt() {
        return creDt;
    }

    public void setCreDt(String creDt) {
        this.creDt = creDt;
    }

    public String getMbrPicFlNm1() {
        return mbrPicFlNm1;
    }

    public void setMbrPicFlNm1(String mbrPicFlNm1) {
        this.mbrPicFlNm1 = mbrPicFlNm1;
    }


    /**
     * Nothing here does arithmetic, so changing this count means reading it, parsing it, adding to
     * it and setting the new text back.
     */
    public String getPushCnt() {
        return pushCnt;
    }

    public void setPushCnt(String pushCnt) {
        this.pushCnt = pushCnt;
    }

    public String getBerryRcCd() {
        return berryRcCd;
    }

    public void setBerryRcCd(String berryRcCd) {
        this.berryRcCd = berryRcCd;
    }

    public String getTarMbrCd() {
        return tarMbrCd;
    }

    public void setTarMbrCd(String tarMbrCd) {
        this.tarMbrCd = tarMbrCd;
    }

    public String getNicNm() {
        return nicNm;
    }

    public void setNicNm(String nicNm) {
        this.nicNm = nicNm;
    }

    public String getAreaCd() {
        return areaCd;
    }

    public void setAreaCd(String areaCd) {
        this.areaCd = areaCd;
    }

    public String getRepPic() {
        return repPic;
    }

    public void setRepPic(String repPic) {
        this.repPic = repPic;
    }

    public String getBirDt() {
        return birDt;
    }

    public void setBirDt(String birDt) {
        this.birDt = birDt;
    }

    public String getUpdDt() {
        return updDt;
    }

    public void setUpdDt(String updDt) {
        this.updDt = updDt;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getChkYn() {
        return chkYn;
    }

    public void setChkYn(String chkYn) {
        this.chkYn = chkYn;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgTyp() {
        return msgTyp;
    }

    public void setMsgTyp(String msgTyp) {
        this.msgTyp = msgTyp;
    }

    /**
     * This field is independent of updDt, and setting one leaves the other untouched.
     */
    public String getUpdDtm() {
        return updDtm;
    }

    public void setUpdDtm(String updDtm) {
        this.updDtm = updDtm;
    }

    public String getPdNm() {
        return pdNm;
    }

    public void setPdNm(String pdNm) {
        this.pdNm = pdNm;
    }

    public String getBerry() {
        return berry;
    }

    public void setBerry(String berry) {
        this.berry = berry;
    }

    public String getBerryTyp() {
        return berryTyp;
    }

    public void setBerryTyp(String berryTyp) {
        this.berryTyp = berryTyp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInAppId() {
        return inAppId;
    }

    public void setInAppId(String inAppId) {
        this.inAppId = inAppId;
    }

    public String getPdCd() {
        return pdCd;
    }

    public void setPdCd(String pdCd) {
        this.pdCd = pdCd;
    }

    public String getPdFee() {
        return pdFee;
    }

    public void setPdFee(String pdFee) {
        this.pdFee = pdFee;
    }

    public String getPdForFee() {
        return pdForFee;
    }

    public void setPdForFee(String pdForFee) {
        this.pdForFee = pdForFee;
    }
}
