/*
 * Home screen: lists the names of the games PluginManager keeps as My Games and opens the other
 * screens through layout click handlers that take a View. Two screens return results: a changed
 * language recreates this activity so its strings reload, and an added game reloads the list. The
 * games field and the adapter rows are rebuilt together, so a row position always indexes the same
 * AppInfo.
 */
package com.alnoVo.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnoVo.Model.AppInfo;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.plugin.PluginManager;
import com.xmodgamesmax.R;

import java.util.ArrayList;
import java.util.List;

/** Home: the user's My Games and an entry for each of the app's screens. */
public class MainActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so other code can tell whether a home screen
     * instance exists.
     */
    public static boolean isAlive = false;
    /**
     * Request codes matched in onActivityResult; they only need to differ from each other.
     */
    private static final int REQUEST_LANGUAGE = 1;
    private static final int REQUEST_ADD_GAME = 2;

    private ListView gameList;
    private List<AppInfo> games = new ArrayList<AppInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlive = true;
        setContentView(R.layout.activity_main);
        gameList = (ListView) findViewById(R.id.my_game_list);
        // The empty view appears whenever the adapter has no rows.
        gameList.setEmptyView(findViewById(R.id.my_game_empty));
        gameList.setOnItemClickListener(openGameDetail);
        loadGames();
    }

    private void loadGames() {
        // Called from onCreate and again after a game is added; each call replaces both the list
        // and the adapter.
        games = new PluginManager(this).getGames();
        List<String> names = new ArrayList<String>();
        for (AppInfo game : games) {
            names.add(game.getAppName());
        }
        gameList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    public void openFeedback(View v) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAlive = false;
    }

    public void openDownloads(View v) {
        startActivity(new Intent(this, DownloadManagerActivity.class));
    }

    /** A My Games row opens the game's detail, loaded from the server by name and package. */
    private final AdapterView.OnItemClickListener openGameDetail = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(MainActivity.this, LoadingSplashADActivity.class);
            intent.putExtra("KEY_SPLASH_AD_TYPE", 1);
            intent.putExtra("KEY_APP_NAME", games.get(position).getAppName());
            intent.putExtra("KEY_PKG_NAME", games.get(position).getPackageName());
            startActivity(intent);
        }
    };

    public void openAbout(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void openLanguage(View view) {
        // Started for a result so that a language change can recreate this screen.
        startActivityForResult(new Intent(this, LanguageSettingActivity.class), REQUEST_LANGUAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A changed language takes effect on the home screen at once.
        if (requestCode == REQUEST_LANGUAGE && resultCode == RESULT_OK) {
            recreate();
        }
        // Only RESULT_OK reloads; a cancelled add keeps the current list.
        if (requestCode == REQUEST_ADD_GAME && resultCode == RESULT_OK) {
            loadGames();
        }
    }

    public void openAddMyGame(View view) {
        // REQUEST_ADD_GAME ties the returned result to the list reload in onActivityResult.
        startActivityForResult(new Intent(this, AddMyGameListActivity.class), REQUEST_ADD_GAME);
    }

    public void openMultiLaunch(View view) {
        startActivity(new Intent(this, MultiLaunchActivity.class));
    }
}
