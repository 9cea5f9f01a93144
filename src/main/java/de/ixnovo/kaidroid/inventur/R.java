package de.ixnovo.kaidroid.inventur;

public final class R {
    private R() {
    }

    public static final class array {
        public static int suche = 2130903040;

        private array() {
        }
    }

    public static final class attr {
        public static int metaButtonBarButtonStyle = 2130969359;
        public static int metaButtonBarStyle = 2130969360;

        private attr() {
        }
    }

    public static final class color {
        public static int black_overlay = 2131099681;
        public static int colorAccent = 2131099696;
        public static int colorBackground = 2131099697;
        public static int colorBlack = 2131099698;
        public static int colorBorder = 2131099699;
        public static int colorButton = 2131099700;
        public static int colorButtonEnabled = 2131099701;
        public static int colorButtonNotEnabled = 2131099702;
        public static int colorDarkGrey = 2131099703;
        public static int colorEditable = 2131099704;
        public static int colorLightGrey = 2131099705;
        public static int colorListe = 2131099706;
        public static int colorNotEditable = 2131099707;
        public static int colorPrimary = 2131099708;
        public static int colorPrimaryDark = 2131099709;
        public static int colorSeperatorLine = 2131099710;
        public static int colorSnackbar = 2131099711;
        public static int colorSpinner = 2131099712;
        public static int colorTabLayout = 2131099713;
        public static int colorText = 2131099714;
        public static int colorToolbar = 2131099715;
        public static int colorWhite = 2131099716;

        private color() {
        }
    }

