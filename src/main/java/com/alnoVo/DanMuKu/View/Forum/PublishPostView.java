/*
 * Presents a floating screen for writing a forum post with a title, a body, local images and an
 * optional existing video, and sends it as a new post, an edit of an existing post, or a
 * screenshot share, depending on the constructor argument. Each image has an integer id that maps
 * to a local path in imagePaths and appears in the body as an "<imageN>" tag. Adding or removing
 * an image updates the map, the adapter's id list and the tag text together. Pressing the right
 * action button checks the text, drops images whose tag is gone, resolves the board id if needed,
 * then encodes the images into cache files on a background thread and calls ForumApi.editPost.
 * Results come back as Handler message codes that show toasts or navigate away. Events 1004, 1005
 * and 1006 are registered in onShow and unregistered in onHide.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;
import com.upload.image.util.PostImageFactory;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.Main.model.ImageBrowseParams;
import com.alnoVo.DanMuKu.Main.EventParams;
import com.alnoVo.DanMuKu.Tool.ScreenMetrics;
import com.alnoVo.DanMuKu.Tool.TextLimitWatcher;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.Widget.ExpressionView;
import com.alnoVo.DanMuKu.Widget.ExpressionCache;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.DanMuKu.net.ForumRequest;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.network.callback.ResponseCallback;
import com.xxlib.utils.ContentFormatter;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.FileUtil;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.SpannableUtils;
import com.xxlib.utils.StringUtils;
import com.xxlib.utils.TextFormatter;
import com.xxlib.utils.WatermarkHelper;
import com.xxlib.utils.BitmapUtils;
import com.xxlib.utils.input.KeyboardUtils;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 发帖
 * <p/>
 * 正常发帖流程
 * 1.setupListeners()
 * 2.显示 {@code onShow()}
 * 3.等待输入
 * 4.点击 Right Button 后会上传图片并发帖
 */
@SuppressLint({"ResourceAsColor", "HandlerLeak"})
public class PublishPostView extends BaseMiddleView implements View.OnClickListener, View.OnTouchListener, EventListener {

    private ImageLoader imageLoader;
    private Drawable placeholderDrawable;
    // Ordered image ids shown by the grid. The PostImageAdapter constructor assigns this field
    // from a copy of imagePaths' keys, which is still empty at that point. After that it is kept
    // in step with imagePaths by hand.
    private List imageIds;
    // Maps image id to local file path. It is a LinkedHashMap created in initImageGrid, so
    // insertion order decides upload order, browse order and temp file numbering. The adapter's
    // count is this map's size.
    private Map imagePaths;
    private PostImageAdapter imageAdapter;

    private ExpressionView expressionView;
    private EditText contentEdit, titleEdit;
    // Highest image id handed out so far. Each new image takes ++imageIdCounter. When editing, it
    // is raised to the largest existing image id so new tags cannot clash with tags already in the
    // post.
    private int imageIdCounter = 0;

    private GridView imageGrid;
    private LinearLayout blankLayout;
    private HorizontalScrollView imageScrollView;

    // A value of -1 means no board is known yet. prepareSubmit fetches the forum whenever this is
    // <= 0.
    private int boardId = -1;
    private boolean editing = false;
    // True only while an edited post still has its video. Event 1006 clears it, and only while it
    // is true is the original video sent back with the edit.
    private boolean hasVideo = false;
    private boolean shareMode = false;
    // Path of the screenshot passed in share mode. buildImageParts compares image paths against it
    // to decide which image gets the watermark.
    private String shareImagePath = "";

    private ImageView motionButton, videoButton;

    private ChooseButtonLayout chooseButtonLayout;

    private View imgButton, addPicButton, expressContainer;

    private FloatDialogParams.EditArgs params;

    // The formatted title and body, captured in onClickRight just before prepareSubmit and later
    // read by the upload thread in uploadPost.
    private String publishTitle, publishContent;

    private Timer timer;

    private TextLimitWatcher titleLimitWatcher;

    // Cache files written by buildImageParts for the current upload. Every editPost callback
    // deletes them.
    private File[] tempImageFiles;

    @SuppressLint("InflateParams")
    public PublishPostView(Context context, Object viewType) {
        // The order matters here. The layout must be added before bindViews calls findViewById,
        // and imagePaths is only created inside bindViews (through initImageGrid), so the prefill
        // methods have to run after bindViews.
        super(context, viewType);
        addLayoutResource(R.layout.view_float_forum_publish_post);

        imageLoader = ImageLoader.getInstance();

        if (DanMuKuService.session.currentForum != null) {
            boardId = DanMuKuService.session.currentForum.getId();
        }

        addExpressView(LayoutInflater.from(this.context).inflate(R.layout.layout_express_view, this, false));


        if (viewType != null) {
            // A non-null viewType is cast to EditArgs. Mode 1 means editing and mode 3 means
            // sharing. Any other mode, or a null viewType, leaves both flags false, which makes
            // this a new post.
            params = (FloatDialogParams.EditArgs) viewType;

            if (params.mode == 1) {
                editing = true;
            } else if (params.mode == 3) {
                shareMode = true;
                shareImagePath = params.imagePath;
            }
        }


        bindViews();
        setupListeners();

        if (editing)
            prefillEditPost();

        if (shareMode) {
            prefillShareImage();
        }
    }

