/*
 * Reports user actions as TCAgent events, each with an event name, one string label and no extra
 * parameters. Every public method maps one action to a fixed event name and builds the label from
 * its arguments. When there is nothing to add the label is empty. Nothing here buffers, checks or
 * changes the arguments, so a null name shows up as the text null. Events from logShareSwitch on
 * share the float_ prefix.
 */
package com.alnoVo.Utils;

import android.content.Context;

import java.util.Locale;

import com.tendcloud.tenddata.TCAgent;

/** The app's user actions, reported to the analytics agent. */
public class ActionLogger {
    private static void log(Context context, String event, String label) {
        // The parameter map is always null, so everything an event carries must fit in its label.
        TCAgent.onEvent(context, event, label, null);
    }

    /**
     * The push id is sent as the label exactly as given.
     */
    public static void logPushClick(Context context, String id) {
        log(context, "push_click", id);
    }

    /**
     * The ad events label the ad by its id in decimal: ad 42 is logged as "42", and a negative id
     * keeps its minus sign.
     */
    public static void logSkip(Context context, int adId) {
        log(context, "ad_skip", String.valueOf(adId));
    }

    /**
     * Uses the same decimal-id label as logSkip, so one ad's show, click and skip events share a
     * label.
     */
    public static void logAdShow(Context context, int adId) {
        log(context, "ad_show", String.valueOf(adId));
    }

    public static void logAdClick(Context context, int adId) {
        log(context, "ad_click", String.valueOf(adId));
    }

    /**
     * String.valueOf gives the locale's toString, for example en_US, or the text null for a null
     * locale.
     */
    public static void logLanguageUpload(Context context, Locale locale) {
        log(context, "language", String.valueOf(locale));
    }

    /**
     * The next three events pass their argument straight through as the label, so callers choose
     * its text.
     */
    public static void logGooglePlay(Context context, String installed) {
        log(context, "google_play", installed);
    }

    public static void logFacebook(Context context, String installed) {
        log(context, "facebook", installed);
    }

    public static void logRoot(Context context, String rooted) {
        log(context, "root", rooted);
    }

    /**
     * Events with nothing to add send an empty label.
     */
    public static void logIntroClick(Context context) {
        log(context, "intro_click", "");
    }

    public static void logUpdateClick(Context context) {
        log(context, "update_click", "");
    }

    /**
     * Same locale label as logLanguageUpload, under a separate event name.
     */
    public static void logLanguageChange(Context context, Locale locale) {
        log(context, "language_change", String.valueOf(locale));
    }

    /**
     * The plugin name alone is the label.
     */
    public static void logPluginDownload(Context context, String name) {
        log(context, "plugin_download", name);
    }

    /**
     * Name and version are joined with one space: name "Speed" with version "1.2" gives "Speed
     * 1.2", and a null version gives "Speed null".
     */
    public static void logPluginVersionDownload(Context context, String name, String version) {
        log(context, "plugin_version_download", name + " " + version);
    }

    /**
     * The label is the name alone, or the name followed by " plugin" when withPlugin is true:
     * "Foo" gives "Foo plugin" or "Foo".
     */
    public static void logGameLaunch(Context context, String name, boolean withPlugin) {
        log(context, "game_launch", name + (withPlugin ? " plugin" : ""));
    }

    /**
     * Same name-space-version label as logPluginVersionDownload, under its own event name.
     */
    public static void logGameUpdate(Context context, String name, String version) {
        log(context, "game_update", name + " " + version);
    }

    public static void logGameDownload(Context context, String name) {
        log(context, "game_download", name);
    }

    /**
     * Differs from logGameDownload only by its event name; both label the game by name.
     */
    public static void logDetailGameDownload(Context context, String name) {
        log(context, "detail_game_download", name);
    }

    public static void logShare(Context context) {
        log(context, "share", "");
    }

    public static void logHistoryOpen(Context context, String name) {
        log(context, "history_open", name);
    }

    public static void logRecommendShown(Context context, String id) {
        log(context, "recommend_shown", id);
    }

    /**
     * The switch state is appended to the game: game "Foo" opened gives "Foo on", and closed gives
     * "Foo off".
     */
    public static void logShareSwitch(Context context, String game, boolean opened) {
        log(context, "float_share_switch", game + (opened ? " on" : " off"));
    }

    public static void logNotificationClick(Context context) {
        log(context, "float_notification", "");
    }

    public static void logPostViewClick(Context context) {
        log(context, "float_my_posts", "");
    }

    public static void logFavoriteClick(Context context) {
        log(context, "float_favorites", "");
    }

    public static void logModHelpClick(Context context) {
        log(context, "float_mod_help", "");
    }

    /**
     * Labelled by game name alone; an empty or null game still sends the event.
     */
    public static void logFeedbackClick(Context context, String game) {
        log(context, "float_feedback", game);
    }

