/*
 * Shows the saved notes as a list or a four-column grid, filtered by a search box, and lets the
 * user sort, switch view, change the page's skin color, and open, add or delete notes. Sort order,
 * view mode and skin color are stored through ConfigHelper. Every control that changes one of them
 * writes the new value and then calls showItem, which rereads them all and rebuilds the view from
 * a fresh DBManager query. Opening or adding a note starts NoteAdd and finishes this page, so the
 * list is built again in onCreate the next time the page starts. A long press stores the note's id
 * and title in fields that the delete dialog reads afterwards.
 */
package net.pelvonia.android.note;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ColorPickerDialog;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class NoteMainPage extends BaseActivity{
	private static final String TAG = "NoteMainPage";
	
	/**
	 * Id and title of the note last long-pressed. They are written just before showPopMenu is
	 * called, and its delete handler reads s_id later, so this order must hold.
	 */
	private int s_id;
	private String s_title;
	
	private static final String noteName = "我的记事本";

	private TextView titleTxt;
	private EditText searchTxt;
	private ListView notesLis;
	private GridView notesGrd;
	private ImageButton modeBtn;
	private ImageButton sortBtn;
	private Button btnClear;
	
	private SparseIntArray idMap;
	private InputMethodManager imm;
	private LinearLayout rlMain;
	
	private Dialog chooseSkinDialog;
	private ColorPickerDialog cpDialog;
	/**
	 * Holds a resolved color value from getColor or the picker, not a resource id, so it can be
	 * compared directly with getColor results.
	 */
	private int currentSkinColor;//当前记事本的皮肤颜色
	
	/**
	 * Runs after every edit, including setText("") from the clear button and the title. Clearing
	 * the box therefore also hides the clear button and reruns the query over all notes.
	 */
	private TextWatcher search=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(s.length()>0){
				btnClear.setVisibility(View.VISIBLE);
			}else{
				btnClear.setVisibility(View.GONE);
			}
			showItem();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_main);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard hidden when the page opens even though the search box can take focus;
		// pan mode shifts the window instead of resizing the layout when the keyboard does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN 
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 		
		rlMain=(LinearLayout)this.findViewById(R.id.rl_main);
		
		idMap=new SparseIntArray();
		//初始化或者重新设置,皮肤颜色
		currentSkinColor=ConfigHelper.getNotesSkinColor(this);
		rlMain.setBackgroundColor(currentSkinColor);
		titleTxt=(TextView)this.findViewById(R.id.title_main);
		
		ImageButton addBtn=(ImageButton)this.findViewById(R.id.add_btn);
		addBtn.setOnTouchListener(ToolHelper.TouchDark);		
		ImageButton menuBtn=(ImageButton)this.findViewById(R.id.menu_btn);
		menuBtn.setOnTouchListener(ToolHelper.TouchDark);
		ImageButton backBtn=(ImageButton)this.findViewById(R.id.back_btn);
		backBtn.setOnTouchListener(ToolHelper.TouchDark);
		modeBtn=(ImageButton)this.findViewById(R.id.mode_btn);
		modeBtn.setOnTouchListener(ToolHelper.TouchDark);
		sortBtn=(ImageButton)this.findViewById(R.id.sort_btn);
		sortBtn.setOnTouchListener(ToolHelper.TouchDark);
		
		notesLis=(ListView)this.findViewById(R.id.notes_lis);
		notesLis.setVerticalScrollBarEnabled(true);
		notesGrd=(GridView)this.findViewById(R.id.notes_grd);		
		notesGrd.setVerticalScrollBarEnabled(true);
		notesGrd.setNumColumns(4);
		
		searchTxt=(EditText)this.findViewById(R.id.et_search);
		searchTxt.setTextColor(currentSkinColor);
		searchTxt.addTextChangedListener(search);
		btnClear=(Button)this.findViewById(R.id.clear_btn);
		
		// mkdir creates only the last folder, so the app cache directory itself must already exist
		// for Notes to be created.
		String directoryPath =ToolHelper.getAppCacheDirectoryPath(this)+"/Notes/";
		File appDataDir = new File(directoryPath);
		if (!appDataDir.exists())
			appDataDir.mkdir();
		
		btnClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchTxt.setText("");
			}
		});
		
		titleTxt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the title resets the search: clearing the text fires the watcher, which
				// hides the clear button and requeries.
				hideSearch(v);
				searchTxt.setText("");
				showItem();
			}
		});
		
		sortBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSearch(v);
				// Flips the stored sort order; showItem reads the new value back, both for the
				// query and for the button icon.
				final boolean isSortDesc=ConfigHelper.getNotesSortDesc(NoteMainPage.this);
				ConfigHelper.setNotesSortDesc(NoteMainPage.this, !isSortDesc);
				showItem();
			}
		});
		
		modeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSearch(v);
				final boolean isNotesModeList=ConfigHelper.getNotesModeList(NoteMainPage.this);
				ConfigHelper.setNotesModeList(NoteMainPage.this, !isNotesModeList);
				showItem();
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NoteMainPage.this.finish();
			}
		});
		
		// Returning false hides the keyboard without consuming the touch, so scrolling and item
		// clicks still reach the list; the grid and the root layout below do the same.
		notesLis.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				hideSearch(v);
				return false; 
			}
		});
		
		notesGrd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				hideSearch(v);
				return false; 
			}
		});
		
		rlMain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				hideSearch(v);
				return false; 
			}
		});
		
		// The skin menu is built once here and reused by chooseSkinColor, so its grid adapter and
		// click handler are set up only once.
		chooseSkinDialog=new Dialog(this,R.style.ChatPopMenuStyle);		
		View chooseSkinDialogView=View.inflate(this, R.layout.note_skin_menu, null);
	
		chooseSkinDialog.setContentView(chooseSkinDialogView);	
		chooseSkinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The menu key closes the skin menu; returning false also leaves the key to the
				// default handling.
				if(keyCode==KeyEvent.KEYCODE_MENU){
					dialog.dismiss();
				}
				return false;
			}
		});
		GridView grid = (GridView) chooseSkinDialogView.findViewById(R.id.grid);
		grid.setNumColumns(2);
		grid.setAdapter(new NotesSkinColorViewAdapter(NoteMainPage.this));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Choosing the color already in use only shows a toast. The check runs for every
				// position, including the last, so if the current color equals the last entry's
				// resource color the picker does not open.
				if(NoteMainPage.this.getResources().getColor(NotesSkins.colors[position])==currentSkinColor){
					Toast.makeText(NoteMainPage.this, "您正在使用该皮肤", Toast.LENGTH_SHORT).show();
				}else{
					// Every entry but the last is a fixed color: it is resolved, saved, applied to
					// the background and the search text, and the menu closes. The last entry
					// opens ColorPickerDialog seeded with the current color, and its callback
					// applies the picked color the same way and closes both dialogs.
					if(position<NotesSkins.colors.length-1){
						currentSkinColor=getResources().getColor(NotesSkins.colors[position]);
						ConfigHelper.setNotesSkinColor(NoteMainPage.this, currentSkinColor);
						rlMain.setBackgroundColor(currentSkinColor);
						searchTxt.setTextColor(currentSkinColor);
						chooseSkinDialog.dismiss();
					}else if(position==NotesSkins.colors.length-1){
						cpDialog=new ColorPickerDialog(NoteMainPage.this, currentSkinColor, "确定", new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								currentSkinColor=color;
								ConfigHelper.setNotesSkinColor(NoteMainPage.this, currentSkinColor);
								rlMain.setBackgroundColor(currentSkinColor);
								searchTxt.setTextColor(currentSkinColor);
								cpDialog.dismiss();
								chooseSkinDialog.dismiss();
							}
						});						
						cpDialog.getWindow().setBackgroundDrawableResource(R.drawable.list_focused);
						cpDialog.show();
					}
				}
			}
		});
	
		menuBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSearch(v);
				chooseSkinColor();
			}
		});
		
		addBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(NoteMainPage.this,NoteAdd.class);
				// Extras are forwarded only when this page was started with a title extra; the
				// page then finishes, so it does not stay on the back stack under NoteAdd.
				if(NoteMainPage.this.getIntent().hasExtra("title")){
					intent.putExtras(NoteMainPage.this.getIntent().getExtras());
				}
				startActivity(intent);
				NoteMainPage.this.finish();
			}
		});
		
		// Initial fill, after every view, listener and preference above is in place.
		showItem();	
	}
	
	/**
	 *隐藏输入法软件盘
	 * */
	private void hideSearch(View v){
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 *选择皮肤颜色
	 * */
	private void chooseSkinColor(){
		if(chooseSkinDialog==null){
			chooseSkinDialog=new Dialog(NoteMainPage.this,R.style.ChatPopMenuStyle);
		}
		chooseSkinDialog.show();
	}
	
	/**
	 *显示记事本集合
	 * */
	private void showItem(){
		//boolean isSortDesc的取值:true:降序;false:升序；
		final boolean isSortDesc=ConfigHelper.getNotesSortDesc(NoteMainPage.this);
		//boolean isModeList=true的取值:true:列表模式;false:网格模式;
		final boolean isModeList=ConfigHelper.getNotesModeList(NoteMainPage.this);
		
		// The trimmed search text goes to getNotesData with the sort order; a box that is empty or
		// holds only spaces passes an empty string.
		String keyWords=searchTxt.getText().toString().trim();
		final ArrayList<NotesInfo> notes =DBManager.getInstance(this).getNotesData(isSortDesc, keyWords);
		
		// A new adapter is built on every call with the current mode, because the adapter picks
		// its row layout once for all of its rows.
		final NotesListItemViewAdapter adp=new NotesListItemViewAdapter(NoteMainPage.this,notes,isModeList);
		// The icons show the action a tap would take: descending order shows the ascending icon,
		// and list mode shows the grid icon.
		sortBtn.setBackgroundResource(isSortDesc?R.drawable.asc:R.drawable.desc);
		modeBtn.setBackgroundResource(isModeList?R.drawable.grid:R.drawable.list);
		
		// Only the active view is visible and gets the adapter and listeners. Listeners are
		// rebound on each call because they capture this call's notes list, whose positions match
		// the adapter's. The title count comes from that view: 12 matching notes give the name, a
		// tab and [12].
		if(isModeList==true){
			notesLis.setVisibility(ListView.VISIBLE);
			notesGrd.setVisibility(GridView.GONE);
			notesLis.setAdapter(adp);
			
			notesLis.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Opens the note for editing by passing the NotesInfo itself as the data
					// extra, then finishes this page.
					NotesInfo item=notes.get(position);
					Intent intent =new Intent(NoteMainPage.this,NoteAdd.class);
					intent.putExtra("data", item);
					startActivity(intent);
					NoteMainPage.this.finish();
				}
			});
			
			notesLis.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The long press only records the note and opens the delete dialog; returning
					// true stops a normal click from firing as well.
					NotesInfo item=notes.get(position);
					s_id=item._id;
					s_title=item.title;
					showPopMenu();
					return true;
				}
			});
			titleTxt.setText(noteName+"\t["+notesLis.getCount()+"]");
		}else{
			// The grid branch mirrors the list branch, with the list hidden instead.
			notesGrd.setVisibility(GridView.VISIBLE);
			notesLis.setVisibility(ListView.GONE);
			notesGrd.setAdapter(adp);
			
			notesGrd.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					NotesInfo item=notes.get(position);
					Intent intent =new Intent(NoteMainPage.this,NoteAdd.class);
					intent.putExtra("data", item);
					startActivity(intent);
					NoteMainPage.this.finish();
				}
			});
			
			notesGrd.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					NotesInfo item=notes.get(position);
					s_id=item._id;
					s_title=item.title;
					showPopMenu();
					return true;
				}
			});
			titleTxt.setText(noteName+"\t["+notesGrd.getCount()+"]");
		}
	}
	
	/**
	 * 显示删除记事本
	 * */
	private void showPopMenu() {
		// A new dialog is built on each long press and titled with s_title.
		View popView = View.inflate(this, R.layout.note_main_pop_menu, null);
		final Dialog popDialog = new Dialog(this, R.style.ChatPopMenuStyle);
		popDialog.setContentView(popView);
		final TextView titleTxt = (TextView) popView.findViewById(R.id.tv_title);			
		LinearLayout btnDelete = (LinearLayout) popView.findViewById(R.id.ll_delete);		
		titleTxt.setText(s_title);
	
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				final DBManager dbManager = DBManager.getInstance(NoteMainPage.this);
				// Deletes by the stored id, then requeries so the removed note leaves the view and
				// the title count drops.
				dbManager.deleteNotes(s_id);
				popDialog.dismiss();
				showItem();
			}
		});
		popDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item so the options menu is not empty and the menu key can open it.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuOpened(int  featureId, Menu menu) {
		// Opening the options menu shows the skin menu instead, and returning true reports the
		// menu as opened.
		chooseSkinColor();
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
