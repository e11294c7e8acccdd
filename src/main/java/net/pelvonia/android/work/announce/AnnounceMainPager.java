package net.pelvonia.android.work.announce;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.article.ArticleTopRightMenu;
import net.pelvonia.android.work.article.MenuKind;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class AnnounceMainPager extends BaseFragmentActivity {
    protected TabPageIndicator mIndicator;
    AnnounceListFragmentPagerAdapter adapter;
    ViewPager vp;
    TextView[] tabTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu3_announce_main_pager);

        ImageButton back = (ImageButton) findViewById(R.id.btn_back);
        back.setOnTouchListener(ToolHelper.TouchDark);
        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        adapter = new AnnounceListFragmentPagerAdapter(
                getSupportFragmentManager(), this);
        vp = ((ViewPager) findViewById(R.id.pager));
        vp.setAdapter(adapter);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(vp);
        tabTitle = new TextView[2];
        tabTitle[0] = (TextView) this.findViewById(R.id.tv_tab1);
        tabTitle[1] = (TextView) this.findViewById(R.id.tv_tab2);

        final ImageButton rightBtn = (ImageButton) findViewById(R.id.right_btn);
        rightBtn.setOnTouchListener(ToolHelper.TouchDark);
        rightBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ArticleTopRightMenu topRightMenu = new ArticleTopRightMenu(
                        AnnounceMainPager.this, MenuKind.LIST_ANNOUNCE);
                topRightMenu.showAsDropDown(rightBtn);
            }
        });
        for(int i = 2 ;i<adapter.getCount();i++){
            final int type = i;
            MainActivity.cachedThreadPool.execute(new Runnable() {

                public void run() {
                    getAnnounceCount(AnnounceMainPager.this, type);
                }
            });
        }
    }

    public void setTitleTab(String text, int index) {
        this.tabTitle[index].setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1002 && resultCode == RESULT_OK) {
            int type = data.getIntExtra("type", 0);
            if (adapter.fragments[type] != null) {
                adapter.fragments[type].updateFragment();
            }

        }
    }

    public void setAllReaded() {
        this.adapter.fragments[vp.getCurrentItem()].setAllReaded();

    }

    public boolean getShowAllArticles() {
        return this.adapter.fragments[vp.getCurrentItem()].showAllArticles;
    }

    public void showMyFavorites() {
        this.adapter.fragments[vp.getCurrentItem()].showMyFavorites();
    }

    public void showAllNews() {
       this.adapter.fragments[vp.getCurrentItem()].showAllNews();
    }
    public void addAnnounce(){
        Intent intent = new Intent(AnnounceMainPager.this,
                AnnounceAdd.class);
        this.startActivityForResult(intent, 1002);
    }
    private void getAnnounceCount(final Context context,final int type) {
        try {
            URL url;
            if(type!=2)
                 url = new URL(ConfigHelper.getServerWebRoot(context) + getResources().getString(R.string.server_get_announce_count_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()+"&guid="+ CurrentUser.getMapUserId()+"&depid="+ CurrentUser.getMapDepId()+"&Ty="+String.valueOf(type));
            else
                url = new URL(ConfigHelper.getServerWebRoot(context) + getResources().getString(R.string.server_get_msg_group_announce_count_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()+"&guid="+ CurrentUser.getMapUserId());

            HttpURLConnection httpConn;
            if(ConfigHelper.getUseHttps(context)){

                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();

                httpConn = (HttpsURLConnection) url
                        .openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ((HttpsURLConnection)httpConn).setHostnameVerifier(
                            ToolHelper.DO_NOT_VERIFY);
            }
            else {
                httpConn = (HttpURLConnection) url
                        .openConnection();
            }


            httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

            String BOUNDARY = "+++++";
            httpConn.setDoInput(true); // Allow Inputs
            httpConn.setDoOutput(true); // Allow Outputs
            httpConn.setUseCaches(false); // Don't use a Cached Copy
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);

            // **** WRITE THE HEADERS******* //

            byte[] bytes_pre_ScreenNamedata = ("--"+BOUNDARY+"\r\n"+"Content-Disposition: form-data; name=\""+"getAnnounceCount"+"\";"+"\r\n"+"\r\n"+"IWantToGetAnnounceCount").getBytes("UTF-8");
            byte[] bytes_post_ScreenNamedata = ("\r\n--"+BOUNDARY+"--\r\n").getBytes("UTF-8");

            OutputStream oStream = null;

            httpConn.connect();
            try {
                oStream = httpConn.getOutputStream();

                oStream.write(bytes_pre_ScreenNamedata);

                oStream.write(bytes_post_ScreenNamedata);

                oStream.flush();
            } finally {
                DownloadHelper.safeClose(oStream);
            }
            // INPUT FROM THE SERVER
            InputStream inputStream = null;

            int responseCode = httpConn.getResponseCode();

            Log.d("", "response code: " + responseCode);
            Log.d("", "response headers: " + httpConn.getHeaderFields());

            String responseInString;
            try {
                inputStream = httpConn.getInputStream();

                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        Math.max(1024, httpConn.getContentLength()));
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(buf)) > 0) {
                    out.write(buf, 0, count);
                }
                responseInString = out.toString("UTF-8");

            } finally {
                DownloadHelper.safeClose(inputStream);
            }

            Log.d("", "got response from server");
            Log.d("",
                    responseInString.substring(0,
                            Math.min(256, responseInString.length())));
            JSONObject responseJson = new JSONObject(responseInString);
            if (responseCode == HttpURLConnection.HTTP_OK && responseJson.getBoolean("Result")) {
                Message msg = showTitleHandler.obtainMessage();
                Bundle data = new Bundle();
                data.putString("title", responseJson.getString("Title"));
                data.putInt("type",type);
                msg.what = 1;
                msg.setData(data);
                msg.sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        Message msg = showTitleHandler.obtainMessage();
        msg.what = 2;
        msg.sendToTarget();

    }

    private Handler showTitleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 1:
                        String title = msg.getData().getString("title");
                        int type = msg.getData().getInt("type");
                        if (title != null) {
                            String[] strarray = title.split("[\\(/#\\)]");
                            setTitleTab(AnnounceListFragmentPagerAdapter.TABNAME_BAK[type] + "\n("
                                    + strarray[1] + "/" + strarray[2] + ")",type);

                        }
                        break;
                    case 2:
                        break;
                }
            }
            super.handleMessage(msg);
        }

    };
}
