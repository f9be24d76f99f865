/*
 * A mutable holder for one cell reading. Every number starts at UNKNOWN and the operator name
 * starts at null until a setter runs, so a reader can tell an unset field from a set one by
 * comparing it with UNKNOWN. Type and distance have no setters, so getType always returns GSM and
 * getDistance always returns UNKNOWN.
 */
package com.opera.pi.device_api.geolocation;

/**
 * One radio reading for Geolocation.updatedRadioData. A value that no reading sets stays UNKNOWN
 * (the operator name stays null).
 */
public class GeolocationRadioData {
    public static final int UNKNOWN = -1;

    /** The radio type; its code is the one the native side expects. */
    public enum Type {
        /**
         * The only constant, with code 0.
         */
        GSM(0);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int intCode() {
            return code;
        }
    }

    private Type type = Type.GSM;
    private String operatorName = null;
    /**
     * Kept apart from mnc and mcc; each pair has its own setters, and all four start at UNKNOWN.
     */
    private int origin_mnc = UNKNOWN;
    private int origin_mcc = UNKNOWN;
    /**
     * The only long field; UNKNOWN widens to -1L, so an unset cell id still reads -1.
     */
    private long cellId = UNKNOWN;
    private int lac = UNKNOWN;
    private int mnc = UNKNOWN;
    private int mcc = UNKNOWN;
    private int strength = UNKNOWN;
    private int distance = UNKNOWN;

    public Type getType() {
        return type;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public int getOrigin_mnc() {
        return origin_mnc;
    }

    public void setOrigin_mnc(int origin_mnc) {
        this.origin_mnc = origin_mnc;
    }

    public int getOrigin_mcc() {
        return origin_mcc;
    }

    public void setOrigin_mcc(int origin_mcc) {
        this.origin_mcc = origin_mcc;
    }

    public long getCellId() {
        return cellId;
    }

    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public int getLac() {
        return lac;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public int getMnc() {
        return mnc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public int getDistance() {
        return distance;
    }
}
