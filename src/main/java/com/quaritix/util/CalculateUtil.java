/*
 * Shows in a TextView how much room is left in an EditText, measuring the encoded bytes against
 * limitCount, and trims the text once the limit is passed. updateParams stores the views and the
 * limit, attaches the watcher and refreshes once; after that, every edit refreshes through
 * afterTextChanged.
 */
package com.quaritix.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class CalculateUtil {

	private TextView textViewCount;
	private int limitCount;
	private EditText editTextInput;
	
	public void updateParams(TextView textViewCount,int limitCount,EditText editTextInput){
		this.textViewCount=textViewCount;
		this.limitCount=limitCount;
		this.editTextInput=editTextInput;
		// Each call adds another listener, so calling it twice on the same EditText runs the
		// update twice per edit.
		editTextInput.addTextChangedListener(inputtextWatcher);
		try {
			updateTextViewCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private TextWatcher inputtextWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			try {
				updateTextViewCount();
			} catch (Exception e) {
				e.printStackTrace();	
			}
		}
	};
	
	private void updateTextViewCount() throws Exception{
		String content=editTextInput.getText().toString();
		byte[] bytes=content.getBytes("");
		int use=bytes.length;
		int show=limitCount-use;
		// The remaining byte count is halved for display. For example, limit 100 with 30 bytes
		// used shows 35, with integer division rounding toward zero.
		show=show/2;
		textViewCount.setText(show+"");

		//超出限制时删除最后一个字符
		if(limitCount-use<0){
			// Deletes one character per pass. The delete edits the text again, so afterTextChanged
			// runs once more and keeps trimming until the text fits.
			int lastIndex=editTextInput.getText().toString().length()-1;
			editTextInput.getEditableText().delete(lastIndex, lastIndex+1);
		}
	}
	
}
