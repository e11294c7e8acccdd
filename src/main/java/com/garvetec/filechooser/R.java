package com.garvetec.filechooser;

public final class R {

	private R() {
	}

	public static final class anim {
		public static final int menuhide = 2130771982;
		public static final int menushow = 2130771983;
		public static final int rotate_loading = 2130771990;

		private anim() {
		}
	}

	public static final class attr {
		public static final int coordinatorLayoutStyle = 2130903049;
		public static final int font = 2130903060;
		public static final int fontProviderAuthority = 2130903061;
		public static final int fontProviderCerts = 2130903062;
		public static final int fontProviderFetchStrategy = 2130903063;
		public static final int fontProviderFetchTimeout = 2130903064;
		public static final int fontProviderPackage = 2130903065;
		public static final int fontProviderQuery = 2130903066;
		public static final int fontStyle = 2130903067;
		public static final int fontWeight = 2130903068;
		public static final int keylines = 2130903083;
		public static final int layout_anchor = 2130903085;
		public static final int layout_anchorGravity = 2130903086;
		public static final int layout_behavior = 2130903087;
		public static final int layout_dodgeInsetEdges = 2130903088;
		public static final int layout_insetEdge = 2130903089;
		public static final int layout_keyline = 2130903090;
		public static final int statusBarBackground = 2130903134;

		private attr() {
		}
	}

	public static final class color {
		public static final int album_item_bg = 2131034136;
		public static final int bind_bg = 2131034139;
		public static final int black = 2131034140;
		public static final int blue = 2131034141;
		public static final int bx_tab_selected = 2131034146;
		public static final int common_title_bg = 2131034150;
		public static final int contact_blue = 2131034151;
		public static final int contact_gray = 2131034152;
		public static final int contact_green = 2131034153;
		public static final int course_detail_title_color = 2131034155;
		public static final int darkGray = 2131034156;
		public static final int dep_item_choose = 2131034166;
		public static final int dep_item_choose_txt = 2131034167;
		public static final int dep_item_unchoose = 2131034168;
		public static final int dep_item_unchoose_txt = 2131034169;
		public static final int disable = 2131034170;
		public static final int dlg_separate_line_color = 2131034172;
		public static final int et_hint_color = 2131034174;
		public static final int fileexplorer_selected = 2131034175;
		public static final int gray = 2131034177;
		public static final int gray_dividing = 2131034178;
		public static final int lightBlue = 2131034185;
		public static final int localefile_send_color = 2131034192;
		public static final int mine_bg = 2131034193;
		public static final int mine_bg_selected = 2131034194;
		public static final int msgbtn_txtcolor = 2131034196;
		public static final int notice_border = 2131034197;
		public static final int notice_tab_unchoosed = 2131034198;
		public static final int notification_action_color_filter = 2131034199;
		public static final int notification_icon_bg_color = 2131034200;
		public static final int notification_material_background_media_default_color = 2131034201;
		public static final int primary_text_default_material_dark = 2131034218;
		public static final int primary_title_text_color = 2131034219;
		public static final int purple = 2131034220;
		public static final int red = 2131034223;
		public static final int ripple_material_light = 2131034232;
		public static final int secondary_text_default_material_dark = 2131034234;
		public static final int secondary_text_default_material_light = 2131034235;
		public static final int smsbg_color = 2131034240;
		public static final int teacher_name_color = 2131034244;
		public static final int timeColor = 2131034246;
		public static final int title_text_color = 2131034249;
		public static final int transparent = 2131034250;
		public static final int unselected = 2131034253;
		public static final int white = 2131034267;

