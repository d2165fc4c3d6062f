/*
 * Makes one fragment per TitleIndicator.TabInfo, from the tab's fragment class. Every fragment
 * gets the same game data, serialized into its arguments under "soft", and the page count is the
 * number of tabs.
 */
package com.alnoVo.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alnoVo.Widget.TitleIndicator;
import com.protocol.model.TaskProtocol;

import java.util.List;

/** The detail screen's tab pages; each tab's fragment gets the game's data as "soft" bytes. */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final List tabs;
    private final TaskProtocol.GameSoftData software;

    public TabPagerAdapter(Context context, FragmentManager manager, List tabs, TaskProtocol.GameSoftData software) {
        super(manager);
        this.context = context;
        this.tabs = tabs;
        this.software = software;
    }

    @Override
    public Fragment getItem(int position) {
        TitleIndicator.TabInfo tab = (TitleIndicator.TabInfo) tabs.get(position);
        Bundle args = new Bundle();
        // Serialized anew on each call, so every fragment gets its own byte copy of the game's
        // data.
        args.putByteArray("soft", software.toByteArray());
        // FragmentPagerAdapter calls getItem only when no fragment exists yet for the position.
        // Fragment.instantiate needs the class to have a public no-argument constructor.
        return Fragment.instantiate(context, tab.getFragmentClass().getName(), args);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
