/*
 * Stand-in for the Amazon IVS broadcast SDK's Device (the SDK is served by no registry): a camera
 * or microphone attached to a session, and the descriptor that names it.
 */
package com.amazonaws.ivs.broadcast;

public interface Device {

    Descriptor getDescriptor();

    class Descriptor {
        public final String deviceId;
        public final DeviceType type;
        public final Position position;

        public Descriptor(String deviceId, DeviceType type, Position position) {
            this.deviceId = deviceId;
            this.type = type;
            this.position = position;
        }

        public enum DeviceType {CAMERA, MICROPHONE}

        public enum Position {FRONT, BACK, BOTTOM}

        @Override
        public String toString() {
            return deviceId + "(" + type + "," + position + ")";
        }
    }
}
