/*
 * Renders ChatMsgEntity chat messages as list rows: incoming ones in a left layout, outgoing ones
 * in a right layout. A switch on content type (0 text, 1 image, 2 voice, 3 video, 6 article, 7
 * info card, anything else an upgrade notice) decides which views and which upload, download,
 * resend or unread indicators show. getView caches child views in a ViewHolder tag and rebuilds
 * every listener on each bind, and many listeners cast the context to ChatMainActivity. Voice
 * playback shares one MediaPlayer, animated by a self-reposting 300 ms Runnable, and
 * startPlayingVoice runs before playMusic. Video rows keep one MediaPlayer per position, made by
 * initPlayer directly or after DownVideoTask downloads the file.
 */
package net.pelvonia.android.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgArticle;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.chat.ChatMsgInfo;
import net.pelvonia.android.chat.smallvideo.TasksCompletedView;
import net.pelvonia.android.controls.GifView;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.tts.TtsUtils;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.android.work.announce.AnnounceDetails;
import net.pelvonia.oa.R;

@SuppressWarnings("deprecation")
public class ChatMsgViewAdapter extends BaseAdapter {

    private static final String TAG = "ChatMsgViewAdapter";

    /**
     * Row view-type ids returned by getItemViewType: 0 for messages whose getMsgType() is true
     * (incoming, left layout) and 1 for the rest. The values also serve as recycle-pool indexes,
     * so they must stay below the count of 2 returned by getViewTypeCount.
     */
    public static interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    /**
     * Backing list of messages, stored by reference in the constructor rather than copied, so
     * changes the owner makes appear once the list view is refreshed. getView, the listeners and
     * initPlayer all index it by position, so a position only means something for the list as it
     * stood when the row was bound.
     */
    private List<ChatMsgEntity> coll;

    /**
     * Image URLs passed as an array to ToolHelper.viewLargeImageList when an image bubble is
     * tapped. The entity's imageIndex is passed as the start index, so it must point into this
     * list.
     */
    private List<String> lstImgUrls;
    private LayoutInflater mInflater;

