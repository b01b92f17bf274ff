package com.norrelio.player;

public final class R {
    private R() {}
    public static final class drawable {
        public static final int default_video_poster=0x7f010000;
        public static final int icon=0x7f010001;
        private drawable() {}
    }
    public static final class id {
        public static final int contentView=0x7f020000;
        public static final int http_auth_client_password=0x7f020001;
        public static final int http_auth_client_username=0x7f020002;
        public static final int progressBar=0x7f020003;
        private id() {}
    }
    public static final class layout {
        public static final int http_auth_client=0x7f030000;
        public static final int main=0x7f030001;
        private layout() {}
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int http_auth_client_message_template=0x7f040001;
        public static final int http_auth_client_password_label=0x7f040002;
        public static final int http_auth_client_title=0x7f040003;
        public static final int http_auth_client_username_label=0x7f040004;
        public static final int no_hdcp=0x7f040005;
        public static final int no_signal=0x7f040006;
        public static final int out_of_range=0x7f040007;
        public static final int please_wait=0x7f040008;
        private string() {}
    }
    public static final class xml {
        public static final int network_security_config=0x7f050000;
        private xml() {}
    }
}
