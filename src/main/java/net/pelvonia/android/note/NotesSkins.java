/*
 * Parallel arrays of skin labels and color resource ids, matched by index; the last entry is the
 * custom choice that opens a color picker.
 */
package net.pelvonia.android.note;

import net.pelvonia.oa.R;

public class NotesSkins {
	static String[] names=new String[]{"激情红","温暖橙","明快黄","青春绿","自在青","宁静蓝","优雅紫","浪漫粉","寂寞灰","自定义"}; 
	static int[] colors= new int[]{
			R.color.nt_red,R.color.nt_orange,R.color.nt_yellow,R.color.nt_green,R.color.nt_cyan,
			R.color.nt_blue,R.color.nt_purple,R.color.nt_pink,R.color.nt_darkgray,R.color.nt_white
			};
}
