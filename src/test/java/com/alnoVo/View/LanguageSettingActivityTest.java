package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.xmodgamesmax.R;
import com.xxlib.utils.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingActivityTest {
    private LanguageSettingActivity pick(MainActivity main, int row) {
        main.getWindow().getDecorView().findViewWithTag("language").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LanguageSettingActivity page = Robolectric.buildActivity(LanguageSettingActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.language_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return page;
    }

    @Test
    public void savedLanguageIsStoredAndAppliedCancelKeepsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LanguageSettingActivity page = pick(main, 1);
        assertTrue(page.findViewById(R.id.language_save).isEnabled());
        page.findViewById(R.id.language_save).performClick();
        assertEquals("es", PrefsStore.getString("app_language", ""));
        assertEquals("es", page.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        page = pick(main, 3);
        page.findViewById(R.id.language_cancel).performClick();
        assertEquals("es", PrefsStore.getString("app_language", ""));
        assertEquals("es", page.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("LOCALE main=" + main.getResources().getConfiguration().getLocales().get(0) + " app=" + main.getApplication().getResources().getConfiguration().getLocales().get(0)+ " splash=" + splash.getResources().getConfiguration().getLocales().get(0));
    }
}
