/*
 * Opens one chooser that offers picking from the gallery and, as an extra choice, the camera; the
 * result comes back to the activity under the given request code. The other two methods encode a
 * bitmap as PNG bytes and pass compression on to ImageUtil.
 */
package com.obtania.maoyt.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * 选择图片：相册或拍照，结果以requestCode返回（相册返回data.getData()，拍照无data，图片在imageUri）
 */
public class UtilPicture {

	// 拍摄照片 URI
	public static Uri imageUri;

	public static void pictrueSelect(Activity activity, int requestCode) {
		// Each call inserts a new empty MediaStore image row and keeps its Uri in the static
		// imageUri, so a camera result must be read from imageUri before the next call replaces
		// it.
		imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		Intent album = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		album.setType("image/*");
		Intent chooser = Intent.createChooser(album, "选择图片");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
		activity.startActivityForResult(chooser, requestCode);
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap comp(Bitmap image) {
		return ImageUtil.comp(image);
	}
}
