package com.dorratec.gimbal;

// The styleable arrays that MyJoyStick and MyCircleProgressBar read by index (see res/values/attrs.xml).
public final class ResourceStyles {
    public static final class JoyStickStyleable {
        public static final int[] JoyStick = R.styleable.JoyStick;
        public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;
    }
}
