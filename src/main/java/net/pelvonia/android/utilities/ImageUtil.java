/*
 * Loads images into ImageViews through Picasso with bundled fallback drawables, turns a web
 * address or absolute path into a Uri, and decodes a local image file with power-of-two
 * downsampling. loadImage and loadHead follow one pattern. A null view does nothing. A null Uri
 * shows a default drawable at once. Otherwise Picasso loads the image with placeholder and error
 * drawables, tagged with the view's Context.
 */
package net.pelvonia.android.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;

import net.pelvonia.oa.R;

public class ImageUtil {
	public static void loadImage(ImageView image, Uri uri) {
		if (image == null) {
			return;
		}
		if (uri == null) {
			image.setImageResource(R.drawable.defaultpic);
		} else {
			// A Uri whose string is empty leaves the view as it was, without showing the default
			// drawable.
			if (TextUtils.isEmpty(uri.toString()) == false) {
				Picasso.with(image.getContext()).load(uri)
						.placeholder(R.drawable.defaultpic)
						.error(R.drawable.errorpic)
						.tag(image.getContext()).into(image);
			}
		}
	}

	public static void loadHead(ImageView header, Uri uri) {
		if (header == null) {
			return;
		}
		if (uri == null) {
			header.setImageResource(R.drawable.defaulthead);
		} else {
			if (TextUtils.isEmpty(uri.toString()) == false) {
				Picasso.with(header.getContext()).load(uri)
						.placeholder(R.drawable.defaulthead)
						.error(R.drawable.defaulthead)
						.tag(header.getContext()).into(header);
			}
		}
	}

	/**
	 * The prefix check is lowercased, so "HTTP…" and "https…" addresses also become web Uris. A
	 * leading "/" becomes a file Uri. Anything else, including null or empty, returns null, which
	 * the loaders show as the default drawable.
	 */
	public static Uri getImageUrlToUri(String imgURL){
		if (!TextUtils.isEmpty(imgURL)) {
			String url_lower = imgURL.toLowerCase();
			if (url_lower.startsWith("http")) {
				return Uri.parse(imgURL);
			} else if (imgURL.startsWith("/")) {
				return Uri.fromFile(new File(imgURL));
			}
		}
		return null;
	}

	/**
	 * 安全读取大尺寸图片
	 */
	public static Bitmap safeDecodeStream(Context context, String filePath,
			int maxSize) throws FileNotFoundException {
		Uri uri = Uri.parse("file://" + filePath);

		BitmapFactory.Options options = new BitmapFactory.Options();
		int scale = 1;

		ContentResolver resolver = context.getContentResolver();

		// The first pass with inJustDecodeBounds reads only the dimensions. That consumes the
		// stream, so a second stream is opened below for the real decode.
		if (maxSize > 0) {
			options.inJustDecodeBounds = true;
			BufferedInputStream boundsStream = new BufferedInputStream(resolver
					.openInputStream(uri), 16384);
			try {
				BitmapFactory.decodeStream(boundsStream, null,
						options);
			} finally {
				DownloadHelper.safeClose(boundsStream);
			}

			// Halves the width until the next halving would fall below maxSize. For example, width
			// 4000 and maxSize 1000 give scale 2, then 4, stopping at k = 1000, so the bitmap
			// decodes 1000 wide. Only the width is checked.
			for (int k = options.outWidth; (maxSize > 0) && (k / 2 >= maxSize); k /= 2) {
				scale *= 2;
			}
		}

		// When maxSize is 0 or less, the bounds pass is skipped, scale stays 1 and the full image
		// is decoded.
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;

		BufferedInputStream stream = new BufferedInputStream(resolver
				.openInputStream(uri), 16384);
		try {
			return BitmapFactory.decodeStream(stream, null,
					options);
		} finally {
			DownloadHelper.safeClose(stream);
		}
	}
}
