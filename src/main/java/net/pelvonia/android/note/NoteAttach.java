/*
 * Shows and manages the attachments of one note: the list is loaded from DBManager on a pool
 * thread, and processHandler brings results back to the UI thread, where message 1 rebuilds the
 * adapter, 2 shows the progress dialog and 3 ends an import. Chosen files are copied into a
 * per-note cache directory and recorded in the database; JPEGs are first scaled and rotated.
 * Typing in the search box replaces the list with filtered results. Tapping an audio attachment
 * plays it through one shared MediaPlayer, other files open externally, and a long press offers
 * deletion. Adds and deletes set refreshParent, which decides the result returned on leaving.
 */
package net.pelvonia.android.note;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.apache.cordova.camera.ExifHelper;

public class NoteAttach extends BaseActivity {
    private ListView listData;
    private ListNoteAttachItemViewAdapter mAdapter;

    /**
     * Replaced wholesale by initAttachData or searchAttach; message 1 then builds a fresh adapter
     * over it, and the click handlers index into it by list position.
     */
    private ArrayList<NotesAttachInfo> mDataArrays = new ArrayList<NotesAttachInfo>();// 数据集合

    /**
     * Single player for attachment audio; null when nothing has been started or the last one was
     * released, which the click handler uses to choose between starting fresh and stopping.
     */
    private MediaPlayer mMediaPlayer;
    private NotesAttachInfo currentPlayVoice;//当前正在播放语音
    /**
     * Compared with the tapped row's _id so that a second tap on the playing item stops it instead
     * of restarting it.
     */
    private int currentPlayVoiceId;//当前正在播放语音的id
    private int noteId;
    /**
     * Derived from noteId in onCreate, e.g. noteId 7 gives the app cache path followed by
     * /Notes/7/; every imported file is written here.
     */
    private String cacheDir;//附件缓存目录

    private EditText txtSearch;
    /**
     * Set after any add or delete; both back paths turn it into RESULT_OK, otherwise
     * RESULT_CANCELED.
     */
    private boolean refreshParent = false;//是否需要刷新笔记列表
    private static final String TAG = "NoteAttach";

