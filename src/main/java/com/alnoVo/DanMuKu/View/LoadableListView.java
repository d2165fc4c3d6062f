/*
 * Base for pages that show a paged list in the floating frame. On onShow, a refresh or a retry,
 * reloadData shows the loading view and calls the subclass's requestData, and the subclass reports
 * back through showFirstPage or showLoadError. Pull-up loading calls loadMoreAfter with the last
 * row, and the result comes back through appendPage or appendLoadError. Error codes 1001 and 1002
 * open a login prompt: tapping it registers for event 1010, and that event reloads the list.
 * ItemAdapter holds the rows and asks getItemView to draw each one.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.network.ServerCall;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadableListView extends BaseMiddleView implements EventListener, ExListView.XListViewListener {
    /**
     * A pull-to-refresh list. This class is its refresh and load-more listener.
     */
    private ExListView listView;
    /**
     * Holds every row received so far, across pages.
     */
    private ItemAdapter adapter;

    /**
     * 是否已经重试过
     * 用于只在重试后提示网络请求失败
     */
    private boolean retried = false;

    /**
     * 是否在等待登录结果
     */
    private boolean loginPending = false;

    /**
     * The constructor calls getTitle, isPullRefreshEnabled and isPullLoadEnabled, so subclass
     * versions of them run before the subclass's own fields are initialized.
     */
    public LoadableListView(Context context, Object data) {
        super(context, data);

        setActionBarTitle(getTitle());
        showBackButton();
        hideRightButtons();

        View contentView = LayoutInflater.from(context).inflate(R.layout.float_view_my_post, this, false);

        initList(contentView);

        addContentView(contentView);
    }

    /**
     * 初始化列表
     */
    private void initList(View contentView) {
        listView = (ExListView) contentView.findViewById(R.id.my_post_list);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(isPullRefreshEnabled());
        listView.setPullLoadEnable(isPullLoadEnabled());

        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the list's adapter using the raw position. The index
                // passed on subtracts header rows: with one header, a tap at position 3 gives
                // index 2.
                onItemTapAt(parent.getAdapter().getItem(position), position - listView.getHeaderViewsCount());
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        // Every time the page is shown, the first page is requested again.
        reloadData();
    }

    /**
     * 重新刷新数据
     */
    private void reloadData() {
        // Cleared on each reload. onRetry sets it again afterwards.
        retried = false;
        showLoading();
        requestData();
    }

    @Override
    public void onHide() {
        super.onHide();
        // Event 1010 is registered only after a login-prompt tap, so it is unregistered only in
        // that case.
        if (loginPending) {
            EventManager.getInstance().unregister(1010, this);
        }
    }

    @Override
    public void onRefresh() {
        //重新刷新数据
        reloadData();
    }

    /**
     * getLastItem gives null when the list is empty, so loadMoreAfter can receive null.
     */
    @Override
    public void onLoadMore() {
        //以最后一个列表项为起点加载更多
        loadMoreAfter(adapter.getLastItem());
    }

    /**
     * 根据位置获取列表项
     */
    protected Object getItemAt(int position) {
        // An index outside the rows throws, because ArrayList.get checks bounds.
        return adapter.getItem(position);
    }

    /**
     * 替换指定位置的列表项
     */
    protected void setItemAt(int position, Object realItem) {
        // Out-of-range positions are ignored by ItemAdapter.setItem.
        adapter.setItem(position, realItem);
    }

    /**
     * 根据数据动态加载第一页内容
     */
    protected void showFirstPage(List data) {
        hideLoading();
        listView.stopRefresh();
        // An empty result empties the list (rows shown before are gone from the server) under the
        // no-data view.
        if (data.isEmpty()) {
            adapter.replaceAll(data);
            setNoDataText(getNoDataHint());
            showNoData();
        } else {
            adapter.replaceAll(data);
            // A page shorter than getOnceLoadCount means nothing follows, so pull-up loading is
            // switched off. For example, a page size of 20 with 12 rows returned. A full page
            // switches it back on.
            if (data.size() < getOnceLoadCount()) {
                listView.setPullLoadEnable(false);
            } else {
                listView.setPullLoadEnable(isPullLoadEnabled());
            }
        }
    }


    protected void showLoadError(ItemUpdateMessage data) {
        hideLoading();
        listView.stopRefresh();
        // Errors change the screen only while the list is empty. With rows already shown, this
        // method only hides the loading view and ends the refresh.
        if (adapter.isEmpty()) {
            if (adapter.isEmpty() && data.getCode() == ServerCall.NO_NETWORK) {
                setNoNetText(getStringRes(R.string.chat_connect_error_hint));
                showNoNet();
                // retried is set only in onRetry and cleared by every other reload, so this toast
                // appears only for failures that follow a user retry.
                if (retried) {
                    enqueueErrorToastRes(R.string.chat_connect_error_notice);
                }
            } else if (data.getCode() == 1001 || data.getCode() == 1002) {
                // Codes 1001 and 1002 show the login prompt in place of an error.
                showLoginPrompt();
            } else {
                // Any other code shows the network panel with the no-data icon and the connection
                // hint.
                showNoNetWithText(getStringRes(R.string.chat_connect_error_hint));
            }
        }
    }

    @Override
    public void onRetry() {
        // retried must be set after reloadData, because reloadData clears it.
        hideNoNet();
        showLoading();
        reloadData();
        //标记已经重试过
        retried = true;
    }

    /**
     * 显示登录提示
     */
    private void showLoginPrompt() {
        // With no rows, the prompt goes inside the no-data view. With rows, the login view opens
        // instead.
        if (adapter.isEmpty()) {
            setNoDataText(getLoginHint());

            //在未登录且没有数据的时候修改提示文字
            String prefix = getStringRes(R.string.float_not_login_pre_part);
            String suffix = getStringRes(R.string.float_not_login_post_part);
            SpannableString spannableString = new SpannableString(prefix + suffix);
            UnderlineSpan style = new UnderlineSpan();
            // Only the first prefix.length() characters are underlined and colored. For a
            // 5-character prefix, that is characters 0 to 4, and the suffix stays plain.
            spannableString.setSpan(style, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.Blue2));
            spannableString.setSpan(colorSpan, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            noDataView.findViewById(R.id.no_data_to_login).setVisibility(VISIBLE);
            ((TextView) noDataView.findViewById(R.id.no_data_to_login)).setText(spannableString);
            noDataView.findViewById(R.id.no_data_to_login).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginPending = true;
                    EventManager.getInstance().register(1010, LoadableListView.this);
                    // The boolean passed is true when a last user name is stored.
                    DanMuKuManager.showView(1801, !TextUtils.isEmpty(AccountStore.getLastUserName()));
                }
            });
            showNoData();

        } else {
            // 列表已有内容时交给管理器处理未登录
            DanMuKuManager.showLoginView();
        }
    }

    /**
     * 追加内容到列表中
     */
    protected void appendPage(List data) {
        // A short page disables pull-up loading. Unlike showFirstPage, a full page leaves the
        // current setting as it is.
        listView.stopLoadMore();
        adapter.appendAll(data);
        if (data.size() < getOnceLoadCount()) {
            listView.setPullLoadEnable(false);
        }
        // An empty page, for example 0 of 20, disables loading and also shows the "no more" error
        // toast.
        if (data.isEmpty()) {
            enqueueErrorToastRes(R.string.no_more);
        }
    }

    protected void appendLoadError(ItemUpdateMessage data) {
        listView.stopLoadMore();
        // Other error codes only stop the load-more footer, and the rows already shown stay as
        // they are.
        if (data.getCode() == ServerCall.NO_NETWORK) {
            enqueueErrorToast(getStringRes(R.string.chat_connect_error_notice));
        } else if (data.getCode() == 1001 || data.getCode() == 1002) {
            showLoginPrompt();
        }
    }


    @Override
    public void onEvent(int eventId, Object... args) {
        switch (eventId) {
            // On login: the subclass hook runs, the listener is removed, the prompt is cleared and
            // the list reloads from the first page.
            case 1010:
                onLoginSuccess();
                EventManager.getInstance().unregister(1010, this);
                loginPending = false;
                hideNoData();
                noDataView.findViewById(R.id.no_data_to_login).setVisibility(GONE);
                reloadData();
                break;
        }
    }

    protected abstract String getTitle();

    protected abstract String getNoDataHint();

    protected abstract String getLoginHint();

    protected abstract View getItemView(int position, Object item, View convertView, ViewGroup parent);

    protected abstract void requestData();

    /**
     * 登录成功
     */
    protected abstract void onLoginSuccess();

    /**
     * 是否启用下拉刷新
     */
    protected abstract boolean isPullRefreshEnabled();

    /**
     * 是否启用上拉加载更多
     */
    protected abstract boolean isPullLoadEnabled();

    /**
     * 点击列表项
     */
    protected abstract void onItemTapAt(Object item, int position);

    /**
     * 加载更多，参数为当前最后一个列表项
     */
    protected abstract void loadMoreAfter(Object item);

    /**
     * 一页加载的数量
     */
    protected abstract int getOnceLoadCount();

    /**
     * Keeps rows in insertion order. Each change calls notifyDataSetChanged once.
     */
    class ItemAdapter extends BaseAdapter {
        private List items = new ArrayList();

        public void replaceAll(List data) {
            items.clear();
            // Clearing and then appending ends in a single notify. An empty list passed in empties
            // the adapter.
            appendAll(data);
        }

        public void appendAll(List data) {
            items.addAll(data);
            notifyDataSetChanged();
        }

        public void setItem(int position, Object item) {
            // Positions outside 0 to size-1 are ignored without an error.
            if (position >= 0 && position < items.size()) {
                items.set(position, item);
                notifyDataSetChanged();
            }
        }

        public Object getLastItem() {
            // Returns null when there are no rows.
            return items.size() > 0 ? items.get(items.size() - 1) : null;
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
            // The row id is the position itself, so ids move when rows shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, items.get(position), convertView, parent);
        }
    }
}
