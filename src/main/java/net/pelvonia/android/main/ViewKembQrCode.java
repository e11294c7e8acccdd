/*
 * Shows a fixed image on the QR-code screen and offers two ways out. Back simply closes the
 * screen. The scan button starts scanning through QRCodeUtil and then closes this screen, so
 * returning from the scanner does not come back here.
 */
package net.pelvonia.android.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.QRCodeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ViewKembQrCode extends BaseActivity {
	private final String TAG = "ViewKembQrCode";
	private ImageView ivKmeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_home_qrcode);
		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btn_back);
		backBtn.setOnTouchListener(ToolHelper.TouchDark);
		// 点击事件
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				ViewKembQrCode.this.finish();
			}
		});
		//对kmeb的二维码扫描按钮作点击事件
		ImageButton btnScanQrCode = (ImageButton) this.findViewById(R.id.btnScanQrCode);
		btnScanQrCode.setOnTouchListener(ToolHelper.TouchDark);
		btnScanQrCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QRCodeUtil.startQRCodeActivity(ViewKembQrCode.this);
				ViewKembQrCode.this.finish();
			}
		});
		//KMEB的二维码加载
		ivKmeb = (ImageView) this.findViewById(R.id.iv_kmebQrCode);
		ivKmeb.setImageResource(R.drawable.android);
	}

	@Override
	protected void onDestroy() {
		// Setting resource 0 clears the drawable, so the view stops holding the image while the
		// activity is torn down. System.gc only asks the runtime to collect; it does not force it.
		ivKmeb.setImageResource(0);
		System.gc();
		super.onDestroy();
	}
}
