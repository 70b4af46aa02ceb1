package com.selbenor.android;

@SuppressWarnings("all")
public final class R {
    private R() { }

    public static final class array {
        public static int suggestions_aligner_care = 0x7f030005;
        public static int suggestions_aligner_fit = 0x7f030006;
        public static int suggestions_appliance = 0x7f030007;
        public static int suggestions_attachment = 0x7f030008;
        public static int suggestions_gum = 0x7f030009;
        public static int suggestions_milestone = 0x7f03000a;
        public static int suggestions_other = 0x7f03000b;
        public static int suggestions_sensation = 0x7f03000c;
        public static int suggestions_surface = 0x7f03000d;
        public static int suggestions_wear = 0x7f03000e;

        private array() { }
    }

    public static final class color {
        public static int launcher_background = 0x7f060041;
        public static int widget_text = 0x7f060068;

        private color() { }
    }

    public static final class drawable {
        public static int anglemeasurementsample = 0x7f080056;
        public static int anglereffacialconvexity = 0x7f080057;
        public static int anglerefmentolabial = 0x7f080058;
        public static int anglerefnasaltip = 0x7f080059;
        public static int anglerefnasofrontal = 0x7f08005a;
        public static int anglerefnasolabial = 0x7f08005b;
        public static int anglereftotalfacial = 0x7f08005c;
        public static int brand_icon = 0x7f08005d;
        public static int brand_tooth = 0x7f08005e;
        public static int comparison_sample_earlier = 0x7f08007a;
        public static int comparison_sample_later = 0x7f08007b;
        public static int ic_add = 0x7f080080;
        public static int ic_album = 0x7f080081;
        public static int ic_angle = 0x7f080082;
        public static int ic_angle_help = 0x7f080083;
        public static int ic_angle_photos = 0x7f080084;
        public static int ic_arch_lower = 0x7f080085;
        public static int ic_arch_upper = 0x7f080086;
        public static int ic_back = 0x7f080087;
        public static int ic_calendar_add = 0x7f080088;
        public static int ic_camera_switch = 0x7f08008f;
        public static int ic_category_aligner_care = 0x7f080090;
        public static int ic_category_aligner_fit = 0x7f080091;
        public static int ic_category_appliance = 0x7f080092;
        public static int ic_category_attachment = 0x7f080093;
        public static int ic_category_gum = 0x7f080094;
        public static int ic_category_milestone = 0x7f080095;
        public static int ic_category_other = 0x7f080096;
        public static int ic_category_sensation = 0x7f080097;
        public static int ic_category_surface = 0x7f080098;
        public static int ic_category_wear = 0x7f080099;
        public static int ic_check = 0x7f08009a;
        public static int ic_chevrons = 0x7f08009b;
        public static int ic_close = 0x7f08009c;
        public static int ic_compare = 0x7f08009d;
        public static int ic_crop = 0x7f08009e;
        public static int ic_crosshair = 0x7f08009f;
        public static int ic_download = 0x7f0800a0;
        public static int ic_edit = 0x7f0800a1;
        public static int ic_expand = 0x7f0800a2;
        public static int ic_eye = 0x7f0800a3;
        public static int ic_eye_hidden = 0x7f0800a4;
        public static int ic_face = 0x7f0800a5;
        public static int ic_forward = 0x7f0800a6;
        public static int ic_goal_flag = 0x7f0800a7;
        public static int ic_grid = 0x7f0800a8;
        public static int ic_home = 0x7f0800a9;
        public static int ic_info = 0x7f0800aa;
        public static int ic_layers = 0x7f0800ab;
        public static int ic_link = 0x7f0800ac;
        public static int ic_mirror = 0x7f0800ad;
        public static int ic_more = 0x7f0800ae;
        public static int ic_mouth = 0x7f0800af;
        public static int ic_next_target = 0x7f0800b0;
        public static int ic_payment = 0x7f0800b4;
        public static int ic_records = 0x7f0800b5;
        public static int ic_rotate_left = 0x7f0800b6;
        public static int ic_rotate_right = 0x7f0800b7;
        public static int ic_ruler = 0x7f0800b8;
        public static int ic_search = 0x7f0800b9;
        public static int ic_settings = 0x7f0800ba;
        public static int ic_settings_appearance = 0x7f0800bb;
        public static int ic_settings_bell = 0x7f0800bc;
        public static int ic_settings_book = 0x7f0800bd;
        public static int ic_settings_feedback = 0x7f0800be;
        public static int ic_settings_hand = 0x7f0800bf;
        public static int ic_settings_heart = 0x7f0800c0;
        public static int ic_settings_help = 0x7f0800c1;
        public static int ic_settings_language = 0x7f0800c2;
        public static int ic_settings_mail = 0x7f0800c3;
        public static int ic_settings_plan = 0x7f0800c4;
        public static int ic_settings_privacy = 0x7f0800c5;
        public static int ic_settings_star = 0x7f0800c6;
        public static int ic_settings_storage = 0x7f0800c7;
        public static int ic_share = 0x7f0800c8;
        public static int ic_smile = 0x7f0800c9;
        public static int ic_swap = 0x7f0800ca;
        public static int ic_tag = 0x7f0800cb;
        public static int ic_trash = 0x7f0800cc;
        public static int ic_visit_case = 0x7f0800cd;
        public static int orbit_angle = 0x7f0800db;
        public static int orbit_calendar = 0x7f0800dc;
        public static int orbit_comparison = 0x7f0800dd;
        public static int orbit_expense = 0x7f0800de;
        public static int orbit_photos = 0x7f0800df;
        public static int orbit_reminder = 0x7f0800e0;
        public static int orbit_statistics = 0x7f0800e1;
        public static int ref_buccal_left = 0x7f0800e2;
        public static int ref_buccal_right = 0x7f0800e3;
        public static int ref_front = 0x7f0800e4;
        public static int ref_lower = 0x7f0800e5;
        public static int ref_profile_left = 0x7f0800e6;
        public static int ref_profile_right = 0x7f0800e7;
        public static int ref_relaxed = 0x7f0800e8;
        public static int ref_smile = 0x7f0800e9;
        public static int ref_upper = 0x7f0800ea;
        public static int watermark_logo = 0x7f0800ed;
        public static int widget_background = 0x7f0800ee;

