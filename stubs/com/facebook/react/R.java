package com.facebook.react;

// Stand-in for the R class an app's build generates: only what BaseViewManager reads.
public final class R {
    public static final class string {
        public static final int state_busy_description = 0x7f010001;
        public static final int state_expanded_description = 0x7f010002;
        public static final int state_collapsed_description = 0x7f010003;
    }
}
