/*
 * Shows one grid of emotion images listed from an asset folder and sends the tapped one as a chat
 * image. The folder path comes from the fragment's arg argument. Listing runs on the shared cached
 * thread pool. Meanwhile a Handler on the creating thread first shows a progress bar with message
 * 0, then binds the filled list to the grid with message 1. A tap sends the asset-relative path
 * with a fresh UUID through the static ChatMainActivity.instance.
 */
package net.pelvonia.android.chat;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.pelvonia.android.adapters.ListEmotionItemViewAdapter;
import net.pelvonia.android.domain.EmotionItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.oa.R;

//more - item - 表情
public class EmotionFragment extends Fragment {
    private GridView lstEmotions;
    private ProgressBar iniEmotion;
    private ArrayList<EmotionItem> mEmotionDataArrays;
    private AssetManager mAssets;

    /**
     * The framework needs a public no-argument constructor to recreate fragments, so the folder is
     * passed through arguments instead.
     */
    public EmotionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_more_func_emotion_grid, container, false);
        mEmotionDataArrays = new ArrayList<>();

        lstEmotions = (GridView) view.findViewById(R.id.gridview);
        iniEmotion = (ProgressBar) view.findViewById(R.id.ini_progress);
        lstEmotions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmotionItem item = mEmotionDataArrays.get(position);
                ChatMainActivity.instance.sendImg(item.getRelativeFileName(), UUID.randomUUID().toString(), new ChatMsgEntity(), true);
            }
        });

        // Requires arguments that carry the asset folder under arg, since getArguments() is null
        // without them.
        final String path = this.getArguments().getString("arg");
        mAssets = getActivity().getApplication().getAssets();
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initEmotions(path);
            }
        });
        return view;
    }

    /**
     * Runs on a pool thread. Each entry becomes path/file, so path emoji and file smile.png give
     * emoji/smile.png. A listing failure is only printed, but message 1 is still sent, so the grid
     * shows empty and the progress bar is hidden.
     */
    private void initEmotions(String path) {
        initialDataHandler.sendEmptyMessage(0);

        try {
            String[] files = mAssets.list(path);
            EmotionItem item;
            for (String file1 : files) {
                item = new EmotionItem();

                item.setRelativeFileName(path + "/" + file1);

                mEmotionDataArrays.add(item);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        initialDataHandler.sendEmptyMessage(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Built with the no-argument Handler constructor, so handleMessage runs on the looper of the
     * thread that constructs the fragment, where the views may be touched. The adapter is built
     * only in case 1, after the pool thread has finished filling mEmotionDataArrays.
     */
    private Handler initialDataHandler = new Handler() {
        // 重写消息处理方法
        @Override
        public void handleMessage(Message msg) {
            // 判断当前线程是否为调用interrupt而中断
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) { // 获取消息
                    // 相应界面操作
                    case 0:
                        iniEmotion.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        ListEmotionItemViewAdapter objListViewAdapter = new ListEmotionItemViewAdapter(lstEmotions.getContext(), mEmotionDataArrays);
                        lstEmotions.setAdapter(objListViewAdapter);
                        iniEmotion.setVisibility(View.GONE);
                        lstEmotions.setVisibility(View.VISIBLE);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
}
