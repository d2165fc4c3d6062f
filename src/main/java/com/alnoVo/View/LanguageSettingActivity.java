/*
 * Lets the user pick the app language from a list and save it. onCreate loads two parallel string
 * arrays, display names and short locale codes. It checks the row whose code matches the stored
 * "app_language" preference and records that row as currentIndex. Row clicks move the check mark
 * in LanguageAdapter and enable Save only when the choice differs from currentIndex. Save writes
 * the chosen code through saveLanguage and applyLanguage and sets RESULT_OK only when the stored
 * code changed; Cancel finishes without setting a result.
 */
package com.alnoVo.View;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Utils.LocaleUtils;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.Widget.ExListView.ExListView;
import com.xxlib.utils.prefs.PrefsStore;

public class LanguageSettingActivity extends BaseActivity implements View.OnClickListener
{
    private TextView saveButton;
    private LanguageAdapter adapter;
    /**
     * Index of the language stored when the screen opened; stays 0 when the stored code matches no
     * entry, as with the empty default.
     */
    private int currentIndex = 0;
    private String[] languageShortNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);

        findViewById(R.id.language_cancel).setOnClickListener(this);

        saveButton = (TextView) findViewById(R.id.language_save);
        saveButton.setOnClickListener(this);
        // Save starts disabled because nothing differs from the stored choice until a row is
        // clicked.
        saveButton.setEnabled(false);

        currentIndex = 0;

        ExListView list = (ExListView) findViewById(R.id.language_list);
        list.setPullLoadEnable(false);
        list.setPullRefreshEnable(false);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// LanguageAdapter gives each row its position as id, so this value indexes both
				// names and languageShortNames.
				int selected = (int)parent.getAdapter().getItemId(position);
				adapter.setSelected(selected);

                // Clicking back on the original row disables Save again.
                if (selected != currentIndex)
				{
					saveButton.setEnabled(true);
				}
				else
				{
					saveButton.setEnabled(false);
				}
			}});

        String[] languageNames = getResources().getStringArray(R.array.language_name);
        // Must line up index for index with language_name, because the adapter's selected position
        // is used to index this array.
        languageShortNames = getResources().getStringArray(R.array.language_short_name);
        adapter = new LanguageAdapter(languageNames);

        // The empty default matches no code, which leaves row 0 checked and currentIndex at 0.
        String locale = PrefsStore.getString("app_language", "");
		for (int i = 0; i < languageShortNames.length; i++)
		{
			if (languageShortNames[i].equals(locale))
			{
				adapter.setSelected(i);
				currentIndex = i;
				break;
			}
		}

		list.setAdapter(adapter);
    }

    @Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.language_cancel:
			{
				finish();
			}
			break;
			
			case R.id.language_save:
			{
				boolean changed = saveLanguage();
				if (changed)
				{
					setResult(Activity.RESULT_OK);
				}
				finish();
			}
			break;
		}
	}

	private boolean saveLanguage()
	{
		boolean changed = true;
		
		// The language is marked as set on every save, even when the code is unchanged.
		PrefsStore.putBoolean("app_language_set", true);
		int index = adapter.getSelected();
		// Example: stored "en" and selected row also "en" returns false, so onClick finishes
		// without RESULT_OK.
		if (PrefsStore.getString("app_language", "").equals(languageShortNames[index]))
		{
			changed = false;
		}
		else
		{
			applyLanguage(languageShortNames[index]);
		}
		return changed;
	}

	private void applyLanguage(String locale)
	{
        // Resources are switched first, then the code is stored and the change logged with the
        // resolved locale.
        LocaleUtils.setLocale(locale, getResources());

        PrefsStore.putString("app_language", locale);

		ActionLogger.logLanguageChange(this, LocaleUtils.getLocale(locale));
	}
	
	static class LanguageAdapter extends BaseAdapter
	{
		String[] names;
		/**
		 * Index of the checked row; getView shows the check icon only at this position.
		 */
		int selected = 0;
		
		public LanguageAdapter(String[] names)
		{
			this.names = names;
		}
		
		public void setSelected(int index)
		{
			selected = index;
			// Redraws visible rows so the old check mark is hidden and the new one shown.
			notifyDataSetChanged();
		}

		public int getSelected()
		{
			return selected;
		}
		
		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			return names[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both the text and the icon visibility are reset on every call.
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.language_item_layout, parent, false);
			}
			
			TextView nameText = (TextView) convertView.findViewById(R.id.language_item_name);
			nameText.setText(names[position]);
			
			ImageView check = (ImageView) convertView.findViewById(R.id.language_item_check_icon);
			if (position == selected)
			{
				check.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the icon's space reserved in the row, unlike GONE.
				check.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}
}