    private Context ctx;

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the adapter,
     * and mPollTask runs on that thread. Building the adapter on the UI thread keeps the icon
     * changes on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Each run advances the voice icon one frame and reposts itself 300 ms later. It keeps running
     * until removeCallbacks is called, which startPlayingVoice does when it interrupts a playing
     * voice and playMusic's completion listener does when a voice ends.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            updateVoicePlayingVolume();
            mHandler.postDelayed(mPollTask, 300);
        }
    };
    /**
     * Frame index for the voice animation. updateVoicePlayingVolume steps it 0, 1, 2, 3, then back
     * to 0. It is reset to 0 whenever a voice is interrupted or finishes, so the next voice starts
     * at the first frame.
     */
    private int currentPlayingVoiceCount = 0;
    private ChatMsgEntity playingVoiceEntity;//正在播放语音的实体
    private ViewHolder currentPlayingVoiceViewHolder;//正在播放语音的ViewHolder，用于标识语音图标
    /**
     * Entity and row of the voice started most recently. When a new voice interrupts it,
     * startPlayingVoice reads the entity's direction to choose which static icon, left or right,
     * to put back on that row. playMusic's completion clears the entity but leaves the row.
     */
    private ChatMsgEntity previousPlayingVoiceEntity;
    private ViewHolder previousPlayingVoiceViewHolder;

    /**
     * Screen metrics read once in the constructor. The video branch of getView uses density to
     * convert cover sizes and widthPixels to cap the preview at 60% of the screen width.
     */
    DisplayMetrics dm;

    /**
     * Player shared by all voice messages. It is null until the first playMusic call and is set
     * back to null after a voice completes, so callers of getCurrentPlayMediaPlayer must handle
     * null.
     */
    private MediaPlayer mMediaPlayer;

    public MediaPlayer getCurrentPlayMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Besides storing the two list references, this creates the per-position video player map and
     * fills dm from the default display. The video sizing in getView reads both without checking
     * them.
     */
    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll, List<String> lstImgUrls) {
        ctx = context;
        this.coll = coll;
        this.lstImgUrls = lstImgUrls;
        mInflater = LayoutInflater.from(context);
        mediaPlayers = new HashMap<Integer, MediaPlayer>();

        dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
    }

    public int getCount() {
        return coll.size();
    }

    public ChatMsgEntity getItem(int position) {
        return coll.get(position);
    }

    /**
     * Ids are plain positions, so an item's id changes when messages are inserted before it.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types give the list view separate recycling pools for left and right layouts.
     * getView relies on this when it reuses a convertView's holder without re-inflating it or
     * checking its isComMsg.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMsgEntity entity = coll.get(position);
        if (entity.getMsgType()) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }

    }

    public void hideReddotat(int position) {
    }


    /**
     * Binds one message to a row in a fixed order. It obtains or builds the holder, resets the
     * article and info containers, loads the avatar, sets the send time and name, and runs the
     * content-type switch. It then attaches all listeners and sets the text-to-speech animation
     * state. Listeners are rebuilt on every bind so that they capture this bind's entity and
     * position, not those of the message the recycled row showed before.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final ChatMsgEntity entity = coll.get(position);
        final boolean isComMsg = entity.getMsgType();
        // Only views that exist in the inflated side's layout are looked up. Incoming rows get the
        // red dot, download GIF, progress view and size label. Outgoing rows get the upload GIFs,
        // resend buttons and percent text. The other side's holder fields stay null, so later code
        // touches each group only under the matching isComMsg branch.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Position is recorded on the entity in both branches, so it always names the row the
            // entity was last bound to.
            entity.setListViewPosition(position);
            if (isComMsg)
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, parent, false);
            else
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, parent, false);

            if (isComMsg) {
                viewHolder.ivRedDot = (ImageView) convertView.findViewById(R.id.iv_reddot);
                viewHolder.gvDownloading = (GifView) convertView.findViewById(R.id.downloading_gif);
                viewHolder.tasksCompletedView = (TasksCompletedView) convertView.findViewById(R.id.tasks_view);
                viewHolder.tvVideoSize = (TextView) convertView.findViewById(R.id.tv_videosize);
            } else {
                viewHolder.gvUploadingAudio = (GifView) convertView.findViewById(R.id.uploadingaudio_gif);
                viewHolder.llUploadingImg = (LinearLayout) convertView.findViewById(R.id.ll_uploadingimg);
                viewHolder.ivResendimg = (ImageButton) convertView.findViewById(R.id.iv_resendimg);
                viewHolder.ivResendAudio = (ImageButton) convertView.findViewById(R.id.iv_resendaudio);
                viewHolder.gvUploadingImg = (GifView) convertView.findViewById(R.id.uploadingimg_gif);
                viewHolder.tvUploadingImgPercent = (TextView) convertView.findViewById(R.id.tv_uploadingimg_percent);
            }
            viewHolder.ivUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            viewHolder.llSendTime = (LinearLayout) convertView.findViewById(R.id.ll_sendtime);
            viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.tvUserLanguage = (TextView) convertView.findViewById(R.id.tv_language);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            // Text bubbles are capped at 60% of ToolHelper.getFormWidth; a form width of 1080
            // gives a maximum of 648.
            viewHolder.tvContent.setMaxWidth((int) (ToolHelper.getFormWidth(ctx) * 0.6));
            viewHolder.ivImgContent = (ImageView) convertView.findViewById(R.id.iv_imgcontent);
            viewHolder.gvGifContent = (GifView) convertView.findViewById(R.id.gv_gifcontent);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.isComMsg = isComMsg;
            viewHolder.svVideoContent = (SurfaceView) convertView.findViewById(R.id.sv_videocontent);
            viewHolder.rlSurface = (RelativeLayout) convertView.findViewById(R.id.rl_surface);
            viewHolder.ivSurface = (ImageView) convertView.findViewById(R.id.iv_surface);
            viewHolder.ivVideoBackground = (ImageView) convertView.findViewById(R.id.iv_videobg);
            viewHolder.ivVideoCover = (ImageView) convertView.findViewById(R.id.iv_videocover);

            viewHolder.articleContent = (LinearLayout) convertView.findViewById(R.id.ll_article);
            viewHolder.infoContent = (LinearLayout) convertView.findViewById(R.id.ll_info);
            viewHolder.rlContentBody = (RelativeLayout) convertView.findViewById(R.id.rl_body);

            // Storing the holder as the tag lets recycled rows skip all the findViewById lookups
            // above.
            convertView.setTag(viewHolder);
        } else {
            entity.setListViewPosition(position);
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only the article (6) and info (7) cases make these containers visible again. Hiding both
        // on every bind keeps a recycled row from showing the previous message's card.
        viewHolder.articleContent.setVisibility(View.GONE);
        viewHolder.infoContent.setVisibility(View.GONE);
        //如果头像不存在，则根据该脚构造函数中的情况，直接出现默认头像 或者  下载头像中或下载失败图片
        String headCacheUrl = entity.getHeadCacheUrl();
        String headFileName = entity.getUserId() + ctx.getResources().getString(R.string.user_head_extension);
        // The cached avatar file is named userId plus the user_head_extension string and sits
        // inside getHeadCacheUrl. When it is missing, the head download state decides: 1 still
        // tries to decode getLocaHeadFile, and anything else shows the default head. When it
        // exists, the same decode is tried. Any exception while decoding or scaling to 100 by 100
        // falls back to the default image.
        if (!new File(headCacheUrl, headFileName).exists()) {

            // 头像下载状态：1 已下载，其他显示默认头像
            switch (entity.getHeadDownloadState()) {
                case 1: {

                    try {
                        // Clearing the bitmap first drops the recycled row's previous avatar
                        // before the new one is set.
                        viewHolder.ivUserHead.setImageBitmap(null);
                        viewHolder.ivUserHead.setImageBitmap(ToolHelper.zoomImg(BitmapFactory.decodeFile(entity.getLocaHeadFile()), 100, 100));
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Setting resource 0 before the default head makes the image view reload
                        // even if it already held that drawable.
                        viewHolder.ivUserHead.setImageResource(0);
                        viewHolder.ivUserHead.setImageResource(R.drawable.defaulthead);

                    }
                    break;
                }
                default: {
                    viewHolder.ivUserHead.setImageResource(0);
                    viewHolder.ivUserHead.setImageResource(R.drawable.defaulthead);
                    break;
                }

            }


        } else {
            try {

                viewHolder.ivUserHead.setImageBitmap(null);
                viewHolder.ivUserHead.setImageBitmap(ToolHelper.zoomImg(BitmapFactory.decodeFile(entity.getLocaHeadFile()), 100, 100));

            } catch (Exception e) {
                e.printStackTrace();
                viewHolder.ivUserHead.setImageResource(0);
                viewHolder.ivUserHead.setImageResource(R.drawable.defaulthead);

            }
        }

        // The send-time strip is made visible first because a recycled row may have hidden it. It
        // is hidden again when the date is the empty string, and getDate must not return null.
        viewHolder.llSendTime.setVisibility(View.VISIBLE);
        if (!entity.getDate().equals("")) {
            viewHolder.tvSendTime.setText(entity.getDate());
        } else {
            viewHolder.llSendTime.setVisibility(View.GONE);
        }


        viewHolder.tvUserName.setText(entity.getName());
        try {
            //检查是否是语言测试消息
            if (entity.getName().contains("\n")) {
                viewHolder.tvUserName.setText(entity.getName().substring(0, entity.getName().indexOf("\n")));
                viewHolder.tvUserLanguage.setVisibility(View.VISIBLE);
                viewHolder.tvUserLanguage.setText(entity.getName().substring(entity.getName().indexOf("\n") + 1));
            } else {
                viewHolder.tvUserLanguage.setText("");
                viewHolder.tvUserLanguage.setVisibility(View.GONE);

            }

        } catch (Exception e) {
        }

        // Layout for the name label: below the avatar and pinned to the outer edge on the
        // message's side. It is applied after the content switch.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.iv_userhead);
        if (isComMsg) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.rl_body);

        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.rl_body);

        }


        // 上传状态：0 上传中，1 上传成功，其他为上传失败；下载状态：0 下载中，1 已下载，其他为下载失败
        String type = Integer.toString(entity.getMsgContentType());
        switch (type) {
            case "0":

                // Text content hides every media view that a recycled row may have shown.
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.ivImgContent.setVisibility(View.GONE);
                viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);

                // Raw newlines become <br> tags first because Html.fromHtml collapses plain line
                // breaks.
                viewHolder.tvContent.setText(Html.fromHtml(entity.getText().replaceAll("\n", "<br>")));
                // Clears the speaker icon that the voice case sets on the same text view.
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                viewHolder.tvTime.setText("");
                if (isComMsg) {
                    viewHolder.ivRedDot.setVisibility(View.GONE);
                    viewHolder.gvDownloading.setVisibility(View.GONE);
                } else {
                    viewHolder.ivResendAudio.setVisibility(View.GONE);
                    viewHolder.ivResendimg.setVisibility(View.GONE);
                    viewHolder.llUploadingImg.setVisibility(View.GONE);
                    // For outgoing messages, upload state 0 shows the spinner GIF and 1 hides it.
                    // Any other value counts as a failure and shows the audio resend button, whose
                    // listener acts only on state 2. The visibility check restarts the GIF only
                    // when it was not already showing, so repeated rebinds during one upload leave
                    // it running.
                    switch (entity.getResourceUploadState()) {
                        case 0: {
                            if (viewHolder.gvUploadingAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.gvUploadingAudio.setVisibility(View.VISIBLE);
                                viewHolder.gvUploadingAudio.setMovie(null);
                                viewHolder.gvUploadingAudio.setMovieResource(R.drawable.loading3);
                            }
                            break;
                        }
                        case 1: {
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            break;
                        }
                        default: {
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            if (viewHolder.ivResendAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.ivResendAudio.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                }
                break;
            // Image content. A ".gif" extension, compared case-insensitively, shows the GIF view.
            // ivImgContent is made visible here, but showGifView hides it again when the GIF path
            // is taken.
            case "1":
                viewHolder.tvContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);
                if (entity.getImgExtension().toLowerCase().equals(".gif"))
                    viewHolder.gvGifContent.setVisibility(View.VISIBLE);
                else
                    viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.ivImgContent.setVisibility(View.VISIBLE);

                viewHolder.tvTime.setText("");

                if (isComMsg) {


                    viewHolder.ivRedDot.setVisibility(View.GONE);
                    viewHolder.gvDownloading.setVisibility(View.GONE);

                    // For incoming images, download state 0 clears the image and shows the loading
                    // GIF, 1 draws the downloaded file, and any other value shows the downloadfail
                    // drawable with rounded corners. The loading GIF was hidden just above, so the
                    // visibility check in state 0 always passes and the GIF restarts on each bind.
                    switch (entity.getResourceDownloadState()) {
                        case 0: {
                            viewHolder.ivImgContent.setImageBitmap(null);
                            if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                viewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                viewHolder.gvDownloading.setMovie(null);
                                viewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                            }

                            break;
                        }
                        case 1: {
                            viewHolder.gvDownloading.setVisibility(View.GONE);

                            try {
                                // A null getTime means getLocalImgFile is a file path, drawn
                                // either as GIF bytes or as a scaled bitmap. A non-null getTime
                                // means it is an asset name, read through getAssetsFileByteArray
                                // and always shown with showGifView. An IOException while reading
                                // only prints the trace and leaves the view as it is.
                                if (entity.getTime() == null) {


                                    if (entity.getImgExtension().toLowerCase().equals(".gif")) {
                                        showGifView(viewHolder, ToolHelper.getFileByteArray(entity.getLocalImgFile()), RelativeLayout.RIGHT_OF);
                                    } else {
                                        // The maximum display size comes from the
                                        // chat_img_dis_maxwidth and chat_img_dis_maxheight
                                        // strings, parsed as integer dp values and converted to
                                        // pixels. The scaled bitmap then goes through
                                        // handleDisplayImg for rounded corners.
                                        int displayImgWidth = ToolHelper.dp2px(ctx,Integer.parseInt(ctx.getResources().getString(R.string.chat_img_dis_maxwidth)));
                                        int displayImgHeight = ToolHelper.dp2px( ctx,Integer.parseInt(ctx.getResources().getString(R.string.chat_img_dis_maxheight)));
                                        viewHolder.ivImgContent.setImageBitmap(null);
                                        viewHolder.ivImgContent.setImageBitmap(handleDisplayImg(ToolHelper.getScaledBitmap(entity.getLocalImgFile(),
                                                displayImgWidth,
                                                displayImgHeight,
                                                ctx)));

                                    }

                                } else {

                                    showGifView(viewHolder, ToolHelper.getAssetsFileByteArray(entity.getLocalImgFile(), ctx), RelativeLayout.RIGHT_OF);

                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        default: {
                            viewHolder.gvDownloading.setVisibility(View.GONE);
                            viewHolder.gvGifContent.setVisibility(View.GONE);
                            viewHolder.ivImgContent.setImageBitmap(null);
                            viewHolder.ivImgContent.setImageBitmap(handleDisplayImg(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.downloadfail)));
                            break;
                        }
                    }

                } else {
                    // Outgoing images hide the audio-only indicators that a recycled outgoing row
                    // may still show.
                    viewHolder.ivResendimg.setVisibility(View.GONE);
                    viewHolder.ivResendAudio.setVisibility(View.GONE);
                    viewHolder.gvUploadingAudio.setVisibility(View.GONE);


                    // Upload state 0 shows the overlay and loads the preview only when the overlay
                    // was not yet visible. Later rebinds during the same upload only refresh the
                    // percent text.
                    switch (entity.getResourceUploadState()) {
                        case 0: {
                            if (viewHolder.llUploadingImg.getVisibility() != View.VISIBLE) {
                                viewHolder.llUploadingImg.setVisibility(View.VISIBLE);
                                viewHolder.gvUploadingImg.setMovie(null);
                                viewHolder.gvUploadingImg.setMovieResource(R.drawable.loading3);
                                try {
                                    if (entity.getTime() == null) {
                                        if (entity.getImgExtension().toLowerCase().equals(".gif")) {
                                            showGifView(viewHolder, ToolHelper.getFileByteArray(entity.getLocalImgFile()), RelativeLayout.LEFT_OF);
                                        } else {
                                            int displayImgWidth = ToolHelper.dp2px(
                                                    ctx,
                                                    Integer.parseInt(ctx
                                                            .getResources()
                                                            .getString(
                                                                    R.string.chat_img_dis_maxwidth)));
                                            int displayImgHeight = ToolHelper.dp2px(
                                                    ctx,
                                                    Integer.parseInt(ctx
                                                            .getResources()
                                                            .getString(
                                                                    R.string.chat_img_dis_maxheight)));
                                            viewHolder.ivImgContent.setImageBitmap(null);
                                            viewHolder.ivImgContent.setImageBitmap(handleDisplayImg(ToolHelper
                                                    .getScaledBitmap(entity.getLocalImgFile(),
                                                            displayImgWidth,
                                                            displayImgHeight,
                                                            ctx)));

                                        }

                                    } else {
                                        showGifView(viewHolder, ToolHelper.getAssetsFileByteArray(entity.getLocalImgFile(), ctx), RelativeLayout.LEFT_OF);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The percent text is refreshed on every bind while uploading, whether
                            // or not the overlay was already showing.
                            viewHolder.tvUploadingImgPercent.setText(entity.getUploadedImgPercent());

                            break;
                        }
                        // When the upload is done, the overlay is dropped and the image is drawn
                        // with the same file-or-asset rules as in the pending case.
                        case 1: {
                            viewHolder.llUploadingImg.setVisibility(View.GONE);

                            try {
                                if (entity.getTime() == null) {

                                    if (entity.getImgExtension().toLowerCase().equals(".gif")) {
                                        showGifView(viewHolder, ToolHelper.getFileByteArray(entity.getLocalImgFile()), RelativeLayout.LEFT_OF);
                                    } else {
                                        int displayImgWidth = ToolHelper.dp2px(
                                                ctx,
                                                Integer.parseInt(ctx
                                                        .getResources()
                                                        .getString(
                                                                R.string.chat_img_dis_maxwidth)));
                                        int displayImgHeight = ToolHelper.dp2px(
                                                ctx,
                                                Integer.parseInt(ctx
                                                        .getResources()
                                                        .getString(
                                                                R.string.chat_img_dis_maxheight)));
                                        viewHolder.ivImgContent.setImageBitmap(null);
                                        viewHolder.ivImgContent.setImageBitmap(handleDisplayImg(ToolHelper
                                                .getScaledBitmap(entity.getLocalImgFile(),
                                                        displayImgWidth,
                                                        displayImgHeight,
                                                        ctx)));

                                    }

                                } else {

                                    showGifView(viewHolder, ToolHelper.getAssetsFileByteArray(entity.getLocalImgFile(), ctx), RelativeLayout.LEFT_OF);

                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Any state other than 0 or 1 means the upload failed. The preview is
                        // still drawn so the user can see which image failed, and the GIF paths
                        // hide ivImgContent explicitly. The resend button is then shown, and its
                        // listener reacts only when the state is 2.
                        default: {
                            try {
                                if (entity.getTime() == null) {

                                    if (entity.getImgExtension().toLowerCase().equals(".gif")) {
                                        viewHolder.ivImgContent.setVisibility(View.GONE);
                                        showGifView(viewHolder, ToolHelper.getFileByteArray(entity.getLocalImgFile()), RelativeLayout.LEFT_OF);
                                    } else {
                                        int displayImgWidth = ToolHelper.dp2px(
                                                ctx,
                                                Integer.parseInt(ctx
                                                        .getResources()
                                                        .getString(
                                                                R.string.chat_img_dis_maxwidth)));
                                        int displayImgHeight = ToolHelper.dp2px(
                                                ctx,
                                                Integer.parseInt(ctx
                                                        .getResources()
                                                        .getString(
                                                                R.string.chat_img_dis_maxheight)));
                                        viewHolder.ivImgContent.setImageBitmap(null);
                                        viewHolder.ivImgContent.setImageBitmap(handleDisplayImg(ToolHelper
                                                .getScaledBitmap(entity.getLocalImgFile(),
                                                        displayImgWidth,
                                                        displayImgHeight,
                                                        ctx)));

                                    }

                                } else {
                                    viewHolder.ivImgContent.setVisibility(View.GONE);
                                    showGifView(viewHolder, ToolHelper.getAssetsFileByteArray(entity.getLocalImgFile(), ctx), RelativeLayout.LEFT_OF);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The overlay is hidden after the preview loads, so only the resend
                            // button marks the failure.
                            viewHolder.llUploadingImg.setVisibility(View.GONE);

                            if (viewHolder.ivResendimg.getVisibility() != View.VISIBLE) {
                                viewHolder.ivResendimg.setVisibility(View.VISIBLE);
                            }
                            break;


                        }
                    }

                }
                break;
            // Voice content. The bubble text is a run of spaces whose count grows with the voice
            // length, so longer voices get wider bubbles. The speaker icon is drawn as a compound
            // drawable.
            case "2":
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.ivImgContent.setVisibility(View.GONE);
                viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);


                Log.v(TAG, String.valueOf(ToolHelper.getFormWidth(ctx)));
                // getTime holds the voice length with quote marks and must not be null here;
                // single quotes are shown as double quotes.
                viewHolder.tvTime.setText(entity.getTime().replace("'", "\""));
                // The usable width is the form width less 100. The string form of
                // ToolHelper.divRoundUp of that width by chat_max_voice_time is cut to its first
                // two characters when it is four characters long, and otherwise to its first one.
                // The result is parsed as maxVoiceTime.
                int i = ToolHelper.getFormWidth(ctx) - 100;
                int maxVoiceTime = Integer.parseInt(String.valueOf(ToolHelper.divRoundUp(String.valueOf(i), ctx.getResources().getString(R.string.chat_max_voice_time), 0)).length() == 4 ?
                        String.valueOf(ToolHelper.divRoundUp(String.valueOf(i), ctx.getResources().getString(R.string.chat_max_voice_time), 0)).substring(0, 2)
                        : String.valueOf(ToolHelper.divRoundUp(String.valueOf(i), ctx.getResources().getString(R.string.chat_max_voice_time), 0)).substring(0, 1)
                );
                StringBuilder content = new StringBuilder();
                // Quote marks are stripped before parsing. Decimal lengths are rounded with
                // Math.rint, which rounds halves to the even neighbour, so "3.6" gives 4 and "2.5"
                // gives 2.
                String strTime = entity.getTime().replace("\"", "").replace("'", "");
                int voicecount;
                if (strTime.contains("."))
                    voicecount = (int) Math.rint(Double.parseDouble(strTime));
                else
                    voicecount = Integer.parseInt(strTime);
                // Wide layouts use a pad of 1 to 4 spaces per second, chosen by the first digit of
                // divRoundUp(maxVoiceTime, 10). With a two-space pad, a 10-second voice gets 20
                // spaces. Incoming voices on forms 720 wide or narrower stop at 56 repetitions.
                if (maxVoiceTime >= 10) {
                    //加空格，表现长度
                    int temp = Integer.parseInt(String.valueOf(ToolHelper.divRoundUp(String.valueOf(maxVoiceTime), "10", 0)).substring(0, 1));
                    String space = "";
                    switch (temp) {
                        case 1:
                            space = " ";
                            break;
                        case 2:
                            space = "  ";
                            break;
                        case 3:
                            space = "   ";
                            break;
                        default:
                            space = "    ";
                            break;
                    }
                    if (isComMsg) {
                        if (ToolHelper.getFormWidth(ctx) <= 720) {
                            if (voicecount >= 56) {
                                voicecount = 56;
                            }
                        }
                    }
                    for (int j = 0; j < voicecount; j++) {
                        content.append(space);
                    }
                } else {
                    // Narrow layouts append two spaces per unit of divRoundUp(voicecount, 2),
                    // truncated the same way as maxVoiceTime.
                    int temp = Integer.parseInt(String.valueOf(ToolHelper.divRoundUp(String.valueOf(voicecount), "2", 0)).length() == 4 ?
                            String.valueOf(ToolHelper.divRoundUp(String.valueOf(voicecount), "2", 0)).substring(0, 2)
                            : String.valueOf(ToolHelper.divRoundUp(String.valueOf(voicecount), "2", 0)).substring(0, 1));
                    for (int j = 0; j < temp; j++) {
                        content.append("  ");
                    }
                }
                viewHolder.tvContent.setText(content.toString());


                // Incoming voices show the red dot until getIsVoicePlayed() becomes true, which
                // the click handler sets on first playback. Download state 0 shows the loading GIF
                // (always restarted, since it was just hidden), 1 adds the left speaker icon, and
                // other states show neither. Tapping in state 2 retries the download.
                if (isComMsg) {

                    if (entity.getIsVoicePlayed() == false) {

                        viewHolder.ivRedDot.setVisibility(View.VISIBLE);

                    } else {
                        viewHolder.ivRedDot.setVisibility(View.GONE);
                    }
                    viewHolder.gvDownloading.setVisibility(View.GONE);
                    switch (entity.getResourceDownloadState()) {

                        case 0: {

                            if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                viewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                viewHolder.gvDownloading.setMovie(null);
                                viewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                            }

                            break;
                        }
                        case 1: {

                            viewHolder.gvDownloading.setVisibility(View.GONE);
                            viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);

                            break;
                        }
                        default: {
                            viewHolder.gvDownloading.setVisibility(View.GONE);
                            break;
                        }
                    }

                } else {
                    viewHolder.ivResendimg.setVisibility(View.GONE);
                    viewHolder.ivResendAudio.setVisibility(View.GONE);
                    viewHolder.llUploadingImg.setVisibility(View.GONE);


                    // Outgoing voices put the speaker icon on the right. In state 0 the icon is
                    // set only when the spinner was not already visible. In state 1 it is set with
                    // the spinner hidden, and failed states also reveal the audio resend button.
                    switch (entity.getResourceUploadState()) {
                        case 0: {
                            if (viewHolder.gvUploadingAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.gvUploadingAudio.setVisibility(View.VISIBLE);
                                viewHolder.gvUploadingAudio.setMovie(null);
                                viewHolder.gvUploadingAudio.setMovieResource(R.drawable.loading3);

                                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                            }
                            break;
                        }
                        case 1: {
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);

                            break;
                        }
                        default: {
                            viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            if (viewHolder.ivResendAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.ivResendAudio.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                }
                break;

            case "3":

                // With SMALL_VIDEO_ENABLE off, video messages fall back to a plain text notice
                // with no icon and no player views.
                if(!ConfigHelper.SMALL_VIDEO_ENABLE){
                    viewHolder.tvContent.setVisibility(View.VISIBLE);
                    viewHolder.ivImgContent.setVisibility(View.GONE);
                    viewHolder.gvGifContent.setVisibility(View.GONE);
                    viewHolder.rlSurface.setVisibility(View.GONE);
                    viewHolder.tvContent.setText("[系统消息:您的版本过低，请升级后查看视频！]");
                    viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.tvTime.setText("");
                }else{
                    viewHolder.tvContent.setVisibility(View.GONE);
                    viewHolder.gvGifContent.setVisibility(View.GONE);
                    viewHolder.ivImgContent.setVisibility(View.GONE);
                    viewHolder.tvTime.setText("");

                    // File objects are built only for non-null paths. A null video or cover file
                    // later sends incoming messages to receiveVideo and makes the sizing block
                    // fall back to the downloadfail image.
                    File VideoFile = null;
                    if (entity.getLocalVideoFile() != null) {
                        String LocalVideoFile = entity.getLocalVideoFile();
                        VideoFile = new File(LocalVideoFile);
                    }

                    File ImgFile = null;
                    if (entity.getLocalImgFile() != null) {
                        String LocalImgFile = entity.getLocalImgFile();
                        ImgFile = new File(LocalImgFile);
                    }


                    final ViewHolder videoViewHolder = viewHolder;
                    viewHolder.ivSurface.setVisibility(View.VISIBLE);
                    // Tapping the play overlay plays the local file when it exists. Otherwise an
                    // incoming message with a URL is fetched by DownVideoTask, and anything else
                    // shows a missing-file toast.
                    viewHolder.ivSurface.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (entity.getLocalVideoFile() != null && new File(entity.getLocalVideoFile()).exists()) {
                                videoViewHolder.ivSurface.setVisibility(View.GONE);
                                initPlayer(videoViewHolder, position);
                            } else {
                                if (entity.getVideoUrl() != null && isComMsg) {
                                    new DownVideoTask(videoViewHolder, position).execute(entity);
                                } else {
                                    Toast.makeText(ctx, "视频文件丢失！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 当有视频开始播放时候
                            MediaPlayer mp = mediaPlayers.get(position);

                            if (mp != null && mp.isPlaying()) {
                                mp.stop();
                                mp.release();
                                mediaPlayers.remove(position);
                                videoViewHolder.ivSurface.setVisibility(View.VISIBLE);
                                videoViewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                                AlphaAnimation anim = new AlphaAnimation(0, 1);
                                anim.setDuration(500);
                                anim.setFillAfter(false);
                                videoViewHolder.ivVideoBackground.setAnimation(anim);
                                videoViewHolder.ivSurface.setAnimation(anim);
                                anim.startNow();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(entity.getLocalVideoFile()), "video/*");
                                ctx.startActivity(intent);
                            } else {
                                if (entity.getLocalVideoFile() != null && new File(entity.getLocalVideoFile()).exists()) {
                                    videoViewHolder.ivSurface.setVisibility(View.GONE);
                                    initPlayer(videoViewHolder, position);
                                } else {
                                    if (entity.getVideoUrl() != null && isComMsg) {
                                        new DownVideoTask(videoViewHolder, position).execute(entity);
                                    } else {
                                        Toast.makeText(ctx, "视频文件丢失！", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }
                    };


                    viewHolder.ivVideoBackground.setOnClickListener(onClickListener);
                    viewHolder.svVideoContent.setOnClickListener(onClickListener);

                    if (isComMsg) {

                        viewHolder.ivRedDot.setVisibility(View.GONE);
                        viewHolder.gvDownloading.setVisibility(View.GONE);

                        // For incoming video, a missing path sets download state 0 and hands the
                        // entity to receiveVideo. A missing cover file, with any state except 2,
                        // triggers downloadResource with the flag false. With the cover present, a
                        // missing video file shows the download icon and size label, and an
                        // existing one shows the play icon and hides the progress view.
                        if (ImgFile == null || VideoFile == null) {
                            entity.setResourceDownloadState(0);
                            ((ChatMainActivity) ctx).receiveVideo(entity);
                        } else {
                            // 判断封面和视频文件是否存在
                            if (!ImgFile.exists() && entity.getResourceDownloadState() != 2) {
                                entity.setResourceDownloadState(0);
                                ((ChatMainActivity) ctx).downloadResource(entity, false);
                            } else {
                                if (!VideoFile.exists()) {
                                    viewHolder.tvVideoSize.setVisibility(View.VISIBLE);
                                    try {
                                        // For video entities getTime carries a byte count, which
                                        // FileSizeUtil formats; DownVideoTask reads the same field
                                        // as the expected content length. A non-numeric value
                                        // hides the label.
                                        viewHolder.tvVideoSize.setText(FileSizeUtil.FormatFileSize(Integer.parseInt(entity.getTime())));
                                    } catch (Exception e) {
                                        viewHolder.tvVideoSize.setVisibility(View.GONE);
                                    }
                                    viewHolder.ivSurface.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.download));
                                } else {
                                    viewHolder.tvVideoSize.setVisibility(View.GONE);
                                    viewHolder.ivSurface.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icn_play_big));
                                    viewHolder.tasksCompletedView.setVisibility(View.GONE);
                                }
                            }
                        }


                        // Download state then drives the container. State 0 hides it behind the
                        // loading GIF. State 1 calls receiveVideo for a null cover path, and
                        // otherwise shows the decoded cover; if decoding throws, it reverts to the
                        // loading GIF and re-downloads when the cover file is gone. Other states
                        // show the downloadfail image.
                        switch (entity.getResourceDownloadState()) {
                            case 0: {
                                viewHolder.rlSurface.setVisibility(View.GONE);
                                if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                    viewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                    viewHolder.gvDownloading.setMovie(null);
                                    viewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                                }

                                break;
                            }
                            case 1: {
                                if (ImgFile == null) {
                                    ((ChatMainActivity) ctx).receiveVideo(entity);
                                } else {
                                    viewHolder.rlSurface.setVisibility(View.VISIBLE);
                                    try {
                                        viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory.decodeFile(entity.getLocalImgFile()));
                                        viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        viewHolder.rlSurface.setVisibility(View.GONE);
                                        if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                            viewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                            viewHolder.gvDownloading.setMovie(null);
                                            viewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                                        }
                                        if (!ImgFile.exists()) {
                                            entity.setResourceDownloadState(0);
                                            ((ChatMainActivity) ctx).downloadResource(entity, false);
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                viewHolder.rlSurface.setVisibility(View.VISIBLE);
                                viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.downloadfail));
                                viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                                break;
                            }
                        }

                    } else {

                        // Outgoing video always shows the video container. The upload overlay and
                        // resend button follow the same state rules as outgoing images.
                        viewHolder.rlSurface.setVisibility(View.VISIBLE);
                        viewHolder.ivResendimg.setVisibility(View.GONE);
                        viewHolder.ivResendAudio.setVisibility(View.GONE);
                        viewHolder.gvUploadingAudio.setVisibility(View.GONE);


                        switch (entity.getResourceUploadState()) {
                            case 0: {

                                if (viewHolder.llUploadingImg.getVisibility() != View.VISIBLE) {

                                    viewHolder.llUploadingImg.setVisibility(View.VISIBLE);
                                    viewHolder.gvUploadingImg.setMovie(null);
                                    viewHolder.gvUploadingImg.setMovieResource(R.drawable.loading3);

                                }
                                viewHolder.tvUploadingImgPercent.setText(entity.getUploadedImgPercent());

                                break;

                            }
                            case 1: {

                                viewHolder.llUploadingImg.setVisibility(View.GONE);
                                break;
                            }
                            default: {

                                viewHolder.llUploadingImg.setVisibility(View.GONE);
                                if (viewHolder.ivResendimg.getVisibility() != View.VISIBLE) {
                                    viewHolder.ivResendimg.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                        }
                    }


                    // The surface's tag stores the position whose size was last applied, so the
                    // layout below runs only when the row is bound to a different position. The
                    // tag is set only when a cover exists, so rows without one recompute on every
                    // bind.
                    if (viewHolder.svVideoContent.getTag() == null ||
                            (viewHolder.svVideoContent.getTag() != null && (int) viewHolder.svVideoContent.getTag() != position)) {
                        // With inJustDecodeBounds set, decoding only fills outWidth and outHeight;
                        // the cover bitmap for display is decoded again separately.
                        BitmapFactory.Options newOpts = new BitmapFactory.Options();
                        newOpts.inJustDecodeBounds = true;
                        if (ImgFile != null && ImgFile.exists()) {

                            BitmapFactory.decodeFile(entity.getLocalImgFile(), newOpts);
                            viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory.decodeFile(entity.getLocalImgFile()));
                            viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                            viewHolder.svVideoContent.setVisibility(View.VISIBLE);
                            viewHolder.svVideoContent.setTag(position);
                        } else {
                            viewHolder.ivSurface.setVisibility(View.GONE);
                            BitmapFactory.decodeResource(ctx.getResources(), R.drawable.downloadfail, newOpts);
                            viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.downloadfail));
                            viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);

                            // 没有封面，则隐藏SurfaceView
                            viewHolder.svVideoContent.setVisibility(View.INVISIBLE);
                        }

                        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) viewHolder.svVideoContent.getLayoutParams();

                        // The pixel size is the decoded size times density, capped at 60% of the
                        // screen width with the height scaled to keep the aspect ratio. With
                        // density 3 and widthPixels 1080, a 320 by 240 cover would be 960 wide,
                        // over the 648 cap, so it becomes 648 by 486. A 160 by 120 cover becomes
                        // 480 by 360.
                        if (newOpts.outWidth * dm.density > 0.6 * dm.widthPixels) {
                            videoParams.width = (int) (0.6 * dm.widthPixels);
                            videoParams.height = videoParams.width * newOpts.outHeight / newOpts.outWidth;
                        } else {
                            videoParams.width = (int) (newOpts.outWidth * dm.density);
                            videoParams.height = (int) (newOpts.outHeight * dm.density);
                        }
                        // The same parameters go to the surface, the cover and the overlay cover,
                        // so the three stack exactly.
                        viewHolder.svVideoContent.setLayoutParams(videoParams);
                        viewHolder.ivVideoBackground.setLayoutParams(videoParams);
                        viewHolder.ivVideoCover.setLayoutParams(videoParams);
                    }
                }
                break;
            // Article card. ChatMsgArticle parses the message text into a title and HTML content,
            // and the card is 60% of the form width, placed beside the avatar. Incoming cards show
            // the red dot until readStatus is 1. Outgoing cards reuse the audio spinner and audio
            // resend button for upload state.
            case "6": {
                viewHolder.tvContent.setVisibility(View.GONE);
                viewHolder.ivImgContent.setVisibility(View.GONE);
                viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);
                viewHolder.articleContent.setVisibility(View.VISIBLE);
                viewHolder.tvTime.setText("");
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (ToolHelper.getFormWidth(ctx) * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
                String strArticle = entity.getText();
                ChatMsgArticle article = new ChatMsgArticle(strArticle);
                if (isComMsg) {
                    viewHolder.gvDownloading.setVisibility(View.GONE);
                    viewHolder.articleContent.setBackgroundResource(R.drawable.chatfrom_bg);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, viewHolder.ivUserHead.getId());
                    if (entity.readStatus == 1) {
                        viewHolder.ivRedDot.setVisibility(View.GONE);
                    } else {
                        viewHolder.ivRedDot.setVisibility(View.VISIBLE);
                    }
                } else {

                    viewHolder.ivResendAudio.setVisibility(View.GONE);
                    viewHolder.ivResendimg.setVisibility(View.GONE);
                    viewHolder.llUploadingImg.setVisibility(View.GONE);
                    switch (entity.getResourceUploadState()) {
                        case 0: {
                            if (viewHolder.gvUploadingAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.gvUploadingAudio.setVisibility(View.VISIBLE);
                                viewHolder.gvUploadingAudio.setMovie(null);
                                viewHolder.gvUploadingAudio.setMovieResource(R.drawable.loading3);
                            }
                            break;
                        }
                        case 1: {
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            break;
                        }
                        default: {
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            if (viewHolder.ivResendAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.ivResendAudio.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                    viewHolder.articleContent.setBackgroundResource(R.drawable.chatto_bg);
                    layoutParams.addRule(RelativeLayout.LEFT_OF, viewHolder.ivUserHead.getId());
                }
                viewHolder.articleContent.setLayoutParams(layoutParams);
                ((TextView) viewHolder.articleContent.findViewById(R.id.tv_title)).setText(article.getArticleTitle());
                ((TextView) viewHolder.articleContent.findViewById(R.id.tv_content)).setText(Html.fromHtml(article.getArticleContent()));
                break;
            }
            // Info card. ChatMsgInfo parses the text into an icon resource and HTML content capped
            // at 60% of the form width. Incoming cards never show the red dot, and outgoing ones
            // reuse the audio upload indicators.
            case "7": {
                viewHolder.tvContent.setVisibility(View.GONE);
                viewHolder.ivImgContent.setVisibility(View.GONE);
                viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);
                viewHolder.infoContent.setVisibility(View.VISIBLE);
                viewHolder.tvTime.setText("");
                String strIinfo = entity.getText();
                ChatMsgInfo chatMsgInfo = new ChatMsgInfo(strIinfo);
                if (isComMsg) {
                    viewHolder.gvDownloading.setVisibility(View.GONE);
                    viewHolder.ivRedDot.setVisibility(View.GONE);
                } else {
                    viewHolder.ivResendAudio.setVisibility(View.GONE);
                    viewHolder.ivResendimg.setVisibility(View.GONE);
                    viewHolder.llUploadingImg.setVisibility(View.GONE);
                    switch (entity.getResourceUploadState()) {
                        case 0: {
                            if (viewHolder.gvUploadingAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.gvUploadingAudio.setVisibility(View.VISIBLE);
                                viewHolder.gvUploadingAudio.setMovie(null);
                                viewHolder.gvUploadingAudio.setMovieResource(R.drawable.loading3);
                            }
                            break;
                        }
                        case 1: {
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            break;
                        }
                        default: {
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            if (viewHolder.ivResendAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.ivResendAudio.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                }
                ((ImageView) viewHolder.infoContent.findViewById(R.id.iv_icon)).setImageResource(chatMsgInfo.getImageResource());
                ((TextView) viewHolder.infoContent.findViewById(R.id.tv_content)).setText(Html.fromHtml(chatMsgInfo.getInfoContent()));
                ((TextView) viewHolder.infoContent.findViewById(R.id.tv_content)).setMaxWidth((int) (ToolHelper.getFormWidth(ctx) * 0.6));
                break;
            }
            default: {
                // 未知的消息类型，提示升级
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.ivImgContent.setVisibility(View.GONE);
                viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);
                viewHolder.tvContent.setText("[系统通知]请更新最新版本以显示此消息内容！");
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.tvTime.setText("");
                // Only incoming rows have the red dot and download GIF, so they are cleared only
                // there.
                if (isComMsg) {
                    viewHolder.ivRedDot.setVisibility(View.GONE);
                    viewHolder.gvDownloading.setVisibility(View.GONE);
                }
                break;
            }
        }
        viewHolder.tvUserName.setLayoutParams(params);

        // A final alias of the holder, so the anonymous listeners below can reach this row's
        // views.
        final ViewHolder finalViewHolder = viewHolder;
        // Text taps read the message aloud when TtsUtils reports speech enabled and the context is
        // ChatMainActivity. Speech starts only after WRITE_EXTERNAL_STORAGE is granted, and a
        // denial does nothing. Voice taps first record this row as the one to animate.
        viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (Integer.toString(entity.getMsgContentType())) {
                    case "0":
                        if (TtsUtils.getTtsEnabled(ctx) && ctx instanceof ChatMainActivity) {
                            PermissionsUtil.requestPermission((ChatMainActivity) ctx, new PermissionListener() {
                                @Override
                                public void permissionGranted(@NonNull String[] permissions) {
                                    TtsUtils.speaking(ctx, entity,
                                            ((ChatMainActivity) ctx).onStart,
                                            ((ChatMainActivity) ctx).onStop);
                                }

                                @Override
                                public void permissionDenied(@NonNull String[] permissions) {
                                }
                            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        break;
                    case "2":

                        currentPlayingVoiceViewHolder = finalViewHolder;
                        // Incoming voice taps act only in download states 1 and 2. In state 1 with
                        // the file present, the tap starts the animation and playback. On first
                        // play it also hides the dot, marks the entity played, updates the read
                        // status by message id and refreshes the unread count. An exception there
                        // shows the loading GIF and re-downloads. State 2 retries the download.
                        if (isComMsg) {
                            //语音消息是否已经播放的状态改变和未读红点红点的隐藏显示逻辑在该脚处理
                            switch (entity.getResourceDownloadState()) {
                                case 1: {
                                    if (new File(entity.getLocalAudioFile()).exists()) {

                                        try {


                                            // startPlayingVoice must run before playMusic: it
                                            // stops and replaces any voice still playing and
                                            // restores that row's icon, and playMusic then resets
                                            // and reuses the shared player.
                                            startPlayingVoice(entity, finalViewHolder);
                                            //播放音频
                                            playMusic(entity.getLocalAudioFile());

                                            if (entity.getIsVoicePlayed() == false) {

                                                finalViewHolder.ivRedDot.setVisibility(View.GONE);
                                                // The played flag is set in memory and in the
                                                // database together, so both a rebind and a reload
                                                // keep the dot hidden.
                                                entity.setIsVoicePlayed(true);
                                                DBManager.getInstance(ctx).updateChatHistoryReadStatusById(entity.getMsgId());
                                                ((ChatMainActivity) ctx).setAppMainMessageReadNum();

                                            }


                                        } catch (Exception e) {

                                            finalViewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                            finalViewHolder.gvDownloading.setMovie(null);
                                            finalViewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                                            ((ChatMainActivity) ctx).downloadResource(entity, false);

                                        }


                                    } else {
                                        Toast.makeText(ctx, "语音文件丢失", Toast.LENGTH_LONG).show();
                                    }

                                    break;
                                }
                                case 2: {
                                    // 下载失败，重新下载
                                    finalViewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                    finalViewHolder.gvDownloading.setMovie(null);
                                    finalViewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                                    ((ChatMainActivity) ctx).downloadResource(entity, false);

                                    break;
                                }

                            }
                        } else {

                            // Outgoing voices skip the download states and play whenever the local
                            // file exists.
                            if (new File(entity.getLocalAudioFile()).exists()) {
                                startPlayingVoice(entity, finalViewHolder);
                                playMusic(entity.getLocalAudioFile());
                            } else {
                                Toast.makeText(ctx, "语音文件丢失", Toast.LENGTH_LONG).show();
                            }
                        }


                        break;


                }


            }
        });
        // The static ChatMsgEntity fields are set before UserDetails opens. Outgoing avatars pass
        // isAccount true. Incoming ones pass the numeric user id, and when that user is not
        // CurrentChatToUser's id they also add isSendMsgFinish false and isFromGroup true.
        viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ChatMsgEntity.ChatTakePictureParentActivity = ctx;
                ChatMsgEntity.ifRelease = false;

                //跳转到个人中心
                Intent intent = new Intent(ctx, UserDetails.class);
                if (!isComMsg) {
                    intent.putExtra("isAccount", true);
                } else {
                    intent.putExtra("userId", Integer.parseInt(entity.getUserId()));
                    if (!entity.getUserId().equals(CurrentChatToUser.getUserId())) {
                        intent.putExtra("isSendMsgFinish", false);
                        intent.putExtra("isFromGroup", true);
                    }
                }
                ctx.startActivity(intent);

            }
        });
        // Image taps open the large-image viewer over every URL in lstImgUrls, starting at
        // imageIndex. Incoming images need download state 1 and an existing file, and a viewer
        // failure clears the image and re-downloads; state 2 retries the download. Outgoing images
        // only need the file to exist. Any exception in the handler is logged.
        viewHolder.ivImgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (isComMsg) {

                        switch (entity.getResourceDownloadState()) {

                            case 1: {

                                if (new File(entity.getLocalImgFile()).exists()) {

                                    try {


                                        ToolHelper.viewLargeImageList(ctx,
                                                lstImgUrls.toArray(new String[lstImgUrls.size()]),
                                                entity.imageIndex
                                        );

                                    } catch (Exception e) {

                                        finalViewHolder.ivImgContent.setImageBitmap(null);
                                        finalViewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                        finalViewHolder.gvDownloading.setMovie(null);
                                        finalViewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                                        ((ChatMainActivity) ctx).downloadResource(entity, false);

                                    }
                                } else {
                                    Toast.makeText(ctx, "图片文件丢失", Toast.LENGTH_LONG).show();
                                }
                                break;
                            }
                            case 2: {
                                // 下载失败，重新下载
                                finalViewHolder.ivImgContent.setImageBitmap(null);
                                finalViewHolder.gvDownloading.setVisibility(View.VISIBLE);
                                finalViewHolder.gvDownloading.setMovie(null);
                                finalViewHolder.gvDownloading.setMovieResource(R.drawable.loading3);
                                ((ChatMainActivity) ctx).downloadResource(entity, false);
                                break;
                            }

                        }

                    } else {


                        if (new File(entity.getLocalImgFile()).exists()) {


                            ToolHelper.viewLargeImageList(ctx,
                                    lstImgUrls.toArray(new String[lstImgUrls.size()]),
                                    entity.imageIndex

                            );

                        } else {
                            Toast.makeText(ctx, "图片文件丢失", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG, String.valueOf(e.getMessage()));
                }

            }
        });
        //查看文章详情
        viewHolder.articleContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMsgArticle article = new ChatMsgArticle(entity.getText());
                Intent intent = new Intent(ctx, AnnounceDetails.class);
                intent.putExtra("announceId", article.getAnnounceId());
                intent.putExtra("type", 2);
                boolean needUpdate = false; // 点击跳转的文章是否需要更新数据和聊天界面
                if (isComMsg) {
                    if (entity.readStatus == 0) {
                        needUpdate = true;
                    }
                }
                intent.putExtra("needUpdateRead", needUpdate);
                if (needUpdate) {
                    intent.putExtra("position", position);
                    ((ChatMainActivity) ctx).startActivityForResult(intent, 1009);
                } else {
                    ctx.startActivity(intent);
                }
            }
        });
        // Info-card taps hand the entity to the activity's reCallUser.
        viewHolder.infoContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatMainActivity) ctx).reCallUser(entity);
            }
        });
        // The resend buttons exist only in the outgoing layout, hence the null checks. Audio
        // resend uploads again only when the upload state is 2.
        if (viewHolder.ivResendAudio != null) {
            viewHolder.ivResendAudio.setOnTouchListener(ToolHelper.TouchDark);
            viewHolder.ivResendAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.getResourceUploadState() == 2) {
                        ((ChatMainActivity) ctx).uploadResource(entity);
                    }
                }
            });
        }
        // Image resend (type 1) asks for confirmation first. With a null getTime it requires the
        // local file to exist. Asset-backed images, with a non-null getTime, are re-uploaded
        // without a file check.
        if (viewHolder.ivResendimg != null && entity.getMsgContentType() == 1) {
            viewHolder.ivResendimg.setOnTouchListener(ToolHelper.TouchDark);
            viewHolder.ivResendimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.getResourceUploadState() == 2) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setIcon(R.drawable.question);
                        builder.setTitle("问题");
                        builder.setMessage("重发该图片？");
                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (entity.getTime() == null) {
                                    if (new File(entity.getLocalImgFile()).exists()) {
                                        ((ChatMainActivity) ctx).uploadResource(entity);
                                    } else {
                                        Toast.makeText(ctx, "图片文件丢失", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    ((ChatMainActivity) ctx).uploadResource(entity);
                                }
                            }

                        });

                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });

                        builder.show();


                    }
                }
            });
        }
        // Video resend (type 3) attaches to the same button as image resend; each bind sets only
        // the one that matches the content type. It re-uploads only when the local video file
        // exists.
        if (viewHolder.ivResendimg != null && entity.getMsgContentType() == 3) {
            viewHolder.ivResendimg.setOnTouchListener(ToolHelper.TouchDark);
            viewHolder.ivResendimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.getResourceUploadState() == 2) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setIcon(R.drawable.question);
                        builder.setTitle("问题");
                        builder.setMessage("重发该视频？");
                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (new File(entity.getLocalVideoFile()).exists()) {
                                    ((ChatMainActivity) ctx).uploadResource(entity);
                                } else {
                                    Toast.makeText(ctx, "视频文件丢失", Toast.LENGTH_LONG).show();
                                }

                            }

                        });

                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });

                        builder.show();
                    }
                }
            });
        }

        // Long-pressing an avatar with a non-empty head URL renames the cached file to a
        // "_waitToDelete" name, so the existence check during binding fails. It then marks the
        // entity notified and asks the activity to download the head again with the flag true.
        // Returning true consumes the press, so no click follows.
        viewHolder.ivUserHead.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {


                if (!entity.getHeadUrl().equals("")) {

                    String headCacheUrl = entity.getHeadCacheUrl();
                    String headFileName = entity.getUserId() + ctx.getResources().getString(R.string.user_head_extension);
                    File headFile = new File(headCacheUrl, headFileName);
                    if (headFile.exists()) {
                        File newFile = new File(entity.getHeadCacheUrl(), entity.getUserId() + "_waitToDelete" + ctx.getResources().getString(R.string.user_head_extension));
                        headFile.renameTo(newFile);
                    }


                    entity.setIsNotifiedItem(true);

                    ((ChatMainActivity) ctx).downloadResource(entity, true);

                }

                return true;
            }
        });

        // Only text (0) and voice (2) open the item menu from the text view; other types still
        // consume the long press.
        viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                switch (Integer.toString(entity.getMsgContentType())) {
                    case "0":
                        ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                        break;

                    case "2":
                        ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                        break;


                }

                return true;
            }
        });
        viewHolder.ivImgContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                return true;
            }
        });


        viewHolder.gvGifContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                return true;
            }
        });

        viewHolder.articleContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                return true;
            }
        });

        viewHolder.infoContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                return true;
            }
        });

        // One listener instance serves the surface, the overlay and the cover of a video row.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                return true;
            }
        };

        viewHolder.svVideoContent.setOnLongClickListener(onLongClickListener);
        viewHolder.ivSurface.setOnLongClickListener(onLongClickListener);
        viewHolder.ivVideoBackground.setOnLongClickListener(onLongClickListener);

        // The TTS animation runs only on the text row whose entity equals TtsUtils.speakingEntity.
        // Every other row clears it, so a recycled view does not keep animating.
        if (Integer.toString(entity.getMsgContentType()).equals("0")
                && TtsUtils.speakingEntity != null
                && entity.equals(TtsUtils.speakingEntity)) {
            viewHolder.tvContent.startAnimation(TtsUtils.getAnimation());
        } else {
            viewHolder.tvContent.clearAnimation();
        }

        return convertView;
    }

    /**
     * Decodes the bytes with Movie.decodeByteArray and sizes the GIF view from the movie's width
     * and height, treated as dp. When the width exceeds chat_gif_dis_maxwidth,
     * ToolHelper.calculateAspectRatio fits it to the maximum width and height before conversion.
     * rulesType, LEFT_OF or RIGHT_OF, places the view beside the avatar with a 10 dp margin on the
     * avatar-facing side.
     */
    private void showGifView(ViewHolder viewHolder, byte[] gifByteArray, int rulesType) {
        viewHolder.ivImgContent.setVisibility(View.GONE);
        Movie movie = Movie.decodeByteArray(gifByteArray, 0, gifByteArray.length);
        int imageWidth = ToolHelper.dp2px(ctx, movie.width());
        int imageHeight = ToolHelper.dp2px(ctx, movie.height());
        if (movie.width() > Integer.parseInt(ctx.getString(R.string.chat_gif_dis_maxwidth))) {
            //调整大小
            int[] widthHeight = ToolHelper.calculateAspectRatio(movie.width(), movie.height(), Integer.parseInt(ctx.getString(R.string.chat_gif_dis_maxwidth)), Integer.parseInt(ctx.getString(R.string.chat_gif_dis_maxheight)));
            imageWidth = ToolHelper.dp2px(ctx, widthHeight[0]);
            imageHeight = ToolHelper.dp2px(ctx, widthHeight[1]);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        layoutParams.addRule(rulesType, R.id.iv_userhead);
        if (rulesType == RelativeLayout.LEFT_OF) {
            layoutParams.setMargins(0, 0, ToolHelper.dp2px(ctx, 10), 0);
        } else {
            layoutParams.setMargins(ToolHelper.dp2px(ctx, 10), 0, 0, 0);
        }
        viewHolder.gvGifContent.setLayoutParams(layoutParams);
        // Clearing the movie first drops a recycled row's previous GIF before the new bytes are
        // set.
        viewHolder.gvGifContent.setMovie(null);
        viewHolder.gvGifContent.setMovieByteArray(gifByteArray);
    }

    /**
     * Child views of one row, found once per inflated view. Fields that belong to the other side's
     * layout stay null, and isComMsg records which layout the holder belongs to.
     */
    public static class ViewHolder {
        public LinearLayout llSendTime;
        public TextView tvSendTime;
        public ImageView ivUserHead;
        public TextView tvUserName;
        public TextView tvUserLanguage;
        public TextView tvContent;
        public ImageView ivImgContent;
        public GifView gvGifContent;
        public TextView tvTime;
        public GifView gvDownloading;
        public GifView gvUploadingAudio;
        public GifView gvUploadingImg;
        public ImageButton ivResendAudio;
        public ImageButton ivResendimg;
        public TasksCompletedView tasksCompletedView;

        public boolean isComMsg = true;
        public SurfaceView svVideoContent;
        public ImageView ivSurface;
        public RelativeLayout rlSurface;
        public ImageView ivVideoBackground;
        public ImageView ivVideoCover;
        public TextView tvVideoSize;

        public LinearLayout articleContent;
        public LinearLayout infoContent;

        public RelativeLayout rlContentBody;
        public ImageView ivRedDot;
        public LinearLayout llUploadingImg;
        public TextView tvUploadingImgPercent;

    }

    /**
     * Video players keyed by list position. initPlayer adds an entry, which is removed on
     * completion, on a setup failure other than IllegalArgumentException, or when a tap stops
     * playback.
     */
    private Map<Integer, MediaPlayer> mediaPlayers;

    /**
     * Downloads a video to getLocalVideoFile off the UI thread. onPreExecute swaps the play
     * overlay for the progress view, and doInBackground copies the stream in 1024-byte chunks,
     * publishing percent progress. onPostExecute either starts playback or shows the failure
     * state. The task keeps the holder and position it was created with.
     */
    private class DownVideoTask extends AsyncTask<ChatMsgEntity, Integer, Boolean> {


        ViewHolder viewHolder;
        int position;

        public DownVideoTask(ViewHolder holder, int position) {
            this.viewHolder = holder;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            viewHolder.ivSurface.setVisibility(View.GONE);
            viewHolder.tasksCompletedView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(ChatMsgEntity... params) {

            InputStream is = null;
            FileOutputStream fos = null;
            boolean downloadSuc = false;

            try {
                // The expected size comes from getTime when it is present and otherwise from a
                // separate connection in getLength; it is the divisor of the progress percentage.
                URL url = new URL(params[0].getVideoUrl());
                is = url.openStream();
                File file = new File(params[0].getLocalVideoFile());
                fos = new FileOutputStream(file);
                byte buffer[] = new byte[1024];
                int length = -1;

                int contentLength = (params[0].getTime() == null ? getLength(url) : Integer.parseInt(params[0].getTime()));

                int currentDownloaded = 0;

                while ((length = is.read(buffer)) != -1) {
                    currentDownloaded += length;
                    fos.write(buffer, 0, length);
                    // Progress in percent is currentDownloaded * 100 / contentLength in long
                    // arithmetic; for example, 1,048,576 of 4,194,304 bytes gives 25.
                    publishProgress((int) (currentDownloaded * 100L / contentLength));
                }
                is.close();
                fos.close();
                // downloadSuc becomes true only after both streams close without error, so any
                // exception leaves it false.
                downloadSuc = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes both streams again through DownloadHelper.safeClose and
                // deletes a partial file on failure. A half-written video is then not treated as
                // playable by the existence checks in getView.
                DownloadHelper.safeClose(is);
                DownloadHelper.safeClose(fos);
                if (!downloadSuc && params[0].getLocalVideoFile() != null) {
                    new File(params[0].getLocalVideoFile()).delete();
                }
            }
            return downloadSuc;
        }

        /**
         * 获取远程视频文件的大小
         */
        private int getLength(URL url) {
            // Returned unchanged when opening the connection or reading the header throws.
            // HttpURLConnection.getContentLength itself returns -1 when the length is unknown.
            int contentLength = 8388608;
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                contentLength = conn.getContentLength();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return contentLength;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // AsyncTask delivers progress on the UI thread, so the progress view can be updated
            // directly.
            viewHolder.tasksCompletedView.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean downloadSuc) {
            super.onPostExecute(downloadSuc);

            // On success the play icon replaces the download icon and playback starts at once. On
            // failure the surface gets the downloadfail background and the download icon returns,
            // so the user can tap again.
            if (downloadSuc) {
                viewHolder.ivSurface.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icn_play_big));
                viewHolder.tasksCompletedView.setVisibility(View.GONE);
                viewHolder.tvVideoSize.setVisibility(View.GONE);
                initPlayer(viewHolder, position);
            } else {
                viewHolder.svVideoContent.setBackgroundResource(R.drawable.downloadfail);
                viewHolder.tasksCompletedView.setVisibility(View.GONE);
                viewHolder.ivSurface.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.download));
            }
        }

    }


    /**
     * Creates a fresh player for the row at position, registers it in mediaPlayers, renders it to
     * the row's SurfaceView and prepares the local file synchronously. Playback starts in the
     * prepared callback. From API 17 the cover stays up until MEDIA_INFO_VIDEO_RENDERING_START, so
     * no blank frame shows; older versions hide it at start. Completion releases the player and
     * fades the overlay and cover back in over 500 ms.
     */
    public void initPlayer(final ViewHolder viewHolder, final int position) {
        try {
            final ChatMsgEntity entity = coll.get(position);
            final MediaPlayer mPlayer = new MediaPlayer();
            // Registered before setup, so the tap handler can find the player by position as soon
            // as it exists.
            mediaPlayers.put(position, mPlayer);
            try {
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                SurfaceHolder holder = viewHolder.svVideoContent.getHolder();
                mPlayer.setDisplay(holder);

                mPlayer.setDataSource(entity.getLocalVideoFile());
                mPlayer.prepare();
                mPlayer.setOnPreparedListener(new OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            viewHolder.ivVideoBackground.setVisibility(View.INVISIBLE);
                        } else {
                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                        viewHolder.ivVideoBackground.setVisibility(View.INVISIBLE);
                                    }

                                    return false;
                                }
                            });
                        }
                    }
                });
                mPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        mediaPlayers.remove(position);

                        viewHolder.ivSurface.setVisibility(View.VISIBLE);
                        viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                        AlphaAnimation anim = new AlphaAnimation(0, 1);
                        anim.setDuration(500); // set anim duration
                        anim.setFillAfter(false);
                        viewHolder.ivVideoBackground.setAnimation(anim);
                        viewHolder.ivSurface.setAnimation(anim);
                        anim.startNow();
                    }
                });
            } catch (IllegalArgumentException e1) {
            } catch (Exception e1) {
                // Other setup failures release the player, remove it from the map and restore the
                // play overlay, so the row can be tapped again.
                e1.printStackTrace();
                mPlayer.release();
                mediaPlayers.remove(position);
                viewHolder.ivSurface.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stop() {
    }


    //===================== 点击语音后的处理逻辑自动 ===================================

    /**
     * 开始播放语音动画
     */
    private void startPlayingVoice(ChatMsgEntity entity, ViewHolder viewHolder) {
        //先停止预置的声音
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // When a voice is still playing, polling stops and the player is stopped, released and
            // replaced with a new instance for playMusic to reset. The frame counter returns to 0,
            // and the previous row gets back the static icon for its direction. Afterwards this
            // entity and row become both the previous and the playing ones, and polling restarts
            // after 300 ms.
            Log.v(TAG, "有文件正在播放中---------------------------------------");

            mHandler.removeCallbacks(mPollTask);
            //释放资源
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mMediaPlayer = new MediaPlayer();
            currentPlayingVoiceCount = 0;

            Log.v(TAG, "释放了资源---------------------------------------");

            //把之前播放那个停掉
            if (previousPlayingVoiceEntity.getMsgType()) {       //别人发的消息
                previousPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
            } else {       //自己发的消息
                previousPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
            }
        }
        // Recording this row as the previous one lets the next startPlayingVoice reset its icon if
        // that call interrupts this voice.
        previousPlayingVoiceViewHolder = viewHolder;
        previousPlayingVoiceEntity = entity;
        playingVoiceEntity = entity;
        mHandler.postDelayed(mPollTask, 300);
    }

    /**
     * 更新语音播放时的显示缩放
     */
    private void updateVoicePlayingVolume() {
        // Returns early when no voice is playing, so a stale poll does nothing. Each call draws
        // the frame for currentPlayingVoiceCount on currentPlayingVoiceViewHolder: v0, v1, v2,
        // then the static icon. At 300 ms per step, one full cycle lasts 1.2 seconds. The side
        // comes from the playing entity's direction.
        if (playingVoiceEntity == null) {
            return;
        }
        switch (currentPlayingVoiceCount) {

            case 0:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_v0, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing_v0, 0);
                }
                currentPlayingVoiceCount = 1;
                break;
            case 1:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_v1, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing_v1, 0);
                }
                currentPlayingVoiceCount = 2;
                break;
            case 2:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_v2, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing_v2, 0);
                }
                currentPlayingVoiceCount = 3;
                break;
            case 3:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                }
                currentPlayingVoiceCount = 0;
                break;
        }

    }

    /**
     * Returns ToolHelper.toRoundCorner's result with radius 20, or the original bitmap when that
     * call throws.
     */
    private Bitmap handleDisplayImg(Bitmap bitmap) {
        Bitmap roundBitmap = bitmap;
        try {
            roundBitmap = ToolHelper.toRoundCorner(bitmap, 20);
        } catch (Exception e) {
            Log.v(TAG, "handleDisplayImg失败" + e.getMessage());
        }
        return roundBitmap;
    }

    /**
     * 播放音频文件
     */
    private void playMusic(String filePath) {


        try {
            // The player is created lazily and reset to the idle state, so a previously used
            // instance can take a new data source. prepare is synchronous, so start follows
            // directly.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();// 准备
            mMediaPlayer.start();// 播放
            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {

                    // When a voice ends, a short play_completed sound is created and then released
                    // after it plays. Polling stops, the row gets its static icon, and the frame
                    // counter and playing state are cleared. The shared player is released and set
                    // to null, so the next playMusic creates a new one.
                    final MediaPlayer endPlay = MediaPlayer.create(ctx, R.raw.play_completed);
                    endPlay.start();
                    endPlay.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            endPlay.release();
                        }
                    });
                    mHandler.removeCallbacks(mPollTask);
                    if (playingVoiceEntity.getMsgType()) {
                        currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                    } else {
                        currentPlayingVoiceViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                    }
                    currentPlayingVoiceCount = 0;

                    //释放资源
                    playingVoiceEntity = null;
                    previousPlayingVoiceEntity = null;
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            });

        } catch (Exception e) {
            // Failures while setting up playback are only printed.
            e.printStackTrace();
        }
    }

}
