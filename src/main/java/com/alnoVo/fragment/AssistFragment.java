/*
 * Shows the plugin part of the game data passed in the fragment arguments. It also holds the
 * shared parser that the other detail tab uses for the same argument.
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

/** The plugin's tab: the plugin's name and version. */
public class AssistFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_text, container, false);
        TaskProtocol.GameSoftData soft = softOf(this);
        // Without parsed data or a plugin, the layout's own text stays.
        if (soft != null && soft.hasPlugin()) {
            ((TextView) view.findViewById(R.id.detail_text)).setText(soft.getPlugin().getBase().getName() + "\n"
                    + getString(R.string.version_label, soft.getPlugin().getBase().getVersion()));
        }
        return view;
    }

    /** The game's data the detail screen handed to a tab, or null. */
    static TaskProtocol.GameSoftData softOf(Fragment fragment) {
        // The data arrives as serialized bytes under soft. Missing arguments or bytes that fail to
        // parse end in null instead of an exception.
        try {
            return TaskProtocol.GameSoftData.parseFrom(fragment.getArguments().getByteArray("soft"));
        } catch (Exception e) {
            return null;
        }
    }
}
