package com.talravan.infotniad;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

//simpan gambar berita di folder aplikasi pada sd card, agar gambar cukup di ambil sekali dari server
public class ImageStorage {

	private static File folder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "InfoTNIAD");
		if(!folder.exists())
			folder.mkdirs();
		return folder;
	}

	public static boolean checkifImageExists(String imagename) {
		return getImage("/"+imagename+".jpg").exists();
	}

	public static File getImage(String imagename) {
		return new File(folder(), imagename);
	}

	public static void saveToSdCard(Bitmap bitmap, String imagename) {
		if(bitmap == null) //gagal di ambil dari server
			return;
		try {
			FileOutputStream fos = new FileOutputStream(getImage("/"+imagename+".jpg"));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
			Log.e("Error", "simpan gambar gagal "+e.getMessage());
		}
	}
}
