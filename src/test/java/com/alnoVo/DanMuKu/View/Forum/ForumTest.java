package com.alnoVo.DanMuKu.View.Forum;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoVo.DanMuKu.FloatWindowTest;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Widget.ImageChooseView;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.config.ServerConfig;
import com.alnoVo.network.callback.ResponseCallback;
import com.xmodgamesmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        DanMuKuService.session.currentForum = null;
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    private long login(String email, String nickname) throws Exception {
        server.accounts.create(email, "secret", nickname);
        final boolean[] done = {false};
        UserApi.login(RuntimeEnvironment.getApplication(), email, "secret", new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                done[0] = true;
            }
        });
        assertTrue(waitFor(() -> done[0]));
        return com.alnoVo.Utils.AccountStore.getUin();
    }

    private static void picture(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Publishes from the main panel's entry, with the pictures of the device ticked in the chooser. */
    private void publish(String title, String content, int pictures) throws Exception {
        DanMuKuManager.showView(1000, null);
        withText(top(), "New post").performClick();
        View publish = top();
        ((EditText) publish.findViewById(R.id.et_title)).setText(title);
        EditText contentEdit = (EditText) publish.findViewById(R.id.et_content);
        contentEdit.setText(content);
        contentEdit.setSelection(content.length());
        if (pictures > 0) {
            publish.findViewById(R.id.btn_img).performClick();
            publish.findViewWithTag("Choose from photos").performClick();
            View chooser = top();
            GridView grid = (GridView) ((ViewGroup) chooser.findViewById(R.id.rl_container)).getChildAt(0);
            for (int i = 0; i < pictures; i++) {
                grid.performItemClick(null, i, i);
            }
            chooser.findViewById(R.id.btn_action_bar_right).performClick();
            assertSame(publish, top());
        }
        publish.findViewById(R.id.btn_action_bar_right).performClick();
        assertTrue(waitFor(() -> DanMuKuManager.getTopViewId() == 1000));
    }

    private ListView openList(int viewId, int rows) throws Exception {
        DanMuKuManager.showView(viewId, null);
        final ListView list = (ListView) top().findViewById(R.id.my_post_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == rows));
        return list;
    }

    @Test
    public void aPostWithTwoPicturesIsInMyPostsAndOpensWithItsPictures() throws Exception {
        login("ann@example.com", "Ann");
        picture("one.png");
        picture("two.png");
        publish("Two pictures", "Look at these", 2);

        ListView list = openList(1808, 1);
        list.performItemClick(null, 0, 0);
        assertTrue(top() instanceof ForumPostDetailView);
        assertEquals("Two pictures", ((TextView) top().findViewById(R.id.tv_post_title)).getText().toString());
        LinearLayout body = (LinearLayout) top().findViewById(R.id.ll_post_content);
        int pictures = 0;
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof ImageView) {
                assertTrue(new File(server.filesDir, "forum_" + (++pictures) + ".jpg").isFile());
            }
        }
        assertEquals(2, pictures);
    }
}
