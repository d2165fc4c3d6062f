/*
 * Builds the settings screen as a list whose only content is a header, which holds the user panel,
 * the share switch and the menu entries, and keeps that header matched to the login state. The
 * constructor asks for the unread-notice check, inflates the list and header, applies the state
 * through refreshUserState and registers for events 1010 and 1019; onDetach drops both
 * registrations. refreshUserState reads AccountStore and UnreadFlags to show or hide the logged-in
 * items and to rebind the click listeners. onClick routes each item to its handler, and most
 * handlers open another view through DanMuKuManager.showView with a numeric id. The
 * share-after-capture switch is stored in PrefsStore.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Main.model.WebPageData;
import com.alnoVo.DanMuKu.Tool.UnreadFlags;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.Notification.NotificationLoader;
import com.alnoVo.DanMuKu.data.cache.UserDataCache;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Utils.LocaleUtils;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.Widget.RoundAngleImageView;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.prefs.PrefsStore;

/**
 * 设置界面
 */
@SuppressLint("InflateParams")
public class UserSettingsView extends BaseMiddleView implements View.OnClickListener, EventListener {

	private ImageLoader imageLoader;

	/**
	 * This field is static, so all instances share it. onClick records the header's top offset
	 * here, and onHide scrolls back to it and then resets it to 0.
	 */
	private static int savedScrollTop = 0;

	private ExListView listView;


	// 用户相关
	private boolean loggedIn = false;
	protected View headerView;

	private RoundAngleImageView userIconView;
	private TextView userNameView;
	private TextView userProfileView;
	private View userMessageView;
	private View notificationView;
	private View notificationRemindIcon;
	private View postView;
	private View favoriteView;
	private View changePasswordView;
	private View modHelpView;
	private View feedBackView;
	private View logOutView;


	//功能区
	private ImageButton shareSwitch;
	private TextView shotPathText;

	public UserSettingsView(Context context, Object data) {
		super(context, data);
		setActionBarTitle(getStringRes(R.string.float_user_settings_title));
		showBackButton();

		initFeatureViews();

		// Passing this as the root supplies layout params without attaching the view;
		// addContentView attaches it at the end.
		View v = LayoutInflater.from(context).inflate(R.layout.float_view_user_setting, this, false);
		initListView(v);

		// headerView and the item fields are assigned inside initListView through initHeaderView, so
		// initListView must run before this.
		refreshUserState(headerView);

		//添加消息通知监听
		registerEventListeners();

		addContentView(v);
	}

	private void initListView(View v) {
		listView = (ExListView) v.findViewById(R.id.lv_setting);
		// Only the header is added and the adapter is null, so no data rows follow it, and pull
		// refresh and pull load are turned off.
		listView.addHeaderView(initHeaderView(), null, false);
		listView.setAdapter(null);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
	}

	/**
	 * This method can run repeatedly. Each call recomputes loggedIn, resets the visibility of
	 * every login-dependent item and rebinds the listeners, so event 1010 and logout simply call
	 * it again.
	 */
	private void refreshUserState(View headerView) {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}

		loggedIn = AccountStore.isLoggedIn(context);
		if (loggedIn) {
			headerView.findViewById(R.id.hint_login).setVisibility(View.GONE);
			logOutView.setVisibility(View.VISIBLE);
			userNameView.setVisibility(View.VISIBLE);
			userProfileView.setVisibility(View.VISIBLE);
			// When user info is null, the name and avatar are left as they were.
			if (AccountStore.getUserInfo() != null) {
				userNameView.setText(AccountStore.getUserInfo().getNickname());
				imageLoader.displayImage(AccountStore.getUserInfo().getbHeadImg(), userIconView, R.drawable.float_default_user_icon);
			}
			notificationView.setVisibility(View.VISIBLE);
			postView.setVisibility(View.VISIBLE);
			favoriteView.setVisibility(View.VISIBLE);
			changePasswordView.setVisibility(View.VISIBLE);

			userMessageView.setBackgroundResource(R.drawable.fv_item_click);
		} else {
			headerView.findViewById(R.id.hint_login).setVisibility(View.VISIBLE);
			logOutView.setVisibility(View.GONE);
			userProfileView.setVisibility(View.GONE);
			userNameView.setVisibility(View.GONE);
			notificationView.setVisibility(View.GONE);
			postView.setVisibility(View.GONE);
			favoriteView.setVisibility(View.GONE);
			changePasswordView.setVisibility(View.GONE);

			userIconView.setImageResource(R.drawable.float_default_user_icon);
			userMessageView.setBackgroundColor(getResources().getColor(R.color.bg_user_settings_login));
		}
		userMessageView.setClickable(!loggedIn);
		userMessageView.setOnClickListener(this);

