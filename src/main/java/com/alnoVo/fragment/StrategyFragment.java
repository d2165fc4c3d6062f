/*
 * Mirrors a static guide text into the text view of whichever tab was created last, so code
 * elsewhere can call refresh() after changing StrategyConfig.strategy.
 */
package com.alnoVo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoVo.config.StrategyConfig;
import com.xmodgamesmax.R;

/** The guide tab: the text in StrategyConfig.strategy. */
public class StrategyFragment extends Fragment {
    /**
     * Static and cleared in onDestroyView, so refresh() skips the view once it has been torn down.
     */
    private static TextView shown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_text, container, false);
        shown = (TextView) view.findViewById(R.id.detail_text);
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        shown = null;
    }

    /** Shows the current guide text in the tab on screen, if any. */
    public static void refresh() {
        // It touches a view, so it belongs on the main thread.
        if (shown != null) {
            shown.setText(StrategyConfig.strategy);
        }
    }
}