    // Starts a share post with exactly one image. The literal "<image1>" matches the image id only
    // because imageIdCounter is still 0 before the increment below.
    private void prefillShareImage() {
        setActionBarTitle(getStringRes(R.string.screen_shot_share_title));
        contentEdit.setText("<image1>");
        imageIdCounter++;
        imagePaths.put(imageIdCounter, shareImagePath);
        imageIds.add(imageIdCounter);
        contentEdit.setSelection(contentEdit.getText().toString().length());
        titleEdit.setSelection(titleEdit.getText().toString().length());
        imageAdapter.notifyDataSetChanged();
        refreshImageGrid();
    }

    // Loads an existing post for editing. The stored text goes through the emoji parser, and each
    // image URL is mapped to a local path. The original image ids are kept, so tags already in the
    // content still match their images.
    private void prefillEditPost() {
        contentEdit.setText(SpannableUtils.toSpannable(context, EmojiParser.getInstance(context).parse(params.post.getContent())));
        titleEdit.setText(SpannableUtils.toSpannable(context, EmojiParser.getInstance(context).parse(params.post.getTitle())));

        for (ProductApi.AvatarUpload img : params.post.getImageList()) {
            String path = ImageLoader.toLocalPath(img.getUrl());

            // Keeps the counter at the largest id seen. For example, with existing ids 3, 1 and 5
            // the counter ends at 5, so the next added image gets id 6.
            imageIdCounter = imageIdCounter < img.getId() ? img.getId() : imageIdCounter;
            imagePaths.put(img.getId(), path);
            imageIds.add(img.getId());
        }

        if (params.post.hasVideo()) {
            videoButton.setVisibility(VISIBLE);
            findViewById(R.id.btn_video_text).setVisibility(VISIBLE);
            videoButton.setPadding(15, 15, 15, 15);
            // Shows the video's cover as the button background. If the cover fails to load, the
            // default video icon is used instead.
            imageLoader.loadImage(params.post.getVideo().getVideoInfo().getCoverUrl(), videoButton, new ImageLoader.ImageCallback() {
                @Override
                public void onLoaded(Drawable drawable, ImageView imageView, String url) {
                    if (drawable != null) {
                        videoButton.setBackgroundDrawable(drawable);
                    } else {
                        videoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_default_video));
                    }
                }
            });