		// 更新分享状态
		updateShareSwitch(PrefsStore.getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, PrefsStore.DEFAULT_FILE));
		shareSwitch.setOnClickListener(this);

		notificationView.setOnClickListener(this);
		postView.setOnClickListener(this);
		favoriteView.setOnClickListener(this);

		changePasswordView.setOnClickListener(this);

		modHelpView.setOnClickListener(this);
		feedBackView.setOnClickListener(this);
		logOutView.setOnClickListener(this);
		// The remind icon is reset from UnreadFlags on every refresh; event 1019 can show it
		// between refreshes.
		if (UnreadFlags.hasNotificationRemind()){
			notificationRemindIcon.setVisibility(View.VISIBLE);
		}else {
			notificationRemindIcon.setVisibility(View.GONE);
		}
	}

	private View initHeaderView() {
		// This must run before refreshUserState, which dereferences every field assigned here.
		headerView = LayoutInflater.from(context).inflate(R.layout.float_listview_header_user_setting, null);
		userIconView = (RoundAngleImageView) headerView.findViewById(R.id.user_icon);
		userNameView = (TextView) headerView.findViewById(R.id.user_name);
		userProfileView = (TextView) headerView.findViewById(R.id.user_profile);
		userMessageView = headerView.findViewById(R.id.user_message);
		shareSwitch = (ImageButton) headerView.findViewById(R.id.share_switch);
		notificationView = headerView.findViewById(R.id.notification);
		notificationRemindIcon = headerView.findViewById(R.id.notification_remind_icon);
		postView = headerView.findViewById(R.id.post_view);
		favoriteView = headerView.findViewById(R.id.favorite_view);
		changePasswordView = headerView.findViewById(R.id.change_password);
		modHelpView = headerView.findViewById(R.id.mod_help);
		feedBackView = headerView.findViewById(R.id.feed_back);
		logOutView = headerView.findViewById(R.id.log_out);
		shotPathText = (TextView) headerView.findViewById(R.id.shot_path);
		shotPathText.setText("/sdcard/com.xmodgamesmax/screenshot/");
		return headerView;
	}

	// The unread dot: asks the server which notices are unread; event 1019 then shows the dot.
	private void initFeatureViews() {
		NotificationLoader.checkUnread();
	}

	private void registerEventListeners() {
		// Event 1010 reruns refreshUserState and event 1019 shows the unread dot; onDetach
		// unregisters both codes.
		EventManager.getInstance().register(1010, this);
		EventManager.getInstance().register(1019, this);
	}

	private void toggleShareAfterCapture() {
		// The stored flag, not the drawable, decides the new state, so the switch and the pref
		// flip together. For example, a stored true becomes false and shows the off drawable.
		if (PrefsStore.getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, PrefsStore.DEFAULT_FILE)) {
			updateShareSwitch(false);
			PrefsStore.putBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", false, PrefsStore.DEFAULT_FILE);
		} else {
			updateShareSwitch(true);
			PrefsStore.putBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, PrefsStore.DEFAULT_FILE);
		}
	}

	private void updateShareSwitch(boolean isOpened) {
		// Every call logs, including the one made on each refresh, not only user toggles.
		ActionLogger.logShareSwitch(context, DanMuKuService.gameName, isOpened);
		shareSwitch.setBackgroundResource(isOpened ? R.drawable.icon_gamespeed_switch_on : R.drawable.icon_gamespeed_switch_off);
	}

	/**
	 * 用户信息
	 */
	private void onUserMessageClick() {
		if (loggedIn) {
			DanMuKuManager.showView(1804, null);
		} else {
			// When logged out, this opens view 1801 and passes true only if AccountStore has a
			// last user name.
			DanMuKuManager.showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
		}
	}

	/**
	 * 打开消息通知界面
	 */
	private void onNotificationClick() {
		DanMuKuManager.showView(1807, null);
		ActionLogger.logNotificationClick(context);
	}

	/**
	 * 打开帖子发布管理界面
	 */
	private void onPostViewClick() {
		DanMuKuManager.showView(1808, null);
		ActionLogger.logPostViewClick(context);

	}

	/**
	 * 打开收藏界面
	 */
	private void onFavoriteClick() {
		DanMuKuManager.showView(1809, null);
		ActionLogger.logFavoriteClick(context);
	}

	/**
	 * 修改密码
	 */
	private void onChangePasswordClick() {
		DanMuKuManager.showView(1803, null);

	}

	/**
	 * 模组使用教程
	 */
	private void onModHelpClick() {
		ActionLogger.logModHelpClick(context);
		WebPageData data = new WebPageData();
		data.title = getStringRes(R.string.help);
		// The help page address carries a fixed platform parameter followed by LocaleUtils's
		// common parameters.
		data.url = "http://api.modhelp.example/html/guide.html?platform=android&" + LocaleUtils.getCommonParams();
		Logger.log("BaseMiddleView", "url " + data.url);
		DanMuKuManager.showView(1805, data);
	}

	/**
	 * 反馈意见
	 */
	private void onFeedBackClick() {
		ActionLogger.logFeedbackClick(context, DanMuKuService.gameName);
		DanMuKuManager.showView(1013, null);
	}

	/**
	 * 打开个人信息界面
	 */
	private void openUserMessage() {
		DanMuKuManager.showView(1804, null);
	}

	/**
	 * 显示注销对话框
	 */
	private void showLogoutDialog() {

		DanMuKuManager.showDialog(getStringRes(R.string.tips), getStringRes(R.string.dialog_logout_content)
				, getStringRes(R.string.cancel), getStringRes(R.string.dialog_logout_ok), null, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logout runs first so that refreshUserState sees the logged-out state and
						// hides the user items; the user data cache is cleared after that.
						AccountStore.logout(context);
						refreshUserState(headerView);
						UserDataCache.getInstance().clear();
					}
				}, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// When logged in, the user panel opens the profile view; otherwise it goes through
			// onUserMessageClick's login path.
			case R.id.user_message:
				if (loggedIn) {
					openUserMessage();
				} else {
					onUserMessageClick();
				}
				break;
			case R.id.share_switch:
				toggleShareAfterCapture();
				break;
			case R.id.notification:
				onNotificationClick();
				break;
			case R.id.post_view:
				onPostViewClick();
				break;
			case R.id.favorite_view:
				onFavoriteClick();
				break;
			case R.id.change_password:
				onChangePasswordClick();
				break;
			case R.id.mod_help:
				onModHelpClick();
				break;
			case R.id.feed_back:
				onFeedBackClick();
				break;
			case R.id.log_out:
				showLogoutDialog();
				break;
		}

		// This runs after every click, so the header's current top is saved for onHide to restore.
		savedScrollTop = headerView.getTop();
	}

	@Override
	public void onDetach() {
		// 移除消息通知监听
		EventManager.getInstance().unregister(1010, this);
		EventManager.getInstance().unregister(1019, this);
		super.onDetach();
	}

	@Override
	protected void onClickBlank() {
		super.onClickBlank();
		// Tapping outside returns to view 1000 rather than going one step back.
		DanMuKuManager.backTo(1000);
	}

	@Override
	public void onHide() {
		super.onHide();
		// Position 0 is restored with the offset saved on the last click, and the offset is then
		// cleared so that a later hide with no click starts at offset 0.
		listView.setSelectionFromTop(0, savedScrollTop);
		savedScrollTop = 0;
	}

	@Override
	public void onEvent(int eventCode, Object... values) {
		switch (eventCode) {

			case 1010:
				refreshUserState(headerView);
				break;
			case 1019:
				// This only shows the icon. It is hidden again only when refreshUserState finds
				// no unread flag set.
				notificationRemindIcon.setVisibility(View.VISIBLE);
				break;
		}
	}
}
