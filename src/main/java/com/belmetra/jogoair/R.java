package com.belmetra.jogoair;

/* AUTO-GERADO */
public final class R {

    public static final class raw {
        public static final int adobelogo=0x7F060000;
        public static final int debugger=0x7F060001;
        public static final int debuginfo=0x7F060002;
        public static final int icon=0x7F060003;
        public static final int mms_cfg=0x7F060004;
        public static final int rgba8888=0x7F060005;
        public static final int ss_cfg=0x7F060006;
        public static final int ss_sgn=0x7F060007;
        public static final int startga=0x7F060008;
    }
    public static final class string {
        public static final int IDA_APP_DEBUGGER_TIMEOUT_INFO=0x7F08000A;
        public static final int IDA_APP_UNABLE_LISTEN_ERROR=0x7F080008;
        public static final int IDA_APP_WAITING_DEBUGGER_TITLE=0x7F080007;
        public static final int IDA_APP_WAITING_DEBUGGER_WARNING=0x7F080009;
        public static final int IDA_CERTIFICATE_DETAILS=0x7F08002C;
        public static final int IDA_CURL_INTERFACE_ALLSESS=0x7F080026;
        public static final int IDA_CURL_INTERFACE_CERTIFICATE_DETAILS_TITLE=0x7F08002B;
        public static final int IDA_CURL_INTERFACE_CNAME_MSG=0x7F080029;
        public static final int IDA_CURL_INTERFACE_NOSESS=0x7F080023;
        public static final int IDA_CURL_INTERFACE_OK=0x7F080024;
        public static final int IDA_CURL_INTERFACE_SERVER=0x7F080027;
        public static final int IDA_CURL_INTERFACE_THISSESS=0x7F080022;
        public static final int IDA_CURL_INTERFACE_TRUSTSER=0x7F080028;
        public static final int IDA_CURL_INTERFACE_UNVERSER_2=0x7F080025;
        public static final int IDA_CURL_INTERFACE_VIEW_CERT=0x7F08002A;
        public static final int IDA_CURL_SSL_SECURITY_WARNING=0x7F080021;
        public static final int app_name=0x7F080006;
        public static final int app_version=0x7F08000B;
        public static final int application_name=0x7F080000;
        public static final int audio_files=0x7F080011;
        public static final int button_cancel=0x7F080002;
        public static final int button_continue=0x7F080003;
        public static final int button_exit=0x7F08000D;
        public static final int button_install=0x7F08000C;
        public static final int button_install_air_from_playstore=0x7F08001F;
        public static final int button_no=0x7F080005;
        public static final int button_ok=0x7F080014;
        public static final int button_yes=0x7F080004;
        public static final int empty_file_list=0x7F080015;
        public static final int file_download=0x7F08000F;
        public static final int file_save_as=0x7F08000E;
        public static final int file_upload=0x7F080010;
        public static final int flash_browser_plugin=0x7F080001;
        public static final int image_files=0x7F080012;
        public static final int text_air_missing_header=0x7F08001D;
        public static final int text_air_missing_text=0x7F08001E;
        public static final int text_dont_show_again=0x7F080020;
        public static final int text_gamepreview_loading=0x7F08001A;
        public static final int text_gamepreview_loading_error=0x7F08001B;
        public static final int text_install_gamepreview_app=0x7F08001C;
        public static final int text_install_runtime=0x7F080018;
        public static final int text_runtime_on_external_storage=0x7F080019;
        public static final int text_runtime_required=0x7F080017;
        public static final int title_adobe_air=0x7F080016;
        public static final int video_files=0x7F080013;
    }
    public static final class style {
        public static final int Theme_NoShadow=0x7F090000;
    }
    public static final class xml {
        public static final int provider_paths=0x7F050000;
    }
    public static final class color {
        public static final int opaque_blue=0x7F070000;
    }
    public static final class mipmap {
        public static final int icon=0x7F030000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int air_72px_mobile_eula=0x7F020000;
        public static final int banner=0x7F020001;
        public static final int home=0x7F020002;
        public static final int ic_adobe_logo=0x7F020003;
        public static final int ic_adobe_logo_1=0x7F02000F;
        public static final int ic_adobe_logo_2=0x7F020010;
        public static final int ic_adobe_logo_3=0x7F020011;
        public static final int ic_adobe_tm_logo=0x7F020004;
        public static final int ic_harman_logo=0x7F020005;
        public static final int icon=0x7F020006;
        public static final int mp_warning_32x32_n=0x7F020007;
        public static final int ouya_icon=0x7F020008;
        public static final int splash_landscape=0x7F020009;
        public static final int splash_landscape_dark=0x7F02000A;
        public static final int splash_landscape_light=0x7F02000B;
        public static final int splash_portrait=0x7F02000C;
        public static final int splash_portrait_dark=0x7F02000D;
        public static final int splash_portrait_light=0x7F02000E;
    }
    public static final class layout {
        public static final int activity_static_page=0x7F040000;
        public static final int expandable_chooser_row=0x7F040001;
        public static final int expandable_multiple_chooser_row=0x7F040002;
        public static final int main=0x7F040003;
        public static final int multiple_file_selection_panel=0x7F040004;
        public static final int splash_screen_layout=0x7F040005;
        public static final int ssl_certificate_warning=0x7F040006;
    }
    public static final class id {
        public static final int CertDetailsScrollView=0x7F0A0012;
        public static final int CertificateDetails=0x7F0A0014;
        public static final int Footer=0x7F0A0013;
        public static final int Header=0x7F0A000C;
        public static final int Line1=0x7F0A0011;
        public static final int Line2=0x7F0A0015;
        public static final int NegativeButton=0x7F0A0018;
        public static final int NeutralButton=0x7F0A0017;
        public static final int TrustQuestion=0x7F0A0016;
        public static final int adview=0x7F0A0000;
        public static final int button_cancel=0x7F0A000B;
        public static final int button_ok=0x7F0A000A;
        public static final int empty=0x7F0A0009;
        public static final int file_save_button=0x7F0A0006;
        public static final int file_save_label=0x7F0A0005;
        public static final int file_save_name=0x7F0A0007;
        public static final int file_save_panel=0x7F0A0004;
        public static final int filecheck=0x7F0A0003;
        public static final int filename=0x7F0A0001;
        public static final int filepath=0x7F0A0002;
        public static final int list=0x7F0A0008;
        public static final int PositiveButton=0x7F0A0019;
        public static final int ROW1=0x7F0A000D;
        public static final int ROW2=0x7F0A000F;
        public static final int ServerName=0x7F0A0010;
        public static final int WarningImage=0x7F0A000E;
    }
}
