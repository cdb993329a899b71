/*
 * Data holder for one inquiry: id, picture URL, title, time, adder and type strings plus an
 * integer relation state, each with a getter and setter. It implements Serializable, so instances
 * can go into Intent extras or Bundles.
 */
package com.obtania.maoyt.model;

import java.io.Serializable;

public class Inquiry implements Serializable {
    
    private String id;
    private String pic_url;
    
    private String sendTitle;
    private String sendTime;
    private String sendAdder;
    private String type;
    /**
     * An int, so it reads 0 until set, while the String fields stay null.
     */
    private int relation_state;
    
    public int getRelation_state() {
        return relation_state;
    }
    
    public void setRelation_state(int relation_state) {
        this.relation_state = relation_state;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getPic_url() {
        return pic_url;
    }
    
    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }
    
    public String getSendTitle() {
        return sendTitle;
    }
    
    public void setSendTitle(String sendTitle) {
        this.sendTitle = sendTitle;
    }
    
    public String getSendTime() {
        return sendTime;
    }
    
    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }
    
    public String getSendAdder() {
        return sendAdder;
    }
    
    public void setSendAdder(String sendAdder) {
        this.sendAdder = sendAdder;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
}
