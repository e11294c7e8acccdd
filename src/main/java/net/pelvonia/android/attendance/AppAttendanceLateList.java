/*
 * Shows one month's attendance records of a single type for the current user. onCreate reads the
 * type, year, month and count from the intent extras, shows a spinner that cannot be cancelled
 * and, when the type is positive, runs the fetch on a shared thread pool. The worker posts a
 * multipart request, parses the JSON reply into row maps kept in listStatistical, then sends
 * message 1 on success or 2 on failure. A handler on the main thread then fills the header views
 * and the list adapter, or shows a failure toast, and dismisses the spinner in both cases.
 */
package net.pelvonia.android.attendance;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.AttendanceStatisticalListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppAttendanceLateList extends BaseActivity{
	private static final String TAG = "AppAttendanceLateList";
	private TextView tv_qyear;
	private TextView tv_qmonth;
	private ListView lsStatistical;
	private String signinyear;
	private String signinmonth;
	private String scount;
	private ProgressDialog pdg;
	private int stype;
	/**
	 * Rows built by the worker thread and read by the handler; each map holds the keys the list
	 * adapter reads. It is assigned only after a full successful parse, just before message 1 is
	 * sent.
	 */
	private List<Map<String, Object>> listStatistical;
	private TextView tv_statetittle;
	private TextView tv_sumcount;
	private TextView tv_sname;
	private String sname;

	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );

		setContentView( R.layout.app_attendance_late_list );

		this.lsStatistical = (ListView) findViewById( R.id.app_attendance_late_list_item );
		this.tv_qyear = (TextView) findViewById( R.id.tv_qyear );
		this.tv_qmonth = (TextView) findViewById( R.id.tv_qmonth );
		this.tv_statetittle = (TextView) findViewById( R.id.tv_statetittle );
		this.tv_sumcount = (TextView) findViewById( R.id.tv_sumcount );
		this.tv_sname = (TextView) findViewById( R.id.tv_sname );
		
		// The count shows zero until the handler replaces it with scount.
		this.tv_sumcount.setText( Html.fromHtml( "<b><big>0<b><big>" ) );

		// The extras must carry statisticaltype as an int and the others as strings; types 1, 2
		// and 3 select the titles the handler shows.
		Bundle bundle = getIntent().getExtras();
		this.stype = bundle.getInt( "statisticaltype" );
		this.signinyear = bundle.getString( "qyear" );
		this.signinmonth = bundle.getString( "qmonth" );
		this.scount = bundle.getString( "scount" );

		pdg = new ProgressDialog( this );
		pdg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		pdg.setMessage( "正在加载详细考勤数据，请稍候..." );
		pdg.setCancelable( false );
        pdg.show();

		ImageButton btnBack = (ImageButton) findViewById( R.id.btn_back );
		btnBack.setOnTouchListener( ToolHelper.TouchDark );
		btnBack.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ){
				AppAttendanceLateList.this.finish();
			}
		} );

        // The network call must stay off the UI thread; with a type of zero or less no request is
        // made and no message is sent.
        if( this.stype > 0 ){
            MainActivity.cachedThreadPool.execute( new Runnable(){

                @Override
                public void run(){
                    initMyAttendancelateList();
                }
            });
        }
	}

    private void initMyAttendancelateList(){
        boolean success = false;
        try{
            // The query string carries the access key, user id, period, type and out-work flag;
            // the POST body below only holds a fixed marker field.
            URL url = new URL( ConfigHelper.getServerWebRoot( this ) + getResources().getString( R.string.server_attendance_statistical_list_handler ) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear=" + this.signinyear + "&qmonth=" + this.signinmonth + "&statisticaltype=" + this.stype + "&isassignoutwork=" + CurrentUser.getIsAssignOutWork() );
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            int responseCode;
            List<Map<String, Object>> list;
            String response;
            
            if( ConfigHelper.getUseHttps( this ) ){
                // servers without a real certificate: accept any certificate and host name
                if( !Boolean.parseBoolean( getString( R.string.server_real_https ) ) ){
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                // The host name check is replaced only under the same flag that triggered the
                // trust setup above, so both changes apply together.
                if( !Boolean.parseBoolean( getString( R.string.server_real_https ) ) ){
                    httpsConn.setHostnameVerifier( ToolHelper.DO_NOT_VERIFY );
                }
            }else{
                conn = (HttpURLConnection) url.openConnection();
            }

            // POST method & set timeout for connection
            conn.setConnectTimeout( Integer.parseInt( getString( R.string.chat_upload_connection_timeout ) ) * 1000 );
            // Timeout resources hold whole seconds and are multiplied into the milliseconds the
            // connection expects, so a value of 30 gives 30000 ms.
            conn.setReadTimeout( Integer.parseInt( getString( R.string.chat_upload_read_timeout ) ) * 1000 );

            // establish output
            conn.setDoInput( true );
            conn.setDoOutput( true );
            // void cache and set post data mode
            conn.setUseCaches( false );
            conn.setRequestMethod( "POST" );
            // set request properties
            conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + "+++++" );

            // prepare form data
            byte[] head = "--".concat( "+++++" ).concat( "\r\n" ).concat( "Content-Disposition: form-data; name=\"" ).concat( "getattendancelist" ).concat( "\";" ).concat( "\r\n" ).concat( "\r\n" ).concat( "IWantToGetAttendanceList" ).getBytes( "UTF-8" );
            // The head ends without a line break, so the tail starts with CRLF to close the field
            // value before the closing boundary and its trailing dashes.
            byte[] tail = ( "\r\n--" + "+++++" + "--\r\n" ).getBytes( "UTF-8" );

            // connect to server
            conn.connect();

            // send prepared head message
            try{
                out = conn.getOutputStream();
                out.write( head );
                out.write( tail );
                out.flush();
            }finally{
                // Closing in finally releases the stream even when a write fails, before the
                // exception reaches the outer catch.
                DownloadHelper.safeClose( out );
            }

            // get response from server
            responseCode = conn.getResponseCode();
            Log.d( TAG, "response code: " + responseCode );
            Log.d( TAG, "response headers: " + conn.getHeaderFields() );
            try{
                in = conn.getInputStream();
                // getContentLength returns -1 when the length is unknown, so Math.max keeps the
                // starting capacity at 1024 bytes or more.
                ByteArrayOutputStream bao = new ByteArrayOutputStream( Math.max( 1024, conn.getContentLength() ) );
                byte[] buffer = new byte[1024];
                int size;
                // read returns -1 at end of stream, which ends the loop.
                while( ( size = in.read( buffer ) ) > 0 ){
                    bao.write( buffer, 0, size );
                }
                response = bao.toString( "UTF-8" );
            }finally{
                DownloadHelper.safeClose( in );
            }

            Log.d( TAG, "got response from server" );
            // Only the first 256 characters are logged, so a long reply does not flood the log.
            Log.d( TAG, response.substring( 0, Math.min( 256, response.length() ) ) );
            JSONObject json = new JSONObject( response );
            list = new ArrayList<Map<String, Object>>();
            // Both HTTP 200 and the JSON Result flag must hold; otherwise listStatistical is left
            // as it was and failure is reported.
            if( responseCode == HttpURLConnection.HTTP_OK && json.getBoolean( "Result" ) ){
                // create attendance records list
            	JSONArray array = new JSONArray( json.getString( "AttendanceStatisticalList" ) );
                // i is incremented inside the body. On the first pass ++i makes the row number "1"
                // while index i - 1 = 0 reads the first item, so shown numbers are 1-based and
                // array reads are 0-based.
                for( int i = 0; i < array.length(); ){
                    String inumber = String.valueOf( ++i );
                    JSONObject attendanceitem = array.getJSONObject( i - 1 );
                    Map<String, Object> map = new HashMap<String, Object>();
                    // A missing key or a wrong value type throws, which abandons the whole list
                    // and reports failure through the outer catch.
                    map.put( "SginDay", attendanceitem.getInt( "SignInDay" ) );
                    map.put( "tv_number", inumber );
                    map.put( "tv_smonthday", attendanceitem.getString( "tv_smonth" ) );
                    map.put( "tv_sindex", attendanceitem.getString( "tv_signinindex" ) );
                    map.put( "tv_stateinfo", attendanceitem.getString( "tv_stateinfo" ) );

                    list.add( map );
                }
                listStatistical = list;
                success = true;
            }else{
                success = false;
            }
        }catch( Exception e ){
            e.printStackTrace();
        }

        // Any exception leaves success false, so the UI still receives message 2 and the spinner
        // is dismissed.
        if( !success ){
            searchAttendanceListHandler.sendEmptyMessage( 2 );
        }else{
            Message msg = searchAttendanceListHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    /**
     * The handler is created with the activity on the main thread, so it runs on that looper,
     * where views may be changed.
     */
    private Handler searchAttendanceListHandler = new Handler(){
        @Override
        public void handleMessage( Message msg ){
            if( Thread.currentThread().isInterrupted() ){
                return;
            }
            switch( msg.what ){
	            case 0:{
	                pdg.show();
	            }
                // Case 1 has no break and falls into case 2, so the spinner is dismissed after the
                // list is shown.
                case 1:{
                	tv_qyear.setText( signinyear + "年" );
            		tv_qmonth.setText( signinmonth + "月" );
            		tv_sumcount.setText( Html.fromHtml( "<b><big>" + scount + "</big></b>" ) );
                	// Types other than 1 to 3 leave the title and label texts as laid out.
                	switch( stype ){
                		case 1:{ //迟到
                			tv_statetittle.setText( "迟到记录" );
                			tv_sname.setText( "当月迟到（累计）" );
                			break;
                		}
                		case 2:{ //早退
                			tv_statetittle.setText( "早退记录" );
                			tv_sname.setText( "当月早退（累计）" );
                			break;
                		}
                		case 3:{ //缺勤
                			tv_statetittle.setText( "缺勤记录" );
                			tv_sname.setText( "当月缺勤（累计）" );
                			break;
                		}
                	}
                	
                	lsStatistical.setAdapter( new AttendanceStatisticalListAdpter( AppAttendanceLateList.this, listStatistical ) );
                }
                case 2:{
                	pdg.dismiss();
                	// The toast appears only for the failure message, since success reaches this
                	// case by falling through.
                	if( msg.what == 2 ){
                		Toast.makeText( AppAttendanceLateList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT ).show();
                	}
                	break;
                }
            }
            super.handleMessage( msg );
        }
    };

}