		private color() {
		}
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2131099648;
		public static final int activity_vertical_margin = 2131099649;
		public static final int compat_button_inset_horizontal_material = 2131099651;
		public static final int compat_button_inset_vertical_material = 2131099652;
		public static final int compat_button_padding_horizontal_material = 2131099653;
		public static final int compat_button_padding_vertical_material = 2131099654;
		public static final int compat_control_corner_material = 2131099655;
		public static final int dividing_0_5 = 2131099670;
		public static final int header_bar_height = 2131099676;
		public static final int notification_action_icon_size = 2131099696;
		public static final int notification_action_text_size = 2131099697;
		public static final int notification_big_circle_margin = 2131099698;
		public static final int notification_content_margin_start = 2131099699;
		public static final int notification_large_icon_height = 2131099700;
		public static final int notification_large_icon_width = 2131099701;
		public static final int notification_main_column_padding_top = 2131099702;
		public static final int notification_media_narrow_margin = 2131099703;
		public static final int notification_right_icon_size = 2131099704;
		public static final int notification_right_side_padding_top = 2131099705;
		public static final int notification_small_icon_background_padding = 2131099706;
		public static final int notification_small_icon_size_as_large = 2131099707;
		public static final int notification_subtext_size = 2131099708;
		public static final int notification_top_pad = 2131099709;
		public static final int notification_top_pad_large_text = 2131099710;
		public static final int padding_10 = 2131099711;
		public static final int text_10sp = 2131099730;
		public static final int text_12sp = 2131099731;
		public static final int text_14sp = 2131099732;
		public static final int text_16sp = 2131099733;
		public static final int text_18sp = 2131099734;
		public static final int text_20sp = 2131099735;
		public static final int text_22sp = 2131099736;
		public static final int textsize_18 = 2131099740;
		public static final int title_btn_h = 2131099750;
		public static final int title_btn_w = 2131099751;
		public static final int view_10dp = 2131099754;
		public static final int view_20dp = 2131099755;
		public static final int view_26dp = 2131099756;
		public static final int view_36dp = 2131099757;
		public static final int view_40dp = 2131099758;
		public static final int view_4dp = 2131099759;
		public static final int view_50dp = 2131099760;
		public static final int view_60dp = 2131099761;
		public static final int view_6dp = 2131099762;
		public static final int view_8dp = 2131099763;

		private dimen() {
		}
	}

	public static final class drawable {
		public static final int albumset_preselected = 2131165208;
		public static final int albumset_selected = 2131165209;
		public static final int back_file_chooser = 2131165237;
		public static final int back_normal = 2131165238;
		public static final int back_pressed = 2131165240;
		public static final int btn_posts_camera_l = 2131165253;
		public static final int bx_bottom_msg_bg = 2131165283;
		public static final int bxfile_arrow_right_normal = 2131165284;
		public static final int bxfile_arrow_right_pressed = 2131165285;
		public static final int bxfile_file_apk = 2131165286;
		public static final int bxfile_file_default_pic = 2131165287;
		public static final int bxfile_file_dir = 2131165288;
		public static final int bxfile_file_doc = 2131165289;
		public static final int bxfile_file_html = 2131165290;
		public static final int bxfile_file_icon_doc = 2131165291;
		public static final int bxfile_file_icon_documents = 2131165292;
		public static final int bxfile_file_icon_download = 2131165293;
		public static final int bxfile_file_icon_music = 2131165294;
		public static final int bxfile_file_icon_picture = 2131165295;
		public static final int bxfile_file_icon_qq = 2131165296;
		public static final int bxfile_file_icon_ram = 2131165297;
		public static final int bxfile_file_icon_sdcard = 2131165298;
		public static final int bxfile_file_icon_video = 2131165299;
		public static final int bxfile_file_icon_wechat = 2131165300;
		public static final int bxfile_file_icon_wps = 2131165301;
		public static final int bxfile_file_jpg = 2131165302;
		public static final int bxfile_file_mp3 = 2131165303;
		public static final int bxfile_file_no_file_record = 2131165304;
		public static final int bxfile_file_pdf = 2131165305;
		public static final int bxfile_file_ppt = 2131165306;
		public static final int bxfile_file_txt = 2131165307;
		public static final int bxfile_file_unknow = 2131165308;
		public static final int bxfile_file_video = 2131165309;
		public static final int bxfile_file_xls = 2131165310;
		public static final int bxfile_file_zip = 2131165311;
		public static final int bxfile_list_checkbox = 2131165312;
		public static final int bxfile_list_checkbox_selected = 2131165313;
		public static final int common_input = 2131165384;
		public static final int corner_gray_only = 2131165394;
		public static final int corner_solidblue_only = 2131165396;
		public static final int dangkr_no_picture_small = 2131165406;
		public static final int delete_file_chooser = 2131165413;
		public static final int file_chooser_tips = 2131165433;
		public static final int fileexplorer_item_bg = 2131165434;
		public static final int finish = 2131165439;
		public static final int ic_launcher = 2131165492;
		public static final int icon = 2131165503;
		public static final int icon_back2 = 2131165504;
		public static final int icon_go = 2131165505;
		public static final int localefile_cb_bg = 2131165559;
		public static final int localefile_send_bg = 2131165560;
		public static final int notification_action_background = 2131165667;
		public static final int notification_bg = 2131165668;
		public static final int notification_bg_low = 2131165669;
		public static final int notification_bg_low_normal = 2131165670;
		public static final int notification_bg_low_pressed = 2131165671;
		public static final int notification_bg_normal = 2131165672;
		public static final int notification_bg_normal_pressed = 2131165673;
		public static final int notification_icon_background = 2131165674;
		public static final int notification_template_icon_bg = 2131165675;
		public static final int notification_template_icon_low_bg = 2131165676;
		public static final int notification_tile_bg = 2131165677;
		public static final int notify_panel_notification_icon_bg = 2131165678;
		public static final int picture_setting_album_checkbox = 2131165717;
		public static final int progress_icon = 2131165732;
		public static final int refresh_blue = 2131165745;
		public static final int selector_back = 2131165777;
		public static final int selector_tab_all = 2131165783;
		public static final int selector_tab_down = 2131165784;
		public static final int selector_tab_middle = 2131165785;
		public static final int selector_tab_up = 2131165786;
		public static final int tab_all = 2131165849;
		public static final int tab_all_pressed = 2131165850;
		public static final int tab_down = 2131165852;
		public static final int tab_down_pressed = 2131165853;
		public static final int tab_middle = 2131165856;
		public static final int tab_middle_pressed = 2131165857;
		public static final int tab_normal = 2131165858;
		public static final int tab_up = 2131165861;
		public static final int tab_up_pressed = 2131165862;
		public static final int white_gray_bg_selector = 2131165930;

