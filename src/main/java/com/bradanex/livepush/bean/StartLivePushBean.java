/*
 * Holds a push server URL and key for starting a live push.
 */
package com.bradanex.livepush.bean;

import java.io.Serializable;

public class StartLivePushBean implements Serializable {

    public String pushServerUrl;

    public String pushKey;

}