            videoButton.setOnClickListener(this);
            hasVideo = true;
        }


        // Puts the caret at the end of both fields.
        contentEdit.setSelection(contentEdit.getText().toString().length());
        titleEdit.setSelection(titleEdit.getText().toString().length());
        imageAdapter.notifyDataSetChanged();
        refreshImageGrid();
    }

    private void initImageGrid() {
        imagePaths = new LinkedHashMap();
        placeholderDrawable = getResources().getDrawable(R.drawable.icon_logo);

        imageGrid = (GridView) findViewById(R.id.gridView);

        // The adapter receives a new list built from the map's keys while the map is still empty.
        // So imageIds starts out empty and is a separate object from imagePaths.
        imageAdapter = new PostImageAdapter(new ArrayList(imagePaths.keySet()), context);
        imageGrid.setAdapter(imageAdapter);
    }

    private void bindViews() {
        contentEdit = (EditText) findViewById(R.id.et_content);
        titleEdit = (EditText) findViewById(R.id.et_title);
        expressionView = (ExpressionView) findViewById(R.id.view_expression);
        expressContainer = findViewById(R.id.express_view_container);
        expressionView.setInputText(focusedId == R.id.et_content ? contentEdit : titleEdit);

        motionButton = (ImageView) findViewById(R.id.btn_motion);
        videoButton = (ImageView) findViewById(R.id.btn_video);

        addPicButton = findViewById(R.id.btn_add_pic);
        addPicButton.setOnClickListener(this);

        chooseButtonLayout = (ChooseButtonLayout) findViewById(R.id.choose_button_layout);
        int[] colorResIds = new int[]{R.color.White, R.color.grey_second_text};
        String[] textStr = new String[]{getStringRes(R.string.float_choose_photo_from_library), getStringRes(R.string.cancel)};
        chooseButtonLayout.setItems(colorResIds, textStr, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the clicked item's tag with the library label. Only the library item
                // opens view 1205, passing the current image paths. The cancel item just hides the
                // chooser.
                if (v.getTag().equals(getStringRes(R.string.float_choose_photo_from_library))) {
                    DanMuKuManager.showView(1205, new ArrayList(imagePaths.values()));
                }

                chooseButtonLayout.hide();

            }
        });

        blankLayout = (LinearLayout) findViewById(R.id.ll_blank);
        blankLayout.setOnClickListener(this);
        imageScrollView = (HorizontalScrollView) findViewById(R.id.hsv_image);
        // These pre-draw listeners resize the scroll view and the blank area, but only when their
        // flag has been flipped to false.
        blankLayout.getViewTreeObserver().addOnPreDrawListener(blankPreDrawListener);
        imageScrollView.getViewTreeObserver().addOnPreDrawListener(scrollPreDrawListener);

        initImageGrid();

        // 每秒重置一次标记，让 PreDraw 监听重新调整布局
        timer = new Timer();
        // Runs on the Timer's own thread and flips both flags every second, starting after one
        // second. Each listener sets its flag back to true when it acts. As a result, each flip to
        // false causes at most one resize on the next draw.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                scrollRefreshFlag = !scrollRefreshFlag;
                blankRefreshFlag = !blankRefreshFlag;
            }
        };

        timer.schedule(task, 1000, 1000);
    }

    private boolean scrollRefreshFlag = true;
    // Caps the width of the image strip at the screen width minus 120 dp, or minus 147 dp while
    // the edited post's video button is showing. For example, with a screen width of 1080 px and
    // density 3, the cap is 720 px, or 639 px with the video. The listener returns true so drawing
    // always goes ahead.
    private ViewTreeObserver.OnPreDrawListener scrollPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (!scrollRefreshFlag) {
                scrollRefreshFlag = true;

                int dpParent = 120;

                if (params != null && params.post != null && params.post.hasVideo() && hasVideo) {
                    dpParent = 147;
                }

                ViewGroup.LayoutParams scrollParams = imageScrollView.getLayoutParams();
                // This listener only ever shrinks the strip. refreshImageGrid and updateLayout set
                // the width back to WRAP_CONTENT.
                if (imageScrollView.getMeasuredWidth() > ScreenMetrics.width - dpParent * DanMuKuManager.density) {
                    scrollParams.width = (int) (ScreenMetrics.width - dpParent * DanMuKuManager.density);
                }
                imageScrollView.setLayoutParams(scrollParams);
            }

            return true;
        }
    };

    private boolean blankRefreshFlag = true;
    private ViewTreeObserver.OnPreDrawListener blankPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (!blankRefreshFlag) {
                blankRefreshFlag = true;
                // Makes the blank area the screen height minus 94 dp. For example, with a height
                // of 1920 px and density 3, that is 1920 - 282 = 1638 px.
                int blankLayoutHeight = (int) (ScreenMetrics.height - 94 * DanMuKuManager.density);
                ViewGroup.LayoutParams params = blankLayout.getLayoutParams();
                params.height = blankLayoutHeight;
                blankLayout.setLayoutParams(params);
            }

            return true;
        }
    };

    private void setupListeners() {
        setActionBarTitle(getStringRes(R.string.publish_post_title));

        setActionBarRightVisible(true);

        setActionBarRightText(getStringRes(R.string.post));

        imgButton = findViewById(R.id.btn_img);
        imgButton.setOnClickListener(this);

        findViewById(R.id.btn_motion).setOnClickListener(this);

        findViewById(R.id.ll_bottom).setOnTouchListener(this);

        findViewById(R.id.ll_img).setOnTouchListener(this);

        contentEdit.setOnTouchListener(this);
        titleEdit.setOnTouchListener(this);

        // The expression panel inserts into the body by default. After that, focusListener
        // retargets it to whichever field gains focus.
        expressionView.setInputText(contentEdit);

        contentEdit.setOnFocusChangeListener(focusListener);

        titleEdit.setOnFocusChangeListener(focusListener);

        // Limits the title through TextLimitWatcher with the value 50. onHide removes this watcher
        // again.
        titleLimitWatcher = new TextLimitWatcher(titleEdit, 50);
        titleEdit.addTextChangedListener(titleLimitWatcher);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Listens for added images (1004), removed images (1005) and the video being removed
        // (1006). Each registration is undone in onHide.
        EventManager.getInstance().register(1004, this);
        EventManager.getInstance().register(1005, this);
        EventManager.getInstance().register(1006, this);
    }

    @Override
    public void updateLayout() {
        super.updateLayout();

        // Hides the keyboard and recomputes the strip width with the fixed 120 dp margin. If a
        // text field has focus, the keyboard is shown again on that field one second later.
        KeyboardUtils.hideKeyboard(context, focusedId == R.id.et_content ? contentEdit : titleEdit);

        if (imageScrollView != null) {
            ViewGroup.LayoutParams scrollParams = imageScrollView.getLayoutParams();

            if (imageScrollView.getMeasuredWidth() > ScreenMetrics.width - 120 * DanMuKuManager.density) {
                scrollParams.width = (int) (ScreenMetrics.width - 120 * DanMuKuManager.density);
            } else {
                scrollParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            imageScrollView.setLayoutParams(scrollParams);
        }

        if (focusedId == R.id.et_content || focusedId == R.id.et_title) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(context, focusedId == R.id.et_content ? contentEdit : titleEdit);
                }
            }, 1000);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        EventManager.getInstance().unregister(1004, this);
        EventManager.getInstance().unregister(1005, this);
        EventManager.getInstance().unregister(1006, this);
        // Undoes what onShow and bindViews set up. Once imageGrid is null, any later
        // refreshImageGrid call returns at once.
        ExpressionCache.clear();

        expressionView = null;
        imageGrid = null;
        tempImageFiles = null;
        placeholderDrawable = null;
        imageScrollView.getViewTreeObserver().removeOnPreDrawListener(scrollPreDrawListener);
        blankLayout.getViewTreeObserver().removeOnPreDrawListener(blankPreDrawListener);

        titleEdit.removeTextChangedListener(titleLimitWatcher);

        // Stops the flag toggling, so the pre-draw listeners stop resizing.
        timer.cancel();
        timer = null;
        System.gc();
    }


    @Override
    protected void onKeyboardHide() {
        // In portrait only the expression panel is closed. In landscape the base handling runs
        // first.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toggleExpressionOff();
        } else {
            super.onKeyboardHide();
            toggleExpressionOff();
        }
    }

    @Override
    protected void onKeyboardShow() {
        // Resets the panel toggle to the face icon and hides the panel, so the keyboard and the
        // panel are not shown together. In landscape the action bar is also hidden after the base
        // handling.
        motionButton.setImageResource(R.drawable.icon_input_face);
        expressContainer.setVisibility(View.GONE);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toggleExpressionOff();
        } else {
            super.onKeyboardShow();
            hideActionBar();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while loading is set, that is, while a post is being sent.
        if (loading) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_img:
            case R.id.btn_add_pic:
                onClickBlank();
                chooseButtonLayout.show();
                break;

            case R.id.btn_video:
                onClickBlank();

                EventParams.PlayParams videoParams = new EventParams.PlayParams();
                // Plays the edited post's video in view 1706. This click listener is attached only
                // in prefillEditPost, when the post has a video.
                videoParams.path = params.post.getVideo().getVideoInfo().getUrl();
                DanMuKuManager.showView(1706, videoParams);
                break;

            case R.id.btn_motion:
                toggleExpression();
                break;

            // Clicks on the blank area do nothing, so they do not reach the default branch that
            // closes the keyboard or panel.
            case R.id.ll_blank:
                break;

            default:
                onClickBlank();
                break;
        }
    }

    @SuppressLint("ResourceAsColor")
    private void toggleExpression() {
        if (expressContainer.getVisibility() == View.GONE) {
            Logger.debug("ForumPublishPostView", "onClickMotion: Motion GONE");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    expressContainer.setVisibility(View.VISIBLE);
                }
            }, 200);
            KeyboardUtils.hideKeyboard(context, focusedId == R.id.et_content ? contentEdit : titleEdit);
            motionButton.setImageResource(R.drawable.icon_input_keyboard);
        } else {
            Logger.debug("ForumPublishPostView", "onClickMotion: Motion Visible");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (focusedId == contentEdit.getId()) {
                        // 如果是弹起键盘操作，则获取焦点
                        KeyboardUtils.showKeyboard(context, contentEdit);
                    } else {
                        KeyboardUtils.showKeyboard(context, titleEdit);
                    }
                }
            }, 200);
            expressContainer.setVisibility(View.GONE);
            motionButton.setImageResource(R.drawable.icon_input_face);
        }
    }

    @Override
    public void onEvent(int event, Object... tag) {
        switch (event) {
            case 1004:
                addImages((List) tag[0]);
                break;

            case 1005:
                removeImage((Integer) tag[0]);
                break;

            case 1006:
                hideVideo();
                break;

            default:
                break;
        }
    }

    // Clearing hasVideo moves the strip cap back to 120 dp and leaves the video out of the next
    // editPost call.
    private void hideVideo() {
        hasVideo = false;
        videoButton.setVisibility(GONE);
        findViewById(R.id.btn_video_text).setVisibility(GONE);

        imageAdapter.notifyDataSetChanged();
        refreshImageGrid();
    }

    // Removes the image from the adapter and the map, then deletes the first copy of its tag from
    // the body. The form with a trailing newline is preferred if present. For example, with id 2,
    // "a\n<image2>\nb" becomes "a\nb". An unknown id changes nothing except the refresh.
    public void removeImage(int id) {
        Iterator iterator = imagePaths.entrySet().iterator();

        Logger.debug("ForumPublishPostView", "index : " + id);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (id == (Integer) entry.getKey()) {
                imageAdapter.removeId((Integer) entry.getKey());

                // Removing through the iterator is what allows the map to change during this loop.
                iterator.remove();

                String replaceTag = "<image" + entry.getKey() + ">" + "\n";
                String standardTag = "<image" + entry.getKey() + ">";

                if (!contentEdit.getText().toString().contains(replaceTag)) {
                    replaceTag = standardTag;
                }

                int removeStart = contentEdit.getText().toString().indexOf(replaceTag);

                if (removeStart != -1) {
                    contentEdit.getText().replace(removeStart, removeStart + replaceTag.length(), "");
                }
            }
        }

        imageAdapter.notifyDataSetChanged();
        refreshImageGrid();
    }

    // Gives each path a new id and replaces the current selection with that image's tag. Every tag
    // ends with a newline. Only the first tag gets a leading newline, and only when the caret is
    // not at the start or already after a line break. For example, with "hi", the caret at 2, one
    // path and a counter of 0, "\n<image1>\n" is inserted.
    private void addImages(List paths) {
        Logger.debug("ForumPublishPostView", "refreshImgGridView Size: " + paths.size());

        boolean afterNewLine = false;
        boolean beforeNewLine = true;

        int selectStartIndex = contentEdit.getSelectionStart();

        // At position 0 beforeNewLine stays true, so no blank line is added at the start of the
        // text.
        if (selectStartIndex > 0) {
            String selectTextBefore = contentEdit.getText().subSequence(Math.max(selectStartIndex - 1, 0), selectStartIndex).toString();
            beforeNewLine = selectTextBefore.equals("\n") || selectTextBefore.equals("\r");
        }

        for (Object t : paths) {
            String path = (String) t;
            imagePaths.put(++imageIdCounter, path);

            String tag = "<image" + imageIdCounter + ">" + "\n";

            if (!afterNewLine) {
                afterNewLine = true;
                tag = (beforeNewLine ? "" : "\n") + "<image" + imageIdCounter + ">" + "\n";
            }

            contentEdit.getText().replace(contentEdit.getSelectionStart(), contentEdit.getSelectionEnd(), tag);

            imageAdapter.add(imageIdCounter);
        }

        imageAdapter.notifyDataSetChanged();

        refreshImageGrid();
    }

    // Sizes the grid as one row, with width (item size + 20) times the count and one column per
    // image. For example, with a 60 px item size and 3 images, the grid is 240 px wide with 3
    // columns. The add button shown depends on whether any images remain. Setting the adapter
    // again forces every cell to be rebuilt.
    private void refreshImageGrid() {
        if (imageGrid == null) {
            return;
        }

        ViewGroup.LayoutParams params = imageGrid.getLayoutParams();

        params.width = (int) ((getResources().getDimension(R.dimen.view_publish_group_post_image_size) + 20) * imageAdapter.getCount());

        imageGrid.setLayoutParams(params);
        imageGrid.setNumColumns(imageAdapter.getCount());

        if (imageAdapter.getCount() == 0) {
            imgButton.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_img_text).setVisibility(View.VISIBLE);
            addPicButton.setVisibility(View.GONE);
            findViewById(R.id.btn_add_pic_text).setVisibility(View.GONE);
        } else {
            imgButton.setVisibility(View.GONE);
            findViewById(R.id.btn_img_text).setVisibility(View.GONE);
            addPicButton.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add_pic_text).setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams scrollParams = imageScrollView.getLayoutParams();
        // Resets the strip to WRAP_CONTENT so the pre-draw listener can measure it again and apply
        // the cap.
        scrollParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageScrollView.setLayoutParams(scrollParams);

        imageGrid.setAdapter(imageAdapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true while loading, which swallows the touch. Otherwise it returns false, so the
        // EditText still gets the touch and places the caret.
        final View view = v;
        boolean consumed = true;

        if (loading) {
            return consumed;
        }

        switch (view.getId()) {
            case R.id.et_content:
            case R.id.et_title:
                // When a field is lifted, the panel closes and the keyboard opens on the touched
                // field 200 ms later.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    expressContainer.setVisibility(View.GONE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardUtils.showKeyboard(context, view);
                        }
                    }, 200);
                }
                consumed = false;
                break;
            default:
                onClickBlank();
                consumed = false;
                break;
        }

        return consumed;
    }

    // Tracks which of the two fields has focus. The expression panel inserts into that field, and
    // every keyboard show and hide call uses focusedId.
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            if (hasFocus) {
                expressionView.setInputText((EditText) v);
                focusedId = v.getId();
            }
        }
    };

    private int focusedId = R.id.et_content;

    @Override
    protected void onTouchActionBar() {
        onClickBlank();
    }

    // Closes whichever input is open. Only the keyboard is hidden if the panel is gone; otherwise
    // only the panel is hidden. The icon update waits 200 ms so it sees the final visibility.
    @Override
    protected void onClickBlank() {
        // 如果FaceView 没显示，则收起键盘
        if (expressContainer.getVisibility() == View.GONE) {
            KeyboardUtils.hideKeyboard(context, focusedId == R.id.et_content ? contentEdit : titleEdit);
        } else {
            expressContainer.setVisibility(View.GONE);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateExpressIcon();
            }
        }, 200);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the back key is handled. An open panel is closed first; otherwise
        // the leave check runs, unless loading. Returning true stops the key going any further,
        // and all other keys go to the base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 当FaceView 显示时，先判断是否要隐藏。
            if (expressContainer.getVisibility() == View.VISIBLE) {
                onClickBlank();
            } else if (!loading) {
                onClickBack();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // Returns true when the text contains the "<imageN>" tag of any key. It returns false for a
    // null or empty map, or for empty text.
    private boolean containsImageTag(String text, Map map) {
        boolean found = false;

        if (map == null || map.size() == 0) {
            return false;
        }

        if (!TextUtils.isEmpty(text)) {
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String image_tag = "<image" + iterator.next() + ">";
                if (text.contains(image_tag)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    @Override
    protected void onClickRight() {
        if (loading) {
            return;
        }

        expressContainer.setVisibility(View.GONE);
        motionButton.setImageResource(R.drawable.icon_input_face);

        // The button stays disabled from submit until the handler receives a result, which blocks
        // a second submit.
        if (!rightActionButton.isEnabled()) {
            return;
        }

        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
            return;
        }

        String content = contentEdit.getText().toString().trim();

        // Counts length with StringUtils.getCharLength. The content check below relies on this
        // measure, not on String.length.
        int wordingLength = StringUtils.getCharLength(content);

        String formatTitle = TextFormatter.format(SpannableUtils.toSpannable(context, titleEdit.getText().toString().trim()), context);
        String formatContent = TextFormatter.format(SpannableUtils.toSpannable(context, content), context);

        boolean canPublish;
        // The title is checked after formatting, so a title that formats to blank is rejected.
        if (TextUtils.isEmpty(formatTitle.trim())) {
            canPublish = false;
            enqueueErrorToast(getResources().getString(R.string.publish_title_emptied));

        } else {
            boolean hasImage = containsImageTag(content, imagePaths);
            int twicePicLength = StringUtils.getTwicePicLength(content);
            int doublePicLength = StringUtils.getDoublePicLength(content);

            Logger.debug("onClickRightText", "wordingLength: " + wordingLength);
            Logger.debug("onClickRightText", "" + twicePicLength + "" + doublePicLength);

            // Without a video or an image tag, the body is rejected if it is under 30, or if its
            // length minus blanks equals four times the sum of the two StringUtils pic lengths.
            // For example, a length of 40, 0 blanks and a sum of 10 gives 40 == 40, so it is
            // rejected.
            if (!hasVideo && !hasImage && (wordingLength < 30 || wordingLength - StringUtils.getBlankLength(content) == (doublePicLength + twicePicLength) * 4)) {
                enqueueErrorToast(getResources().getString(R.string.publish_content_emptied));
                canPublish = false;
            } else {
                canPublish = true;
            }
        }

        if (canPublish) {
            String parsedContent = ContentFormatter.format(formatContent);

            rightActionButton.setEnabled(false);

            showLoading();

            // Drops any image whose tag no longer appears in the formatted content, such as one
            // whose tag the user erased by hand. Only images still referenced are uploaded.
            Iterator iterator = imagePaths.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();

                String doubleTag = "<image" + entry.getKey() + ">";

                if (!parsedContent.contains(doubleTag)) {
                    iterator.remove();
                    imageAdapter.removeId((Integer) entry.getKey());

                    imageAdapter.notifyDataSetChanged();
                    refreshImageGrid();
                }
            }

            publishTitle = formatTitle;
            publishContent = parsedContent;
            prepareSubmit();
        }
    }

    // When no board is known, fetches the forum for the game package and name, stores it in the
    // session and then uploads. In share mode, the forum is also followed when its follow state is
    // not 1. Fetch failures post 2002 or 2003 to the handler.
    private void prepareSubmit() {
        if (boardId <= 0) {
            ForumRequest.requestForum(DanMuKuService.gamePackage, DanMuKuService.gameName, new ResponseCallback() {
                @Override
                public void onNoNetwork() {
                    handler.sendEmptyMessage(2002);
                }

                @Override
                public void onSuccess(int status, Object obj) {
                    DanMuKuService.session.currentForum = (ForumProtos.Forum) obj;
                    boardId = DanMuKuService.session.currentForum.getId();
                    uploadPost();

                    if (shareMode && DanMuKuService.session.currentForum.getFollowState() != 1) {
                        followForum(boardId);
                    }
                }

                @Override
                public void onFailure(int status, Object obj) {
                    handler.sendEmptyMessage(2003);
                }
            });
        } else {
            uploadPost();

            if (shareMode && DanMuKuService.session.currentForum.getFollowState() != 1) {
                followForum(boardId);
            }
        }
    }

    // If following succeeds, the session forum is replaced by a copy with follow state 1. Failures
    // and lack of network are ignored.
    private void followForum(int boardId) {
        ForumRequest.followForums(new ResponseCallback() {
            @Override
            public void onNoNetwork() {

            }

            @Override
            public void onFailure(int status, Object o) {

            }

            @Override
            public void onSuccess(int status, Object o) {
                ForumProtos.Forum post = ForumProtos.Forum.newBuilder(DanMuKuService.session.currentForum).setFollowState(1).build();
                DanMuKuService.session.currentForum = post;
            }
        }, new int[]{boardId});
    }

    // Runs on a new thread because buildImageParts decodes and re-encodes every bitmap. Results
    // reach the UI only through handler.
    private void uploadPost() {
        new Thread() {
            @Override
            public void run() {
                final ProductApi.AvatarUpload[] parts = buildImageParts();

                // A null result means an image failed. The error is shown and the button is
                // restored on the handler's thread.
                if (parts == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            enqueueErrorToast(context.getResources().getString(R.string.publish_error_image));
                            rightActionButton.setEnabled(true);
                            hideLoading();
                        }
                    });
                    return;
                }

                // Editing sends the Modify type with the original post id. A new post sends type
                // New and id 0. The video is passed only when editing and it was kept.
                ForumApi.editPost(editing ? ForumProtos.EditType.XXBBSEditType_Modify : ForumProtos.EditType.XXBBSEditType_New, boardId, editing ? params.post.getPostId() : 0, publishTitle, publishContent, parts, editing && params.post.hasVideo() && hasVideo ? params.post.getVideo() : null, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object obj) {
                        for (File imageFile : tempImageFiles) {
                            FileUtil.delete(imageFile.getPath());
                        }

                        Message msg = handler.obtainMessage();

                        // A status of 0 or 1002 counts as success and passes the result object to
                        // message 2001.
                        if (statusCode == 0 || statusCode == 1002) {
                            msg.what = 2001;
                            msg.obj = obj;
                            handler.sendMessage(msg);
                        } else {
                            // Any other status is passed on as the message code itself, so server
                            // codes such as 1003, 1006 and 1018 reach their own cases. Codes the
                            // handler does not know fall to its default case.
                            handler.sendEmptyMessage(statusCode);
                        }
                    }

                    @Override
                    public void onNoNetwork() {
                        for (File imageFile : tempImageFiles) {
                            FileUtil.delete(imageFile.getPath());
                        }

                        Logger.debug("ForumPublishPostView", "onNetException");
                        handler.sendEmptyMessage(2002);
                    }

                    @Override
                    public void onFailure(int statusCode, Object obj) {
                        for (File imageFile : tempImageFiles) {
                            FileUtil.delete(imageFile.getPath());
                        }

                        // A failure with status 1002 becomes BAN, which shows the ban dialog. Any
                        // other failure becomes FAILURE.
                        if (statusCode == 1002) {
                            handler.sendEmptyMessage(2004);
                        } else {
                            handler.sendEmptyMessage(2003);
                        }

                        Logger.debug("ForumPublishPostView", "onFailure");
                    }
                }, editing ? params.post : null);
            }
        }.start();
    }

    // Works through the map in insertion order. Each image is decoded, watermarked if needed,
    // saved as tmpN.jpg in the external cache and wrapped with its id and size. For example, {2:
    // a, 5: b} gives tmp0.jpg for id 2 and tmp1.jpg for id 5. Any exception returns null.
    private ProductApi.AvatarUpload[] buildImageParts() {
        ProductApi.AvatarUpload[] parts = new ProductApi.AvatarUpload[imagePaths.size()];

        tempImageFiles = new File[imagePaths.size()];

        int num = 0;
        for (Object o : imagePaths.entrySet()) {
            Map.Entry entry = (Map.Entry) o;

            tempImageFiles[num] = new File(context.getExternalCacheDir(), "tmp" + num + ".jpg");
            Logger.debug("ForumPublishPostView", tempImageFiles[num].getPath());

            Bitmap bitmap;
            try {
                bitmap = BitmapUtils.getInstance().decodeFile(context, new File((String) entry.getValue()));
                // Only the shared screenshot gets the app-name watermark. Other images are saved
                // as decoded.
                if (shareMode && ((String) entry.getValue()).equals(shareImagePath)) {
                    bitmap = WatermarkHelper.addWatermark(context, bitmap, getStringRes(R.string.app_name));
                }
                FileUtil.saveBitmap(bitmap, tempImageFiles[num]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                parts[num] = PostImageFactory.create((Integer) entry.getKey(), tempImageFiles[num], bitmap.getWidth(), bitmap.getHeight());
                // The bitmap is recycled once its size has been read, in both the success path and
                // the error path.
                bitmap.recycle();
                num++;
            } catch (Exception e) {
                e.printStackTrace();
                bitmap.recycle();
                return null;
            }
        }

        return parts;
    }

    // Shows the face icon when the panel is hidden and the keyboard icon when it is visible.
    private void updateExpressIcon() {
        if (expressContainer.getVisibility() == View.GONE) {
            motionButton.setImageResource(R.drawable.icon_input_face);
        } else {
            motionButton.setImageResource(R.drawable.icon_input_keyboard);
        }
    }

    @Override
    protected void onClickBack() {
        if (loading) {
            return;
        }

        // Asks for confirmation before leaving if either field has any non-blank text. The first
        // listener does nothing, and the second one goes back.
        if (!contentEdit.getText().toString().trim().equals("") || !titleEdit.getText().toString().trim().equals("")) {
            DanMuKuManager.showDialog("", getStringRes(R.string.give_up_publish_post_tip), getStringRes(R.string.no), getStringRes(R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DanMuKuManager.goBack();
                }
            }, false, false, false, false);
        } else {
            DanMuKuManager.goBack();
        }
    }

    @Override
    public void initWindowParams() {
        super.initWindowParams();
        windowFlag = true;
    }


    // Message codes used by the upload flow. Raw server statuses such as 1002, 1003, 1006 and 1018
    // are handled alongside these.
    private static final int UNKNOWN_ERROR = 1999, FAILURE = 2003, NO_NET = 2002, SUCCESS = 2001, BAN = 2004;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            rightActionButton.setEnabled(true);

            switch (msg.what) {
                case 1002:
                case SUCCESS:
                    // After an edit, event 1016 carries the result and the view goes back two
                    // steps. A new post sends 1017 and goes back one step. A share goes back to
                    // view 1000 instead. Every success then sends the toast event 1014.
                    if (editing) {
                        EventManager.getInstance().sendEvent(1016, msg.obj);
                        DanMuKuManager.goBack();
                        DanMuKuManager.goBack();
                    } else {
                        if (shareMode) {
                            DanMuKuManager.backTo(1000);
                        } else {
                            EventManager.getInstance().sendEvent(1017, msg.obj);
                            DanMuKuManager.goBack();
                        }
                    }

                    if (shareMode) {
                        EventManager.getInstance().sendEvent(1014, getStringRes(R.string.screen_shot_share_suc));
                    } else {
                        EventManager.getInstance().sendEvent(1014, getStringRes(R.string.publish_post_suc));
                    }
                    break;

                case 1003:
                    enqueueErrorToast(context.getResources().getString(R.string.publish_error_post_deleted));
                    break;
                case 1006:
                    enqueueErrorToast(getStringRes(R.string.float_publish_same_error));
                    break;
                case FAILURE:
                    if (shareMode) {
                        enqueueErrorToast(getStringRes(R.string.screen_shot_share_failed));
                    } else {
                        enqueueErrorToast(getStringRes(R.string.publish_post_failed));
                    }
                    break;
                case NO_NET:
                    enqueueErrorToast(getStringRes(R.string.float_no_net));
                    break;

                case BAN:
                    DanMuKuManager.showBanDialog();
                    break;

                case 1018:
                    enqueueErrorToastRes(R.string.forum_ban_notice);
                    break;

                case UNKNOWN_ERROR:

                    // The message code is added to the text shown.
                    enqueueErrorToast("unknow error : " + msg.what);
                    break;
                default:
                    enqueueErrorToastRes(R.string.common_unknown_error_notice);
                    break;
            }
        }
    };

    // getCount reads imagePaths.size(), but getView reads imageIds.get(position). Both collections
    // must therefore change together, as addImages and removeImage do.
    class PostImageAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private int repeatCount = 0;

        public PostImageAdapter(List ids, Context context) {
            // Assigns the outer view's imageIds field, not a field of the adapter.
            imageIds = ids;
            this.inflater = LayoutInflater.from(context);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Counts back-to-back calls for position 0. When a recycled view comes in on the
            // second or a later such call, it is returned without rebinding. For example, the
            // calls 0, 0, 0 give counts 1, 2, 3, and only the first one binds. Any other position
            // resets the count.
            if (position == 0) {
                repeatCount++;
            } else {
                repeatCount = 0;
            }

            if (repeatCount <= 1 || view == null) {
                ViewHolder holder;

                if (view == null) {
                    holder = new ViewHolder();

                    view = inflater.inflate(R.layout.item_gridview_publish_group_post, null);
                    holder.imageView = (ImageView) view.findViewById(R.id.iv_image);
                    holder.clickView = (ImageView) view.findViewById(R.id.iv_click);
                    holder.idView = (TextView) view.findViewById(R.id.tv_image_id);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.idView.setVisibility(VISIBLE);

                String path = (String) imagePaths.get(imageIds.get(position));
                holder.idView.setText(imageIds.get(position) + "");

                // Sets the placeholder first so a recycled cell does not show an old image while
                // the new one loads. A failed load falls back to the logo.
                holder.imageView.setImageDrawable(placeholderDrawable);
                imageLoader.loadImage(path, holder.imageView, new ImageLoader.ImageCallback() {
                    @Override
                    public void onLoaded(Drawable drawable, ImageView imageView, String url) {
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                        } else {
                            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_logo));
                        }
                    }
                });

                Logger.debug("ForumPublishPostView", "getView" + position);

                // Opens image browser view 1204 with every path and id in map order, starting at
                // this cell's position. The click is ignored while loading.
                holder.clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!loading) {
                            onClickBlank();

                            ImageBrowseParams imageParams = new ImageBrowseParams();

                            List browsePaths = new ArrayList();
                            List browseIds = new ArrayList();

                            Iterator iterator = imagePaths.entrySet().iterator();

                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                browsePaths.add(entry.getValue());
                                browseIds.add(entry.getKey());
                            }

                            imageParams.paths = browsePaths;
                            imageParams.ids = browseIds;
                            imageParams.position = position;
                            DanMuKuManager.showView(1204, imageParams);
                        }
                    }
                });
            }

            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        public void add(Integer id) {
            imageIds.add(id);
        }

        public void removeId(Integer id) {
            // Passing an Integer calls List.remove(Object), which removes by value and not by
            // index. For example, with [3, 5], removeId(5) leaves [3].
            imageIds.remove(id);
        }

        class ViewHolder {
            public ImageView imageView, clickView;
            public TextView idView;
        }
    }

}