		private drawable() {
		}
	}

	public static final class id {
		public static final int action0 = 2131230724;
		public static final int action_container = 2131230725;
		public static final int action_divider = 2131230726;
		public static final int action_image = 2131230727;
		public static final int action_text = 2131230728;
		public static final int actions = 2131230729;
		public static final int album_item_header_bar = 2131230742;
		public static final int album_title = 2131230743;
		public static final int album_title_bar = 2131230744;
		public static final int albumviewpager = 2131230745;
		public static final int async = 2131230775;
		public static final int back_header = 2131230782;
		public static final int blocking = 2131230788;
		public static final int bottom = 2131230793;
		public static final int bottom_btn = 2131230794;
		public static final int bubble_btn = 2131230869;
		public static final int bubble_text = 2131230870;
		public static final int cancel_action = 2131230877;
		public static final int checkbox = 2131230917;
		public static final int chronometer = 2131230921;
		public static final int curDir = 2131230937;
		public static final int current_procress = 2131230939;
		public static final int delete = 2131230949;
		public static final int dirIcon = 2131230964;
		public static final int dirName = 2131230965;
		public static final int dirRl = 2131230966;
		public static final int emptyView = 2131230992;
		public static final int end = 2131230993;
		public static final int end_padder = 2131230994;
		public static final int fileCheckBox = 2131231035;
		public static final int fileLl = 2131231036;
		public static final int fileModifyDate = 2131231037;
		public static final int fileName = 2131231038;
		public static final int fileSize = 2131231039;
		public static final int fileType = 2131231040;
		public static final int finish_header = 2131231047;
		public static final int folder_layout = 2131231050;
		public static final int forever = 2131231052;
		public static final int fresco_image = 2131231056;
		public static final int gridview = 2131231059;
		public static final int header_bar_photo_back = 2131231081;
		public static final int header_bar_photo_count = 2131231082;
		public static final int header_finish = 2131231083;
		public static final int icon = 2131231139;
		public static final int icon_group = 2131231140;
		public static final int image = 2131231141;
		public static final int imageView = 2131231146;
		public static final int info = 2131231173;
		public static final int ini_progress = 2131231175;
		public static final int italic = 2131231177;
		public static final int iv_refresh = 2131231223;
		public static final int left = 2131231278;
		public static final int line1 = 2131231281;
		public static final int line3 = 2131231282;
		public static final int listView = 2131231291;
		public static final int ll_finish = 2131231356;
		public static final int ll_progress = 2131231385;
		public static final int loacal_album_camera = 2131231423;
		public static final int loading_procress = 2131231426;
		public static final int loading_view = 2131231428;
		public static final int local_album_list = 2131231429;
		public static final int localefile_app = 2131231430;
		public static final int localefile_app_cnt = 2131231431;
		public static final int localefile_document = 2131231432;
		public static final int localefile_document_cnt = 2131231433;
		public static final int localefile_documents = 2131231434;
		public static final int localefile_download = 2131231435;
		public static final int localefile_extSdcard = 2131231436;
		public static final int localefile_music = 2131231437;
		public static final int localefile_music_cnt = 2131231438;
		public static final int localefile_pic_cnt = 2131231439;
		public static final int localefile_picture = 2131231440;
		public static final int localefile_qq = 2131231441;
		public static final int localefile_ram = 2131231442;
		public static final int localefile_sdcard = 2131231443;
		public static final int localefile_sdcard2 = 2131231444;
		public static final int localefile_search = 2131231445;
		public static final int localefile_search_cnt = 2131231446;
		public static final int localefile_video = 2131231447;
		public static final int localefile_video_cnt = 2131231448;
		public static final int localefile_wechat = 2131231449;
		public static final int localefile_wps = 2131231450;
		public static final int location = 2131231451;
		public static final int lv_selected = 2131231453;
		public static final int media_actions = 2131231466;
		public static final int none = 2131231489;
		public static final int normal = 2131231490;
		public static final int notification_background = 2131231495;
		public static final int notification_main_column = 2131231496;
		public static final int notification_main_column_container = 2131231497;
		public static final int pagerview = 2131231506;
		public static final int progress_bar = 2131231566;
		public static final int right = 2131231597;
		public static final int right_icon = 2131231600;
		public static final int right_side = 2131231601;
		public static final int rl_tips = 2131231707;
		public static final int rl_top_bar = 2131231709;
		public static final int searchLayout = 2131231738;
		public static final int searchText = 2131231739;
		public static final int searchTextView = 2131231740;
		public static final int start = 2131231770;
		public static final int status_bar_latest_event_content = 2131231771;
		public static final int tag_transition_group = 2131231785;
		public static final int text = 2131231787;
		public static final int text2 = 2131231788;
		public static final int textView = 2131231789;
		public static final int textview = 2131231794;
		public static final int time = 2131231803;
		public static final int title = 2131231806;
		public static final int title_bar_header = 2131231810;
		public static final int title_header = 2131231811;
		public static final int top = 2131231814;
		public static final int tv_close = 2131231927;
		public static final int tv_delete_all = 2131231942;
		public static final int tv_selected = 2131232080;

