/*
 * Shows a work plan's log entries as ListView rows containing HTML text, images or voice messages,
 * and plays voice messages in place. Each bind first clears everything a previous entry may have
 * left on a recycled row, then fills the row according to contentType and attaches click handlers.
 * A voice click goes through startPlayingVoice, which stops any clip already playing and starts a
 * 300 ms Handler loop that animates the speaker icon. It then calls playMusic, which plays the
 * file and, on completion, plays a short sound, stops the loop and releases the player. The
 * player, the playing entry and the holders are shared fields, so only one clip plays at a time.
 */
package net.pelvonia.android.adapters;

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
import java.util.Iterator;
import java.util.List;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.WorkPlanDetails;
import net.pelvonia.android.work.plan.WorkPlanDetailsFragment;
import net.pelvonia.oa.R;

public class ListWorkPlanLogItemViewAdapter extends BaseAdapter {
    private List<WorkPlanDetailsLogItem> coll;
    private LayoutInflater mInflater;
    private Context ctx;

    /**
     * One player shared by all rows; it is null until the first voice click and becomes null again
     * after a clip completes.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Holder of the row that started the last clip; its icon is reset to the idle speaker when a
     * new clip interrupts playback.
     */
    private ViewHolder previousPlayingVoiceViewHolder;
    /**
     * Holder whose icon the poll task animates; it is set on each voice click before playback
     * starts.
     */
    private ViewHolder currentPlayingVoiceViewHolder;
    /**
     * Entry being played; while it is null, updateVoicePlayingVolume does nothing.
     */
    private WorkPlanDetailsLogItem playingVoiceEntity;
    private static final String TAG = "ListWorkPlanLogItemViewAdapter";
    /**
     * Created without an explicit Looper, so it runs mPollTask on the thread that constructed the
     * adapter.
     */
    private Handler mHandler = new Handler();
    /**
     * Self-rescheduling task: each run advances the icon frame and posts itself again 300 ms
     * later, so it keeps looping until removeCallbacks(mPollTask) is called.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            updateVoicePlayingVolume();
            mHandler.postDelayed(mPollTask, 300);
        }
    };

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param collData 数据Collection
     */
    public ListWorkPlanLogItemViewAdapter(Context context, List<WorkPlanDetailsLogItem> collData) {
        ctx = context;
        coll = collData;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return coll.size();
    }

    @Override
    public WorkPlanDetailsLogItem getItem(int i) {
        return coll.get(i);
    }

