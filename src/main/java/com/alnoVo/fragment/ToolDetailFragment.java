/*
 * Shows the game's name and version from the serialized data in the fragment arguments, parsed
 * through AssistFragment.softOf.
 */
package com.alnoVo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.protocol.model.TaskProtocol;
import com.xmodgamesmax.R;

/** The game's tab: its name and version as the server has them. */
public class ToolDetailFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_text, container, false);
        TaskProtocol.GameSoftData soft = AssistFragment.softOf(this);
        // Only the parse result is checked here. No field presence test is made, so absent game
        // fields show their protobuf defaults.
        if (soft != null) {
            ((TextView) view.findViewById(R.id.detail_text)).setText(soft.getGame().getBase().getName() + "\n"
                    + getString(R.string.version_label, soft.getGame().getBase().getVersion()));
        }
        return view;
    }
}
