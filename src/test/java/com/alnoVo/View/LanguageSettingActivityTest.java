/*
 * One Robolectric test follows a language choice from start to finish: it opens the language
 * screen through the main screen's "language" tag, picks a row, saves or cancels, and then starts
 * the app again. Saving must write the language code to PrefsStore under app_language, switch the
 * screen's resource locale and return RESULT_OK. Cancelling a later pick must leave both the
 * stored value and the locale unchanged. The pick helper clicks the entry afresh each time, so the
 * same main activity can open the screen repeatedly.
 */
package com.alnoVo.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.ListView;

import com.xmodgamesmax.R;
import com.xxlib.utils.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingActivityTest {
    private LanguageSettingActivity pick(MainActivity main, int row) {
        main.getWindow().getDecorView().findViewWithTag("language").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LanguageSettingActivity page = Robolectric.buildActivity(LanguageSettingActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.language_list);
        // The row's view is built from the adapter, and the row number is passed as both position
        // and id, so a listener reading either one sees the same value.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return page;
    }

    @Test
    public void savedLanguageIsAppliedAndInForceAtTheNextStartCancelKeepsIt() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // Row 1 is the row that saves as es, as the asserts below show.
        LanguageSettingActivity page = pick(main, 1);
        assertTrue(page.findViewById(R.id.language_save).isEnabled());
        page.findViewById(R.id.language_save).performClick();
        assertEquals("es", PrefsStore.getString("app_language", ""));
        assertEquals("es", page.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        // Whatever language row 3 holds, cancel must leave the stored es and the applied locale as
        // they were.
        page = pick(main, 3);
        page.findViewById(R.id.language_cancel).performClick();
        assertEquals("es", PrefsStore.getString("app_language", ""));
        assertEquals("es", page.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        home.destroy();
        // A new start begins in the device's language; the splash applies the stored one.
        Resources res = main.getApplication().getResources();
        // The device locale on the shared application resources is forced to US English, so the es
        // checked next can only come from the stored preference.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(Locale.US);
        res.updateConfiguration(config, res.getDisplayMetrics());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("es", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