        private drawable() { }
    }

    public static final class id {
        public static int widget_action = 0x7f0900d0;
        public static int widget_clock = 0x7f0900d1;
        public static int widget_root = 0x7f0900d2;
        public static int widget_status = 0x7f0900d3;
        public static int widget_title = 0x7f0900d4;

        private id() { }
    }

    public static final class layout {
        public static int yaji_widget = 0x7f0c002a;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() { }
    }

    public static final class string {
        public static int access_failed = 0x7f0e001b;
        public static int add_tag = 0x7f0e001c;
        public static int add_views = 0x7f0e001d;
        public static int adjust_photo = 0x7f0e001e;
        public static int album = 0x7f0e001f;
        public static int album_export_failed = 0x7f0e0020;
        public static int aligner_number = 0x7f0e0021;
        public static int angle_pending = 0x7f0e0025;
        public static int app_name = 0x7f0e0026;
        public static int back = 0x7f0e0027;
        public static int camera_failed = 0x7f0e002f;
        public static int camera_permission = 0x7f0e0030;
        public static int camera_zoom = 0x7f0e0031;
        public static int cancel = 0x7f0e0032;
        public static int capture_fraction = 0x7f0e0033;
        public static int capture_position = 0x7f0e0034;
        public static int capture_reference = 0x7f0e0035;
        public static int capture_summary = 0x7f0e0036;
        public static int category_aligner_care = 0x7f0e0037;
        public static int category_aligner_fit = 0x7f0e0038;
        public static int category_appliance = 0x7f0e0039;
        public static int category_attachment = 0x7f0e003a;
        public static int category_gum = 0x7f0e003b;
        public static int category_milestone = 0x7f0e003c;
        public static int category_other = 0x7f0e003d;
        public static int category_sensation = 0x7f0e003e;
        public static int category_surface = 0x7f0e003f;
        public static int category_wear = 0x7f0e0040;
        public static int check_photos = 0x7f0e0041;
        public static int choose_target = 0x7f0e0042;
        public static int cleanup_pending = 0x7f0e0043;
        public static int compare_pending = 0x7f0e0058;
        public static int confirm_delete = 0x7f0e0059;
        public static int continue_editing = 0x7f0e005b;
        public static int continue_targets = 0x7f0e005c;
        public static int current_aligner = 0x7f0e005d;
        public static int decrease_aligner = 0x7f0e005e;
        public static int delete = 0x7f0e0062;
        public static int delete_body = 0x7f0e0063;
        public static int delete_failed = 0x7f0e0064;
        public static int delete_tag = 0x7f0e0065;
        public static int delete_title = 0x7f0e0066;
        public static int discard_unsaved = 0x7f0e0067;
        public static int done = 0x7f0e0068;
        public static int edit_tag = 0x7f0e006a;
        public static int editor_hint = 0x7f0e006b;
        public static int empty_body = 0x7f0e006c;
        public static int empty_title = 0x7f0e006d;
        public static int fine_rotation = 0x7f0e006e;
        public static int guide_buccal_left = 0x7f0e0079;
        public static int guide_buccal_right = 0x7f0e007a;
        public static int guide_front = 0x7f0e007b;
        public static int guide_lower = 0x7f0e007c;
        public static int guide_profile_left = 0x7f0e007d;
        public static int guide_profile_right = 0x7f0e007e;
        public static int guide_relaxed = 0x7f0e007f;
        public static int guide_smile = 0x7f0e0080;
        public static int guide_upper = 0x7f0e0081;
        public static int home_empty_body = 0x7f0e0082;
        public static int home_empty_title = 0x7f0e0083;
        public static int home_heading = 0x7f0e0084;
        public static int home_subtitle = 0x7f0e0085;
        public static int import_failed = 0x7f0e0086;
        public static int increase_aligner = 0x7f0e0088;
        public static int invalid_photo = 0x7f0e008a;
        public static int latest_record = 0x7f0e008b;
        public static int leave_body = 0x7f0e008c;
        public static int leave_title = 0x7f0e008d;
        public static int load_failed = 0x7f0e008e;
        public static int local_only = 0x7f0e008f;
        public static int mirror_photo = 0x7f0e00c9;
        public static int module_pending = 0x7f0e00ca;
        public static int new_record = 0x7f0e00cc;
        public static int next_step = 0x7f0e00cd;
        public static int next_target = 0x7f0e00ce;
        public static int not_set = 0x7f0e00d0;
        public static int note_failed = 0x7f0e00d1;
        public static int open_settings = 0x7f0e00d2;
        public static int operation_failed = 0x7f0e00d3;
        public static int optional_tags = 0x7f0e00d4;
        public static int photo_count = 0x7f0e00d5;
        public static int photo_missing = 0x7f0e00d6;
        public static int photo_too_large = 0x7f0e00d7;
        public static int picker_failed = 0x7f0e00d8;
        public static int picker_retry = 0x7f0e00d9;
        public static int processing = 0x7f0e00da;
        public static int record_cover = 0x7f0e00dd;
        public static int record_deleted = 0x7f0e00de;
        public static int record_detail = 0x7f0e00df;
        public static int record_overview = 0x7f0e00e0;
        public static int record_saved = 0x7f0e00e1;
        public static int record_tags = 0x7f0e00e2;
        public static int record_time = 0x7f0e00e3;
        public static int recorded_days = 0x7f0e00e4;
        public static int records_intro = 0x7f0e00e5;
        public static int records_total = 0x7f0e00e6;
        public static int reference_brand = 0x7f0e00e7;
        public static int reference_notice = 0x7f0e00e8;
        public static int remove_photo = 0x7f0e00e9;
        public static int request_camera = 0x7f0e00ea;
        public static int reset_photo = 0x7f0e00eb;
        public static int retry = 0x7f0e00ec;
        public static int review_photos = 0x7f0e00ed;
        public static int rotate_left = 0x7f0e00ee;
        public static int rotate_right = 0x7f0e00ef;
        public static int save_failed = 0x7f0e00f0;
        public static int save_record_final = 0x7f0e00f1;
        public static int saved_photo = 0x7f0e00f2;
        public static int shutter = 0x7f0e00f5;
        public static int standard_capture = 0x7f0e00f6;
        public static int state_updated_reload = 0x7f0e00fa;
        public static int supplement = 0x7f0e00fc;
        public static int supplement_hint = 0x7f0e00fd;
        public static int supplement_optional = 0x7f0e00fe;
        public static int switch_camera = 0x7f0e00ff;
        public static int tab_angle = 0x7f0e0102;
        public static int tab_compare = 0x7f0e0103;
        public static int tab_home = 0x7f0e0104;
        public static int tab_new = 0x7f0e0105;
        public static int tab_records = 0x7f0e0106;
        public static int tag_add_action = 0x7f0e0107;
        public static int tag_attention = 0x7f0e0108;
        public static int tag_category = 0x7f0e0109;
        public static int tag_contents = 0x7f0e010a;
        public static int tag_location = 0x7f0e010b;
        public static int tag_location_hint = 0x7f0e010c;
        public static int tag_location_placeholder = 0x7f0e010d;
        public static int tag_note = 0x7f0e010e;
        public static int tag_note_placeholder = 0x7f0e010f;
        public static int tag_placeholder = 0x7f0e0110;
        public static int tag_save_action = 0x7f0e0111;
        public static int tag_title = 0x7f0e0112;
        public static int tags_more = 0x7f0e0113;
        public static int target_buccal_left = 0x7f0e0114;
        public static int target_buccal_right = 0x7f0e0115;
        public static int target_front = 0x7f0e0116;
        public static int target_imported = 0x7f0e0117;
        public static int target_lower = 0x7f0e0118;
        public static int target_not_imported = 0x7f0e0119;
        public static int target_profile_left = 0x7f0e011a;
        public static int target_profile_right = 0x7f0e011b;
        public static int target_relaxed = 0x7f0e011c;
        public static int target_selection_hint = 0x7f0e011d;
        public static int target_smile = 0x7f0e011e;
        public static int target_upper = 0x7f0e011f;
        public static int today_pending = 0x7f0e0121;
        public static int today_recorded = 0x7f0e0122;
        public static int today_saved_hint = 0x7f0e0123;
        public static int today_start_hint = 0x7f0e0124;
        public static int treatment_type = 0x7f0e0127;
        public static int type_aligner = 0x7f0e0128;
        public static int type_braces = 0x7f0e0129;
        public static int use_photo = 0x7f0e012a;
        public static int view_all = 0x7f0e012b;

        private string() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;
        public static int share_paths = 0x7f110001;
        public static int yaji_widget_info = 0x7f110002;

        private xml() { }
    }
}
