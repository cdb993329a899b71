/*
 * One line of an action log: time text, action name, extra text and a remind flag. LogadApter
 * shows the time, joins name and extra into one string and colours entries by the flag.
 */
package com.obtania.maoyt.model;

public class LogItem {
    String actiontime;
    String actionname;
    String actionextr;
    boolean isremind;

    public String getActiontime() {
        return actiontime;
    }

    public void setActiontime(String actiontime) {
        this.actiontime = actiontime;
    }

    public String getActionname() {
        return actionname;
    }

    public void setActionname(String actionname) {
        this.actionname = actionname;
    }

    public String getActionextr() {
        return actionextr;
    }

    public void setActionextr(String actionextr) {
        this.actionextr = actionextr;
    }

    public boolean isremind() {
        return isremind;
    }

    public void setIsremind(boolean isremind) {
        this.isremind = isremind;
    }
}
