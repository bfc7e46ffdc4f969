/*
 * Named int constants for dimension entries, grouped in the nested class dimen and read statically
 * as R2.dimen.name. Each field is a static final int with a literal initializer, which makes it a
 * compile-time constant. Java copies such values into every class that uses them, so a changed
 * value here only reaches callers once they are recompiled. The class holds no state and has no
 * methods, so nothing depends on load or call order.
 */
package com.eldatro.android;

/**
 * Final and with no declared constructor, so it gets Java's implicit public constructor, but an
 * instance carries nothing, because every member is static.
 */
public final class R2 {
	/**
	 * Static nested holder, so its fields are reached through the class name and never through an
	 * R2 instance.
	 */
	public static final class dimen {
		/**
		 * Fields are ordered by name, not by value, so a neighbour's value predicts nothing: this
		 * one is 2131361806 while the next is 2131361793.
		 */
		public static final int abc_action_bar_content_inset_material = 2131361806;
		public static final int abc_action_bar_default_height_material = 2131361793;
		public static final int abc_action_bar_default_padding_end_material = 2131361808;
		public static final int abc_action_bar_default_padding_start_material = 2131361809;
		public static final int abc_action_bar_icon_vertical_padding_material = 2131361826;
		public static final int abc_action_bar_overflow_padding_end_material = 2131361827;
		public static final int abc_action_bar_overflow_padding_start_material = 2131361828;
		public static final int abc_action_bar_progress_bar_size = 2131361794;
		public static final int abc_action_bar_stacked_max_height = 2131361829;
		public static final int abc_action_bar_stacked_tab_max_width = 2131361830;
		public static final int abc_action_bar_subtitle_bottom_margin_material = 2131361831;
		public static final int abc_action_bar_subtitle_top_margin_material = 2131361832;
		public static final int abc_action_button_min_height_material = 2131361833;
		public static final int abc_action_button_min_width_material = 2131361834;
		public static final int abc_action_button_min_width_overflow_material = 2131361835;
		/**
		 * The smallest value in dimen, 2131361792. The values run from here up to 2131361943 with
		 * gaps, so code must not treat them as a dense, zero-based range or index an array with
		 * them.
		 */
		public static final int abc_alert_dialog_button_bar_height = 2131361792;
		public static final int abc_button_inset_horizontal_material = 2131361836;
		public static final int abc_button_inset_vertical_material = 2131361837;
		public static final int abc_button_padding_horizontal_material = 2131361838;
		public static final int abc_button_padding_vertical_material = 2131361839;
		/**
		 * Compile-time constants may serve as case labels. The values in dimen were checked one by
		 * one and are all distinct, so a single switch over them compiles without duplicate
		 * labels.
		 */
		public static final int abc_config_prefDialogWidth = 2131361797;
		public static final int abc_control_corner_material = 2131361841;
		public static final int abc_control_inset_material = 2131361842;
		public static final int abc_control_padding_material = 2131361843;
		public static final int abc_dialog_fixed_height_major = 2131361798;
		public static final int abc_dialog_fixed_height_minor = 2131361799;
		public static final int abc_dialog_fixed_width_major = 2131361800;
		public static final int abc_dialog_fixed_width_minor = 2131361801;
		public static final int abc_dialog_min_width_major = 2131361802;
		public static final int abc_dialog_min_width_minor = 2131361803;
		public static final int abc_dialog_padding_material = 2131361846;
		public static final int abc_dialog_padding_top_material = 2131361847;
		/**
		 * Differs from the unprefixed disabled_alpha_material_dark (2131361849 here against
		 * 2131361919), so the two similar names are not interchangeable.
		 */
		public static final int abc_disabled_alpha_material_dark = 2131361849;
		public static final int abc_disabled_alpha_material_light = 2131361850;
		public static final int abc_dropdownitem_icon_width = 2131361851;
		public static final int abc_dropdownitem_text_padding_left = 2131361852;
		public static final int abc_dropdownitem_text_padding_right = 2131361853;
		public static final int abc_edit_text_inset_bottom_material = 2131361854;
		public static final int abc_edit_text_inset_horizontal_material = 2131361855;
		public static final int abc_edit_text_inset_top_material = 2131361856;
		public static final int abc_floating_window_z = 2131361857;
		public static final int abc_list_item_padding_horizontal_material = 2131361858;
		public static final int abc_panel_menu_list_width = 2131361859;
		public static final int abc_search_view_preferred_width = 2131361862;
		public static final int abc_seekbar_track_background_height_material = 2131361863;
		public static final int abc_seekbar_track_progress_height_material = 2131361864;
		public static final int abc_select_dialog_padding_start_material = 2131361865;
		/**
		 * Sits out of step with its alphabetical neighbours (2131361819 between 2131361865 and
		 * 2131361866), so it shows again that value order and name order are unrelated.
		 */
		public static final int abc_switch_padding = 2131361819;
		public static final int abc_text_size_body_1_material = 2131361866;
		public static final int abc_text_size_body_2_material = 2131361867;
		public static final int abc_text_size_button_material = 2131361868;
		public static final int abc_text_size_caption_material = 2131361869;
		public static final int abc_text_size_display_1_material = 2131361870;
		public static final int abc_text_size_display_2_material = 2131361871;
		public static final int abc_text_size_display_3_material = 2131361872;
		public static final int abc_text_size_display_4_material = 2131361873;
		public static final int abc_text_size_headline_material = 2131361874;
		public static final int abc_text_size_large_material = 2131361875;
		public static final int abc_text_size_medium_material = 2131361876;
		public static final int abc_text_size_menu_material = 2131361878;
		public static final int abc_text_size_small_material = 2131361879;
		public static final int abc_text_size_subhead_material = 2131361880;
		/**
		 * Note 2131361795 here against 2131361881 for the non-toolbar title below it; the names
		 * with a _toolbar suffix take separate values from the plain ones.
		 */
		public static final int abc_text_size_subtitle_material_toolbar = 2131361795;
		public static final int abc_text_size_title_material = 2131361881;
		public static final int abc_text_size_title_material_toolbar = 2131361796;
		public static final int design_appbar_elevation = 2131361889;
		public static final int design_bottom_sheet_modal_elevation = 2131361899;
		public static final int design_fab_border_width = 2131361901;
		public static final int design_fab_elevation = 2131361902;
		public static final int design_fab_image_size = 2131361903;
		public static final int design_fab_size_mini = 2131361904;
		public static final int design_fab_size_normal = 2131361905;
		public static final int design_fab_translation_z_pressed = 2131361906;
		public static final int design_navigation_elevation = 2131361907;
		public static final int design_navigation_icon_padding = 2131361908;
		public static final int design_navigation_icon_size = 2131361909;
		public static final int design_navigation_max_width = 2131361810;
		public static final int design_navigation_padding_bottom = 2131361910;
		public static final int design_navigation_separator_vertical_padding = 2131361911;
		public static final int design_snackbar_action_inline_max_width = 2131361811;
		public static final int design_snackbar_background_corner_radius = 2131361812;
		public static final int design_snackbar_elevation = 2131361912;
		public static final int design_snackbar_extra_spacing_horizontal = 2131361813;
		public static final int design_snackbar_max_width = 2131361814;
		public static final int design_snackbar_min_width = 2131361815;
		public static final int design_snackbar_padding_horizontal = 2131361913;
		public static final int design_snackbar_padding_vertical = 2131361914;
		public static final int design_snackbar_padding_vertical_2lines = 2131361816;
		public static final int design_snackbar_text_size = 2131361915;
		public static final int design_tab_max_width = 2131361916;
		public static final int design_tab_scrollable_min_width = 2131361817;
		public static final int design_tab_text_size = 2131361917;
		public static final int design_tab_text_size_2line = 2131361918;
		/**
		 * The same name with the abc_ prefix has its own value (2131361849), so a reference must
		 * pick the exact field it needs.
		 */
		public static final int disabled_alpha_material_dark = 2131361919;
		public static final int disabled_alpha_material_light = 2131361920;
		public static final int highlight_alpha_material_colored = 2131361922;
		public static final int highlight_alpha_material_dark = 2131361923;
		public static final int highlight_alpha_material_light = 2131361924;
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131361929;
		public static final int item_touch_helper_swipe_escape_max_velocity = 2131361930;
		public static final int item_touch_helper_swipe_escape_velocity = 2131361931;
		public static final int notification_large_icon_height = 2131361938;
		public static final int notification_large_icon_width = 2131361939;
		public static final int notification_subtext_size = 2131361943;
		/**
		 * Distinct from abc_action_bar_progress_bar_size (2131361794) even though the names
		 * overlap; swapping the two gives a different constant.
		 */
		public static final int progress_bar_size = 2131361823;
	}
}
