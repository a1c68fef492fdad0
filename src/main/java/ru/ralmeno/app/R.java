package ru.ralmeno.app;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int chat_default_dark_wallpaper = 2130968576;
        public static int chat_default_light_wallpaper = 2130968577;
        public static int ic_account_outline = 2130968599;
        public static int ic_chat_admin_premium = 2130968606;
        public static int ic_chat_attach_premium = 2130968607;
        public static int ic_chat_bell_mentions_premium = 2130968608;
        public static int ic_chat_bell_off_premium = 2130968609;
        public static int ic_chat_bell_on_premium = 2130968610;
        public static int ic_chat_block_premium = 2130968611;
        public static int ic_chat_calendar_premium = 2130968612;
        public static int ic_chat_chevron_down_premium = 2130968613;
        public static int ic_chat_chevron_left_premium = 2130968614;
        public static int ic_chat_chevron_right_premium = 2130968615;
        public static int ic_chat_chevron_up_premium = 2130968616;
        public static int ic_chat_close_premium = 2130968617;
        public static int ic_chat_contact_add_premium = 2130968618;
        public static int ic_chat_contact_remove_premium = 2130968619;
        public static int ic_chat_contacts_premium = 2130968620;
        public static int ic_chat_copy_premium = 2130968621;
        public static int ic_chat_delete_premium = 2130968622;
        public static int ic_chat_done_premium = 2130968623;
        public static int ic_chat_edit_premium = 2130968624;
        public static int ic_chat_emoji_premium = 2130968625;
        public static int ic_chat_envelope_premium = 2130968626;
        public static int ic_chat_forward_premium = 2130968627;
        public static int ic_chat_keyboard_premium = 2130968628;
        public static int ic_chat_mention_premium = 2130968629;
        public static int ic_chat_mic_premium = 2130968630;
        public static int ic_chat_overlay_premium = 2130968631;
        public static int ic_chat_pin_premium = 2130968632;
        public static int ic_chat_premium = 2130968633;
        public static int ic_chat_reply_premium = 2130968634;
        public static int ic_chat_scroll_down_premium = 2130968635;
        public static int ic_chat_search_premium = 2130968636;
        public static int ic_chat_select_premium = 2130968637;
        public static int ic_chat_send_premium = 2130968638;
        public static int ic_chat_settings_premium = 2130968639;
        public static int ic_chat_text_size_premium = 2130968640;
        public static int ic_chat_theme_dark_premium = 2130968641;
        public static int ic_chat_theme_light_premium = 2130968642;
        public static int ic_chat_theme_premium = 2130968643;
        public static int ic_chat_theme_system_premium = 2130968644;
        public static int ic_chat_unblock_premium = 2130968645;
        public static int ic_chat_wallpaper_premium = 2130968646;
        public static int ic_contest_lyrics = 2130968647;
        public static int ic_contest_sort_date = 2130968648;
        public static int ic_contest_sort_random = 2130968649;
        public static int ic_contest_star_filled = 2130968650;
        public static int ic_contest_star_outline = 2130968651;
        public static int ic_equalizer_premium = 2130968652;
        public static int ic_grind_launcher_background = 2130968653;
        public static int ic_grind_media_premium = 2130968654;
        public static int ic_grind_waveform_foreground = 2130968655;
        public static int ic_launcher_foreground = 2130968656;
        public static int ic_launcher_monochrome = 2130968657;
        public static int ic_local_music_default_cover = 2130968658;
        public static int ic_lyrics_check = 2130968659;
        public static int ic_lyrics_copy = 2130968660;
        public static int ic_menu_premium = 2130968661;
        public static int ic_search_premium = 2130968662;
        public static int icon_favorite = 2130968663;
        public static int icon_genre = 2130968664;
        public static int icon_new = 2130968665;
        public static int icon_top50 = 2130968666;
        public static int premium_play_button = 2130968689;
        public static int premium_player_bg = 2130968690;
        public static int reaction_fire_premium = 2130968691;
        public static int reaction_handshake_premium = 2130968692;
        public static int reaction_heart_premium = 2130968693;
        public static int reaction_hundred_premium = 2130968694;
        public static int reaction_laugh_premium = 2130968695;
        public static int reaction_like_premium = 2130968696;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class raw {

        private raw() {
        }

        public static int grind_chat_new_message = 2131296257;
    }

    public static final class string {

        private string() {
        }

        public static int account_site_hint = 2131361792;
        public static int album_delete_body = 2131361793;
        public static int album_fallback_title = 2131361794;
        public static int album_owner_tracks_format = 2131361795;
        public static int album_track_count_format = 2131361796;
        public static int app_brand_dream = 2131361798;
        public static int app_brand_grind = 2131361799;
        public static int app_brand_radio_dream = 2131361800;
        public static int app_brand_radio_grind = 2131361801;
        public static int artist_dropdown_format = 2131361802;
        public static int artist_primary_format = 2131361803;
        public static int author_fallback = 2131361805;
        public static int chat_media_message_placeholder = 2131361813;
        public static int chat_reaction_angry = 2131361814;
        public static int chat_reaction_applause = 2131361815;
        public static int chat_reaction_awkward = 2131361816;
        public static int chat_reaction_black_heart = 2131361817;
        public static int chat_reaction_confirm = 2131361818;
        public static int chat_reaction_cool = 2131361819;
        public static int chat_reaction_dislike = 2131361820;
        public static int chat_reaction_facepalm = 2131361821;
        public static int chat_reaction_fire = 2131361822;
        public static int chat_reaction_handshake = 2131361823;
        public static int chat_reaction_heart = 2131361824;
        public static int chat_reaction_hug = 2131361825;
        public static int chat_reaction_hundred = 2131361826;
        public static int chat_reaction_laugh = 2131361827;
        public static int chat_reaction_lightning = 2131361828;
        public static int chat_reaction_like = 2131361829;
        public static int chat_reaction_melting = 2131361830;
        public static int chat_reaction_mind_blown = 2131361831;
        public static int chat_reaction_overflow_authors_more = 2131361832;
        public static int chat_reaction_overflow_authors_unavailable = 2131361833;
        public static int chat_reaction_overflow_close = 2131361834;
        public static int chat_reaction_overflow_open = 2131361835;
        public static int chat_reaction_overflow_row_description = 2131361836;
        public static int chat_reaction_overflow_title = 2131361837;
        public static int chat_reaction_party = 2131361838;
        public static int chat_reaction_picker_back = 2131361839;
        public static int chat_reaction_picker_open = 2131361840;
        public static int chat_reaction_picker_title = 2131361841;
        public static int chat_reaction_rock = 2131361842;
        public static int chat_reaction_sad = 2131361843;
        public static int chat_reaction_salute = 2131361844;
        public static int chat_reaction_shrug = 2131361845;
        public static int chat_reaction_skeptical = 2131361846;
        public static int chat_reaction_skull = 2131361847;
        public static int chat_reaction_surprised = 2131361848;
        public static int chat_reaction_thanks = 2131361849;
        public static int chat_reaction_thinking = 2131361850;
        public static int chat_reaction_touched = 2131361851;
        public static int chat_reaction_watch = 2131361852;
        public static int chat_reply_preview_format = 2131361853;
        public static int chat_reply_you = 2131361854;
        public static int chat_room_subtitle_format = 2131361855;
        public static int chat_unread_badge_format = 2131361856;
        public static int contest_results_fixed = 2131361875;
        public static int contest_status_bullet_format = 2131361876;
        public static int contest_status_finished = 2131361877;
        public static int contest_status_voting_closed = 2131361878;
        public static int contest_status_voting_open = 2131361879;
        public static int contest_upload_subtitle = 2131361880;
        public static int contest_vote_rank_format = 2131361881;
        public static int contest_vote_track_format = 2131361882;
        public static int contest_voters_button = 2131361883;
        public static int contest_votes_selected_format = 2131361884;
        public static int edit_track_subtitle = 2131361886;
        public static int equalizer_preset_format = 2131361887;
        public static int extra_artist_counts_format = 2131361897;
        public static int favorite_count_format = 2131361898;
        public static int full_lyrics_button = 2131361900;
        public static int gcm_defaultSenderId = 2131361901;
        public static int google_api_key = 2131361902;
        public static int google_app_id = 2131361903;
        public static int google_crash_reporting_api_key = 2131361904;
        public static int google_storage_bucket = 2131361905;
        public static int lyrics_txt_label = 2131361906;
        public static int mini_player_pick_track = 2131361913;
        public static int player_time_zero = 2131361914;
        public static int popup_menu_item_format = 2131361915;
        public static int profile_counts_format = 2131361916;
        public static int profile_owner_by_format = 2131361917;
        public static int project_id = 2131361918;
        public static int radio_live_badge = 2131361919;
        public static int search_header_format = 2131361920;
        public static int top_menu_title_format = 2131361922;
        public static int track_fallback_this = 2131361923;
        public static int track_hide_body = 2131361924;
        public static int track_return_info = 2131361925;
        public static int track_untitled = 2131361926;
        public static int upload_cover_hint = 2131361927;
        public static int upload_cover_selected = 2131361928;
        public static int upload_mp3_selected = 2131361929;
        public static int upload_selected_format = 2131361930;
        public static int upload_validation_hint = 2131361931;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131427328;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2131558400;
    }
}