    public static final class drawable {
        public static int border_textview = 2131230841;
        public static int borderedittext = 2131230842;
        public static int borderspinner = 2131230843;
        public static int borderwhite = 2131230844;
        public static int ic_check_box_black_24dp = 2131230865;
        public static int ic_check_box_outline_blank_black_24dp = 2131230866;
        public static int info = 2131230879;
        public static int kai = 2131230880;
        public static int outline_add_a_photo_black_48dp = 2131230953;
        public static int outline_assessment_black_24dp = 2131230954;
        public static int outline_bluetooth_searching_black_24dp = 2131230955;
        public static int outline_delete_black_24dp = 2131230956;
        public static int outline_description_black_24dp = 2131230957;
        public static int outline_edit_black_24dp = 2131230958;
        public static int outline_folder_open_black_18dp = 2131230959;
        public static int outline_folder_open_black_24dp = 2131230960;
        public static int outline_info_black_24dp = 2131230961;
        public static int outline_note_add_black_24dp = 2131230962;
        public static int outline_photo_black_18dp = 2131230963;
        public static int outline_photo_black_24dp = 2131230964;
        public static int outline_save_black_24dp = 2131230965;
        public static int outline_settings_black_24dp = 2131230966;
        public static int selector_button = 2131230967;
        public static int selector_checkbox = 2131230968;
        public static int selector_edittext = 2131230969;
        public static int spacer_18dp = 2131230970;
        public static int splash = 2131230971;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnBemerkung = 2131296354;
        public static int btnCamera = 2131296355;
        public static int btnCancel = 2131296356;
        public static int btnCertChooser = 2131296357;
        public static int btnDelete = 2131296358;
        public static int btnDeleteMand = 2131296359;
        public static int btnDeleteProt = 2131296360;
        public static int btnDownload = 2131296361;
        public static int btnErfassen = 2131296362;
        public static int btnExport = 2131296363;
        public static int btnImport = 2131296364;
        public static int btnKontrollzahl = 2131296365;
        public static int btnLogin = 2131296366;
        public static int btnOkay = 2131296367;
        public static int btnSelect = 2131296368;
        public static int btnSpeichern = 2131296369;
        public static int btnSync = 2131296370;
        public static int btnUpload = 2131296371;
        public static int btreconnect = 2131296372;
        public static int chbAuto = 2131296386;
        public static int chkFileSyncEnabled = 2131296389;
        public static int chkHideReady = 2131296390;
        public static int chkProxyEnabled = 2131296391;
        public static int chkSSLEnabled = 2131296392;
        public static int clInventar = 2131296395;
        public static int clInventargut = 2131296396;
        public static int clMain = 2131296397;
        public static int clStandort = 2131296398;
        public static int closed = 2131296403;
        public static int edtBemerkung = 2131296458;
        public static int edtContextPath = 2131296459;
        public static int edtFremd = 2131296460;
        public static int edtIstMenge = 2131296461;
        public static int edtMandant = 2131296462;
        public static int edtMuster = 2131296463;
        public static int edtNummer = 2131296464;
        public static int edtPassword = 2131296465;
        public static int edtProxyAddress = 2131296466;
        public static int edtProxyPort = 2131296467;
        public static int edtRessourceId = 2131296468;
        public static int edtServerAddress = 2131296469;
        public static int edtServerPort = 2131296470;
        public static int edtTrustStorePwd = 2131296471;
        public static int edtTrustStorePwd2 = 2131296472;
        public static int edtUser = 2131296473;
        public static int einstellungen = 2131296474;
        public static int frgGrund = 2131296500;
        public static int fullScreenImage = 2131296502;
        public static int headerBez = 2131296512;
        public static int headerFoto = 2131296513;
        public static int headerFremd = 2131296514;
        public static int headerMenge = 2131296515;
        public static int headerNummer = 2131296516;
        public static int info = 2131296533;
        public static int interrupted = 2131296534;
        public static int inv = 2131296535;
        public static int invNeu = 2131296536;
        public static int ivFoto = 2131296541;
        public static int ivSplash = 2131296542;
        public static int lblConnection = 2131296547;
        public static int lblTrustStore = 2131296548;
        public static int linie1 = 2131296555;
        public static int linie2 = 2131296556;
        public static int linie3 = 2131296557;
        public static int linieEnd = 2131296558;
        public static int llAbgang = 2131296561;
        public static int llBereich = 2131296562;
        public static int llBeschreibung = 2131296563;
        public static int llBez = 2131296564;
        public static int llMengeEinheit = 2131296565;
        public static int llNummer = 2131296566;
        public static int llOrgEinheit = 2131296567;
        public static int llProgress = 2131296568;
        public static int llRubrik = 2131296569;
        public static int llSpiAuswahl = 2131296570;
        public static int llSpiBuckr = 2131296571;
        public static int llSpiEtage = 2131296572;
        public static int llSpiGang = 2131296573;
        public static int llSpiGebaeude = 2131296574;
        public static int llSpiInventur = 2131296575;
        public static int llSpiMandant = 2131296576;
        public static int llSpiMuster = 2131296577;
        public static int llSpiRaum = 2131296578;
        public static int llSpinner = 2131296579;
        public static int llStatus = 2131296580;
        public static int llTyp = 2131296581;
        public static int llUntertyp = 2131296582;
        public static int llZugang = 2131296583;
        public static int lvList = 2131296584;
        public static int mode = 2131296614;
        public static int notGone = 2131296661;
        public static int pager = 2131296686;
        public static int photo = 2131296697;
        public static int progressBar = 2131296702;
        public static int rdbBluetooth = 2131296707;
        public static int rdbCamera = 2131296708;
        public static int rdbInternal = 2131296709;
        public static int rdbNone = 2131296710;
        public static int ready = 2131296711;
        public static int reset = 2131296714;
        public static int rgScanner = 2131296716;
        public static int rgStatus = 2131296717;
        public static int save = 2131296724;
        public static int scrollSync = 2131296733;
        public static int sepProgress = 2131296749;
        public static int spi = 2131296767;
        public static int statistik = 2131296784;
        public static int tabs = 2131296792;
        public static int tlAnmeldung = 2131296826;
        public static int tlAufnahme = 2131296827;
        public static int tlBestandHeader = 2131296828;
        public static int tlGang = 2131296829;
        public static int tlHeader = 2131296830;
        public static int tlInvAuswahlHeader = 2131296831;
        public static int tlMain = 2131296832;
        public static int tlMulti = 2131296833;
        public static int toolbar = 2131296835;
        public static int trIstText = 2131296839;
        public static int trIstTextSpinner = 2131296840;
        public static int trMulti = 2131296841;
        public static int trRow = 2131296842;
        public static int trZustandTextSpinner = 2131296843;
        public static int tvAbgang = 2131296855;
        public static int tvAnzahl = 2131296856;
        public static int tvBemerkungHead = 2131296857;
        public static int tvBereich = 2131296858;
        public static int tvBez = 2131296859;
        public static int tvBezeichnung = 2131296860;
        public static int tvConnection = 2131296861;
        public static int tvCounted = 2131296862;
        public static int tvDeviceId = 2131296863;
        public static int tvEnde = 2131296864;
        public static int tvEtageHeader = 2131296865;
        public static int tvFoto = 2131296866;
        public static int tvFremd = 2131296867;
        public static int tvGebaeudeHeader = 2131296868;
        public static int tvHeader = 2131296869;
        public static int tvInvNr = 2131296870;
        public static int tvKey = 2131296871;
        public static int tvMenge = 2131296872;
        public static int tvNotCounted = 2131296873;
        public static int tvNummer = 2131296874;
        public static int tvOrgEinheit = 2131296875;
        public static int tvProgress = 2131296876;
        public static int tvProtokoll = 2131296877;
        public static int tvProtokollHeader = 2131296878;
        public static int tvRaumHeader = 2131296879;
        public static int tvResourceid = 2131296880;
        public static int tvRessourceId = 2131296881;
        public static int tvRevision = 2131296882;
        public static int tvScanner = 2131296883;
        public static int tvStart = 2131296884;
        public static int tvStatus = 2131296885;
        public static int vEinheit = 2131296891;
        public static int vFeld1 = 2131296892;
        public static int vFeld2 = 2131296893;
        public static int zeile1 = 2131296912;
        public static int zeile2 = 2131296913;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_anmeld = 2131492892;
        public static int activity_aufnahme = 2131492893;
        public static int activity_bestand = 2131492894;
        public static int activity_gang_select = 2131492896;
        public static int activity_inventar_foto = 2131492897;
        public static int activity_inventargut = 2131492898;
        public static int activity_settings = 2131492899;
        public static int activity_standort_betreten = 2131492900;
        public static int activity_standort_verlassen = 2131492901;
        public static int activity_sync = 2131492902;
        public static int aufnahme_header_row = 2131492903;
        public static int aufnahme_row = 2131492904;
        public static int aufnahme_row_ist_spinner = 2131492905;
        public static int aufnahme_row_ist_text = 2131492906;
        public static int aufnahme_row_singletext = 2131492907;
        public static int aufnahme_row_zustand_spinner = 2131492908;
        public static int bestandsliste = 2131492909;
        public static int bestandsliste_header = 2131492910;
        public static int fragment_bestand = 2131492928;
        public static int fragment_info = 2131492929;
        public static int fragment_inv_auswahl = 2131492930;
        public static int fragment_inv_neu = 2131492931;
        public static int fragment_inventargut_foto = 2131492932;
        public static int fragment_inventargut_grunddaten = 2131492933;
        public static int fragment_inventargut_rubrik = 2131492934;
        public static int fragment_statistik = 2131492935;
        public static int info_row = 2131492938;
        public static int info_row_seperator_line = 2131492939;
        public static int inv_auswahl_header = 2131492940;
        public static int invauswahlliste = 2131492941;
        public static int inventargut_grunddaten_text = 2131492942;
        public static int inventargut_muster_anz = 2131492943;
        public static int inventargut_muster_edit = 2131492944;
        public static int inventargut_rubrik_checkbox = 2131492945;
        public static int inventargut_rubrik_edittext = 2131492946;
        public static int inventargut_rubrik_row = 2131492947;
        public static int progress_bar = 2131493005;
        public static int spi_inhalt = 2131493009;
        public static int spinner = 2131493010;
        public static int statistik_row = 2131493011;
        public static int toolbar_main = 2131493013;

