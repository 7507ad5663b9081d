package welretro.Megaphone;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int megaphone_off=0x7f020001;
        public static final int microphone=0x7f020002;
        public static final int microphone_bt=0x7f020003;
    }
    public static final class id {
        public static final int imageButtonBtOnOff=0x7f050001;
        public static final int imageButtonOnOff=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int SpeakBT=0x7f040001;
        public static final int SpeakPhone=0x7f040002;
        public static final int app_name=0x7f040000;
    }
}
