/*
 * Lets the user pick a photo for a chat message, from the camera or from a gallery chooser, and
 * writes it to a per-message file in the parent chat activity's image cache. A camera shot lands
 * in a scratch file and is then scaled, rotated from its EXIF orientation and re-encoded as JPEG,
 * with the EXIF copied over. A gallery pick is type-checked first: a GIF is copied byte for byte,
 * while a JPEG or PNG is scaled, rotated and re-encoded as JPEG. The static
 * ChatMsgEntity.ChatTakePictureParentActivity must hold a ChatMainActivity before this activity is
 * created, because the field initializers read its imgCache. onActivityResult ends in exitDialog,
 * which clears that reference.
 */
package net.pelvonia.android.chat;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

import org.apache.cordova.camera.ExifHelper;

public class ChooseMoreDialog extends BaseActivity {
    /**
     * A random UUID per dialog instance gives each picked image its own send_ file name in the
     * cache.
     */
    private String MsgId = UUID.randomUUID().toString();
    private String saveImgFile = ((ChatMainActivity) ChatMsgEntity.ChatTakePictureParentActivity).imgCache + "send_" + MsgId + ".jpg";
    /**
     * Scratch file for the camera capture, built from the same directory and name given to the
     * camera intent; cleanup deletes it after each capture.
     */
    private String tmpFile = ((ChatMainActivity) ChatMsgEntity.ChatTakePictureParentActivity).imgCache + ".Pic.jpg";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_choose_more);


        Button btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsUtil.requestPermission(ChooseMoreDialog.this, new PermissionListener() {
                    @Override
                    public void permissionGranted(@NonNull String[] permissions) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File filePhoto = new File(((ChatMainActivity) ChatMsgEntity.ChatTakePictureParentActivity).imgCache,".Pic.jpg");

                        // API 23 and below accept a plain file URI. Newer versions reject file
                        // URIs handed to other apps, so a FileProvider content URI with the
                        // configured authority is used instead.
                        if (Build.VERSION.SDK_INT <= 23) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(filePhoto));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(getApplicationContext(),ConfigHelper.FILEPROVIDER_AUTHORITIES,filePhoto));
                        }
                        // Request code 1 marks a camera result in onActivityResult; the gallery
                        // uses 2.
                        startActivityForResult(intent, 1);
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] permissions) {

                    }
                }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }
        });
        //拍摄

        Button btnChooseImgFromGallery = (Button) findViewById(R.id.btnChooseImgFromGallery);
        btnChooseImgFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Limiting the chooser to openable content lets the returned URI be read as a
                // stream later.
                intent.addCategory(intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "选取图片发送"), 2);
            }
        });
        //相册
        Button btnCancleChooseFunc = (Button) findViewById(R.id.btnCancleChooseFunc);
        btnCancleChooseFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog();
            }
        });
        //取消
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Any request code other than 1 is treated as a gallery pick. exitDialog runs after either
        // branch, even on cancel or failure, so each dialog serves a single pick.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK)
                try {
                    processResultFromCamera();
                } catch (IOException e) {
                    Toast.makeText(this, "发送图片失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
        } else {
            if (resultCode == RESULT_OK && data != null)
                processResultFromGallery(data);
        }

        exitDialog();
    }

    /**
     * A failed EXIF read is not fatal: rotation falls back to 0 and the image is saved as it is.
     * The same ExifHelper is later pointed at the output file, so the saved JPEG keeps the
     * metadata read from the capture.
     */
    private void processResultFromCamera() throws IOException {
        int rotate = 0;//图片旋转角度

        ExifHelper exif = new ExifHelper();
        try {
            exif.createInFile(tmpFile);
            exif.readExifData();
            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
            rotate = 0;
        }

        Uri uri = Uri.fromFile(new File(saveImgFile));

        // Scales the capture to the maximum width and height held as numeric string resources. A
        // null result means the capture could not be decoded, and the scratch file is removed
        // before returning.
        Bitmap bitmap = ToolHelper.getScaledBitmap(tmpFile, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)), Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), this);
        if (bitmap == null) {
            Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            cleanup(tmpFile, bitmap);
            return;
        }
        if (rotate != 0) {
            bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }
        OutputStream os = getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();

        exif.createOutFile(uri.getPath());
        exif.writeExifData();

        cleanup(tmpFile, bitmap);
    }

    /**
     * Returns true once saveImgFile holds the picked image, and false after showing a toast. A
     * null MIME type fails all three checks here, so it is rejected before the GIF test below
     * calls a method on it.
     */
    private boolean processResultFromGallery(Intent intent) {
        Uri uri = intent.getData();
        String uriString = uri.toString();
        String mimeType = ToolHelper.getMimeType(uriString, this);
        if (!"image/jpeg".equalsIgnoreCase(mimeType) && !"image/png".equalsIgnoreCase(mimeType) && !"image/gif".equalsIgnoreCase(mimeType)) {
            Toast.makeText(this, "对不起，只能发送图片文件", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A GIF skips Bitmap decoding, which would keep only one frame, and is copied in 1024-byte
        // chunks. Its target name switches from .jpg to .gif.
        if (mimeType.equalsIgnoreCase("image/gif")) {

            try {
                saveImgFile = saveImgFile.replace(".jpg", ".gif");
                InputStream is = ToolHelper.getInputStreamFromUriString(uriString, this);
                OutputStream os = new FileOutputStream(saveImgFile);


                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                is.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        Bitmap bitmap = null;
        OutputStream os = null;
        try {
            bitmap = ToolHelper.getScaledBitmap(uriString, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)), Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //如果为空则告诉用户并返回
        if (bitmap == null) {
            Toast.makeText(this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
            return false;
        }

        //根据图片的方向，旋转bitmap为正确的方向
        int orientation = ToolHelper.getImageOrientation(this, intent.getData());
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            // If rotation runs out of memory, the unrotated bitmap is kept and saved.
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError oom) {
                //原始图片没关系
            }
        }
        //将bitmap写到文件
        Uri uri3 = Uri.fromFile(new File(saveImgFile));
        try {
            os = getContentResolver().openOutputStream(uri3);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
            bitmap.recycle();
            return false;
        }
        // A PNG pick is re-encoded here as JPEG at quality 100, so the saved file matches its .jpg
        // name.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bitmap.recycle();

        System.gc();
        return true;
    }

    /**
     * Used by both camera exits: it frees the bitmap when there is one and deletes the scratch
     * capture file.
     */
    private void cleanup(String filePath, Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        System.gc();
    }


    /**
     * Sets ChatMsgEntity.ifRelease and clears the static parent reference before finishing. Any
     * later ChooseMoreDialog needs that reference set again before it is created, since its field
     * initializers dereference it.
     */
    private void exitDialog() {
        ChatMsgEntity.ifRelease = true;
        ChatMsgEntity.ChatTakePictureParentActivity = null;
        finish();
    }

    /**
     * Consumes every touch without finishing, so a stray tap does not close the dialog.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
