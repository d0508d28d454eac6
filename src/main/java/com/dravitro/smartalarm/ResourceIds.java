/*
 * Holds fixed tables of attribute ids: each group is an int[] followed by int constants that give
 * the position of one named attribute inside that array. A lookup pairs an array with one of its
 * own index constants, so AnalogClock_alarmHand, which is 3, selects AnalogClock[3], the value
 * 0x7f01000d. Every member is static final, so nothing changes after class initialization and no
 * call order is required. Within each group the indices run from 0 to the array length minus one
 * with no gaps, and each array lists its ids in ascending numeric order.
 */
package com.dravitro.smartalarm;

/**
 * Final, with only static content reached through the nested class, so no instance of it is needed
 * for any lookup.
 */
public final class ResourceIds {
	/**
	 * The group name prefixes both the array and its index constants, which is the only link
	 * between them; an index constant taken from one group and used on another group's array would
	 * select an unrelated id or run past its end.
	 */
	public static final class Styleables {
		/**
		 * Three ids; AdViewWrapper[AdViewWrapper_adViewSize] gives index 1 and so the value
		 * 0x7f010005.
		 */
		public static final int[] AdViewWrapper = { 0x7f010004, 0x7f010005,
				0x7f010006 };
		/**
		 * Positions follow the array order, not the alphabetical order of the names, so a lookup
		 * has to go through these constants rather than through any assumed ordering.
		 */
		public static final int AdViewWrapper_moPubUnitId = 0;
		public static final int AdViewWrapper_adViewSize = 1;
		public static final int AdViewWrapper_adViewUnitId = 2;
		/**
		 * These ids carry on directly after the previous group's last value, 0x7f010006; most
		 * groups in this class take the next unused run of values in the same way.
		 */
		public static final int[] AdsAttrs = { 0x7f010007, 0x7f010008,
				0x7f010009 };
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		/**
		 * Four entries, indices 0 to 3; the last, alarmHand, maps to 0x7f01000d.
		 */
		public static final int[] AnalogClock = { 0x7f01000a, 0x7f01000b,
				0x7f01000c, 0x7f01000d };
		public static final int AnalogClock_dial = 0;
		public static final int AnalogClock_hourHand = 1;
		public static final int AnalogClock_minuteHand = 2;
		public static final int AnalogClock_alarmHand = 3;
		/**
		 * Five entries; numberPickerStyle at index 4 is the last slot, so the length is 5.
		 */
		public static final int[] AppTheme = { 0x7f01000e, 0x7f01000f,
				0x7f010010, 0x7f010011, 0x7f010012 };
		public static final int AppTheme_activatableItemBackground = 0;
		public static final int AppTheme_buttonStyleLarge = 1;
		public static final int AppTheme_buttonStyleWarning = 2;
		public static final int AppTheme_circleClockStyle = 3;
		public static final int AppTheme_numberPickerStyle = 4;
		/**
		 * Its two ids are separate from the three in the next group, so an index from one of these
		 * graph groups must not be applied to the other's array.
		 */
		public static final int[] BarGraph = { 0x7f010013, 0x7f010014 };
		public static final int BarGraph_popupBackground = 0;
		public static final int BarGraph_showPopup = 1;
		public static final int[] BarGraphView = { 0x7f010015, 0x7f010016,
				0x7f010017 };
		public static final int BarGraphView_barColor = 0;
		public static final int BarGraphView_barColorMax = 1;
		public static final int BarGraphView_barColorMin = 2;
		/**
		 * Nine entries; the two lowest values come first because the array is ascending, and they
		 * are the ones matched by the android_-prefixed indices 0 and 1. Example:
		 * CirclePageIndicator_fillColor is 4, and CirclePageIndicator[4] is 0x7f010018.
		 */
		public static final int[] CirclePageIndicator = { 0x010100c4,
				0x010100d4, 0x7f010000, 0x7f010002, 0x7f010018, 0x7f010019,
				0x7f01001a, 0x7f01001b, 0x7f01001c };
		public static final int CirclePageIndicator_android_orientation = 0;
		public static final int CirclePageIndicator_android_background = 1;
		/**
		 * The ids at these two positions, 0x7f010000 and 0x7f010002, also appear in
		 * LinePageIndicator at positions 1 and 3. The same attribute therefore has a different
		 * index in each group, and each group's own constant must be used with its own array.
		 */
		public static final int CirclePageIndicator_centered = 2;
		public static final int CirclePageIndicator_strokeWidth = 3;
		public static final int CirclePageIndicator_fillColor = 4;
		public static final int CirclePageIndicator_pageColor = 5;
		public static final int CirclePageIndicator_radius = 6;
		public static final int CirclePageIndicator_snap = 7;
		public static final int CirclePageIndicator_strokeColor = 8;
		/**
		 * Eight entries in radius and color pairs; currentDotColor at index 7 selects 0x7f010024,
		 * the last value.
		 */
		public static final int[] DigitalClock = { 0x7f01001d, 0x7f01001e,
				0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
				0x7f010024 };
		public static final int DigitalClock_dialStrokeSize = 0;
		public static final int DigitalClock_dialStrokeColor = 1;
		public static final int DigitalClock_alarmDotRadius = 2;
		public static final int DigitalClock_alarmDotColor = 3;
		public static final int DigitalClock_startDotRadius = 4;
		public static final int DigitalClock_startDotColor = 5;
		public static final int DigitalClock_currentDotRadius = 6;
		public static final int DigitalClock_currentDotColor = 7;
		/**
		 * A single-entry group, so its only valid index is 0.
		 */
		public static final int[] FacebookAuthPreference = { 0x7f010025 };
		public static final int FacebookAuthPreference_logoutConfirmationText = 0;
		/**
		 * Two entries; xFraction at index 0 maps to 0x7f010026 and yFraction at index 1 maps to
		 * 0x7f010027.
		 */
		public static final int[] FractionalLinearLayout = { 0x7f010026,
				0x7f010027 };
		public static final int FractionalLinearLayout_xFraction = 0;
		public static final int FractionalLinearLayout_yFraction = 1;
		/**
		 * Eight consecutive ids, 0x7f010028 through 0x7f01002f, indexed 0 to 7 in the order below.
		 */
		public static final int[] GraphView = { 0x7f010028, 0x7f010029,
				0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e,
				0x7f01002f };
		public static final int GraphView_markerLineWidth = 0;
		public static final int GraphView_markerLineColor = 1;
		public static final int GraphView_averageLineWidth = 2;
		public static final int GraphView_yAxisColor = 3;
		public static final int GraphView_yAxisTextSize = 4;
		public static final int GraphView_yAxisTextHorizontalPadding = 5;
		public static final int GraphView_xAxisTextSize = 6;
		public static final int GraphView_xAxisTextColor = 7;
		/**
		 * The largest group: 35 consecutive ids from 0x7f010030 through 0x7f010052. Indices 0 to
		 * 20 carry names ending in Color, 21 to 26 name action button icons, 27 to 29 backgrounds,
		 * and 30 to 34 styles.
		 */
		public static final int[] HelpshiftTheme_Activity = { 0x7f010030,
				0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035,
				0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a,
				0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f,
				0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043, 0x7f010044,
				0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048, 0x7f010049,
				0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d, 0x7f01004e,
				0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052 };
		public static final int HelpshiftTheme_Activity_hs__faqsPagerTabStripIndicatorColor = 0;
		public static final int HelpshiftTheme_Activity_hs__faqsFooterBackgroundColor = 1;
		public static final int HelpshiftTheme_Activity_hs__messagesTextColor = 2;
		public static final int HelpshiftTheme_Activity_hs__contentSeparatorColor = 3;
		public static final int HelpshiftTheme_Activity_hs__faqFooterSeparatorColor = 4;
		public static final int HelpshiftTheme_Activity_hs__chatBubbleSeparatorColor = 5;
		public static final int HelpshiftTheme_Activity_hs__actionButtonIconColor = 6;
		public static final int HelpshiftTheme_Activity_hs__actionButtonNotificationIconColor = 7;
		public static final int HelpshiftTheme_Activity_hs__actionButtonNotificationTextColor = 8;
		public static final int HelpshiftTheme_Activity_hs__buttonCompoundDrawableIconColor = 9;
		public static final int HelpshiftTheme_Activity_hs__sendMessageButtonIconColor = 10;
		public static final int HelpshiftTheme_Activity_hs__sendMessageButtonActiveIconColor = 11;
		public static final int HelpshiftTheme_Activity_hs__acceptButtonIconColor = 12;
		public static final int HelpshiftTheme_Activity_hs__rejectButtonIconColor = 13;
		public static final int HelpshiftTheme_Activity_hs__faqHelpfulButtonTextColor = 14;
		public static final int HelpshiftTheme_Activity_hs__faqUnhelpfulButtonTextColor = 15;
		public static final int HelpshiftTheme_Activity_hs__attachScreenshotButtonIconColor = 16;
		public static final int HelpshiftTheme_Activity_hs__reviewButtonIconColor = 17;
		public static final int HelpshiftTheme_Activity_hs__adminChatBubbleColor = 18;
		public static final int HelpshiftTheme_Activity_hs__userChatBubbleColor = 19;
		public static final int HelpshiftTheme_Activity_hs__csatDialogBackgroundColor = 20;
		public static final int HelpshiftTheme_Activity_hs__attachScreenshotActionButtonIcon = 21;
		public static final int HelpshiftTheme_Activity_hs__searchActionButtonIcon = 22;
		public static final int HelpshiftTheme_Activity_hs__conversationActionButtonIcon = 23;
		public static final int HelpshiftTheme_Activity_hs__conversationNotificationActionButtonIcon = 24;
		public static final int HelpshiftTheme_Activity_hs__startConversationActionButtonIcon = 25;
		public static final int HelpshiftTheme_Activity_hs__searchOnNewConversationDoneActionButtonIcon = 26;
		public static final int HelpshiftTheme_Activity_hs__chatBubbleAdminBackground = 27;
		public static final int HelpshiftTheme_Activity_hs__chatBubbleUserBackground = 28;
		public static final int HelpshiftTheme_Activity_hs__selectableItemBackground = 29;
		public static final int HelpshiftTheme_Activity_hs__faqsPagerTabStripStyle = 30;
		public static final int HelpshiftTheme_Activity_hs__faqsListItemStyle = 31;
		public static final int HelpshiftTheme_Activity_hs__contactUsButtonStyle = 32;
		public static final int HelpshiftTheme_Activity_hs__faqHelpfulButtonStyle = 33;
		/**
		 * Index 34 is the final slot and equals the array length of 35 minus one; any added
		 * attribute must take index 35 only if its id is also appended at the end.
		 */
		public static final int HelpshiftTheme_Activity_hs__faqUnhelpfulButtonStyle = 34;
		/**
		 * Two entries for line width and color, indices 0 and 1.
		 */
		public static final int[] LineGraphView = { 0x7f010053, 0x7f010054 };
		public static final int LineGraphView_graphLineWidth = 0;
		public static final int LineGraphView_graphLineColor = 1;
		/**
		 * Seven entries; position 0 holds 0x010100d4, the same value found at position 1 of
		 * CirclePageIndicator, at position 2 of TitlePageIndicator and at position 0 of
		 * UnderlinePageIndicator, in each case under an android_background index.
		 */
		public static final int[] LinePageIndicator = { 0x010100d4,
				0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010055,
				0x7f010056 };
		public static final int LinePageIndicator_android_background = 0;
		public static final int LinePageIndicator_centered = 1;
		/**
		 * The selectedColor id 0x7f010001 is shared with TitlePageIndicator, where it is index 3,
		 * and with UnderlinePageIndicator, where it is index 1; unselectedColor at index 4 is
		 * 0x7f010003, which appears only in this group.
		 */
		public static final int LinePageIndicator_selectedColor = 2;
		public static final int LinePageIndicator_strokeWidth = 3;
		public static final int LinePageIndicator_unselectedColor = 4;
		public static final int LinePageIndicator_lineWidth = 5;
		public static final int LinePageIndicator_gapWidth = 6;
		/**
		 * Three entries, indices 0 to 2, ending at 0x7f010059.
		 */
		public static final int[] LoadingImageView = { 0x7f010057,
				0x7f010058, 0x7f010059 };
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_circleCrop = 2;
		/**
		 * Sixteen consecutive ids, 0x7f01005a through 0x7f010069, indexed 0 to 15.
		 */
		public static final int[] MapAttrs = { 0x7f01005a, 0x7f01005b,
				0x7f01005c, 0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060,
				0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065,
				0x7f010066, 0x7f010067, 0x7f010068, 0x7f010069 };
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_liteMode = 6;
		public static final int MapAttrs_uiCompass = 7;
		public static final int MapAttrs_uiRotateGestures = 8;
		public static final int MapAttrs_uiScrollGestures = 9;
		public static final int MapAttrs_uiTiltGestures = 10;
		public static final int MapAttrs_uiZoomControls = 11;
		public static final int MapAttrs_uiZoomGestures = 12;
		public static final int MapAttrs_useViewLifecycle = 13;
		public static final int MapAttrs_zOrderOnTop = 14;
		/**
		 * uiMapToolbar sits last at 15 even though the other ui entries are at 7 to 12, so a
		 * name's neighbours in the list do not imply neighbouring positions.
		 */
		public static final int MapAttrs_uiMapToolbar = 15;
		/**
		 * A single-entry group whose only index is 0.
		 */
		public static final int[] NativeAdViewWrapper = { 0x7f01006a };
		public static final int NativeAdViewWrapper_selector = 0;
		/**
		 * Two entries: index 0 selects 0x7f01006b and index 1 selects 0x7f01006c.
		 */
		public static final int[] PlayView = { 0x7f01006b, 0x7f01006c };
		public static final int PlayView_playResId = 0;
		public static final int PlayView_pauseResId = 1;
		/**
		 * Five entries: three id attributes at indices 0 to 2, then the two range bounds at 3 and
		 * 4.
		 */
		public static final int[] ScrollNumberPickerView = { 0x7f01006d,
				0x7f01006e, 0x7f01006f, 0x7f010070, 0x7f010071 };
		public static final int ScrollNumberPickerView_incrementId = 0;
		public static final int ScrollNumberPickerView_currentId = 1;
		public static final int ScrollNumberPickerView_decrementId = 2;
		public static final int ScrollNumberPickerView_minValue = 3;
		public static final int ScrollNumberPickerView_maxValue = 4;
		/**
		 * Two entries: text size at index 0, text color at index 1.
		 */
		public static final int[] ScrollNumberView = { 0x7f010072,
				0x7f010073 };
		public static final int ScrollNumberView_textSize = 0;
		public static final int ScrollNumberView_textColor = 1;
		/**
		 * Five entries; index 4 selects 0x7f010078.
		 */
		public static final int[] ScrollTimePickerView = { 0x7f010074,
				0x7f010075, 0x7f010076, 0x7f010077, 0x7f010078 };
		public static final int ScrollTimePickerView_hoursId = 0;
		public static final int ScrollTimePickerView_minutesId = 1;
		public static final int ScrollTimePickerView_amPmContainerId = 2;
		public static final int ScrollTimePickerView_amId = 3;
		public static final int ScrollTimePickerView_pmId = 4;
		/**
		 * Three entries, 0x7f010079 to 0x7f01007b.
		 */
		public static final int[] SleepPhaseView = { 0x7f010079, 0x7f01007a,
				0x7f01007b };
		public static final int SleepPhaseView_titleId = 0;
		public static final int SleepPhaseView_countId = 1;
		public static final int SleepPhaseView_durationId = 2;
		/**
		 * A single-entry group whose only index is 0.
		 */
		public static final int[] SleepQualityView = { 0x7f01007c };
		public static final int SleepQualityView_valueId = 0;
		/**
		 * Twenty-three entries: the first 21 are the lower-valued ids matched by the
		 * android_-prefixed indices 0 to 20, and the last two are the group's own. Example:
		 * StickyListHeadersListView_hasStickyHeaders is 21, and StickyListHeadersListView[21] is
		 * 0x7f01007d.
		 */
		public static final int[] StickyListHeadersListView = { 0x0101007f,
				0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9,
				0x010100de, 0x010100e0, 0x010100eb, 0x010100fb, 0x010100fc,
				0x010100fe, 0x01010100, 0x01010101, 0x01010129, 0x0101012a,
				0x0101012b, 0x01010226, 0x010102c1, 0x01010335, 0x010103a5,
				0x7f01007d, 0x7f01007e };
		public static final int StickyListHeadersListView_android_scrollbarStyle = 0;
		public static final int StickyListHeadersListView_android_padding = 1;
		public static final int StickyListHeadersListView_android_paddingLeft = 2;
		public static final int StickyListHeadersListView_android_paddingTop = 3;
		public static final int StickyListHeadersListView_android_paddingRight = 4;
		public static final int StickyListHeadersListView_android_paddingBottom = 5;
		public static final int StickyListHeadersListView_android_scrollbars = 6;
		public static final int StickyListHeadersListView_android_fadingEdgeLength = 7;
		public static final int StickyListHeadersListView_android_clipToPadding = 8;
		public static final int StickyListHeadersListView_android_listSelector = 9;
		public static final int StickyListHeadersListView_android_drawSelectorOnTop = 10;
		public static final int StickyListHeadersListView_android_scrollingCache = 11;
		public static final int StickyListHeadersListView_android_transcriptMode = 12;
		public static final int StickyListHeadersListView_android_cacheColorHint = 13;
		public static final int StickyListHeadersListView_android_divider = 14;
		public static final int StickyListHeadersListView_android_dividerHeight = 15;
		public static final int StickyListHeadersListView_android_choiceMode = 16;
		public static final int StickyListHeadersListView_android_fastScrollEnabled = 17;
		public static final int StickyListHeadersListView_android_overScrollMode = 18;
		public static final int StickyListHeadersListView_android_fastScrollAlwaysVisible = 19;
		public static final int StickyListHeadersListView_android_requiresFadingEdge = 20;
		/**
		 * Because the lower-valued ids sort first, the two non-android_ entries land at the end,
		 * at 21 and 22.
		 */
		public static final int StickyListHeadersListView_hasStickyHeaders = 21;
		public static final int StickyListHeadersListView_isDrawingListUnderStickyHeader = 22;
		/**
		 * Four entries, 0x7f01007f through 0x7f010082.
		 */
		public static final int[] Theme_HelpshiftCompat = { 0x7f01007f,
				0x7f010080, 0x7f010081, 0x7f010082 };
		public static final int Theme_HelpshiftCompat_hs__actionbarCompatTitleStyle = 0;
		public static final int Theme_HelpshiftCompat_hs__actionbarCompatItemBaseStyle = 1;
		public static final int Theme_HelpshiftCompat_hs__actionbarCompatProgressIndicatorStyle = 2;
		public static final int Theme_HelpshiftCompat_hs__actionBarCompatTextColorPrimary = 3;
		/**
		 * Four entries for label size, color, background and padding, indices 0 to 3.
		 */
		public static final int[] Timeline = { 0x7f010083, 0x7f010084,
				0x7f010085, 0x7f010086 };
		public static final int Timeline_labelFontSize = 0;
		public static final int Timeline_labelFontColor = 1;
		public static final int Timeline_labelBackground = 2;
		public static final int Timeline_labelPadding = 3;
		/**
		 * Fifteen entries; the three lowest values take indices 0 to 2 under android_ names, then
		 * the shared 0x7f010001 at 3, then eleven ids from 0x7f010087 to 0x7f010091.
		 */
		public static final int[] TitlePageIndicator = { 0x01010095,
				0x01010098, 0x010100d4, 0x7f010001, 0x7f010087, 0x7f010088,
				0x7f010089, 0x7f01008a, 0x7f01008b, 0x7f01008c, 0x7f01008d,
				0x7f01008e, 0x7f01008f, 0x7f010090, 0x7f010091 };
		public static final int TitlePageIndicator_android_textSize = 0;
		public static final int TitlePageIndicator_android_textColor = 1;
		public static final int TitlePageIndicator_android_background = 2;
		/**
		 * This is the same id as LinePageIndicator_selectedColor but a different index, 3 here
		 * against 2 there.
		 */
		public static final int TitlePageIndicator_selectedColor = 3;
		public static final int TitlePageIndicator_clipPadding = 4;
		public static final int TitlePageIndicator_footerColor = 5;
		public static final int TitlePageIndicator_footerLineHeight = 6;
		public static final int TitlePageIndicator_footerIndicatorStyle = 7;
		public static final int TitlePageIndicator_footerIndicatorHeight = 8;
		public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 9;
		public static final int TitlePageIndicator_footerPadding = 10;
		public static final int TitlePageIndicator_linePosition = 11;
		public static final int TitlePageIndicator_selectedBold = 12;
		public static final int TitlePageIndicator_titlePadding = 13;
		public static final int TitlePageIndicator_topPadding = 14;
		/**
		 * A single-entry group; index 0 selects 0x7f010092.
		 */
		public static final int[] TopAlignLeftDrawableTextView = { 0x7f010092 };
		public static final int TopAlignLeftDrawableTextView_drawableTopPadding = 0;
		/**
		 * Five entries; the shared 0x010100d4 comes first, then the shared 0x7f010001, then three
		 * ids of its own.
		 */
		public static final int[] UnderlinePageIndicator = {
				0x010100d4, 0x7f010001, 0x7f010093, 0x7f010094,
				0x7f010095 };
		public static final int UnderlinePageIndicator_android_background = 0;
		/**
		 * The selectedColor id is shared with LinePageIndicator and TitlePageIndicator; only this
		 * group's index, 1, is valid for this array.
		 */
		public static final int UnderlinePageIndicator_selectedColor = 1;
		public static final int UnderlinePageIndicator_fades = 2;
		public static final int UnderlinePageIndicator_fadeDelay = 3;
		public static final int UnderlinePageIndicator_fadeLength = 4;
		/**
		 * Six style entries, indices 0 to 5, covering 0x7f010096 through 0x7f01009b.
		 */
		public static final int[] ViewPagerIndicator = { 0x7f010096,
				0x7f010097, 0x7f010098, 0x7f010099, 0x7f01009a, 0x7f01009b };
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
		/**
		 * A single-entry group; index 0 selects 0x7f01009c.
		 */
		public static final int[] VolumeSeekBarView = { 0x7f01009c };
		public static final int VolumeSeekBarView_streamType = 0;
		/**
		 * Four entries, 0x7f01009d through 0x7f0100a0.
		 */
		public static final int[] WalletFragmentOptions = { 0x7f01009d,
				0x7f01009e, 0x7f01009f, 0x7f0100a0 };
		public static final int WalletFragmentOptions_appTheme = 0;
		public static final int WalletFragmentOptions_environment = 1;
		public static final int WalletFragmentOptions_fragmentStyle = 2;
		public static final int WalletFragmentOptions_fragmentMode = 3;
		/**
		 * Eleven consecutive ids, 0x7f0100a1 through 0x7f0100ab; index 10 is the last valid
		 * position.
		 */
		public static final int[] WalletFragmentStyle = { 0x7f0100a1,
				0x7f0100a2, 0x7f0100a3, 0x7f0100a4, 0x7f0100a5, 0x7f0100a6,
				0x7f0100a7, 0x7f0100a8, 0x7f0100a9, 0x7f0100aa, 0x7f0100ab };
		public static final int WalletFragmentStyle_buyButtonHeight = 0;
		public static final int WalletFragmentStyle_buyButtonWidth = 1;
		public static final int WalletFragmentStyle_buyButtonText = 2;
		public static final int WalletFragmentStyle_buyButtonAppearance = 3;
		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
		/**
		 * A single-entry group; index 0 selects 0x7f0100ac.
		 */
		public static final int[] WeatherView = { 0x7f0100ac };
		public static final int WeatherView_refreshDelaySeconds = 0;
		/**
		 * The lowercase-named groups from here on follow the same array-plus-index scheme; this
		 * one has a single entry at index 0.
		 */
		public static final int[] com_facebook_friend_picker_fragment = { 0x7f0100ad };
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		/**
		 * Five entries; horizontal_alignment at index 4 selects 0x7f0100b2.
		 */
		public static final int[] com_facebook_like_view = { 0x7f0100ae,
				0x7f0100af, 0x7f0100b0, 0x7f0100b1, 0x7f0100b2 };
		public static final int com_facebook_like_view_foreground_color = 0;
		public static final int com_facebook_like_view_object_id = 1;
		public static final int com_facebook_like_view_style = 2;
		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		/**
		 * Four entries, indices 0 to 3, covering 0x7f0100b3 through 0x7f0100b6.
		 */
		public static final int[] com_facebook_login_view = { 0x7f0100b3,
				0x7f0100b4, 0x7f0100b5, 0x7f0100b6 };
		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;
		/**
		 * Seven entries; done_button_background at index 6 selects 0x7f0100bd.
		 */
		public static final int[] com_facebook_picker_fragment = { 0x7f0100b7,
				0x7f0100b8, 0x7f0100b9, 0x7f0100ba, 0x7f0100bb, 0x7f0100bc,
				0x7f0100bd };
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_text = 3;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		/**
		 * Four entries, 0x7f0100be through 0x7f0100c1.
		 */
		public static final int[] com_facebook_place_picker_fragment = {
				0x7f0100be, 0x7f0100bf, 0x7f0100c0, 0x7f0100c1 };
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		/**
		 * Two entries ending at 0x7f0100c3, the highest id in this class. Together the groups
		 * cover every value from 0x7f010000 through 0x7f0100c3, and only 0x7f010000, 0x7f010001,
		 * 0x7f010002 and 0x010100d4 appear in more than one group.
		 */
		public static final int[] com_facebook_profile_picture_view = {
				0x7f0100c2, 0x7f0100c3 };
		public static final int com_facebook_profile_picture_view_preset_size = 0;
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
	}
	
}
