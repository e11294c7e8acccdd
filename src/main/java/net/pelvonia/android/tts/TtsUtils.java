package net.pelvonia.android.tts;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;

import org.json.JSONObject;

/**
 * 聊天消息朗读（Android TextToSpeech）
 */
public class TtsUtils {

    /**
     * 朗读开始或结束时回调
     */
    public interface SpeakingInterface {
        void onResult();
    }

    // 正在朗读的消息
    public static ChatMsgEntity speakingEntity;

    private static final String TTS_SP = "tts.setting";
    private static TextToSpeech tts;
    private static boolean ttsReady = false;
    private static List<ChatMsgEntity> speakingItems = new ArrayList<ChatMsgEntity>();
    private static SpeakingInterface speakingStart, speakingStop;

    public static boolean getTtsEnabled(Context context) {
        return context.getSharedPreferences(TTS_SP, Context.MODE_PRIVATE).getBoolean("TtsEnabled", true);
    }

    public static boolean getTtsAutoSpeakEnabled(Context context) {
        return context.getSharedPreferences(TTS_SP, Context.MODE_PRIVATE).getBoolean("TtsAutoSpeakEnabled", false);
    }

    public static void initTts(Context context) {
        if (tts != null) {
            return;
        }
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    ttsReady = true;
                    tts.setLanguage(Locale.CHINA);
                    speakItems();
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                int index = Integer.parseInt(utteranceId);
                speakingEntity = index < speakingItems.size() ? speakingItems.get(index) : null;
                if (index == 0 && speakingStart != null) {
                    speakingStart.onResult();
                }
                refreshChat();
            }

            @Override
            public void onDone(String utteranceId) {
                if (Integer.parseInt(utteranceId) == speakingItems.size() - 1) {
                    finishSpeaking();
                }
            }

            @Override
            public void onError(String utteranceId) {
                finishSpeaking();
            }
        });
    }

    /**
     * 朗读时消息文字闪烁的动画
     */
    public static Animation getAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(600);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    public static void speaking(Context context, ChatMsgEntity entity, SpeakingInterface onStart, SpeakingInterface onStop) {
        speakingList(context, Collections.singletonList(entity), onStart, onStop);
    }

    /**
     * 依次朗读列表中的文字消息，有译文（TTSTranslation）时读译文
     */
    public static void speakingList(Context context, List<ChatMsgEntity> list, SpeakingInterface onStart, SpeakingInterface onStop) {
        initTts(context);
        if (tts != null) {
            tts.stop();
        }
        speakingItems = new ArrayList<ChatMsgEntity>();
        for (ChatMsgEntity entity : list) {
            if (entity.getMsgContentType() == ChatMsgEntity.IMsgContentType.IMCT_TEXT && entity.getText() != null && !entity.getText().isEmpty()) {
                speakingItems.add(entity);
            }
        }
        speakingStart = onStart;
        speakingStop = onStop;
        if (ttsReady) {
            speakItems();
        }
    }

    public static void stopSpeaking(Context context, SpeakingInterface onStop) {
        if (tts != null) {
            tts.stop();
        }
        speakingItems = new ArrayList<ChatMsgEntity>();
        speakingStop = onStop;
        finishSpeaking();
    }

    public static void onDestroy(Activity activity) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        ttsReady = false;
        speakingEntity = null;
        speakingItems = new ArrayList<ChatMsgEntity>();
    }

    private static void speakItems() {
        for (int i = 0; i < speakingItems.size(); i++) {
            tts.speak(getSpeakingText(speakingItems.get(i)), TextToSpeech.QUEUE_ADD, null, String.valueOf(i));
        }
    }

    private static String getSpeakingText(ChatMsgEntity entity) {
        try {
            if (entity.getExtra() != null) {
                JSONObject extra = new JSONObject(entity.getExtra());
                if (extra.has("TTSTranslation")) {
                    return extra.getString("TTSTranslation");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity.getText();
    }

    private static void finishSpeaking() {
        speakingEntity = null;
        if (speakingStop != null) {
            speakingStop.onResult();
        }
        refreshChat();
    }

    private static void refreshChat() {
        if (ChatMainActivity.instance != null) {
            ChatMainActivity.instance.setAnimation();
        }
    }
}
