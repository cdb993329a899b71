/*
 * Gives VPushService the icon and text resources for its running-push notification.
 */
package com.bradanex.vpush.aws;

import com.bradanex.vpush.R;
import com.bradanex.vpush.VPushService;

public class AWSPushService extends VPushService {

    @Override
    protected int getIcon() {
        return R.mipmap.icon_record_to_start;
    }

    @Override
    protected int getContent() {
        return R.string.notify_tip_push_running;
    }

}