    /**
     * Linear search that returns the first entry whose id equals the argument, or null when none
     * matches.
     */
    public WorkPlanDetailsLogItem getItemById(String id) {
        Iterator it = coll.iterator();
        while (it.hasNext()) {
            WorkPlanDetailsLogItem temp = (WorkPlanDetailsLogItem) it.next();
            if (temp.id.equals(id)) {
                return temp;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Position serves as the id, so ids change if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder viewHolder;
        final WorkPlanDetailsLogItem entity = coll.get(i);

        if (view == null) {
            view = mInflater.inflate(R.layout.menu3_workplan_log_list_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.rlItem = (RelativeLayout) view.findViewById(R.id.rl_WorkPlanItem);
            viewHolder.tvid = (TextView) view.findViewById(R.id.tv_logid);
            viewHolder.user = (TextView) view.findViewById(R.id.tv_user);
            viewHolder.time = (TextView) view.findViewById(R.id.tv_time);
            viewHolder.content = (TextView) view.findViewById(R.id.tv_content);
            viewHolder.audioContent = (TextView) view.findViewById(R.id.tv_audioContent);
            // Linkify.ALL also applies to the voice entry's accompanying text, so links in it
            // become tappable.
            viewHolder.audioContent.setAutoLinkMask(Linkify.ALL);
            viewHolder.audioContent.setMovementMethod(LinkMovementMethod.getInstance());//无此句超链接不可点击
            viewHolder.content.setAutoLinkMask(Linkify.ALL);//显示超链接，无此句html超链接不显示
            viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());//无此句超链接不可点击
            viewHolder.audiotime = (TextView) view.findViewById(R.id.tv_audioTime);
            viewHolder.top = (ImageView) view.findViewById(R.id.iv_top);


            // The holder is kept as the tag so recycled rows can skip the lookups above.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 填充数据
        setValueToViewHolder(viewHolder, entity);
        return view;

    }

    private void setValueToViewHolder(ViewHolder finalViewHolder, final WorkPlanDetailsLogItem entity) {
        finalViewHolder.tvid.setText(entity.id);
        finalViewHolder.user.setText(entity.userId.equals(CurrentUser.getUserId()) ? "我" : entity.userName);
        finalViewHolder.time.setText(entity.opTime);
        // Every property that some content type may set is reset here: the bubble background, the
        // speaker icon, the text, the click listener, the audio views and the pin. Without this, a
        // recycled row would keep the previous entry's look and click behaviour.
        finalViewHolder.content.setBackgroundResource(0);
        finalViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        finalViewHolder.content.setText("");
        finalViewHolder.content.setOnClickListener(null);
        finalViewHolder.audioContent.setText("");
        finalViewHolder.audioContent.setVisibility(View.GONE);
        finalViewHolder.audiotime.setVisibility(View.GONE);
        finalViewHolder.top.setImageResource(0);

        // The pin icon is set only for top entries; the reset above has already cleared it for the
        // others.
        if(entity.isTop)
            finalViewHolder.top.setImageResource(R.drawable.pin);
        // contentType 1 is HTML text, 2 and 4 are images, and 3 and 5 are voice; any other value
        // leaves the content empty after the reset.
        switch (entity.contentType) {
            case 1: // html格式的文字
                finalViewHolder.content.setText(Html.fromHtml(entity.htmlContent));
                break;
            case 2: // 图像信息
            case 4: // 本地图片
                // ToolHelper.imageGetterFromUrl supplies the drawables for the img tags in the
                // HTML, and tapping the text opens the entry's local images.
                finalViewHolder.content.setText(Html.fromHtml(entity.htmlContent, ToolHelper.imageGetterFromUrl, null));
                finalViewHolder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 图像信息
                        if (entity.localImgUrls.length > 0) {
                            // Opens the large-image viewer at the first local image; any exception
                            // is caught, printed and reported with a toast, so it does not
                            // propagate.
                            try {
                                ToolHelper.viewLargeImageList(ctx, entity.localImgUrls, 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(ctx, "图片打开失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // An empty localImgUrls array means no local copy exists, so a toast
                            // reports the image file as missing.
                            Toast.makeText(ctx, "图片文件丢失", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            // Types 3 and 5 fall through to share the same voice-bubble binding.
            case 3:// 普通语音信息

            case 5:// 定时语音信息

                // Voice rows show the duration and, unless htmlContent is the literal string
                // "null", the entry's HTML text beneath the bubble.
                finalViewHolder.audioContent.setVisibility(View.VISIBLE);
                finalViewHolder.audiotime.setVisibility(View.VISIBLE);
                finalViewHolder.audiotime.setText(entity.audioTime);
                if (!entity.htmlContent.equals("null"))
                    finalViewHolder.audioContent.setText(Html.fromHtml(entity.htmlContent));
                // content becomes a chat bubble showing audioDownloadStr; the idle speaker icon is
                // drawn only when that string is empty.
                finalViewHolder.content.setBackgroundResource(R.drawable.chatfrom_bg);
                finalViewHolder.content.setText(entity.audioDownloadStr);
                if (entity.audioDownloadStr.equals(""))
                    finalViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                finalViewHolder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playback needs a local file at audioUrl; if none exists, the click does
                        // nothing.
                        File file = new File(entity.audioUrl);
                        if (file.exists()) {

                            try {
                                // The holder must be set before startPlayingVoice posts the poll
                                // task, because that task animates currentPlayingVoiceViewHolder.
                                currentPlayingVoiceViewHolder = finalViewHolder;
                                // 停止已经播放的音频
                                startPlayingVoice(entity, finalViewHolder);
                                // 播放新的音频
                                playMusic(entity.audioUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
                break;

        }
        // The long press casts ctx to WorkPlanDetails and takes fragment 0 from its support
        // FragmentManager. The adapter must therefore be created with that activity, and a
        // WorkPlanDetailsFragment must be first in its list, or the cast throws
        // ClassCastException.
        finalViewHolder.rlItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WorkPlanDetails  workPlanDetails = (WorkPlanDetails) ctx;
                // 获得第一个Fragment
                WorkPlanDetailsFragment workPlanDetailsFragment = (WorkPlanDetailsFragment) workPlanDetails.getSupportFragmentManager().getFragments().get(0);

                workPlanDetailsFragment.showPopMenu(entity);
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
    }

    /**
     * 在开始播放音频之前，先将上次播放的音频停止
     */
    private void startPlayingVoice(WorkPlanDetailsLogItem playingVoiceEntity, ViewHolder previousPlayingVoiceViewHolder) {
        // 未播放任何文件时this.previousPlayingVoiceViewHolder this.playingVoiceEntity均为null
        // 结束已经播放的文件
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // Only a player that is actively playing is interrupted. It is stopped, released and
            // replaced with a fresh MediaPlayer, the animation loop is cancelled, the frame
            // counter is reset to 0, and the previously stored holder gets its idle icon back.
            Log.v(TAG, "有文件正在播放中---------------------------------------");
            mHandler.removeCallbacks(mPollTask);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mMediaPlayer = new MediaPlayer();
            currentPlayingVoiceCount = 0;
            Log.v(TAG, "释放了资源---------------------------------------");
            // 恢复前一个正在播放的audio的显示样式
            this.previousPlayingVoiceViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
        }
        // 把正在播放的文件进行保存
        this.previousPlayingVoiceViewHolder = previousPlayingVoiceViewHolder;
        // Recording the entry turns on updateVoicePlayingVolume, which returns early while
        // playingVoiceEntity is null.
        this.playingVoiceEntity = playingVoiceEntity;

        // The first animation frame appears 300 ms after the click, and a new one every 300 ms
        // after that.
        mHandler.postDelayed(mPollTask, 300);
    }

    /**
     * 播放时动态更新图标，实现音量效果
     */

    private int currentPlayingVoiceCount = 0;

    // 记录更新次数，便于更新图标不同状态
    private void updateVoicePlayingVolume() {
        // Ticks that arrive when no entry is recorded leave every icon unchanged.
        if (playingVoiceEntity == null)
            return;
        // Cycles through four frames (v0, v1, v2, then the idle icon) and wraps to 0, so one full
        // cycle takes 4 × 300 ms = 1.2 s.
        switch (currentPlayingVoiceCount) {
            case 0:
                currentPlayingVoiceViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_v0, 0, 0, 0);
                currentPlayingVoiceCount = 1;
                break;
            case 1:
                currentPlayingVoiceViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_v1, 0, 0, 0);
                currentPlayingVoiceCount = 2;
                break;
            case 2:
                currentPlayingVoiceViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_v2, 0, 0, 0);
                currentPlayingVoiceCount = 3;
                break;
            case 3:
                currentPlayingVoiceViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                currentPlayingVoiceCount = 0;
                break;
        }
    }

    /**
     * 这个就是系统的音频播放代码
     */
    private void playMusic(String mp3Path) {
        try {
            // Uses the player that startPlayingVoice may have just replaced, or creates one after
            // a completion set it to null; reset returns the player to idle, which setDataSource
            // requires.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mp3Path);
            // prepare is synchronous and blocks the calling thread until the file can play.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // When a clip ends, the bundled play_completed sound plays and is released when it
            // finishes. The icon loop is then removed, the idle icon restored, the entry cleared
            // and the main player released, so the next voice click creates a new one.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    MediaPlayer player = MediaPlayer.create(ctx, R.raw.play_completed);
                    player.start();

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            player.release();
                            //释放资源

                        }
                    });
                    mHandler.removeCallbacks(mPollTask);
                    currentPlayingVoiceViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                    currentPlayingVoiceCount = 0;
                    playingVoiceEntity = null;
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.removeCallbacks(mPollTask);
            currentPlayingVoiceViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
            currentPlayingVoiceCount = 0;
            playingVoiceEntity = null;
            Toast.makeText(ctx, "语音播放失败", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Child views looked up once per inflated row and reused on every rebind.
     */
    static class ViewHolder {
        TextView tvid;
        TextView user;
        TextView time;
        TextView content;
        TextView audioContent;
        TextView audiotime;
        RelativeLayout rlItem;
        ImageView top;
    }
}