    /**
     * The three notification tab events and the three item-click events below carry no label
     * detail.
     */
    public static void logCommentTab(Context context) {
        log(context, "float_notification_comments", "");
    }

    public static void logLikeTab(Context context) {
        log(context, "float_notification_likes", "");
    }

    public static void logNoticeTab(Context context) {
        log(context, "float_notification_notices", "");
    }

    public static void logCommentItemClick(Context context) {
        log(context, "float_notification_comment_click", "");
    }

    public static void logLikeItemClick(Context context) {
        log(context, "float_notification_like_click", "");
    }

    public static void logNoticeClick(Context context) {
        log(context, "float_notification_notice_click", "");
    }

    /**
     * The record and share events below take the game as label, while the two settings toggles
     * send empty labels.
     */
    public static void logVideoClick(Context context, String game) {
        log(context, "float_record_videos", game);
    }

    public static void logRecordClick(Context context, String game) {
        log(context, "float_record_start", game);
    }

    public static void logSettingClick(Context context, String game) {
        log(context, "float_record_settings", game);
    }

    public static void logHdQualityOn(Context context) {
        log(context, "float_record_hd_on", "");
    }

    public static void logFrontCameraOn(Context context) {
        log(context, "float_record_camera_on", "");
    }

    public static void logVideoPlay(Context context, String game) {
        log(context, "float_share_play", game);
    }

    public static void logShareCancel(Context context, String game) {
        log(context, "float_share_cancel", game);
    }

    public static void logVideoSave(Context context, String game) {
        log(context, "float_share_save", game);
    }

    public static void logVideoShare(Context context, String game) {
        log(context, "float_share_forum", game);
    }

    /**
     * The videos-screen and comment-view events from here through logLoadAll take only the context
     * and send an empty label.
     */
    public static void logLocalMenuCancel(Context context) {
        log(context, "float_videos_local_menu_cancel", "");
    }

    public static void logShareToForum(Context context) {
        log(context, "float_videos_share_forum", "");
    }

    public static void logSharedMenuCancel(Context context) {
        log(context, "float_videos_shared_menu_cancel", "");
    }

    public static void logShareToFacebook(Context context) {
        log(context, "float_videos_share_facebook", "");
    }

    public static void logLocalShare(Context context) {
        log(context, "float_videos_local_share", "");
    }

    public static void logCancelTask(Context context) {
        log(context, "float_videos_cancel_task", "");
    }

    public static void logCancelUpload(Context context) {
        log(context, "float_videos_cancel_upload", "");
    }

    public static void logPauseUpload(Context context) {
        log(context, "float_videos_pause_upload", "");
    }

    public static void logResumeUpload(Context context) {
        log(context, "float_videos_resume_upload", "");
    }

    public static void logPlayLocalVideo(Context context) {
        log(context, "float_videos_play_local", "");
    }

    public static void logDeleteVideo(Context context) {
        log(context, "float_videos_delete", "");
    }

    public static void logShareSharedVideo(Context context) {
        log(context, "float_videos_shared_share", "");
    }

    public static void logPlaySharedVideo(Context context) {
        log(context, "float_videos_play_shared", "");
    }

    public static void logShowByAuthor(Context context) {
        log(context, "float_show_by_author", "");
    }

    public static void logShowAll(Context context) {
        log(context, "float_show_all", "");
    }

    public static void logLoadAll(Context context) {
        log(context, "float_load_all_comments", "");
    }

    /**
     * Board and post ids are joined by a slash: board "12" and post "345" give "12/345".
     */
    public static void logCommentInput(Context context, String boardId, String postId) {
        log(context, "float_comment_input", boardId + "/" + postId);
    }

    /**
     * The remaining comment, favourite, post and chat events send empty labels.
     */
    public static void logPhotoClick(Context context) {
        log(context, "float_comment_photo", "");
    }

    public static void logCommentSent(Context context) {
        log(context, "float_comment_sent", "");
    }

    public static void logPicSent(Context context) {
        log(context, "float_comment_pic_sent", "");
    }

    public static void logFavorite(Context context) {
        log(context, "float_favorite", "");
    }

    public static void logUnfavorite(Context context) {
        log(context, "float_unfavorite", "");
    }

    public static void logPostOpen(Context context) {
        log(context, "float_my_post_open", "");
    }

    public static void logFavoriteOpen(Context context) {
        log(context, "float_favorite_open", "");
    }

    public static void logReportUser(Context context) {
        log(context, "float_chat_report_user", "");
    }

    public static void logBlockUser(Context context) {
        log(context, "float_chat_block_user", "");
    }

    public static void logUnblockUser(Context context) {
        log(context, "float_chat_unblock_user", "");
    }

    public static void logSendImage(Context context) {
        log(context, "float_chat_send_image", "");
    }
}