    /**
     * Source and destination paths for processResultFromCamera, which reads these fields instead
     * of parameters, so they are written just before each call.
     */
    private String tmpFile;
    private String saveImgFile;
    protected ProgressDialog mainPd;//主进度条

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_attach);

        // Keeps the keyboard hidden on entry and pans rather than resizes the layout when it
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        //主进度条
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在处理所选附件，请稍候...");
        // Not cancelable, so the user cannot dismiss it during an import; only message 3 dismisses
        // it.
        mainPd.setCancelable(false);

        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.attach);
        final int color = ConfigHelper.getNotesSkinColor(this);
        mainLayout.setBackgroundColor(color);
        // Defaults to 0 when the extra is missing; the same id also names the cache folder.
        noteId = getIntent().getIntExtra("noteId", 0);
        cacheDir = ToolHelper.getAppCacheDirectoryPath(this) + "/Notes/" + noteId + "/";

        listData = (ListView) findViewById(R.id.listview);
        txtSearch = (EditText) findViewById(R.id.et_search);
        txtSearch.setTextColor(color);

        TextView tvUnderline = (TextView)findViewById(R.id.tv_seprator);
        tvUnderline.setBackgroundColor(color);

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnTouchListener(ToolHelper.TouchDark);
        ImageButton btnAdd = (ImageButton)findViewById(R.id.add_attach);
        btnAdd.setOnTouchListener(ToolHelper.TouchDark);

        //返回
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVoice();
                // Tells the caller whether its note list must be reloaded.
                setResult(refreshParent ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });

        //添加附件
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileChooserLaunch.show(NoteAttach.this, null, new FileChooserResultListener() {
                    @Override
                    public void onFileChooserResult(List<FileInfo> list) {
                        // An empty selection starts no import, so the progress dialog never
                        // appears.
                        if (list.size() == 0) {
                            return;
                        }
                        choosedFiles(list);
                    }
                });
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box reloads every attachment of this note; any other text runs a
                // filtered query on the single-thread pool, so searches are queued in typing
                // order.
                if(txtSearch.getText().toString().equals("")){
                    MainActivity.cachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            initAttachData();
                        }
                    });
                }else{
                    MainActivity.singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            searchAttach(txtSearch.getText().toString());
                        }
                    });
                }
            }
        });

        //点击事件
        listData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotesAttachInfo entity = mDataArrays.get(position);
                if(entity==null){
                    return;
                }
                final File selectedFile = new File(entity.fileUrl);
                // A row whose stored file has vanished from disk is reported instead of opened.
                if(!selectedFile.exists()){
                    Toast.makeText(NoteAttach.this, "文件丢失", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    //音频
                    if(entity.fileExtension.equals("mp3")||entity.fileExtension.equals("wav")||entity.fileExtension.equals("ogg")
                            ||entity.fileExtension.equals("wma")||entity.fileExtension.equals("mid")||entity.fileExtension.equals("ape")
                            ||entity.fileExtension.equals("m3u")||entity.fileExtension.equals("m4a")||entity.fileExtension.equals("aac")
                            ||entity.fileExtension.equals("mpga")){
                        // Trace: tapping row A while A plays stops and releases the player, clears
                        // A's flag and, since the ids match, only refreshes the list; tapping row
                        // B instead starts B.
                        if (mMediaPlayer != null) {
                            if(mMediaPlayer.isPlaying()){
                                mMediaPlayer.stop();
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                            currentPlayVoice.isPlaying = false;
                            if (currentPlayVoiceId != entity._id) {
                                playVoice(entity);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        }else{
                            playVoice(entity);
                        }
                    }
                    else{
                        // Every non-audio type goes to ToolHelper.openFile; any exception here,
                        // including player setup errors from playVoice, is shown as a long toast.
                        ToolHelper.openFile(getApplicationContext(), selectedFile);
                    }

                }
                catch (Exception e){
                    Toast.makeText(NoteAttach.this,e.getMessage(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        //长按弹出删除菜单
        listData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final NotesAttachInfo entity = mDataArrays.get(position);
                if(entity==null){
                    return true;
                }
                // Builds a popup titled with the file name whose only action deletes the
                // attachment.
                View menuView = View.inflate(NoteAttach.this, R.layout.note_main_pop_menu, null);
                final Dialog menuDialog = new Dialog(NoteAttach.this, R.style.ChatPopMenuStyle);
                menuDialog.setContentView(menuView);

                TextView tvTitle = (TextView)menuView.findViewById(R.id.tv_title);
                TextView tvOptions = (TextView)menuView.findViewById(R.id.tv_topC);
                LinearLayout llDelete = (LinearLayout)menuView.findViewById(R.id.ll_delete);

                tvTitle.setText(entity.fileName);
                tvTitle.setSingleLine(false);
                tvOptions.setText("删除该附件");

                llDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The database row is removed first, playback stops if this row was
                        // playing, and the list is then reloaded off the UI thread.
                        DBManager.getInstance(NoteAttach.this).deleteAttach(entity);
                        if(entity.isPlaying){
                            stopVoice();
                        }
                        refreshParent = true;
                        menuDialog.dismiss();
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                initAttachData();
                            }
                        });
                    }
                });

                menuDialog.show();

                return true;
            }
        });

        //加载附件列表
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initAttachData();
            }
        });
    }

    /**
     * Imports the chosen files on a pool thread: each is copied, or for JPEGs rebuilt, into
     * cacheDir and then recorded as a NotesAttachInfo row for this note.
     */
    private void choosedFiles(final List<FileInfo> files){
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Message 2 shows the progress dialog on the UI thread before any copying begins.
                processHandler.sendEmptyMessage(2);
                // The single completion message 3 is sent once, either after all files or at the
                // first failure, which stops the loop; files handled before the failure stay
                // copied and recorded.
                Message msgOk = processHandler.obtainMessage();
                Bundle bundle = new Bundle();
                msgOk.what = 3;

                for (FileInfo fileInfo : files) {
                    String fileName = fileInfo.fileName;
                    String destFileName = cacheDir + fileName;
                    //重复添加的问题,与原来文件名一致
                    File nfile = new File(destFileName);
                    // A name already present in cacheDir gets the current time prefixed, e.g.
                    // a.pdf becomes the formatted time, an underscore, then a.pdf.
                    if(nfile.exists()){
                        Calendar tempCal = Calendar.getInstance();
                        fileName = ToolHelper.dateFormater8.get().format(tempCal.getTime()) + "_" +fileName;
                        destFileName = cacheDir + fileName;
                    }

                    try {
                        //读取所选图片并重建，压缩图片缩小，否则原图会超出手机内存
                        //jpg/jpeg
                        if(fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")) {
                            saveImgFile = destFileName;
                            tmpFile = fileInfo.filePath;
                            processResultFromCamera();
                        }
                        else{
                            // The source path may be a URI string, so it is opened through
                            // ToolHelper rather than as a plain file.
                            InputStream is = ToolHelper.getInputStreamFromUriString(fileInfo.filePath,NoteAttach.this);
                            FileOutputStream fos = new FileOutputStream(destFileName);
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            is.close();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        bundle.putString("errorInfo", "选取附件出错，请重试");
                        msgOk.setData(bundle);
                        msgOk.sendToTarget();
                        return;
                    }

                    try {
                        NotesAttachInfo info = new NotesAttachInfo();
                        info.noteId = noteId;
                        info.fileName = fileName;
                        info.fileUrl = destFileName;
                        // Size is measured on the copied file in cacheDir, so a rebuilt JPEG
                        // records its new size.
                        info.fileSize = FileSizeUtil.getFileSize(new File(destFileName));
                        info.timeDuration = "";
                        // Takes the text after the last dot, lowercased: Report.PDF gives pdf; a
                        // name with no dot yields the whole name lowercased, e.g. README gives
                        // readme.
                        info.fileExtension = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
                        info.addDate = ToolHelper.dateFormater3.get().format(Calendar.getInstance().getTime());
                        DBManager.getInstance(NoteAttach.this).addNotesAttach(info);

                    } catch (Exception localException) {
                        localException.printStackTrace();
                        bundle.putString("errorInfo", "选取附件出错，请重试");
                        msgOk.setData(bundle);
                        msgOk.sendToTarget();
                        return;
                    }
                }
                msgOk.sendToTarget();
            }
        });
    }

    //压缩所选图片，按EXIF方向旋转后保存到缓存目录
    private void processResultFromCamera() throws IOException {
        ExifHelper exif = new ExifHelper();
        int rotate = 0;
        try {
            exif.createInFile(tmpFile);
            exif.readExifData();
            // A failure to read EXIF leaves rotate at 0, so the image is saved unrotated.
            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(new File(saveImgFile));

        // The maximum width and height come from string resources parsed as integers.
        Bitmap bitmap = ToolHelper.getScaledBitmap(tmpFile,
                Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
                Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), NoteAttach.this);
        // Without a bitmap nothing is written to saveImgFile, and the import stops as for a failed copy.
        if (bitmap == null) {
            // Clean up memory
            cleanup(bitmap);
            throw new IOException("选图失败，请重试");
        }

        if(rotate != 0){
            bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }

        OutputStream os = getContentResolver().openOutputStream(uri);
        // Quality 100 keeps JPEG loss small; the file shrinks through the scaling above.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

        os.close();

        // Restore exif data to file
        exif.createOutFile(uri.getPath());
        exif.writeExifData();

        // Clean up
        cleanup(bitmap);
    }

    /**
     * Recycles the bitmap's pixel memory and then requests a garbage collection; a null bitmap
     * only triggers the request.
     */
    private void cleanup(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread; worker threads
     * post here whenever views must change.
     */
    private Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 3:
                        // An empty or absent errorInfo means success and shows no toast.
                        if(!msg.getData().getString("errorInfo","").equals("")){
                            Toast.makeText(NoteAttach.this,msg.getData().getString("errorInfo"),Toast.LENGTH_SHORT).show();
                        }
                        stopVoice();
                        refreshParent = true;
                        // Clearing the text fires afterTextChanged, which already reloads the full
                        // list, so only a box that is already empty needs the explicit reload
                        // here.
                        if(!txtSearch.getText().toString().equals("")){
                            txtSearch.setText("");//和searchAttach()无关
                        }else{
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    initAttachData();
                                }
                            });
                        }

                        mainPd.dismiss();
                        break;
                    case 2:
                        mainPd.show();
                        break;
                    case 1:
                        // A fresh adapter is built over whichever list the latest load stored.
                        mAdapter = new ListNoteAttachItemViewAdapter(NoteAttach.this, mDataArrays, false);
                        listData.setAdapter(mAdapter);
                        // A hint of 0 is transparent, so scrolling shows the skin background
                        // instead of a solid fill.
                        listData.setCacheColorHint(0);
                        break;
                    default:
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Starts playback of one audio attachment and records it as the current voice so the click
     * handler and the completion callback can clear its flag later.
     */
    private void playVoice(final NotesAttachInfo entity) throws IOException {
        currentPlayVoiceId = entity._id;
        currentPlayVoice = entity;
        entity.isPlaying = true;
        // The row is flagged and the list refreshed before the player is prepared, so the playing
        // marker appears at once; prepare errors propagate as IOException to the caller.
        mAdapter.notifyDataSetChanged();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(entity.fileUrl);
        // prepare is synchronous, so it runs to completion on the UI thread before start.
        mMediaPlayer.prepare();
        mMediaPlayer.start();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion a short cue from R.raw.play_completed plays on its own player,
                // which releases itself when done.
                final MediaPlayer mMediaPlayer_wx = MediaPlayer.create(NoteAttach.this, R.raw.play_completed);
                mMediaPlayer_wx.start();
                mMediaPlayer_wx.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mMediaPlayer_wx.release();
                    }
                });

                // The finished player is released and the field cleared, so the next tap takes the
                // fresh-start branch.
                mMediaPlayer.release();
                mMediaPlayer = null;
                currentPlayVoice.isPlaying = false;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on a pool thread; stores all attachments of this note and asks the UI thread, through
     * message 1, to show them.
     */
    private void initAttachData() {
        mDataArrays = DBManager.getInstance(this).queryAllNoteAttaches(noteId);
        Message msg = processHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    /**
     * Same flow as initAttachData, but the list comes from a query on the filter text.
     */
    private void searchAttach(String filterStr){
        mDataArrays = DBManager.getInstance(NoteAttach.this).queryNoteAttaches(filterStr);
        // The query matches every note's attachments; only this note's are listed.
        for (Iterator<NotesAttachInfo> i = mDataArrays.iterator(); i.hasNext(); ) {
            if (i.next().noteId != noteId)
                i.remove();
        }
        Message msg = processHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    /**
     * Stops and releases the player only while it is playing, then clears the reference so the
     * next tap creates a new one.
     */
    private void stopVoice() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press behaves like the back button: stop audio, report refreshParent,
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            stopVoice();
            setResult(refreshParent ? RESULT_OK : RESULT_CANCELED);
            finish();
            return true;
        } else {
            // Other keys, and repeats of a held back key, return false.
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