        private layout() {
        }
    }

    public static final class menu {
        public static int inventargut_bestand = 2131623936;
        public static int menu_anmeld = 2131623937;
        public static int menu_aufnahme = 2131623938;
        public static int menu_bestand = 2131623939;
        public static int menu_gang_select = 2131623940;
        public static int menu_inventar = 2131623941;
        public static int menu_standort_betreten = 2131623942;
        public static int menu_standort_verlassen = 2131623943;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int kai = 2131820544;

        private raw() {
        }
    }

    public static final class string {
        public static int alert_AnmeldeThread_MandantInvalid = 2131886107;
        public static int alert_AnmeldeThread_NoBucKr = 2131886108;
        public static int alert_AnmeldeThread_NoMandant = 2131886109;
        public static int alert_Aufnahme_falsche_etage = 2131886110;
        public static int alert_Aufnahme_falscher_raum = 2131886111;
        public static int alert_Aufnahme_falsches_gebaeude = 2131886112;
        public static int alert_Bestand_mehrere_zaehls = 2131886113;
        public static int alert_Bestand_no_fremd = 2131886114;
        public static int alert_Bestand_no_invnr = 2131886115;
        public static int alert_Bestand_no_invnr_fremd = 2131886116;
        public static int alert_Bestand_no_numkreis = 2131886117;
        public static int alert_Bestand_unbekannte_nummer = 2131886118;
        public static int alert_Bestand_ungueltige_invnr = 2131886119;
        public static int alert_Bestand_unvollstaendige_invnr = 2131886120;
        public static int alert_Verlassen_no_raum_status = 2131886121;
        public static int alert_Verlassen_no_raumliste = 2131886122;
        public static int alert_inv_foto_fehler_camera = 2131886123;
        public static int alert_inv_foto_fehler_upload = 2131886124;
        public static int alert_inv_foto_nodata = 2131886125;
        public static int alert_inv_foto_too_big = 2131886126;
        public static int alert_vorgang_abgebrochen = 2131886127;
        public static int btn_anmeld_anmeld = 2131886137;
        public static int btn_aufnahme_speichern_bem = 2131886138;
        public static int btn_bestand_erfassen = 2131886139;
        public static int btn_bestand_ok = 2131886140;
        public static int btn_bestand_scan = 2131886141;
        public static int btn_betreten_eintreten = 2131886142;
        public static int btn_export = 2131886143;
        public static int btn_foto_camera = 2131886144;
        public static int btn_foto_delete = 2131886145;
        public static int btn_foto_upload = 2131886146;
        public static int btn_gang_auswaehlen = 2131886147;
        public static int btn_gang_kontrollzahl = 2131886148;
        public static int btn_import = 2131886149;
        public static int btn_settings_cert_chooser = 2131886150;
        public static int btn_settings_speichern = 2131886151;
        public static int btn_sync = 2131886152;
        public static int btn_sync_delete_mand = 2131886153;
        public static int btn_sync_delete_prot = 2131886154;
        public static int btn_sync_download = 2131886155;
        public static int btn_sync_export = 2131886156;
        public static int btn_sync_import = 2131886157;
        public static int btn_sync_upload = 2131886158;
        public static int btn_verlassen_abbrechen = 2131886159;
        public static int btn_verlassen_verlassen = 2131886160;
        public static int chb_bestand_auto = 2131886171;
        public static int chb_betreten_hideready = 2131886172;
        public static int chk_settings_filesync = 2131886173;
        public static int chk_settings_proxy = 2131886174;
        public static int chk_settings_ssl_enabled = 2131886175;
        public static int dummy_button = 2131886178;
        public static int dummy_content = 2131886179;
        public static int foto_tab = 2131886185;
        public static int fremd = 2131886186;
        public static int grunddaten_tab = 2131886187;
        public static int invNr = 2131886190;
        public static int ist_tab = 2131886191;
        public static int menu_anmeld_settings = 2131886240;
        public static int menu_aufnahme_erfassen = 2131886241;
        public static int menu_aufnahme_foto = 2131886242;
        public static int menu_aufnahme_inv = 2131886243;
        public static int menu_aufnahme_reset = 2131886244;
        public static int menu_aufnahme_speichern = 2131886245;
        public static int menu_bestand_invneu = 2131886246;
        public static int menu_btreconnect = 2131886247;
        public static int menu_gang_statistik = 2131886248;
        public static int menu_info = 2131886249;
        public static int menu_inv_bearbeiten = 2131886250;
        public static int menu_inv_save = 2131886251;
        public static int mixed = 2131886252;
        public static int msg_AnmeldeTask_Waiting = 2131886253;
        public static int msg_Bestand_barcode_no_nummer = 2131886254;
        public static int msg_FileSyncDir_mandatory = 2131886255;
        public static int msg_Gang_fertig_delete = 2131886256;
        public static int msg_GetMetadatenThread_Waiting = 2131886257;
        public static int msg_InventargutTask_Waiting = 2131886258;
        public static int msg_KontrollZahlTask_Waiting = 2131886259;
        public static int msg_RaumBetretenTask_Waiting = 2131886260;
        public static int msg_RaumlisteTask_Waiting = 2131886261;
        public static int msg_ShrinkFotoTask_Waiting = 2131886262;
        public static int msg_SyncAnmeldTask_Waiting = 2131886263;
        public static int msg_TrustStorePwds_Different = 2131886264;
        public static int msg_UnzipDatabaseTask_Waiting = 2131886265;
        public static int msg_Verlassen_stop_zaehlung = 2131886266;
        public static int msg_inv_goBack = 2131886267;
        public static int msg_settings_save = 2131886268;
        public static int msg_sync_delete_mandant = 2131886269;
        public static int name_app = 2131886332;
        public static int name_aufnahme = 2131886333;
        public static int name_bestand = 2131886334;
        public static int name_camerascanner = 2131886335;
        public static int name_einstellungen = 2131886336;
        public static int name_gang = 2131886337;
        public static int name_inventargut = 2131886338;
        public static int name_main = 2131886339;
        public static int name_standort_end = 2131886340;
        public static int name_standort_start = 2131886341;
        public static int name_sync = 2131886342;
        public static int no = 2131886343;
        public static int soll_tab = 2131886355;
        public static int title_activity_inventar_foto = 2131886357;
        public static int tv_anmeld_benutzer = 2131886360;
        public static int tv_anmeld_mandant = 2131886361;
        public static int tv_anmeld_passwort = 2131886362;
        public static int tv_aufnahme_bemerkung = 2131886363;
        public static int tv_aufnahme_fremdschl = 2131886364;
        public static int tv_aufnahme_gezaehlte_menge = 2131886365;
        public static int tv_aufnahme_invnr = 2131886366;
        public static int tv_aufnahme_soll_menge = 2131886367;
        public static int tv_aufnahme_zustand = 2131886368;
        public static int tv_bestand_bestand_fremdschl = 2131886369;
        public static int tv_bestand_bestand_invnr = 2131886370;
        public static int tv_bestand_bestand_neu = 2131886371;
        public static int tv_bestand_bez = 2131886372;
        public static int tv_bestand_menge = 2131886373;
        public static int tv_bestand_neu = 2131886374;
        public static int tv_bestand_nicht_neu = 2131886375;
        public static int tv_bestand_nrneu = 2131886376;
        public static int tv_bestand_nummer = 2131886377;
        public static int tv_betreten_bemerkung = 2131886378;
        public static int tv_betreten_status = 2131886379;
        public static int tv_gang_buckr = 2131886380;
        public static int tv_gang_end = 2131886381;
        public static int tv_gang_gang = 2131886382;
        public static int tv_gang_geraet = 2131886383;
        public static int tv_gang_inventur = 2131886384;
        public static int tv_gang_mandant = 2131886385;
        public static int tv_gang_start = 2131886386;
        public static int tv_info_buckr = 2131886387;
        public static int tv_info_etage = 2131886388;
        public static int tv_info_gang = 2131886389;
        public static int tv_info_gebaeude = 2131886390;
        public static int tv_info_inventargut = 2131886391;
        public static int tv_info_inventur = 2131886392;
        public static int tv_info_mandant = 2131886393;
        public static int tv_info_raum = 2131886394;
        public static int tv_info_title_inventur = 2131886395;
        public static int tv_info_title_mandant = 2131886396;
        public static int tv_info_title_standort = 2131886397;
        public static int tv_info_user = 2131886398;
        public static int tv_inv_abgangsdatum = 2131886399;
        public static int tv_inv_bereich = 2131886400;
        public static int tv_inv_beschreib = 2131886401;
        public static int tv_inv_bez = 2131886402;
        public static int tv_inv_etage = 2131886403;
        public static int tv_inv_fremd = 2131886404;
        public static int tv_inv_gebaeude = 2131886405;
        public static int tv_inv_menge = 2131886406;
        public static int tv_inv_nummer = 2131886407;
        public static int tv_inv_orgeinheit = 2131886408;
        public static int tv_inv_raum = 2131886409;
        public static int tv_inv_status = 2131886410;
        public static int tv_inv_typ = 2131886411;
        public static int tv_inv_utyp = 2131886412;
        public static int tv_inv_vorlage = 2131886413;
        public static int tv_inv_zugang = 2131886414;
        public static int tv_invauswahl_bez = 2131886415;
        public static int tv_invauswahl_fremd = 2131886416;
        public static int tv_invauswahl_nummer = 2131886417;
        public static int tv_kontrollzahl_result = 2131886418;
        public static int tv_settings_bluetooth_scanner = 2131886419;
        public static int tv_settings_cert = 2131886420;
        public static int tv_settings_cert_pwd = 2131886421;
        public static int tv_settings_cert_pwd2 = 2131886422;
        public static int tv_settings_connection = 2131886423;
        public static int tv_settings_context_path = 2131886424;
        public static int tv_settings_deviceid = 2131886425;
        public static int tv_settings_intern_scanner = 2131886426;
        public static int tv_settings_kamera = 2131886427;
        public static int tv_settings_no_scanner = 2131886428;
        public static int tv_settings_ressourceid = 2131886429;
        public static int tv_settings_scanner = 2131886430;
        public static int tv_settings_server_addr = 2131886431;
        public static int tv_settings_server_port = 2131886432;
        public static int tv_settings_version = 2131886433;
        public static int tv_statistik_abgaenge = 2131886434;
        public static int tv_statistik_counted = 2131886435;
        public static int tv_statistik_gesamt = 2131886436;
        public static int tv_statistik_neu = 2131886437;
        public static int tv_statistik_not_counted = 2131886438;
        public static int tv_statistik_title = 2131886439;
        public static int tv_statistik_unbekannt = 2131886440;
        public static int tv_sync_buckr = 2131886441;
        public static int tv_sync_con = 2131886442;
        public static int tv_sync_counted = 2131886443;
        public static int tv_sync_geraet = 2131886444;
        public static int tv_sync_mandant = 2131886445;
        public static int tv_sync_notcounted = 2131886446;
        public static int tv_sync_prot = 2131886447;
        public static int tv_verlassen_bemerkung = 2131886448;
        public static int yes = 2131886449;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int CheckBoxAppTheme = 2131951907;
        public static int CustomCheckBox = 2131951908;
        public static int FullscreenActionBarStyle = 2131951909;
        public static int FullscreenTheme = 2131951910;
        public static int button = 2131952747;
        public static int editText = 2131952748;
        public static int header = 2131952749;
        public static int seperatorLine = 2131952750;
        public static int tablayout = 2131952751;
        public static int text = 2131952752;
        public static int textOutput = 2131952753;
        public static int textSmall = 2131952754;

        private style() {
        }
    }

    public static final class styleable {
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int[] ButtonBarContainerTheme = {2130969359, 2130969360};

        private styleable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2132082688;
        public static int network_security_config = 2132082689;
        public static int provider_paths = 2132082690;

        private xml() {
        }
    }
}
