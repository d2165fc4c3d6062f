/*
 * Keeps recommendation entries in an in-memory list and renders each one as a row with a title, an
 * icon and a download button. Entries arrive through addItem or replaceItem, and each of these
 * reports the entry's id to ActionLogger as shown. getView reads the same list by position. A
 * download click goes back to the listener with the entry and its row position.
 */
package com.alnoVo.DanMuKu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.protocol.model.RecommendProtos;
import com.protocol.model.RecommendProtos.RecommendInfo;
import com.xmodgamesmax.R;
import com.alnoVo.Utils.ActionLogger;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.log.Logger;

import java.util.ArrayList;

public class RecommendAdapter extends BaseAdapter {
    public String logTag = "RecommendViewAdapter";

    private Context context;
    /**
     * Raw list whose elements are all RecommendInfo, so every read casts back.
     */
    private ArrayList items;
    private OnRecommendClickListener listener;
    private ImageLoader imageLoader;

    public RecommendAdapter(Context context, OnRecommendClickListener listener) {
        this.context = context;
        items = new ArrayList<RecommendInfo>();
        imageLoader = ImageLoader.getInstance();
        this.listener = listener;
    }

    /**
     * Publics
     */

    public void addItem(RecommendInfo item) {
        // The list view is not refreshed here, so a new row appears only after
        // notifyDataSetChanged is called.
        items.add(item);
        ActionLogger.logRecommendShown(context, item.getId());
    }

    /**
     * Returns false and changes nothing when any entry already has the same id, including the one
     * at position. For example, ids [a, b] with c placed at 1 give [a, c] and true, but a placed
     * at 1 gives false. Position must already exist in the list, or set throws
     * IndexOutOfBoundsException.
     */
    public boolean replaceItem(RecommendProtos.RecommendInfo item, int position) {
        for (int i = 0; i < items.size(); ++i) {
            Logger.debug(logTag, "list id:" + ((RecommendInfo) items.get(i)).getId() + ", info id :"+item.getId());
            if (((RecommendInfo) items.get(i)).getId().equals(item.getId())) {
                return false;
            }
        }

        ActionLogger.logRecommendShown(context, item.getId());

        items.set(position, item);
        notifyDataSetChanged();
        return true;
    }

    public RecommendInfo getItemAt(int position) {
        return (RecommendInfo) items.get(position);
    }

    /**
     * Override
     */

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecommendViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new RecommendViewHolder();
            // Inflating with a null parent drops the layout root's layout parameters, which is the
            // lint warning suppressed above.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_float_recommand, null);

            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.downloadButton = convertView.findViewById(R.id.btn_download);
            viewHolder.divider = convertView.findViewById(R.id.divider);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecommendViewHolder) convertView.getTag();
        }

        final RecommendInfo item = (RecommendInfo) items.get(position);
        viewHolder.title.setText(item.getTitle());
        imageLoader.displayImage(item.getIconUrl(), viewHolder.icon, R.drawable.icon_logo);
        // A new listener is set on every bind, so a recycled row reports its current entry and
        // position, not those of the row it last showed.
        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadClick(item, position);
            }
        });

        // Only the last row hides its divider; setting VISIBLE otherwise undoes a hide left over
        // from a recycled last row.
        if (position == items.size() - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * ViewHolder
     */
    public static class RecommendViewHolder {
        public TextView title;
        public ImageView icon;
        public View downloadButton;
        public View divider;
    }

    /**
     * Interface
     */
    public interface OnRecommendClickListener {
        void onDownloadClick(RecommendInfo item, int position);
    }
}
