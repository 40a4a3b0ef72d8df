/*
 * Holds one speed-dial entry (row id, number, name and auth key) with plain getters and setters
 * that do no checks. toString puts the name on the first line and the number on the second,
 * printing "null" for an unset field.
 */
package com.elronix.softphonelib;

public class SpeedDial {
    private long id;
    private String sNumber;
    private String sName;
    private String sAuthkey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return sNumber;
    }

    public void setNumber(String num) {
        sNumber = num;
    }

    public String getName() {
        return sName;
    }

    public void setName(String name) {
        sName = name;
    }

    public String getAuthkey() {
        return sAuthkey;
    }

    public void setAuthkey(String key) {
        sAuthkey = key;
    }

    @Override
    public String toString() {
        return sName + "\n" +sNumber;
    }


}
