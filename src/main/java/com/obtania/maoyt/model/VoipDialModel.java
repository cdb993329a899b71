/*
 * Holds one phone call's record (dialing mode, start time, duration, number and call id), each
 * value behind a plain getter and setter.
 */
package com.obtania.maoyt.model;

import java.io.Serializable;

/**
 * Serializable lets an instance travel as a Bundle or Intent extra; its fields are ints and
 * Strings, which default serialization writes as they are.
 */
public class VoipDialModel implements Serializable {

    private int device;//电话拨号模式
    private String calltime;//通话起始时间
    private int callduration;   //通话时长
    private String to; //电话号码
    private String callsid;//通话唯一标识

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public String getCalltime() {
        return calltime;
    }

    public void setCalltime(String calltime) {
        this.calltime = calltime;
    }

    public int getCallduration() {
        return callduration;
    }

    public void setCallduration(int callduration) {
        this.callduration = callduration;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCallsid() {
        return callsid;
    }

    public void setCallsid(String callsid) {
        this.callsid = callsid;
    }


}
