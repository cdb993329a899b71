/*
 * Stand-in for the Amazon IVS broadcast SDK's ImageDevice (the SDK is served by no registry): a
 * camera, whose preview is a plain view that names the camera (there is no camera image here).
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ImageDevice implements Device {

    private final Descriptor descriptor;
    private final Context context;
    private View preview;

    ImageDevice(Context context, Descriptor descriptor) {
        this.context = context;
        this.descriptor = descriptor;
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    public View getPreviewView() {
        if (null == preview) {
            TextView view = new TextView(context);
            view.setBackgroundColor(Color.BLACK);
            view.setTextColor(Color.GRAY);
            view.setGravity(Gravity.CENTER);
            view.setText(Device.Descriptor.Position.FRONT == descriptor.position ? "Front camera" : "Back camera");
            preview = view;
        }
        return preview;
    }
}
