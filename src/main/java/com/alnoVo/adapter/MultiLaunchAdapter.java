/*
 * Binds one row per LaunchItem. On each bind it asks LaunchManager whether this item is the launch
 * in progress, and if so shows that item's download percentage. LaunchManager calls
 * notifyDataSetChanged and this adapter's LaunchCallback on the main thread when a launch ends,
 * which rebinds the rows without the progress. A shared row click listener gets the position from
 * the row's tag.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoVo.Model.LaunchItem;
import com.alnoVo.core.LaunchManager;
import com.xmodgamesmax.R;

import java.util.ArrayList;

/** Multi-launch rows: the game's title, and the progress of the one whose launch package is being fetched. */
public class MultiLaunchAdapter extends BaseAdapter {
    /** Where LaunchManager's launch ends: the launch package's path, or the failure. */
    public interface LaunchCallback {
        void onLaunchPath(String path);

        void onLaunchFailed();
    }

    private final Context context;
    private final View.OnClickListener onRowClick;
    private final LaunchCallback launchCallback;
    /**
     * The caller's list itself, not a copy, holding LaunchItem objects.
     */
    private final ArrayList items;

    public MultiLaunchAdapter(Context context, View.OnClickListener onRowClick, LaunchCallback launchCallback, ArrayList items) {
        this.context = context;
        this.onRowClick = onRowClick;
        this.launchCallback = launchCallback;
        this.items = items;
    }

    public LaunchCallback getLaunchCallback() {
        return launchCallback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_multi_launch, null);
            // The listener is set only when a row is first inflated, so recycled rows keep it.
            view.setOnClickListener(onRowClick);
        }
        LaunchItem item = (LaunchItem) items.get(position);
        // Reset on every bind, so a recycled row's tag always names its current position.
        view.setTag(position);
        ((TextView) view.findViewById(R.id.multi_launch_name)).setText(item.getInfo().getTitle());
        TextView state = (TextView) view.findViewById(R.id.multi_launch_state);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.multi_launch_progress);
        // An identity check: LaunchManager.reset puts the running item object itself back in its
        // list, so == finds it.
        if (item == LaunchManager.getInstance().getRunningTask()) {
            // 100L keeps the multiply in long arithmetic: 30,000,000 of 60,000,000 bytes gives 50.
            // An unknown length of 0 or -1 shows 0.
            int percent = item.totalLength > 0 ? (int) (100L * item.currentLength / item.totalLength) : 0;
            state.setText(context.getString(R.string.multi_launch_downloading, percent));
            progress.setProgress(percent);
            state.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }
        return view;
    }
}
