/*
 * Lets the user pick installed apps to register as games through PluginManager. loadLocalGames
 * takes the app manager's list, drops this app and any package the manager already finds, and
 * shows the rest with a tick per row. candidateApps and the adapter's checkedStates line up by
 * index, while selectedCount counts the ticked rows and drives the footer label. add() checks each
 * ticked app is still installed, registers it, reports success or failure and finishes. Install
 * broadcasts and the refresh button rebuild the list, which clears all ticks.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.plugin.PluginManager;
import com.xxlib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AddMyGameListActivity extends BaseActivity {
	InstallReceiver installReceiver;
	private ListView appListView;
	private AppListAdapter adapter;
	TextView footerText;
	View bottomBar;
	View emptyView;
	View headText;
	TextView noGameText;
	/**
	 * Row i of the list, checkedStates[i] and candidateApps.get(i) always refer to the same app.
	 */
	ArrayList<AppInfo> candidateApps ;
	PluginManager gameManager;
	/**
	 * Must equal the number of non-zero entries in checkedStates; loadLocalGames resets both
	 * together.
	 */
	int selectedCount = 0;

	/**
	 * Cached in each row view's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		ImageView switchView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_app_addmygame);
		noGameText = (TextView) findViewById(R.id.view_nogame_layout_text);
		noGameText.setText(getResources().getString(R.string.view_nogame_add_text));
		appListView = (ListView) findViewById(R.id.my_app_list);
		footerText = (TextView) findViewById(R.id.view_app_addmygame_footer_text);
		emptyView = findViewById(R.id.view_app_addmygame_nogame);
		headText = findViewById(R.id.head_text);
		bottomBar = findViewById(R.id.bottom);
		candidateApps = new ArrayList<AppInfo>();
		gameManager = new PluginManager(this);
		loadLocalGames();
		registerInstallReceiver();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver can throw, so it is wrapped and the field cleared either way.
		try {
			if (installReceiver != null) {
				unregisterReceiver(installReceiver);
			}
			installReceiver = null;
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void registerInstallReceiver() {
		installReceiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoVo.download_change");
		filter.addAction("com.alnoVo.plugin_switch");
		try {
			registerReceiver(installReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Rebuilds candidateApps, then builds a new adapter with every entry unticked.
	 */
	private void loadLocalGames() {
		emptyView.setVisibility(View.GONE);
		headText.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		candidateApps.clear();
		selectedCount = 0;
		footerText.setText(getResources().getString(R.string.add));
		List<AppInfo> appList = xxApplication.appContext.getAppManager().getAppList();
		for (AppInfo appInfo : appList) {
			if (!appInfo.getPackageName().equals(getPackageName())) {
				// Apps the manager already knows are skipped, so nothing is offered twice.
				if (gameManager.findGame(appInfo.getPackageName()) == null) {
					candidateApps.add(appInfo);
				}
			}
		}

		// A new adapter per reload sizes checkedStates to the current list, so old indexes never
		// point at new apps.
		adapter = new AppListAdapter(candidateApps, this);
		appListView.setAdapter(adapter);
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				try {

					// Each tap flips 0 and 1 and moves the count to match. Ticking two rows makes
					// the footer read the add text followed by "(2)".
					if (adapter.checkedStates[index] == 0) {
						adapter.checkedStates[index] = 1;
						adapter.notifyDataSetChanged();
						selectedCount++;
					} else {
						adapter.checkedStates[index] = 0;
						adapter.notifyDataSetChanged();
						selectedCount--;
					}
					if (selectedCount > 0) {
						footerText.setText(getResources().getString(R.string.add) + "(" + selectedCount + ")");
						bottomBar.setBackgroundColor(getResources().getColor(R.color.Transparent_White));
					} else {
						footerText.setText(getResources().getString(R.string.add));
						bottomBar.setBackgroundColor(getResources().getColor(R.color.Transparent_White));
					}
				} catch (Exception e) {
				}
			}
		});
		// With nothing to offer, the empty view replaces the header and the bottom bar.
		if (candidateApps.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			headText.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
		}

	}

	/**
	 * 添加到我的游戏，并保存数据
	 */
	public void add(View view) {
		try {
			// Guards an empty list and a tap with nothing ticked.
			if (adapter.checkedStates.length == 0) {
				return;
			}
			if (selectedCount <= 0) {
				return;
			}
			// Installed packages are read again at tap time, so an app removed since listing
			// counts as a failure.
			List myinstalledPackageNames = getInstalledPackageNames();
			boolean isfail = false;
			int i = 0;
			for (int checkstate : adapter.checkedStates) {
				if (checkstate != 0) {
					if (myinstalledPackageNames.contains(candidateApps.get(i).getPackageName())) {
						// Only the package name is set, so getAppId returns the field's protobuf
						// default.
						TaskProtocol.GameSoftData software = TaskProtocol.GameSoftData.newBuilder().setPackageName(candidateApps.get(i).getPackageName()).build();
						gameManager.addGame(candidateApps.get(i).getAppName(), candidateApps.get(i).getPackageName(), candidateApps.get(i).getVersionCode(),
								software.getAppId());
					} else {
						isfail = true;
					}
				}
				i++;
			}

			// Apps added before a failure stay added; both outcomes return RESULT_OK and close the
			// screen.
			if (!isfail) {
				ToastUtils.show(this, getString(R.string.add_successful));
				setResult(RESULT_OK);
				finish();
			} else {
				ToastUtils.show(this, getString(R.string.add_failed));
				setResult(RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			ToastUtils.show(this, getString(R.string.add_failed));
			e.printStackTrace();
		}
	}

	/**
	 * 获取所有已安装应用的包名
	 */
	private List getInstalledPackageNames() {
		PackageManager packageManager = getPackageManager();
		List list = new LinkedList();
		// Flag 0 asks only for basic package details, which is enough for the names.
		List<PackageInfo> installedPackageInfos = packageManager.getInstalledPackages(0);
		for (int i = 0; i < installedPackageInfos.size(); i++) {
			PackageInfo packageInfo = installedPackageInfos.get(i);
			String packageName = packageInfo.packageName;
			list.add(packageName);
		}
		return list;
	}

	class AppListAdapter extends BaseAdapter {
		ArrayList apps;
		Context context;
		/**
		 * One entry per app, 0 for unticked and any other value for ticked.
		 */
		public int[] checkedStates;

		public AppListAdapter(ArrayList apps, Context context) {
			this.apps = apps;
			this.context = context;
			if (apps != null) {
				// Stays null only when apps is null, which this activity never passes.
				checkedStates = new int[apps.size()];
			}
		}

		@Override
		public int getCount() {
			return apps == null ? 0 : apps.size();
		}

		@Override
		public Object getItem(int i) {
			// Items are read from apps and checkedStates by position, so getItem and getItemId are
			// not used.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if (view == null) {
				view = View.inflate(context, R.layout.item_launch_addapp, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) view.findViewById(R.id.add_game_icon);
				holder.nameView = (TextView) view.findViewById(R.id.add_game_name);
				holder.switchView = (ImageView) view.findViewById(R.id.add_game_switch);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Rows are recycled, so the icon, name and tick image are set again on every bind.
			holder.iconView.setBackgroundDrawable(((AppInfo) apps.get(position)).getIcon());
			holder.nameView.setText(((AppInfo) apps.get(position)).getAppName());
			if (checkedStates[position] != 0) {
				holder.switchView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_launch_addapp_selected));
			} else {
				holder.switchView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_launch_addapp_none));
			}
			holder.switchView.setId(position);
			return view;
		}
	}

	public void refreshGetLocalGame(View view) {
		// The app manager is re-initialised first so apps installed since its last scan show up.
		xxApplication.appContext.getAppManager().init();
		loadLocalGames();
	}

	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts that carry one of these extras, spelled as they stand, reload the
			// list.
			if (intent.hasExtra("installrecerver") || intent.hasExtra("uninstallReceriver")) {
				loadLocalGames();
			}
		}

	}

}
