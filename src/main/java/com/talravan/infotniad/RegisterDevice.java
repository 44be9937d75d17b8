/*
 * Registers this device with the news server so the server knows the device is still active. It
 * builds a request URL from the stored server_name setting and the device's ANDROID_ID, then sends
 * it on an AsyncTask background thread. The response body is never read, and failures are only
 * logged.
 */
package com.talravan.infotniad;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

//daftarkan device ke server, agar server tahu device ini masih aktif
public class RegisterDevice {

	private Context ctx;

	public RegisterDevice(Context ctx) {
		this.ctx = ctx;
	}

	public void register() {
		// Reads the same preferences file MainActivity uses. The default address applies only when
		// no server_name has been stored yet.
		String server_name = ctx.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString("server_name", "http://berita.example");
		String id_device = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		new RegisterTask().execute(server_name+"/apps/register_device.php?id_device="+id_device);
	}

	private static class RegisterTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... urls) {
			try {
				// Opening the input stream is what sends the GET request. Closing it right away
				// releases the connection, since only the request matters.
				InputStream in = new URL(urls[0]).openConnection().getInputStream();
				in.close();
			} catch (Exception e) {
				Log.e("Error", "register gagal "+e.getMessage());
			}
			return null;
		}
	}
}