		private id() {
		}
	}

	public static final class integer {
		public static final int cancel_button_image_alpha = 2131296256;
		public static final int status_bar_notification_info_maxnum = 2131296262;

		private integer() {
		}
	}

	public static final class layout {
		public static final int activity_test = 2131361805;
		public static final int album_foler_item = 2131361807;
		public static final int album_pager_item = 2131361808;
		public static final int file_chooser_bottom = 2131361955;
		public static final int file_chooser_tips = 2131361956;
		public static final int file_chooser_top = 2131361957;
		public static final int folder_select_activity = 2131361958;
		public static final int folder_select_item_divider = 2131361959;
		public static final int folder_select_item_folder = 2131361960;
		public static final int local_album_activity = 2131361972;
		public static final int local_album_detail_activity = 2131361973;
		public static final int local_file_activity = 2131361974;
		public static final int local_file_item = 2131361975;
		public static final int main = 2131361976;
		public static final int notification_action = 2131362030;
		public static final int notification_action_tombstone = 2131362031;
		public static final int notification_media_action = 2131362032;
		public static final int notification_media_cancel_action = 2131362033;
		public static final int notification_template_big_media = 2131362034;
		public static final int notification_template_big_media_custom = 2131362035;
		public static final int notification_template_big_media_narrow = 2131362036;
		public static final int notification_template_big_media_narrow_custom = 2131362037;
		public static final int notification_template_custom_big = 2131362038;
		public static final int notification_template_icon_group = 2131362039;
		public static final int notification_template_lines_media = 2131362040;
		public static final int notification_template_media = 2131362041;
		public static final int notification_template_media_custom = 2131362042;
		public static final int notification_template_part_chronometer = 2131362043;
		public static final int notification_template_part_time = 2131362044;
		public static final int selected_file_item = 2131362061;
		public static final int selected_file_list = 2131362062;
		public static final int simple_list_item = 2131362064;
		public static final int type_select_activity = 2131362067;

