/*
 * Tests the floating window's screen recording and screenshot flow against a ReplacementServer. It
 * covers the record bar and its consent activity, the bitrate and front camera settings, the share
 * page after a recording stops, and uploading, pausing and listing videos. setUp resets the shared
 * static session and account state, starts the floating service for a game package and logs in
 * through UserApi directly. Consent is simulated by building NewScreenRecorderActivity from the
 * intent the record button started, then delivering a result to the prompt that activity launched.
 * Recordings are started with DanMuKuManager.startScreenRecord on files the test writes itself.
 * Delayed main-looper work only runs when its clock is advanced, which await and click do.
 */
package com.alnoVo.DanMuKu;

import static com.alnoVo.DanMuKu.FloatWindowTest.top;
import static com.alnoVo.DanMuKu.FloatWindowTest.windows;
import static com.alnoVo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.View.MainPanelView;
import com.alnoVo.DanMuKu.View.ShareFacebookActivity;
import com.alnoVo.DanMuKu.View.VideoPlayView;
import com.alnoVo.DanMuKu.View.Forum.PublishPostView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.CameraPreviewView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.NewScreenRecorderActivity;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordControlView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordShareView;
import com.alnoVo.DanMuKu.View.ScreenRecorde.WaterMarkView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.config.ServerConfig;
import com.alnoVo.db.UserVideoDao;
import com.alnoVo.network.callback.ResponseCallback;
import com.proto.forum.ForumProtos;
import com.xmodgamesmax.R;
import com.xxlib.utils.record.ScreenRecorder;
import com.xxlib.utils.record.VideoPathProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xmodserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    private ReplacementServer server;
    private ServiceController<DanMuKuService> service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start();
        ServerConfig.applyServerUrl(server.url());
        server.accounts.create("ann@example.com", "secret1", "Ann");
        // The session is static and outlives a single test, so its forum is cleared here; the
        // upload test later checks that one was set again.
        DanMuKuService.session.currentForum = null;
        AccountStore.setLoginData(null);
        AccountStore.setUserInfo(null);
        service = FloatWindowTest.startFor("com.example.game", "Example Game");
        // Logs in through the API instead of the floating pages; the callback does nothing, and
        // completion is detected by polling AccountStore.
        UserApi.login(app, "ann@example.com", "secret1", new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
            }
        });
        assertTrue(waitFor(() -> AccountStore.isLoggedIn(app)));
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /** Like TestSupport.waitFor, but the main looper's clock moves too (for delayed messages). */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each of up to 300 rounds advances the main looper clock by 50 ms, running messages due
        // by then, and sleeps 20 ms of real time so background threads can progress. A condition
        // therefore gets up to 15 s of looper time and about 6 s of real sleep before false is
        // returned.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void click(int id) {
        top().findViewById(id).performClick();
        // Half a second of looper time lets delayed posts from the click, such as page changes,
        // run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the main panel from the entry icon and taps its row of this label. */
    private void tapEntry(int label) {
        top().performClick();
        ViewGroup entries = (ViewGroup) top().findViewById(R.id.main_panel_entries);
        // Every row whose text equals the label is clicked. The loop does not stop at the first
        // match, and a label that no row shows clicks nothing.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(app.getString(label))) {
                entries.getChildAt(i).performClick();
            }
        }
    }

    /** The record bar, opened from the main panel; a tap on its record button starts the consent activity. */
    private Intent tapRecord() {
        tapEntry(R.string.float_screen_record_title);
        assertTrue(top() instanceof ScreenRecordControlView);
        click(R.id.record_start);
        // Takes the started intent off the application's queue, so a later call sees only
        // activities started after this one.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NewScreenRecorderActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Answers the consent prompt of the activity the intent starts. */
    private void answerConsent(Intent started, int result, Intent data) {
        // setup() takes the activity through create, start and resume, during which it starts the
        // consent prompt. That prompt's result is then delivered straight back, and either answer
        // must finish the activity.
        Activity activity = Robolectric.buildActivity(NewScreenRecorderActivity.class, started).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), result, data);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedConsentShowsItsMessage() {
        answerConsent(tapRecord(), Activity.RESULT_CANCELED, null);
        assertEquals("No Permission", ShadowToast.getTextOfLatestToast());
        assertFalse(DanMuKuManager.isRecording());
    }

    /** The consent prompt's answer when the user allows the capture: a projection the host accepts. */
    private static Intent granted() throws Exception {
        // The interface is loaded by name because it is not part of the public SDK; the proxy
        // answers true to every boolean method and null to all others.
        final Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        final Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        // queryLocalInterface hands back the proxy, so code that turns this binder into the
        // interface gets the proxy directly instead of a remote stub.
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        });
    }

    @Test
    public void aGrantedConsentBuildsTheRecorderWhosePrepareFailsCleanlyWithoutAnEncoderSurface() throws Exception {
        Intent started = tapRecord();
        // The record bar passes its default bitrate to the activity in the intent: 1000 * 1000 =
        // 1,000,000.
        assertEquals(1000 * 1000, started.getIntExtra("VEDIO_BITRATE", 0));
        answerConsent(started, Activity.RESULT_OK, granted());
        // Even with consent granted, preparing the recorder fails without an encoder surface, and
        // the same No Permission toast is shown.
        assertEquals("No Permission", ShadowToast.getTextOfLatestToast());
        // No output file is left at the path the intent named.
        assertFalse(new File(started.getStringExtra("VEDIO_PATH")).exists());
        // The service took the media projection foreground type for the attempt and has left the
        // foreground after the failure.
        assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void theHdSwitchDoublesTheBitrateHandedToTheRecorder() {
        tapRecord();
        // Settings, then the video quality switch, then back to the record bar; the next record
        // tap must carry 2 * 1000 * 1000 = 2,000,000.
        click(R.id.setting);
        click(R.id.video_quality);
        DanMuKuManager.goBack();
        click(R.id.record_start);
        assertEquals(2 * 1000 * 1000, shadowOf(app).getNextStartedActivity().getIntExtra("VEDIO_BITRATE", 0));
    }

    @Test
    public void aScreenshotOpensTheShareToTheForumOrWithTheSwitchOffSaysWhereItIs() throws Exception {
        tapEntry(R.string.float_screenshot_title);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The screenshot entry starts the same activity with the SCREENSHOT extra set, instead of
        // opening the record bar.
        assertTrue(started.getBooleanExtra("SCREENSHOT", false));
        answerConsent(started, Activity.RESULT_OK, granted());
        String failed = app.getString(R.string.float_record_failed);
        // Capture through the host fails and shows the record-failed toast; await is needed
        // because that toast comes from delayed main-looper work.
        assertTrue(await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));

        // The host's virtual display draws no frame: the test hands in the picture one would give.
        DanMuKuManager.onScreenshot(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // With the share switch in its initial state, the screenshot opens the post page;
        // publishing it returns to view 1000 once the server replies.
        assertTrue(top() instanceof PublishPostView);
        ((EditText) top().findViewById(R.id.et_title)).setText("My shot");
        click(R.id.btn_action_bar_right);
        assertTrue(waitFor(() -> DanMuKuManager.getTopViewId() == 1000));
        // View 1808 holds my_post_list, where the published shot must be the only post, with a
        // single image placeholder as content and one image.
        DanMuKuManager.showView(1808, null);
        ListView posts = (ListView) top().findViewById(R.id.my_post_list);
        assertTrue(waitFor(() -> posts.getAdapter().getCount() == 1));
        assertEquals("<image1>", ((ForumProtos.ForumPost) posts.getItemAtPosition(0)).getContent());
        assertEquals(1, ((ForumProtos.ForumPost) posts.getItemAtPosition(0)).getImageCount());

        // Back to view 1800, whose share_switch is flipped; the same screenshot is then saved to a
        // file and its path is shown in a toast.
        DanMuKuManager.showView(1800, null);
        click(R.id.share_switch);
        DanMuKuManager.onScreenshot(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        String saved = ShadowToast.getTextOfLatestToast().toString();
        // The path is taken from the first slash to the end of the toast. Comparing the whole
        // toast with the formatted string below proves that the path was everything after that
        // slash.
        File file = new File(saved.substring(saved.indexOf('/')));
        assertEquals(app.getString(R.string.float_screenshot_saved, file.getPath()), saved);
        // The file must sit in com.xmodgamesmax/screenshot under external storage and must not be
        // empty.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "com.xmodgamesmax/screenshot"), file.getParentFile());
        assertTrue(file.length() > 0);
    }

    @Test
    public void theFrontCameraSwitchShowsThePreviewWhileARecordingRuns() {
        // A default CameraInfo faces back, so camera 0 is back-facing and camera 1 front-facing;
        // the final check that camera 1 was last opened shows the front one was used.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // Denying CAMERA makes the first pass go through the activity's permission request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        String path = new VideoPathProvider(app).getPath();
        // The first pass turns the front camera switch on and the second turns it off again. The
        // preview window must appear only in the first pass and must be gone after each stop.
        for (boolean on : new boolean[]{true, false}) {
            DanMuKuManager.showView(1704, null);
            click(R.id.front_camera);
            DanMuKuManager.goBack();
            if (on) {
                // No CAMERA yet: the activity asks for it, and the consent follows the answer.
                Activity activity = Robolectric.buildActivity(NewScreenRecorderActivity.class, tapRecord()).setup().get();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
                // Before the answer, the pending start-for-result carries the permission request's
                // code; after the grant, the one started has request code 1.
                assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            }
            // The recorder is started directly, without consent, so only the switch state decides
            // whether the preview window appears.
            DanMuKuManager.startScreenRecord(app, new ScreenRecorder(path, 720, 1280, 1000000, 1, null, app));
            assertEquals(on, windows().stream().anyMatch(v -> v instanceof CameraPreviewView));
            DanMuKuManager.stopScreenRecord();
            assertFalse(windows().stream().anyMatch(v -> v instanceof CameraPreviewView));
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aRecordingWhosePathIsEmptyStillLeavesTheProcessingOverlayForTheSharePage() throws Exception {
        // With an empty path there is no file, yet stopping must still end on the share page.
        DanMuKuManager.startScreenRecord(app, new ScreenRecorder("", 720, 1280, 1000000, 1, null, app));
        DanMuKuManager.stopScreenRecord();
        assertTrue(await(() -> top() instanceof ScreenRecordShareView));
    }

    /** A recording of these bytes, stopped from the entry: the share page shows up with its file. */
    private File recordAndStop(int size) throws Exception {
        // Writes size zero bytes at a new path from VideoPathProvider, so the share page and the
        // upload have a file of known length.
        File file = new File(new VideoPathProvider(app).getPath());
        Files.write(file.toPath(), new byte[size]);
        DanMuKuManager.startScreenRecord(app, new ScreenRecorder(file.getPath(), 720, 1280, 1000000, 1, null, app));
        // While recording, a watermark window is on screen. A click on the service's floating
        // entry stops the recording, and the watermark must be gone once the share page is up.
        assertTrue(windows().stream().anyMatch(v -> v instanceof WaterMarkView));
        service.get().floatView.performClick();
        assertTrue(await(() -> top() instanceof ScreenRecordShareView));
        assertFalse(windows().stream().anyMatch(v -> v instanceof WaterMarkView));
        ((EditText) top().findViewById(R.id.video_name)).setText("Boss fight");
        return file;
    }

    /** The video manager's local (or shared) list. */
    private static ListView list(View view, boolean shared) {
        // instanceof binds tighter than ==, so this accepts a ListView whose being an ExListView
        // equals shared; the depth-first search returns the first such list, or null if none.
        if (view instanceof ListView && view instanceof ExListView == shared) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i), shared);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String rowText(ListView list, int id) {
        // Builds a new row view for position 0 from the adapter, so the text comes from the
        // current data rather than from what is on screen.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aSavedRecordingIsInTheManagersLocalList() throws Exception {
        recordAndStop(500);
        // 500 bytes is about 0.0005 MB, which the share page shows with one decimal as 0.0MB.
        assertEquals("0.0MB", ((TextView) top().findViewById(R.id.video_size)).getText().toString());
        click(R.id.btn_action_bar_right);
        assertTrue(waitFor(() -> top() instanceof MainPanelView));
        // View 1707 must then list the recording under the name typed on the share page.
        DanMuKuManager.showView(1707, null);
        assertTrue(waitFor(() -> list(top(), false).getAdapter().getCount() == 1));
        assertEquals("Boss fight", rowText(list(top(), false), R.id.video_name));
    }

    @Test
    public void thePreviewPlaysAndDiscardDeletesTheRecording() throws Exception {
        File file = recordAndStop(1000);
        click(R.id.video_play_layout);
        assertTrue(top() instanceof VideoPlayView);
        DanMuKuManager.goBack();
        // The left text button opens a menu whose delete entry removes the file and returns to the
        // main panel.
        click(R.id.btn_action_bar_left_text);
        click(R.id.menu_delete_video);
        assertFalse(file.exists());
        assertTrue(top() instanceof MainPanelView);
    }

    @Test
    public void aSharedRecordingUploadsPausesResumesAndIsListedWithAUrlTheServerServes() throws Exception {
        // The server delays each part by 400 ms, so the 6 * 64 * 1024 = 393,216 byte upload is
        // slow enough to be paused partway through.
        server.videos.partDelay = 400;
        File file = recordAndStop(6 * 64 * 1024);
        click(R.id.btn_share);
        assertTrue(waitFor(() -> top() instanceof MainPanelView));
        DanMuKuManager.showView(1707, null);
        assertTrue(waitFor(() -> list(top(), false) != null));
        ListView local = list(top(), false);
        // Waits until the single row reports share state 0, the state the pause below starts from.
        assertTrue(waitFor(() -> local.getAdapter().getCount() == 1 && ((UserVideo) local.getAdapter().getItem(0)).getShareState() == 0));
        local.getAdapter().getView(0, null, local).findViewById(R.id.first_button).performClick();
        assertEquals(app.getString(R.string.float_video_pause), rowText(local, R.id.video_record_time));
        // After waiting longer than one part delay and draining the looper, the row must still
        // read paused and the server must hold no video post.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.float_video_pause), rowText(local, R.id.video_record_time));
        assertTrue(server.forum.videoPostsOf(AccountStore.getUin()).isEmpty());
        // A second tap resumes. The upload ends in share state 2 with the success text, and the
        // session's forum is set again with follow state 1.
        local.getAdapter().getView(0, null, local).findViewById(R.id.first_button).performClick();
        assertTrue(waitFor(() -> ((UserVideo) local.getAdapter().getItem(0)).getShareState() == 2));
        assertEquals(app.getString(R.string.float_video_share_sus), rowText(local, R.id.video_record_time));
        assertEquals(1, DanMuKuService.session.currentForum.getFollowState());

        top().findViewById(R.id.shared_video_layout).performClick();
        assertTrue(waitFor(() -> list(top(), true).getAdapter().getCount() == 1));
        ListView shared = list(top(), true);
        ForumProtos.ForumPost post = (ForumProtos.ForumPost) shared.getAdapter().getItem(0);
        assertEquals("Boss fight", post.getTitle());
        // The listed URL is downloaded from the server and must return all 393,216 bytes of the
        // recorded file.
        try (InputStream in = new URL(post.getVideo().getVideoInfo().getUrl()).openStream()) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
        shared.getAdapter().getView(0, null, shared).findViewById(R.id.video_share).performClick();
        click(R.id.menu_share_facebook);
        Intent facebook = shadowOf(app).getNextStartedActivity();
        // Setting up the share activity starts another activity that carries the send intent in
        // EXTRA_INTENT; that intent's text must end with the video URL.
        Robolectric.buildActivity(ShareFacebookActivity.class, facebook).setup();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(post.getVideo().getVideoInfo().getUrl()));
    }

    private static UserVideo row(ListView list, int position) {
        return (UserVideo) list.getAdapter().getItem(position);
    }

    @Test
    public void theManagerClosedWhileItsListLoadsLeavesTheUploadRunning() throws Exception {
        // 10 * 64 * 1024 = 655,360 bytes at 300 ms per part keep the upload running while the list
        // is opened and closed twice.
        server.videos.partDelay = 300;
        recordAndStop(10 * 64 * 1024);
        click(R.id.btn_share);
        assertTrue(waitFor(() -> top() instanceof MainPanelView));
        // Background threads report uncaught throwables to the default handler, which now collects
        // them; the finally block restores the previous handler so later tests are unaffected.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Closed before the list is read (the database is busy), then before the read list is shown.
            synchronized (UserVideoDao.getInstance(app)) {
                DanMuKuManager.showView(1707, null);
                DanMuKuManager.goBack();
            }
            DanMuKuManager.showView(1707, null);
            Thread.sleep(500);
            DanMuKuManager.goBack();
            assertTrue(waitFor(() -> !server.forum.videoPostsOf(AccountStore.getUin()).isEmpty()));
            // Comparing string forms puts any collected crash into the failure message.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aRowHandedFromOneUploadToAnotherShowsTheOthersProgress() throws Exception {
        // Two uploads of 40 * 64 * 1024 = 2,621,440 bytes each, at 150 ms per part, run at the
        // same time; the wait below holds until both rows are uploading with different progress.
        server.videos.partDelay = 150;
        for (int i = 0; i < 2; i++) {
            recordAndStop(40 * 64 * 1024);
            click(R.id.btn_share);
            assertTrue(waitFor(() -> top() instanceof MainPanelView));
        }
        DanMuKuManager.showView(1707, null);
        assertTrue(waitFor(() -> list(top(), false) != null));
        ListView local = list(top(), false);
        assertTrue(waitFor(() -> local.getAdapter().getCount() == 2 && row(local, 0).getShareState() == 0
                && row(local, 1).getShareState() == 0 && row(local, 0).getProgress() != row(local, 1).getProgress()));
        // ahead is the position with more progress. The same view is bound to it twice and then
        // handed to the other position.
        int ahead = row(local, 0).getProgress() > row(local, 1).getProgress() ? 0 : 1;
        // The list binds a row again on each change, and hands it to another position as it scrolls.
        View view = local.getAdapter().getView(ahead, null, local);
        local.getAdapter().getView(ahead, view, local);
        local.getAdapter().getView(1 - ahead, view, local);
        // The bar must show the other row's progress times 10000, truncated to int, rather than
        // what the earlier bindings left; for instance, a progress of 0.25 would give 2500.
        assertEquals((int) (row(local, 1 - ahead).getProgress() * 10000),
                ((ProgressBar) view.findViewById(R.id.download_progressbar)).getProgress());
    }
}
