package com.hyphenate.easeui.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.hyphenate.easeui.EaseUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/**
	 * Copies the file into the public Pictures folder (Movies for a video), or, where that cannot
	 * be written, into the same folder of the app's external files dir. Returns the copy's path,
	 * or null when the file is missing or nothing could be written. Runs on the caller's thread.
	 */
	public static String copyFile(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		File src = new File(path);
		String name = src.getName();
		String mime = URLConnection.guessContentTypeFromName(name);
		if (mime == null) {
			// No known extension (e.g. a downloaded attachment): name it after the decoded image
			// type so the gallery recognises it.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			String ext = options.outMimeType == null ? null
					: MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);
			if (ext != null) {
				name = name + "." + ext;
			}
		}
		String folder = mime != null && mime.startsWith("video")
				? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
		List<File> dirs = new ArrayList<>();
		dirs.add(Environment.getExternalStoragePublicDirectory(folder));
		Activity top = EaseUI.getInstance().getTopActivity();
		if (top != null) {
			dirs.add(top.getExternalFilesDir(folder));
		}
		for (File dir : dirs) {
			if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
				continue;
			}
			File dest = new File(dir, name);
			if (dest.exists()) {
				dest = new File(dir, System.currentTimeMillis() + "_" + name);
			}
			try {
				copy(src, dest);
				return dest.getAbsolutePath();
			} catch (IOException e) {
				dest.delete();
			}
		}
		return null;
	}

	private static void copy(File src, File dest) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}
}
