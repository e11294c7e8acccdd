package net.pelvonia.oa;

public final class R {
	public static final class styleable {
		public static final int CirclePageIndicator_android_orientation = 0;
		public static final int CirclePageIndicator_android_background = 1;
		public static final int CirclePageIndicator_centered = 2;
		public static final int CirclePageIndicator_fillColor = 3;
		public static final int CirclePageIndicator_pageColor = 4;
		public static final int CirclePageIndicator_radius = 5;
		public static final int CirclePageIndicator_snap = 6;
		public static final int CirclePageIndicator_strokeColor = 7;
		public static final int CirclePageIndicator_strokeWidth = 8;
		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
		public static final int CoordinatorLayout_Layout_layout_anchor = 1;
		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
		public static final int CoordinatorLayout_Layout_layout_behavior = 3;
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
		public static final int CoordinatorLayout_Layout_layout_keyline = 6;
		public static final int CoordinatorLayout_keylines = 0;
		public static final int CoordinatorLayout_statusBarBackground = 1;
		public static final int CustomTheme_gifViewStyle = 0;
		public static final int ExpandableTextView_animAlphaStart = 0;
		public static final int ExpandableTextView_animDuration = 1;
		public static final int ExpandableTextView_collapseDrawable = 2;
		public static final int ExpandableTextView_expandDrawable = 3;
		public static final int ExpandableTextView_maxCollapsedLines = 4;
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
		public static final int GifView_gif = 0;
		public static final int GifView_paused = 1;
		public static final int LinePageIndicator_android_background = 0;
		public static final int LinePageIndicator_centered = 1;
		public static final int LinePageIndicator_gapWidth = 2;
		public static final int LinePageIndicator_lineWidth = 3;
		public static final int LinePageIndicator_selectedColor = 4;
		public static final int LinePageIndicator_strokeWidth = 5;
		public static final int LinePageIndicator_unselectedColor = 6;
		public static final int MovieRecorderView_is_open_camera = 0;
		public static final int MovieRecorderView_record_max_time = 1;
		public static final int MovieRecorderView_videoHeight = 2;
		public static final int MovieRecorderView_videoWidth = 3;
		public static final int Panel_animationDuration = 0;
		public static final int Panel_closedHandle = 1;
		public static final int Panel_linearFlying = 2;
		public static final int Panel_openedHandle = 3;
		public static final int Panel_position = 4;
		public static final int PullToRefresh_ptrAdapterViewBackground = 0;
		public static final int PullToRefresh_ptrAnimationStyle = 1;
		public static final int PullToRefresh_ptrDrawable = 2;
		public static final int PullToRefresh_ptrDrawableBottom = 3;
		public static final int PullToRefresh_ptrDrawableEnd = 4;
		public static final int PullToRefresh_ptrDrawableStart = 5;
		public static final int PullToRefresh_ptrDrawableTop = 6;
		public static final int PullToRefresh_ptrHeaderBackground = 7;
		public static final int PullToRefresh_ptrHeaderSubTextColor = 8;
		public static final int PullToRefresh_ptrHeaderTextAppearance = 9;
		public static final int PullToRefresh_ptrHeaderTextColor = 10;
		public static final int PullToRefresh_ptrListViewExtrasEnabled = 11;
		public static final int PullToRefresh_ptrMode = 12;
		public static final int PullToRefresh_ptrOverScroll = 13;
		public static final int PullToRefresh_ptrRefreshableViewBackground = 14;
		public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 16;
		public static final int PullToRefresh_ptrShowIndicator = 17;
		public static final int PullToRefresh_ptrSubHeaderTextAppearance = 18;
		public static final int RecyclerView_android_descendantFocusability = 1;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_fastScrollEnabled = 2;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
		public static final int RecyclerView_layoutManager = 7;
		public static final int RecyclerView_reverseLayout = 8;
		public static final int RecyclerView_spanCount = 9;
		public static final int RecyclerView_stackFromEnd = 10;
		public static final int SmoothButton_transitionDrawable = 0;
		public static final int SmoothButton_transitionDrawableLength = 1;
		public static final int SmoothButton_transitionTextColorDown = 2;
		public static final int SmoothButton_transitionTextColorUp = 3;
		public static final int SwitchButton_animationVelocity = 0;
		public static final int SwitchButton_insetBottom = 1;
		public static final int SwitchButton_insetLeft = 2;
		public static final int SwitchButton_insetRight = 3;
		public static final int SwitchButton_insetTop = 4;
		public static final int SwitchButton_measureFactor = 5;
		public static final int SwitchButton_myradius = 6;
		public static final int SwitchButton_offColor = 7;
		public static final int SwitchButton_offDrawable = 8;
		public static final int SwitchButton_onColor = 9;
		public static final int SwitchButton_onDrawable = 10;
		public static final int SwitchButton_thumbColor = 11;
		public static final int SwitchButton_thumbDrawable = 12;
		public static final int SwitchButton_thumbPressedColor = 13;
		public static final int SwitchButton_thumb_height = 14;
		public static final int SwitchButton_thumb_margin = 15;
		public static final int SwitchButton_thumb_marginBottom = 16;
		public static final int SwitchButton_thumb_marginLeft = 17;
		public static final int SwitchButton_thumb_marginRight = 18;
		public static final int SwitchButton_thumb_marginTop = 19;
		public static final int SwitchButton_thumb_width = 20;
		public static final int TasksCompletedView_circleColor = 0;
		public static final int TasksCompletedView_radius_customview = 1;
		public static final int TasksCompletedView_ringColor = 2;
		public static final int TasksCompletedView_strokeWidth_customview = 3;
		public static final int TitlePageIndicator_android_background = 2;
		public static final int TitlePageIndicator_android_textColor = 1;
		public static final int TitlePageIndicator_android_textSize = 0;
		public static final int TitlePageIndicator_clipPadding = 3;
		public static final int TitlePageIndicator_footerColor = 4;
		public static final int TitlePageIndicator_footerIndicatorHeight = 5;
		public static final int TitlePageIndicator_footerIndicatorStyle = 6;
		public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 7;
		public static final int TitlePageIndicator_footerLineHeight = 8;
		public static final int TitlePageIndicator_footerPadding = 9;
		public static final int TitlePageIndicator_linePosition = 10;
		public static final int TitlePageIndicator_selectedBold = 11;
		public static final int TitlePageIndicator_selectedColor = 12;
		public static final int TitlePageIndicator_titlePadding = 13;
		public static final int TitlePageIndicator_topPadding = 14;
		public static final int UnderlinePageIndicator_android_background = 0;
		public static final int UnderlinePageIndicator_fadeDelay = 1;
		public static final int UnderlinePageIndicator_fadeLength = 2;
		public static final int UnderlinePageIndicator_fades = 3;
		public static final int UnderlinePageIndicator_selectedColor = 4;
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
		public static final int[] CirclePageIndicator = { 0x010100c4,
				0x010100d4, 0x7f030004, 0x7f030013, 0x7f03003e, 0x7f030054,
				0x7f03005b, 0x7f03005f, 0x7f030060 };
		public static final int[] CoordinatorLayout = { 0x7f03002b, 0x7f03005e };
		public static final int[] CoordinatorLayout_Layout = { 0x010100b3,
				0x7f03002d, 0x7f03002e, 0x7f03002f, 0x7f030030, 0x7f030031,
				0x7f030032 };
		public static final int[] CustomTheme = { 0x7f030025 };
		public static final int[] ExpandableTextView = { 0x7f030000,
				0x7f030001, 0x7f030008, 0x7f03000a, 0x7f030036 };
		public static final int[] FontFamily = { 0x7f030015, 0x7f030016,
				0x7f030017, 0x7f030018, 0x7f030019, 0x7f03001a };
		public static final int[] FontFamilyFont = { 0x01010532, 0x01010533,
				0x0101053f, 0x7f030014, 0x7f03001b, 0x7f03001c };
		public static final int[] GifView = { 0x7f030024, 0x7f03003f };
		public static final int[] LinePageIndicator = { 0x010100d4,
				0x7f030004, 0x7f030023, 0x7f030034, 0x7f03005a, 0x7f030060,
				0x7f030097 };
		public static final int[] MovieRecorderView = { 0x7f03002a,
				0x7f030056, 0x7f030098, 0x7f030099 };
		public static final int[] Panel = { 0x7f030002, 0x7f030007,
				0x7f030035, 0x7f03003d, 0x7f030040 };
		public static final int[] PullToRefresh = { 0x7f030041, 0x7f030042,
				0x7f030043, 0x7f030044, 0x7f030045, 0x7f030046, 0x7f030047,
				0x7f030048, 0x7f030049, 0x7f03004a, 0x7f03004b, 0x7f03004c,
				0x7f03004d, 0x7f03004e, 0x7f03004f, 0x7f030050, 0x7f030051,
				0x7f030052, 0x7f030053 };
		public static final int[] RecyclerView = { 0x010100c4, 0x010100f1,
				0x7f03000e, 0x7f03000f, 0x7f030010, 0x7f030011, 0x7f030012,
				0x7f03002c, 0x7f030057, 0x7f03005c, 0x7f03005d };
		public static final int[] SmoothButton = { 0x7f030093, 0x7f030094,
				0x7f030095, 0x7f030096 };
		public static final int[] SwitchButton = { 0x7f030003, 0x7f030026,
				0x7f030027, 0x7f030028, 0x7f030029, 0x7f030037, 0x7f030038,
				0x7f030039, 0x7f03003a, 0x7f03003b, 0x7f03003c, 0x7f030087,
				0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c,
				0x7f03008d, 0x7f03008e, 0x7f03008f, 0x7f030090 };
		public static final int[] TasksCompletedView = { 0x7f030005,
				0x7f030055, 0x7f030058, 0x7f030061 };
		public static final int[] TitlePageIndicator = { 0x01010095,
				0x01010098, 0x010100d4, 0x7f030006, 0x7f03001d, 0x7f03001e,
				0x7f03001f, 0x7f030020, 0x7f030021, 0x7f030022, 0x7f030033,
				0x7f030059, 0x7f03005a, 0x7f030091, 0x7f030092 };
		public static final int[] UnderlinePageIndicator = { 0x010100d4,
				0x7f03000b, 0x7f03000c, 0x7f03000d, 0x7f03005a };
		public static final int[] ViewPagerIndicator = { 0x7f03009a,
				0x7f03009b, 0x7f03009c, 0x7f03009d, 0x7f03009e, 0x7f03009f };
	};
	public static final class xml {
		public static final int config = 0x7f110000;
		public static final int file_paths = 0x7f110001;
		public static final int filepaths = 0x7f110002;
		public static final int preferences = 0x7f110003;
	};
	public static final class style {
		public static final int AnimBottom = 0x7f0f0000;
		public static final int AnimFade = 0x7f0f0001;
		public static final int AnimHead = 0x7f0f0002;
		public static final int AnimTop = 0x7f0f0003;
		public static final int AnimTop2 = 0x7f0f0004;
		public static final int AnimTopMenu = 0x7f0f0005;
		public static final int Anim_style = 0x7f0f0006;
		public static final int Anim_style2 = 0x7f0f0007;
		public static final int Anim_style_WorkPlan = 0x7f0f0008;
		public static final int Anim_style_WorkPlanDetails = 0x7f0f0009;
		public static final int AppBaseTheme = 0x7f0f000a;
		public static final int AppTheme = 0x7f0f000b;
		public static final int CaptureTheme = 0x7f0f000c;
		public static final int ChatPopMenuStyle = 0x7f0f000d;
		public static final int CheckboxTheme1 = 0x7f0f000e;
		public static final int CheckboxTitle_Home = 0x7f0f000f;
		public static final int CheckboxTitle_Message = 0x7f0f0010;
		public static final int CheckboxTitle_Setting = 0x7f0f0011;
		public static final int ChooseMoreDialogStyle = 0x7f0f0012;
		public static final int CustomCirclePageIndicator = 0x7f0f0013;
		public static final int CustomLinePageIndicator = 0x7f0f0014;
		public static final int CustomTabPageIndicator = 0x7f0f0015;
		public static final int CustomTabPageIndicator_Text = 0x7f0f0016;
		public static final int CustomTabPageIndicatorForWorkPlan = 0x7f0f0017;
		public static final int CustomTabPageIndicatorForWorkPlanDetails = 0x7f0f0018;
		public static final int CustomTitlePageIndicator = 0x7f0f0019;
		public static final int CustomUnderlinePageIndicator = 0x7f0f001a;
		public static final int Dialog = 0x7f0f001b;
		public static final int HeadScale = 0x7f0f001c;
		public static final int IMTheme_Basic = 0x7f0f001d;
		public static final int IMTheme_Transparent = 0x7f0f001e;
		public static final int MD = 0x7f0f001f;
		public static final int MyDialogStyle = 0x7f0f0020;
		public static final int MyDialogStyleTop = 0x7f0f0021;
		public static final int MyProgressBar = 0x7f0f0022;
		public static final int PopupAniamtion1 = 0x7f0f0023;
		public static final int PopupBleLinkAnimation = 0x7f0f0024;
		public static final int PopupGuideAnimation = 0x7f0f0025;
		public static final int ResultButton = 0x7f0f0026;
		public static final int ShareButton = 0x7f0f0027;
		public static final int StyledIndicators = 0x7f0f0028;
		public static final int TextAppearance_Compat_Notification = 0x7f0f0029;
		public static final int TextAppearance_Compat_Notification_Info = 0x7f0f002a;
		public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0f002b;
		public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f002c;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0f002d;
		public static final int TextAppearance_Compat_Notification_Media = 0x7f0f002e;
		public static final int TextAppearance_Compat_Notification_Time = 0x7f0f002f;
		public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0f0030;
		public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0031;
		public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0f0032;
		public static final int TextAppearance_TabPageIndicator = 0x7f0f0033;
		public static final int Theme_PageIndicatorDefaults = 0x7f0f0034;
		public static final int Widget = 0x7f0f0035;
		public static final int Widget_Compat_NotificationActionContainer = 0x7f0f0036;
		public static final int Widget_Compat_NotificationActionText = 0x7f0f0037;
		public static final int Widget_GifView = 0x7f0f003b;
		public static final int Widget_IconPageIndicator = 0x7f0f0038;
		public static final int Widget_Support_CoordinatorLayout = 0x7f0f0039;
		public static final int Widget_TabPageIndicator = 0x7f0f003a;
		public static final int chat_cancel_send_text_style = 0x7f0f003c;
		public static final int chat_content_date_style = 0x7f0f003d;
		public static final int chat_head_pic_style = 0x7f0f003e;
		public static final int chat_text_date_style = 0x7f0f003f;
		public static final int chat_text_name_style = 0x7f0f0040;
		public static final int clear_edittext = 0x7f0f0041;
		public static final int dividing_line_style = 0x7f0f0042;
		public static final int file_chooser_tips = 0x7f0f0043;
		public static final int localeFileMainItemStyle = 0x7f0f0044;
		public static final int mProgress_circle = 0x7f0f0045;
		public static final int popwin_anim_style = 0x7f0f0046;
		public static final int return_btn_style = 0x7f0f0047;
		public static final int sdw_79351b = 0x7f0f0048;
		public static final int sdw_white = 0x7f0f0049;
		public static final int text_15_666666_sdw = 0x7f0f004a;
		public static final int text_15_ffffff_sdw = 0x7f0f004b;
		public static final int text_16_666666 = 0x7f0f004c;
		public static final int text_18_ffffff = 0x7f0f004d;
		public static final int textsize_huge = 0x7f0f004e;
		public static final int textsize_large = 0x7f0f004f;
		public static final int textsize_normal = 0x7f0f0050;
		public static final int titlebar_layout = 0x7f0f0051;
		public static final int user_detail_head_pic_style = 0x7f0f0052;
		public static final int user_detail_left_text_style = 0x7f0f0053;
		public static final int user_detail_right_text_style = 0x7f0f0054;
		public static final int user_detail_single_line_sperator_style = 0x7f0f0055;
		public static final int user_detail_single_line_style = 0x7f0f0056;
		public static final int user_sign_single_line_sperator_style = 0x7f0f0057;
		public static final int user_sign_single_line_style = 0x7f0f0058;
		public static final int work_plan_add_line_style = 0x7f0f0059;
		public static final int work_plan_add_line_style1 = 0x7f0f005a;
		public static final int work_plan_add_line_style2 = 0x7f0f005b;
	};
}