		private layout() {
		}
	}

	public static final class string {
		public static final int ExtSDCardNotMounted = 2131623936;
		public static final int SDCardNotMounted = 2131623937;
		public static final int app_name = 2131623956;
		public static final int attach_open_err = 2131623966;
		public static final int bxfile_choosed = 2131624000;
		public static final int bxfile_choosedCnt = 2131624001;
		public static final int bxfile_download = 2131624002;
		public static final int bxfile_extsdcard = 2131624003;
		public static final int bxfile_image = 2131624004;
		public static final int bxfile_media_cnt = 2131624005;
		public static final int bxfile_music = 2131624006;
		public static final int bxfile_ram = 2131624007;
		public static final int bxfile_sdcard = 2131624008;
		public static final int bxfile_sdcard2 = 2131624009;
		public static final int bxfile_video = 2131624010;
		public static final int cancel = 2131624011;
		public static final int curCatagoryNoFiles = 2131624028;
		public static final int curDirNoChilds = 2131624029;
		public static final int download = 2131624043;
		public static final int fileReSend = 2131624044;
		public static final int fileViewer = 2131624045;
		public static final int localeFile = 2131624065;
		public static final int maxFileCntWarn = 2131624066;
		public static final int maxFileSizeSumWarn = 2131624067;
		public static final int maxFileSizeWarn = 2131624068;
		public static final int openWithOtherApp = 2131624103;
		public static final int send = 2131624164;
		public static final int status_bar_notification_info_overflow = 2131624295;

		private string() {
		}
	}

	public static final class style {
		public static final int AppTheme = 2131689483;
		public static final int TextAppearance_Compat_Notification = 2131689513;
		public static final int TextAppearance_Compat_Notification_Info = 2131689514;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131689515;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131689516;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689517;
		public static final int TextAppearance_Compat_Notification_Media = 2131689518;
		public static final int TextAppearance_Compat_Notification_Time = 2131689519;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131689520;
		public static final int TextAppearance_Compat_Notification_Title = 2131689521;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131689522;
		public static final int Widget_Compat_NotificationActionContainer = 2131689526;
		public static final int Widget_Compat_NotificationActionText = 2131689527;
		public static final int Widget_Support_CoordinatorLayout = 2131689529;
		public static final int dividing_line_style = 2131689538;
		public static final int file_chooser_tips = 2131689539;
		public static final int localeFileMainItemStyle = 2131689540;
		public static final int popwin_anim_style = 2131689542;

		private style() {
		}
	}

	public static final class styleable {
		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
		public static final int CoordinatorLayout_Layout_layout_anchor = 1;
		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
		public static final int CoordinatorLayout_Layout_layout_behavior = 3;
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
		public static final int CoordinatorLayout_Layout_layout_keyline = 6;
		public static final int CoordinatorLayout_keylines = 0;
		public static final int CoordinatorLayout_statusBarBackground = 1;
		public static final int[] CoordinatorLayout = new int[]{2130903083, 2130903134};
		public static final int[] CoordinatorLayout_Layout = new int[]{16842931,
				2130903085, 2130903086, 2130903087, 2130903088, 2130903089,
				2130903090};
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_font = 3;
		public static final int FontFamilyFont_fontStyle = 4;
		public static final int FontFamilyFont_fontWeight = 5;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int[] FontFamily = new int[]{2130903061, 2130903062,
				2130903063, 2130903064, 2130903065, 2130903066};
		public static final int[] FontFamilyFont = new int[]{16844082,
				16844083, 16844095, 2130903060, 2130903067, 2130903068};

		private styleable() {
		}
	}

	public static final class xml {
		public static final int filepaths = 2131820546;

		private xml() {
		}
	}
}
