package com.caldatia.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int md_accent = 2131099729;
        public static int md_background = 2131099730;
        public static int md_primary = 2131099731;
        public static int md_secondary = 2131099732;
        public static int md_surface = 2131099733;
        public static int md_text_primary = 2131099734;
        public static int md_text_secondary = 2131099735;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_google_logo = 2131230843;
        public static int ic_help_bell = 2131230844;
        public static int ic_help_chart = 2131230845;
        public static int ic_help_crown = 2131230846;
        public static int ic_help_mail = 2131230847;
        public static int ic_help_mic = 2131230848;
        public static int ic_help_package = 2131230849;
        public static int ic_help_people = 2131230850;
        public static int ic_help_pill = 2131230851;
        public static int ic_help_shield = 2131230852;
        public static int ic_launcher_background = 2131230853;
        public static int ic_launcher_foreground = 2131230854;
        public static int ic_legal_document = 2131230855;
        public static int ic_legal_heart = 2131230856;
        public static int ic_legal_lock = 2131230857;
        public static int ic_legal_receipt = 2131230858;
        public static int ic_nisa_back = 2131230859;
        public static int ic_nisa_check = 2131230860;
        public static int ic_nisa_chevron = 2131230861;
        public static int ic_nisa_external = 2131230862;
        public static int nisa_med_logo = 2131230866;
        public static int welcome_couple = 2131230882;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {

        private string() {
        }

        public static int add_medication_add_date = 2131689499;
        public static int add_medication_add_time = 2131689500;
        public static int add_medication_after = 2131689501;
        public static int add_medication_after_option = 2131689502;
        public static int add_medication_back = 2131689503;
        public static int add_medication_choose_date = 2131689504;
        public static int add_medication_days_word = 2131689505;
        public static int add_medication_dosage_label = 2131689506;
        public static int add_medication_dosage_placeholder = 2131689507;
        public static int add_medication_edit_time = 2131689508;
        public static int add_medication_end_date = 2131689509;
        public static int add_medication_ends = 2131689510;
        public static int add_medication_every = 2131689511;
        public static int add_medication_name_error = 2131689512;
        public static int add_medication_name_label = 2131689513;
        public static int add_medication_name_placeholder = 2131689514;
        public static int add_medication_no_end = 2131689515;
        public static int add_medication_remove = 2131689516;
        public static int add_medication_repeat_dates = 2131689517;
        public static int add_medication_repeat_every_day = 2131689518;
        public static int add_medication_repeat_every_x = 2131689519;
        public static int add_medication_repeat_label = 2131689520;
        public static int add_medication_repeat_specific = 2131689521;
        public static int add_medication_save = 2131689522;
        public static int add_medication_starts = 2131689523;
        public static int add_medication_subtitle = 2131689524;
        public static int add_medication_time_label = 2131689525;
        public static int add_medication_time_placeholder = 2131689526;
        public static int add_medication_title = 2131689527;
        public static int add_medication_weekdays_label = 2131689528;
        public static int app_name = 2131689534;
        public static int auth_code_expired = 2131689535;
        public static int auth_different_credential = 2131689536;
        public static int auth_email_in_use = 2131689537;
        public static int auth_generic = 2131689538;
        public static int auth_google_client_missing = 2131689539;
        public static int auth_google_failed = 2131689540;
        public static int auth_google_no_account = 2131689541;
        public static int auth_invalid_code = 2131689542;
        public static int auth_invalid_email = 2131689543;
        public static int auth_invalid_phone = 2131689544;
        public static int auth_network = 2131689545;
        public static int auth_not_configured = 2131689546;
        public static int auth_phone_app_not_authorized = 2131689547;
        public static int auth_phone_disabled = 2131689548;
        public static int auth_recent_login = 2131689549;
        public static int auth_too_many_requests = 2131689550;
        public static int auth_user_not_found = 2131689551;
        public static int auth_weak_password = 2131689552;
        public static int auth_wrong_password = 2131689553;
        public static int brand_lockup = 2131689554;
        public static int default_web_client_id = 2131689587;
        public static int edit_medication_save = 2131689589;
        public static int edit_medication_subtitle = 2131689590;
        public static int edit_medication_title = 2131689591;
        public static int forgot_send = 2131689602;
        public static int forgot_sent = 2131689603;
        public static int forgot_subtitle = 2131689604;
        public static int forgot_title = 2131689605;
        public static int gcm_defaultSenderId = 2131689606;
        public static int google_api_key = 2131689610;
        public static int google_app_id = 2131689611;
        public static int google_crash_reporting_api_key = 2131689612;
        public static int google_storage_bucket = 2131689613;
        public static int login_button = 2131689616;
        public static int login_create_action = 2131689617;
        public static int login_create_prompt = 2131689618;
        public static int login_email_placeholder = 2131689619;
        public static int login_forgot = 2131689620;
        public static int login_password_placeholder = 2131689621;
        public static int login_subtitle = 2131689622;
        public static int login_title = 2131689623;
        public static int medication_details_dosage = 2131689690;
        public static int medication_details_edit = 2131689691;
        public static int medication_details_end = 2131689692;
        public static int medication_details_missing = 2131689693;
        public static int medication_details_repeat = 2131689694;
        public static int medication_details_start = 2131689695;
        public static int medication_details_times = 2131689696;
        public static int medication_details_title = 2131689697;
        public static int medications_footer = 2131689698;
        public static int project_id = 2131689701;
        public static int sign_up_back = 2131689706;
        public static int sign_up_continue_google = 2131689707;
        public static int sign_up_create_account = 2131689708;
        public static int sign_up_email_invalid = 2131689709;
        public static int sign_up_email_label = 2131689710;
        public static int sign_up_email_placeholder = 2131689711;
        public static int sign_up_email_required = 2131689712;
        public static int sign_up_have_account = 2131689713;
        public static int sign_up_log_in = 2131689714;
        public static int sign_up_not_connected = 2131689715;
        public static int sign_up_or = 2131689716;
        public static int sign_up_password_hide = 2131689717;
        public static int sign_up_password_label = 2131689718;
        public static int sign_up_password_placeholder = 2131689719;
        public static int sign_up_password_required = 2131689720;
        public static int sign_up_password_show = 2131689721;
        public static int sign_up_subtitle = 2131689722;
        public static int sign_up_title = 2131689723;
        public static int splash_tagline = 2131689725;
        public static int splash_wordmark = 2131689726;
        public static int update_action = 2131689736;
        public static int update_available_browser = 2131689737;
        public static int update_available_title = 2131689738;
        public static int update_later = 2131689739;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_CaldaTia = 2131755279;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int report_file_paths = 2131886083;
    }
}
