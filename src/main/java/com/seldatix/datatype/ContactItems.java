/*
 * Holds one contact: a name, a phone number and a check flag. Two entries are equal when both name
 * and phone match. The check flag plays no part in equality or the hash, so a checked copy and an
 * unchecked copy count as the same contact in sets and lookups.
 */
package com.seldatix.datatype;

/**
 * 주소록 연락처 한 건: 이름, 번호(숫자만), 선택 여부. 이름과 번호가 같으면 같은 연락처로 본다.
 */
public class ContactItems {

    private String name;
    private String phone;
    private boolean check;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactItems)) return false;
        ContactItems other = (ContactItems) o;
        return name.equals(other.name) && phone.equals(other.phone);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + phone.hashCode();
    }
}
