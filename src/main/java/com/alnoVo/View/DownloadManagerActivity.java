/*
 * Shows the saved download list from DownloadDao and draws each row from the DownloadTask that
 * DownloadCache holds under a key made from the checksum of the game's file URL. That key is also
 * each row's view tag, so "com.alnoVo.download_change" broadcasts and delete clicks find their row
 * with findViewWithTag. The adapter records every row's switch and delete view pair so edit() can
 * animate all rows between normal and delete mode. Clicks on a row's switch area either start or
 * pause its task, or in delete mode remove it from the cache, the disk and the database and then
 * reload the list.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.alnoVo.Model.DownloadItem;
import com.alnoVo.Utils.EventUtils;
import com.alnoVo.Utils.ShareUtils;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.Base.NewBaseDetailActivity;
import com.alnoVo.Widget.EditSwitch;
import com.alnoVo.Widget.MyTextView;
import com.alnoVo.cache.SoftwareCache;
import com.alnoVo.cache.DownloadCache;
import com.alnoVo.db.DownloadDao;
import com.alnoVo.download.DownloadTask;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.common.FileNameUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadManagerActivity extends BaseActivity {

	// 接受下载消息的广播
	DownloadReceiver downloadReceiver;
	/**
	 * Static, so it can be reached without this instance; created in initData and set back to null
	 * in onDestroy.
	 */
	public static DownloadAdapter adapter;
	/**
	 * DownloadItem rows from dao.getAll(); adapter positions index this list, and the adapter's
	 * notifyDataSetChanged replaces it with a fresh query.
	 */
	public ArrayList downloadList;
	public Map switchToDeleteMap;
	DownloadDao dao;
	public static boolean wasStarted = false;
	/**
	 * True from initData until onDestroy.
	 */
	public static boolean isRunning = false;
	private EditSwitch editSwitch;
	private View noDataView;
	private View backButton;
	private Context context;
	/**
	 * Set when a toggle's fade-out starts and cleared when a fade-in ends, so edit() is ignored
	 * while rows are mid-animation.
	 */
	private boolean isAnimating = false;
	public ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_manager_download);
		context = this;
		// Order matters: initData sets a listener on backButton, which findViews fills in, and
		// setupListView needs the adapter that initData creates.
		findViews();
		initData();
		setupListView();
	}

	private void setupListView() {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int pos, long id) {
				// List positions count header views, so the header count is subtracted; with one
				// header, pos 0 is the header and is skipped, and pos 1 maps to row 0.
				if (pos - listView.getHeaderViewsCount() >= 0) {
					int position = pos - listView.getHeaderViewsCount();
					TaskProtocol.GameSoftData detailData = ((DownloadItem) downloadList.get(position)).getSoftData();
					// The row's game data goes to the detail screen through the SoftwareCache
					// singleton instead of through intent extras.
					SoftwareCache.SoftwareCacheHolder.getInstance().setSoftware(detailData);
					Intent intent = new Intent(context, NewBaseDetailActivity.class);
					intent.putExtra("isFromWeb", true);
					startActivity(intent);
				}
			}
		});
	}

	private void findViews() {
		noDataView = findViewById(R.id.view_no_data);
		listView = (ListView) findViewById(R.id.download_list);
		editSwitch = (EditSwitch) findViewById(R.id.edit_bt);
		backButton = findViewById(R.id.back);
	}

	private void initData() {
		isRunning = true;
		dao = new DownloadDao(this);
		downloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoVo.download_change");
		// Registered here and unregistered in onDestroy.
		this.registerReceiver(downloadReceiver, filter);
		// Loaded before the adapter is built, since getCount reads it.
		downloadList = (ArrayList) dao.getAll();
		switchToDeleteMap = new HashMap();
		adapter = new DownloadAdapter(this);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back(v);
			}
		});
	}

	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "name" extra must equal the row tag set in getView (the URL checksum); rows that
			// are not on screen have no view, so their broadcasts change nothing.
			String tag = intent.getExtras().getString("name");
			View view = listView.findViewWithTag(tag);
			if (view != null) {
				// 获取view中的控件 进度条 按钮 以及文字信息
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_progressbar);
				TextView stateText = (TextView) view.findViewById(R.id.download_state);
				TextView switchTextView = (TextView) view.findViewById(R.id.downloadSwitch);
				TextView percentTextView = (TextView) view.findViewById(R.id.download_percent);
				// Views are reused, so the active look is restored first; states 1 and 7 then gray
				// it out again.
				switchTextView.setBackgroundResource(R.drawable.btn_download_selector);
				switchTextView.setTextColor(getResources().getColor(R.color.White));
				// State 0 means downloading, 1 installed (an inactive button), 2 install, and 7 means
				// waiting with the progress bar left as it was. Any other value is shown as stopped.
				if (intent.getExtras().getInt("state") == 0) {
					switchTextView.setText(R.string.stop_download);
					stateText.setText(R.string.downloading);
					progressBar.setMax(intent.getExtras().getInt("len"));
					progressBar.setProgress(intent.getExtras().getInt("total"));
					showProgressText(percentTextView, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
				} else if (intent.getExtras().getInt("state") == 1) {
					switchTextView.setText(R.string.install_success);
					switchTextView.setTextColor(getResources().getColor(R.color.gray_text));
					switchTextView.setBackgroundResource(R.drawable.btn_download_pressed);
					stateText.setText(R.string.install_success);
					// Max and progress of 1 draw a full bar whatever the byte counts are.
					progressBar.setMax(1);
					progressBar.setProgress(1);
					showProgressText(percentTextView, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
				} else if (intent.getExtras().getInt("state") == 2) {
					switchTextView.setText(R.string.download_detail_install);
					stateText.setText(R.string.install_click);
					progressBar.setMax(1);
					progressBar.setProgress(1);
					showProgressText(percentTextView, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
				} else if (intent.getExtras().getInt("state") == 7) {
					switchTextView.setText(R.string.download_wait);
					switchTextView.setTextColor(getResources().getColor(R.color.gray_text));
					switchTextView.setBackgroundResource(R.drawable.btn_download_pressed);
					stateText.setText(R.string.download_wait);
				} else {
					switchTextView.setText(R.string.download_start);
					stateText.setText(R.string.download_stop);
					progressBar.setMax(intent.getExtras().getInt("len"));
					progressBar.setProgress(intent.getExtras().getInt("total"));
					showProgressText(percentTextView, intent.getExtras().getInt("total"), intent.getExtras().getInt("len"));
					// A "message" extra marks a failed download, which also shows a toast.
					if (intent.hasExtra("message")) {
						ToastUtils.show(context, R.string.download_failed);
					}
				}
			}
		}
	};

	/**
	 * Also used as the back button's click handler set in initData.
	 */
	public void back(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; other keys, such as volume, go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver is not registered; the exception is
			// ignored so the rest of teardown still runs.
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {
		}
		isRunning = false;
		// Drops the static reference to this screen's adapter.
		adapter = null;
	}

	// 以 MB 显示进度，保留一位小数（截断）
	private void showProgressText(TextView view, int current, int total) {
		// String.valueOf of a small float uses exponent form, such as 100 bytes giving "1.0E-4";
		// toPlainString turns that into "0.00010", which is then cut to "0.0".
		String currentStr = new BigDecimal(String.valueOf(current / 1000000f)).toPlainString();
		// Keeps one digit after the point with no rounding: 1234567 bytes gives "1.234567", which
		// becomes "1.2", and 0 gives "0.0".
		currentStr = currentStr.substring(0, currentStr.indexOf(".") + 2);
		String totalStr = new BigDecimal(String.valueOf(total / 1000000f)).toPlainString();
		totalStr = totalStr.substring(0, totalStr.indexOf(".") + 2);
		view.setText(currentStr + "M/" + totalStr + "M");
	}

	/**
	 * Flips the mode and animates each recorded pair from whichever view is showing to the other;
	 * a visible switch fades out, is hidden, and the delete view fades in.
	 */
	public void edit(View v) {
		if (isAnimating == false) {
			editSwitch.toggle();
			// Holds one entry per switch view that getView has bound; a reused row keeps its key,
			// so the map does not grow with scrolling.
			Iterator iter = adapter.switchDeleteMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				final TextView switchView = (TextView) entry.getKey();
				final TextView deleteView = (TextView) entry.getValue();
				// New animations are loaded for each pair, so each pair gets its own listeners.
				Animation disapperaAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.delete_button_disappera);
				final Animation apperaAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.delete_button_appera);
				if (switchView.getVisibility() == View.VISIBLE) {
					switchView.startAnimation(disapperaAnim);
					disapperaAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							isAnimating = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							switchView.setVisibility(View.GONE);
							deleteView.setVisibility(View.VISIBLE);
							deleteView.startAnimation(apperaAnim);
						}
					});
					apperaAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							isAnimating = false;
						}
					});
				} else {
					deleteView.startAnimation(disapperaAnim);
					disapperaAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							isAnimating = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							deleteView.setVisibility(View.GONE);
							switchView.setVisibility(View.VISIBLE);
							switchView.startAnimation(apperaAnim);
						}
					});
					apperaAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							isAnimating = false;
						}
					});
				}
			}
		}
	}

	/**
	 * Binds rows from downloadList and records each row's switch and delete views for edit().
	 */
	public class DownloadAdapter extends BaseAdapter {
		private Context context;
		ViewHolder holder = new ViewHolder();
		public HashMap switchDeleteMap;

		public DownloadAdapter(Context context) {
			this.context = context;
			switchDeleteMap = new HashMap();
		}

		@Override
		public int getCount() {
			// Besides returning the count, this switches between the list and the empty view each
			// time the list asks.
			if (downloadList == null || downloadList.size() == 0) {
				listView.setVisibility(View.GONE);
				editSwitch.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				editSwitch.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			}
			return downloadList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public void notifyDataSetChanged() {
			// Reloads from the database first, so a call made after dao.delete redraws without the
			// deleted row.
			downloadList = (ArrayList) dao.getAll();
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String taskKey = "";
			View view = null;
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_manager_download_listitem, null);
			} else {
				view = convertView;
			}

			// The view tag holds the task key, so the holder cannot be kept in it and the row's
			// views are looked up again on each bind.
			holder = new ViewHolder();
			holder.deleteView = (TextView) view.findViewById(R.id.downloadTaskDelete);
			holder.nameView = (TextView) view.findViewById(R.id.download_Name);
			holder.stateView = (TextView) view.findViewById(R.id.download_state);
			holder.switchLayout = (RelativeLayout) view.findViewById(R.id.downloadSwitch_layout);
			holder.iconView = (ImageView) view.findViewById(R.id.download_icon);
			holder.switchView = (MyTextView) view.findViewById(R.id.downloadSwitch);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.download_progressbar);
			holder.percentView = (TextView) view.findViewById(R.id.download_percent);

			// Reused rows take on the current mode, so rows bound during delete mode show the
			// delete view.
			if (editSwitch.isNormalMode()) {
				holder.deleteView.setVisibility(View.GONE);
				holder.switchView.setVisibility(View.VISIBLE);
			} else {
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.switchView.setVisibility(View.GONE);
			}

			try {
				// This key must match the DownloadCache key and the broadcast's "name" extra; if
				// checksum throws, the key stays "".
				taskKey = String.valueOf(FileNameUtils.checksum(((DownloadItem) downloadList.get(position)).getSoftData()
						.getGame().getBase().getFile().getUrl()));// 加进去的tag要和update方法找view时候保持一致
			} catch (IOException e) {
				e.printStackTrace();
			}
			holder.switchView.setBackgroundColor(context.getResources().getColor(R.color.Index_Plugin_On));
			// An empty icon URL shows the default logo instead of loading.
			if (((DownloadItem) downloadList.get(position)).getSoftData().getGame().getIcon().getUrl().length() != 0) {
				ImageLoader.getInstance().displayImage(((DownloadItem) downloadList.get(position)).getSoftData().getGame()
						.getIcon().getUrl(), holder.iconView, R.drawable.icon_logo);
			} else {
				holder.iconView.setImageResource(R.drawable.icon_logo);
			}
			// A new listener is made on each bind, carrying this row's key, file path and name.
			holder.switchLayout.setOnClickListener(new DeleteClickListener(taskKey,
					((DownloadItem) downloadList.get(position)).getFilePath(),
					((DownloadItem) downloadList.get(position)).getSoftData().getGame().getBase().getName()));
			holder.nameView.setText(((DownloadItem) downloadList.get(position)).getSoftData().getGame().getBase().getName());
			DownloadTask task = DownloadCache.get(taskKey);// 从字典中获取downloadTask

			holder.switchView.setTextColor(getResources().getColor(R.color.White));
			holder.switchView.setBackgroundResource(R.drawable.btn_download_selector);
			// 状态: 2 下载完成, 0 下载中, 3 暂停, 7 等待
			if (task.state == 2) {
				holder.switchView.setText(R.string.download_detail_install);
				holder.stateView.setText(R.string.download_install);
				showProgressText(holder.percentView, task.currentLength, task.totalLength);
			} else if (task.state == 1) {
				holder.switchView.setBackgroundResource(R.drawable.btn_download_pressed);
				holder.switchView.setTextColor(getResources().getColor(R.color.gray_text));
				holder.switchView.setText(R.string.install_success);
				holder.stateView.setText(R.string.install_success);
				showProgressText(holder.percentView, task.currentLength, task.totalLength);
			} else if (task.state == 0) {
				holder.switchView.setText(R.string.stop_download);
				holder.stateView.setText(R.string.downloading);
				showProgressText(holder.percentView, task.currentLength, task.totalLength);
			} else if (task.state == 3) {
				holder.switchView.setText(R.string.download_start);
				holder.stateView.setText(R.string.download_stop);
				showProgressText(holder.percentView, task.currentLength, task.totalLength);
			} else if (task.state == 7) {
				holder.switchView.setBackgroundResource(R.drawable.btn_download_pressed);
				holder.switchView.setTextColor(getResources().getColor(R.color.gray_text));
				holder.switchView.setText(R.string.download_wait);
				holder.stateView.setText(R.string.download_wait);
				showProgressText(holder.percentView, task.currentLength, task.totalLength);
			}
			// The bar follows the task's byte counts whatever the state.
			holder.progressBar.setMax(task.totalLength);
			holder.progressBar.setProgress(task.currentLength);
			// Both DownloadReceiver and DeleteClickListener find this row by the tag.
			view.setTag(taskKey);
			// Put replaces the value for a reused switch view, so each pair appears once.
			switchDeleteMap.put(holder.switchView, holder.deleteView);
			return view;
		}
	}

	/**
	 * Handles a row's switch area: deletes in delete mode and starts or pauses the task in normal
	 * mode; lastClickTime belongs to each listener.
	 */
	class DeleteClickListener implements View.OnClickListener {
		private String taskKey;
		private String filePath;
		private String taskTitle;
		private long lastClickTime;

		public DeleteClickListener(String taskKey, String filePath, String taskTitle) {
			this.taskKey = taskKey;
			this.filePath = filePath;
			this.taskTitle = taskTitle;

		}

		@Override
		public void onClick(View v) {
			if (!editSwitch.isNormalMode()) {
				final Animation disappearaAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.listitem_disappera);
				// The row fades out before anything is removed; the removal runs in
				// onAnimationEnd.
				View listItemView = listView.findViewWithTag(taskKey);
				listItemView.startAnimation(disappearaAnim);
				disappearaAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The task is paused before its file is deleted and it is dropped from the
						// cache and the database.
						if (DownloadCache.get(taskKey) != null) DownloadCache.get(taskKey).pause();
						if (DownloadCache.getTasks().containsKey(taskKey)) {
							if (DownloadCache.getTasks().get(taskKey).file.exists()) {
								DownloadCache.getTasks().get(taskKey).file.delete();
							}
						}
						DownloadCache.removeTask(taskKey);
						dao.delete(taskKey);
						// The adapter's override reloads downloadList from the database, so the
						// removed row disappears.
						adapter.notifyDataSetChanged();
						EventUtils.onDownloadDelete(DownloadManagerActivity.this, taskTitle);
					}
				});
			} else {
				long nowTime = System.currentTimeMillis();
				// Clicks less than 1000 ms apart are ignored and each one restarts the window:
				// clicks at 0, 600 and 1300 ms act only on the first, since 1300 − 600 = 700.
				if (nowTime - lastClickTime < 1000) {
					lastClickTime = nowTime;
					return;
				}
				lastClickTime = nowTime;

				if (DownloadCache.get(taskKey) != null) {
					// States 3 and 2 call start (resume, or install) and state 0 pauses. State 7 and
					// any other state do nothing.
					if (DownloadCache.get(taskKey).state == 3
							|| DownloadCache.get(taskKey).state == 2) {
						DownloadCache.start(taskKey);
					} else if (DownloadCache.get(taskKey).state == 0) {
						DownloadCache.get(taskKey).pause();
					}
				}
			}
		}

	}

	/**
	 * Holds one row's child views while getView binds it.
	 */
	static class ViewHolder {
		TextView deleteView;
		TextView nameView;
		TextView stateView;
		ImageView iconView;
		RelativeLayout switchLayout;
		MyTextView switchView;
		ProgressBar progressBar;
		TextView percentView;
	}

	/**
	 * Click handler that passes sharing to ShareUtils.
	 */
	public void share(View v) {
		ShareUtils.share(this);
	}
}
