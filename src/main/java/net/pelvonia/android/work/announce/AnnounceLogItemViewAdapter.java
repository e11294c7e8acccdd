/*
 * Binds a list of work-plan log entries to list rows that show the user, the time, a pin icon and
 * the content. The content is HTML text, HTML with images that open a viewer when tapped, or a
 * voice message that plays when tapped. getView reuses rows through ViewHolder, and
 * setValueToViewHolder clears every field before filling it for the entry's contentType. Voice
 * playback shares one MediaPlayer and a poll task that animates the playing row's icon. A tap
 * calls startPlayingVoice and then playMusic, and completion or failure stops the animation.
 */
package net.pelvonia.android.work.announce;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class AnnounceLogItemViewAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * The list passed to the constructor is kept by reference, so changes the caller makes to it
     * appear here once the view refreshes.
     */
    private List<WorkPlanDetailsLogItem> coll;

    public AnnounceLogItemViewAdapter(Context context,
                                List<WorkPlanDetailsLogItem> coll) {

        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return coll.size();
    }

    public WorkPlanDetailsLogItem getItem(int position) {
        return coll.get(position);
    }

    /**
     * Ids are plain positions, so an id no longer names the same entry after the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear scan that returns the first entry whose guid equals the argument, or null when none
     * matches; an entry with a null guid throws here.
     */
    public WorkPlanDetailsLogItem getItemByGuid(String guid) {
        for(WorkPlanDetailsLogItem item : coll){
            if(item.guid.equals(guid)){
                return item;
            }
        }
        return null;
    }

    /**
     * Rebinds a row only when its hidden tvid still shows this item's guid, because a recycled
     * view may now hold another entry; any exception, such as a tag that is not a ViewHolder, is
     * printed and swallowed.
     */
    public void updateItemContent(View convertView, WorkPlanDetailsLogItem item) {
        try {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder != null) {
                if (holder.tvid.getText().equals(String.valueOf(item.guid))) {
                    setValueToViewHolder(holder, item);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated; tvid
     * carries the guid of the entry currently bound.
     */
    static class ViewHolder {
        RelativeLayout rlItem;
        TextView tvid;
        TextView user;
        TextView time;
        TextView content;
        TextView audioContent;
        TextView audiotime;
        ImageView top;
    }

    public View getView( int position, View convertView, ViewGroup parent) {

        WorkPlanDetailsLogItem entity = coll.get(position);
        ViewHolder viewHolder = null;
        // A new row is inflated and its holder built once; link handling is set here and survives
        // reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu3_workplan_log_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_WorkPlanItem);
            viewHolder.tvid = (TextView) convertView.findViewById(R.id.tv_logid);
            viewHolder.user = (TextView) convertView.findViewById(R.id.tv_user);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);

            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.audioContent = (TextView) convertView.findViewById(R.id.tv_audioContent);
            // Autolinking plus LinkMovementMethod makes URLs, numbers and addresses in the text
            // clickable.
            viewHolder.audioContent.setAutoLinkMask(Linkify.ALL);
            viewHolder.audioContent.setMovementMethod(LinkMovementMethod
                    .getInstance());
            viewHolder.content.setAutoLinkMask(Linkify.ALL);
            viewHolder.content.setMovementMethod(LinkMovementMethod
                    .getInstance());
            viewHolder.audiotime = (TextView) convertView.findViewById(R.id.tv_audioTime);
            viewHolder.top = (ImageView) convertView.findViewById(R.id.iv_top);

            convertView.setTag(viewHolder);
            // The id is set on both paths so a recycled row always carries its current position.
            convertView.setId(position);
        } else {
            convertView.setId(position);
            viewHolder = (ViewHolder) convertView.getTag();
        }

        setValueToViewHolder(viewHolder , entity);
        return convertView;
    }

    /**
     * Runs mPollTask on the thread that built the adapter.
     */
    private Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    /**
     * The current holder is the row the poll task animates; the previous holder is the row whose
     * icon is restored when a new clip interrupts a playing one.
     */
    private ViewHolder currentPlayingVoiceViewHolder;
    private ViewHolder previousPlayingVoiceViewHolder;
    /**
     * Non-null while a clip plays; updateVoicePlayingVolume does nothing when this is null.
     */
    private WorkPlanDetailsLogItem playingVoiceEntity;
    /**
     * Reposts itself every 300 ms, so it keeps running until removeCallbacks is called.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            updateVoicePlayingVolume();
            mHandler.postDelayed(mPollTask, 300);
        }
    };

    private static final String TAG = AnnounceLogItemViewAdapter.class.getSimpleName();

    /**
     * Every view is reset first, because a recycled holder may still show the icon, background,
     * listener or audio views of an earlier entry.
     */
    private void setValueToViewHolder(final ViewHolder finalViewHolder , final WorkPlanDetailsLogItem entity){
        finalViewHolder.tvid.setText(String.valueOf(entity.guid));
        // Shows a fixed label instead of the user name when the entry belongs to the current user;
        // a null userId throws.
        finalViewHolder.user.setText(entity.userId.equals(CurrentUser
                .getMapUserId()) ? "我" : entity.userName);

        finalViewHolder.time.setText(entity.opTime);
        finalViewHolder.content.setBackgroundResource(0);
        finalViewHolder.content
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        finalViewHolder.content.setText("");
        finalViewHolder.content.setOnClickListener(null);
        finalViewHolder.audioContent.setText("");
        finalViewHolder.audioContent.setVisibility(View.GONE);
        finalViewHolder.audiotime.setVisibility(View.GONE);
        // Resource 0 clears the pin, so only pinned entries show it.
        finalViewHolder.top.setImageResource(0);
        if (entity.isTop) {
            finalViewHolder.top
                    .setImageResource(R.drawable.pin);
        }
        // Types 1, 2 and 4 fill content from HTML, and 2 and 4 also fetch images and open a viewer
        // on tap. Types 3 and 5 are voice messages. Any other value leaves the row blank apart
        // from user and time.
        switch (entity.contentType) {
            case 1:
                finalViewHolder.content.setText(Html
                        .fromHtml(entity.htmlContent));
                break;
            case 2:
            case 4:
                finalViewHolder.content
                        .setText(Html.fromHtml(entity.htmlContent,
                                ToolHelper.imageGetterFromUrl, null));
                finalViewHolder.content
                        .setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                // The viewer opens at index 0 when local image paths exist;
                                // otherwise a toast reports the missing file.
                                if (entity.localImgUrls != null && entity.localImgUrls.length>0 ) {
                                    try {
                                        //打开图片查看器
                                        ToolHelper.viewLargeImageList(ctx,entity.localImgUrls,0);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Toast.makeText(ctx, "图片打开失败",
                                                Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(ctx, "图片文件丢失",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                break;
            case 3:
            case 5:
                finalViewHolder.audioContent.setVisibility(View.VISIBLE);
                finalViewHolder.audiotime.setVisibility(View.VISIBLE);

                finalViewHolder.audiotime
                        .setText(entity.audioTime);
                // The text is skipped when htmlContent is the literal four-letter string "null",
                // so a transcript field sent as "null" is not printed.
                if(!entity.htmlContent.equals("null"))
                    finalViewHolder.audioContent.setText(Html
                            .fromHtml(entity.htmlContent));
                finalViewHolder.content
                        .setBackgroundResource(R.drawable.chatfrom_bg);
                finalViewHolder.content
                        .setText(entity.audioDownloadStr);
                // An empty download string means the audio is ready, so the idle voice icon is
                // shown in place of the text.
                if (entity.audioDownloadStr.equals("")) {
                    finalViewHolder.content
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.chatfrom_voice_playing, 0, 0,
                                    0);
                }
                finalViewHolder.content
                        .setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                // Nothing happens unless the file at audioUrl exists. The current
                                // holder is set before startPlayingVoice because the poll task it
                                // schedules draws on that holder.
                                if(new File(entity.audioUrl).exists()){
                                    try {
                                        currentPlayingVoiceViewHolder = finalViewHolder;
                                        startPlayingVoice(entity,
                                                finalViewHolder);
                                        playMusic((entity.audioUrl));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            }

                        });
                break;
        }
    }

    /**
     * Animation frame index, kept in the range 0 to 3.
     */
    private int currentPlayingVoiceCount = 0;

    /**
     * Interrupts any clip still playing, records this row and entry, and starts the icon
     * animation.
     */
    private void startPlayingVoice(WorkPlanDetailsLogItem entity,
                                   ViewHolder finalViewHolder) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Log.v(TAG,
                    "有文件正在播放中---------------------------------------");
            mHandler.removeCallbacks(mPollTask);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // A fresh player is created so that playMusic resets and reuses it instead of making
            // another.
            mMediaPlayer = new MediaPlayer();
            currentPlayingVoiceCount = 0;
            Log.v(TAG,
                    "释放了资源---------------------------------------");
            // Puts the idle icon back on the row that was playing; the frame counter was already
            // set back to 0.
            previousPlayingVoiceViewHolder.content
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.chatfrom_voice_playing, 0, 0, 0);
        }

        previousPlayingVoiceViewHolder = finalViewHolder;
        playingVoiceEntity = entity;
        // The first frame appears 300 ms after the tap.
        mHandler.postDelayed(mPollTask, 300);
    }

    // 执行动画
    private void updateVoicePlayingVolume() {
        if (playingVoiceEntity == null)
            return;

        // Cycles 0→v0, 1→v1, 2→v2, 3→idle and back to 0, so one full pass takes four ticks, or 1.2
        // s.
        switch (currentPlayingVoiceCount) {
            case 0:
                currentPlayingVoiceViewHolder.content
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.chatfrom_voice_playing_v0, 0, 0,
                                0);
                currentPlayingVoiceCount = 1;
                break;
            case 1:
                currentPlayingVoiceViewHolder.content
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.chatfrom_voice_playing_v1, 0, 0,
                                0);
                currentPlayingVoiceCount = 2;
                break;
            case 2:
                currentPlayingVoiceViewHolder.content
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.chatfrom_voice_playing_v2, 0, 0,
                                0);
                currentPlayingVoiceCount = 3;
                break;
            case 3:
                currentPlayingVoiceViewHolder.content
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.chatfrom_voice_playing, 0, 0, 0);
                currentPlayingVoiceCount = 0;
                break;
        }
    }

    /**
     * Reuses or creates the shared player, resets it, and prepares the file synchronously before
     * starting it.
     */
    private void playMusic(String voicePath) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(voicePath);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // 播放完毕监听
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                // When the clip ends, a short completion sound plays and releases itself when it
                // finishes. The animation stops, the icon and state are cleared, and the shared
                // player is released and set to null so the next playMusic creates a new one.
                public void onCompletion(MediaPlayer m) {
                    final MediaPlayer mp = MediaPlayer.create(ctx,
                            R.raw.play_completed);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        public void onCompletion(MediaPlayer m) {
                            mp.release();
                        }
                    });
                    mHandler.removeCallbacks(mPollTask);
                    currentPlayingVoiceViewHolder.content
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.chatfrom_voice_playing, 0, 0,
                                    0);
                    currentPlayingVoiceCount = 0;
                    playingVoiceEntity = null;

                    // 播放完毕后，释放占用的资源
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            });
        } catch (Exception e) {
            // On any failure while preparing or starting, the animation stops, the row shows the
            // idle icon, the playing state is cleared and a toast reports the error.
            e.printStackTrace();
            mHandler.removeCallbacks(mPollTask);
            currentPlayingVoiceViewHolder.content
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.chatfrom_voice_playing, 0, 0, 0);
            currentPlayingVoiceCount = 0;
            playingVoiceEntity = null;
            Toast.makeText(ctx, "语音播放失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the index of the first entry whose guid matches, or -1 when none does.
     */
    public int getPosition(String guId) {
        int i = 0;
        for (i = 0; i < coll.size(); i++){
            if(coll.get(i).guid.equals(guId))
                return i;
        }
        return -1;
    }
}
