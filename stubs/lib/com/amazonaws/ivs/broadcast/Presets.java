/*
 * Stand-in for the Amazon IVS broadcast SDK's Presets (the SDK is served by no registry): a
 * preset configuration and the device set of the front camera.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

public final class Presets {

    private Presets() {
    }

    public static final class Configuration {
        public static final BroadcastConfiguration STANDARD_PORTRAIT = new BroadcastConfiguration();

        private Configuration() {
        }
    }

    public static final class Devices {
        private Devices() {
        }

        /** The front camera and the microphone. */
        public static Device.Descriptor[] FRONT_CAMERA(Context context) {
            return new Device.Descriptor[]{
                    new Device.Descriptor("camera-front", Device.Descriptor.DeviceType.CAMERA, Device.Descriptor.Position.FRONT),
                    new Device.Descriptor("microphone", Device.Descriptor.DeviceType.MICROPHONE, Device.Descriptor.Position.BOTTOM)};
        }
    }
}
