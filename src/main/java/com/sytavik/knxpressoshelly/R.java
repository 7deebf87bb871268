package com.sytavik.knxpressoshelly;

public final class R {
    private R() {}

    public static final class color {
        public static final int colorAccent = 2131034159;
        public static final int colorFileTansferPush = 2131034160;
        public static final int colorPrimary = 2131034161;
        public static final int colorPrimaryDark = 2131034162;
        public static final int colorknXpressoGruen = 2131034163;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_logo_sytavik_schwarz_weiss = 2131165331;
        public static final int ic_notication_big = 2131165340;
        public static final int ic_start = 2131165342;

        private drawable() {}
    }

    public static final class id {
        public static final int imageView = 2131230947;
        public static final int seite = 2131231128;
        public static final int textViewStartNurSytavik = 2131231194;
        public static final int textViewStartScreen = 2131231195;
        public static final int textViewVersion = 2131231196;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static final int Meldung_Dialog_BatterieoptiemierungText = 2131623936;
        public static final int Meldung_Dialog_BatterieoptiemierungTitle = 2131623937;
        public static final int Meldung_auf_Startbildschirm_Service_sytaVik = 2131623938;
        public static final int Meldung_auf_Startbildschirm_Service_laeuft = 2131623939;
        public static final int Meldung_auf_Startbildschirm_Service_laeuft_nicht = 2131623940;
        public static final int Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden = 2131623941;
        public static final int Meldung_auf_Startbildschirm_warten_auf_sytavik = 2131623942;
        public static final int Objekt_Button1_0 = 2131623943;
        public static final int Objekt_Button1_1 = 2131623944;
        public static final int Objekt_Button1_2 = 2131623945;
        public static final int Objekt_Button1_3 = 2131623946;
        public static final int Objekt_Button1_4 = 2131623947;
        public static final int Objekt_Button1_5 = 2131623948;
        public static final int Objekt_HundT__0 = 2131623949;
        public static final int Objekt_HundT__1 = 2131623950;
        public static final int Objekt_HundT__2 = 2131623951;
        public static final int Objekt_HundT__3 = 2131623952;
        public static final int Objekt_Motion__0 = 2131623953;
        public static final int Objekt_Motion__1 = 2131623954;
        public static final int Objekt_Motion__2 = 2131623955;
        public static final int Objekt_Motion__3 = 2131623956;
        public static final int Objekt_Motion__4 = 2131623957;
        public static final int Objekt_Motion__5 = 2131623958;
        public static final int Objekt_Shelly1_0 = 2131623959;
        public static final int Objekt_Shelly1_1 = 2131623960;
        public static final int Objekt_Shelly1_2 = 2131623961;
        public static final int Objekt_Shelly1_3 = 2131623962;
        public static final int Objekt_Shelly1_4 = 2131623963;
        public static final int Objekt_Shelly1_5 = 2131623964;
        public static final int Objekt_Shelly1_6 = 2131623965;
        public static final int Objekt_Shelly1_7 = 2131623966;
        public static final int Objekt_Shelly1_8 = 2131623967;
        public static final int Objekt_Shelly1_9 = 2131623968;
        public static final int Objekt_Shelly1_Plus_0 = 2131623969;
        public static final int Objekt_Shelly1_Plus_1 = 2131623970;
        public static final int Objekt_Shelly1_Plus_2 = 2131623971;
        public static final int Objekt_Shelly1_Plus_3 = 2131623972;
        public static final int Objekt_Shelly1_Plus_4 = 2131623973;
        public static final int Objekt_Shelly1_Plus_5 = 2131623974;
        public static final int Objekt_Shelly1_Plus_6 = 2131623975;
        public static final int Objekt_Shelly1_Plus_7 = 2131623976;
        public static final int Objekt_Shelly1_Plus_8 = 2131623977;
        public static final int Objekt_Shelly1_Plus_9 = 2131623978;
        public static final int Objekt_Shelly25_0 = 2131623979;
        public static final int Objekt_Shelly25_1 = 2131623980;
        public static final int Objekt_Shelly25_10 = 2131623981;
        public static final int Objekt_Shelly25_2 = 2131623982;
        public static final int Objekt_Shelly25_3 = 2131623983;
        public static final int Objekt_Shelly25_4 = 2131623984;
        public static final int Objekt_Shelly25_5 = 2131623985;
        public static final int Objekt_Shelly25_6 = 2131623986;
        public static final int Objekt_Shelly25_7 = 2131623987;
        public static final int Objekt_Shelly25_8 = 2131623988;
        public static final int Objekt_Shelly25_9 = 2131623989;
        public static final int Objekt_ShellyPlugS_0 = 2131623990;
        public static final int Objekt_ShellyPlugS_1 = 2131623991;
        public static final int Objekt_ShellyPlugS_2 = 2131623992;
        public static final int Objekt_ShellyPlugS_3 = 2131623993;
        public static final int Objekt_ShellyPlugS_4 = 2131623994;
        public static final int Objekt_ShellyPlugS_5 = 2131623995;
        public static final int Objekt_Shelly_DoorWindow__0 = 2131623996;
        public static final int Objekt_Shelly_DoorWindow__1 = 2131623997;
        public static final int Objekt_Shelly_DoorWindow__2 = 2131623998;
        public static final int Objekt_Shelly_DoorWindow__3 = 2131623999;
        public static final int Objekt_Shelly_DoorWindow__4 = 2131624000;
        public static final int Objekt_Shelly_DoorWindow__5 = 2131624001;
        public static final int Objekt_Shelly_DoorWindow__6 = 2131624002;
        public static final int Objekt_Shelly_Flood__0 = 2131624003;
        public static final int Objekt_Shelly_Flood__1 = 2131624004;
        public static final int Objekt_Shelly_Flood__2 = 2131624005;
        public static final int Objekt_Shelly_Flood__3 = 2131624006;
        public static final int TOAST_APP_darf_nur_von_sytaVik_gestartet_werden = 2131624007;
        public static final int app_name = 2131624036;
        public static final int channel_name = 2131624050;
        public static final int key_Filneme_Log = 2131624065;
        public static final int key_LogHome = 2131624066;
        public static final int notification_text_Main = 2131624175;
        public static final int notification_text_Main_no_License = 2131624176;
        public static final int notification_text_copy_Logger_Files = 2131624177;
        public static final int notification_text_copy_Logger_Files_OK = 2131624178;
        public static final int notification_ticker = 2131624179;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2131689483;

        private style() {}
    }

}
