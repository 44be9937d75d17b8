/*
 * Shows a list of news items kept in this activity's SharedPreferences under indexed keys (news0,
 * id_berita0, …), counted by total_berita, and draws at most the last ten with the highest stored
 * key on top. When storage is empty it downloads the whole XML feed from server_name and saves it.
 * Otherwise it asks for items after the last stored id, appends the unseen ones, and posts a
 * notification and launcher badge. Rows take pictures from the ImageStorage cache or download and
 * cache them, and tapping marks an item as read. A background thread re-registers the device every
 * hour until onDestroy interrupts it.
 */
package com.talravan.infotniad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The list_* arrays are parallel: entry i of each describes the same item in stored order, so
 * every reload rebuilds all of them together with one length.
 */
public class MainActivity extends Activity {
	
	/**
	 * Re-registration thread; onDestroy interrupts whichever thread t references at that moment.
	 */
	private Thread t;
	private Timer timer;
	private WebView webView;
	private ListView daftar_berita;
	private EditText field_berita;
	private View page_sms, page_laporan;
	private Button tombol_ok;
	/**
	 * Views recorded by getView per list-view position, so set_lama can swap the icon of a row
	 * already on screen; update_data recreates them whenever the list is rebound.
	 */
	private ImageView[] list_icon;
	private ImageView[] list_picture;
	private ImageView[] list_thumbnail;
	private Button tombol_play;
	private TextView text_blank;
	private RelativeLayout main;
	private LinearLayout popup;
	ProgressDialog pDialog;
	
	private String berita="Babak Baru Kasus Contoh";
	private String[] list_berita= new String[20];
	private String[] list_data=new String[20];
	private String[] list_tampil, list_gambar, list_video;
	private String[] list_published={"published: 10 September 2015, 00:00 wib","published: 10 September 2015, 03:00 wib","published: 10 September 2015, 06:00 wib",
							   "published: 10 September 2015, 09:00 wib","published: 10 September 2015, 12:00 wib","published: 10 September 2015, 15:00 wib",
							   "published: 10 September 2015, 18:00 wib","published: 10 September 2015, 21:00 wib"}; 
	/**
	 * Placeholder contents only; read_local_data, update_web_data and DownloadWebPageTask replace
	 * list_kategori and list_id with arrays sized to the shown items.
	 */
	private int[] list_kategori={1,1,1,1,1,1,1,1},list_id={0,0,0,0,0,0,0,0,0,0,0,0};
	public boolean[] list_baru = {false, false, false, false, false, false, false, false};
	public boolean[] list_checked={true,false,true,true, false, true};
	public float[] list_jam={0,3,6,9,12,15,18,21};
	public String[] list_jadwal={"00:00:00","03:00:00","06:00:00","09:00:00","12:00:00","15:00:00","18:00:00","21:00:00"};
	/**
	 * Parse results of UpdateWebPageTask: parallel arrays filled from index 0 with non-empty items
	 * only, total_tambah counting how many are valid; update_web_data reads them afterwards.
	 */
	private int total_tambah = 0, tambah_id[], tambah_kategori[];
	private String tambah_video[],tambah_gambar[], tambah_tampil[], tambah_published[];
	public boolean[] sudah_notif = {false, false, false, false, false, false, false, false};
	private String last_today = "01/01/1976";
	private int total_pesan = 3;
	private int total_nomer = 1;
	private int step=0;
	/**
	 * True while DownloadWebPageTask runs, so onResume does not reload storage, and start another
	 * download, before the results arrive.
	 */
	private boolean sedang_muat=false;
	boolean sedang_timer=false;
	private int elapsedTime=0;
	private int hari_ini_belum = 0;
	private int batas_jam = 7, batas_menit = 0, batas_detik = 0;
	final Context ctx = this;
	private RegisterDevice reg_device = new RegisterDevice(ctx); // agar bisa di akses selama aplikasi aktif
	/**
	 * total_berita is how many items are stored; jumlah_tampil is how many of them are shown,
	 * capped at 10.
	 */
	private int jumlah_tampil=0, jumlah_tampil_baru=0,total_berita=0;
	
	
	/**
	 * Every notification uses this id, so a new one replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * True while the image popup covers the list; the back key then closes the popup instead of
	 * asking to exit.
	 */
	private boolean sedang_popup = false;
	
	/**
	 * Default base URL, overridden in onCreate by the stored server_name preference when one
	 * exists.
	 */
	private String server_name = "http://berita.example";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		server_name = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("server_name", server_name);

		
		//RATIO HEADER, ISI, FOOTER agar tdk tergantung HDPI LDPI
		final LinearLayout header = (LinearLayout) findViewById(R.id.header);
		final LinearLayout isi = (LinearLayout) findViewById(R.id.isi);
		final LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
		daftar_berita = (ListView) findViewById(R.id.daftarberita);
		text_blank = (TextView) findViewById(R.id.blank);
		
		main = (RelativeLayout) findViewById(R.id.main);
		popup = (LinearLayout) findViewById(R.id.popup);

		
		Display display = getWindowManager().getDefaultDisplay(); 
	    final DisplayMetrics outMetrics = new DisplayMetrics (); 
	    display.getMetrics(outMetrics);

	    float tinggi = outMetrics.heightPixels ; 
	    float lebar = outMetrics.widthPixels ;
	    	    
	    
	    // The header keeps an 850:380 width-to-height ratio, the footer takes 5% of screen height
	    // and the content area gets the rest; e.g. 1080x1920 gives header 380*1080/850 = 482.8
	    // (cast to 482), footer 96 and content 1920-578.8 = 1341.2 (cast to 1341).
	    float tinggi_header = 380 * lebar / 850;
	    float tinggi_footer = tinggi * 0.05f;
	    float tinggi_isi = tinggi - (tinggi_header + tinggi_footer);
	    
	    // Existing layout params are reused and only width and height overwritten, so other values
	    // set in the layout file, such as margins, are kept.
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
        params.width = (int) lebar;
        params.height = (int) tinggi_header;
        header.setLayoutParams(params);
        
        params = (LinearLayout.LayoutParams) isi.getLayoutParams();
        params.width = (int) lebar;
        params.height = (int) tinggi_isi;
        isi.setLayoutParams(params);
        
        params = (LinearLayout.LayoutParams) footer.getLayoutParams();
        params.width = (int) lebar;
        params.height = (int) tinggi_footer;
        footer.setLayoutParams(params);
        

		// Sleeps an hour between runs and posts register() to the UI thread; interrupt() either
		// ends the sleep with InterruptedException or stops the loop at its next check, and the
		// thread then exits after logging.
		t = new Thread(){
 
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(3600000); // 3.6 juta =1 jam, re-register
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							    	  	reg_device.register();
							}
						});
					}
				} catch (InterruptedException e) {
					Log.e("Error", String.valueOf(e.getMessage()));
				}
			}
		};
 
		t.start();

 
		// Loads stored items first; if nothing is stored this starts the full download instead,
		// and total_berita read below stays 0, so no update request is sent.
		read_local_data();
		
		//unutk check ke webnya ketinggalan apa g, pas aplikasi di close terus..
		SharedPreferences sharedPref = getSharedPreferences(
		        MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		
		// The newest id is read from the highest key, total_berita-1, because items are written in
		// increasing key order; e.g. 12 stored items means id_berita11 is used.
		total_berita = sharedPref.getInt("total_berita", 0); 
		if(total_berita > 0) //ada isinya..
		{
			int pos = total_berita - 1; //ambil nilai terakhir	
			int last_id = sharedPref.getInt("id_berita"+pos, 0); //baca last id dari lokal
			Log.e("Error", "POS ="+pos+"    --- LAST ID = "+last_id);
			
			// An id of 0 is the default for a missing key, so the update request is sent only with
			// a real stored id.
			if(last_id > 0)
			{
				UpdateWebPageTask task = new UpdateWebPageTask();
				task.execute(new String[] { server_name+"/apps/update_data_berita.php?last_id="+last_id });
			}
		}
		
		
		// Settings for the popup image viewer: built-in zoom controls and a wide viewport allow
		// zooming into the loaded picture, and the transparent background lets the popup layout
		// show behind it.
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR );
		webView.setBackgroundColor(Color.TRANSPARENT);

		
	}

	
	@Override
    public void onResume() {
		super.onResume();
		// execute() runs onPreExecute synchronously, so when onCreate has just started a download
		// sedang_muat is already true here and this second read is skipped.
		if(!sedang_muat) //sedang muat dari web, hasilnya tampil sendiri
			read_local_data();
	}
	
	@Override
	protected void onDestroy() {
		t.interrupt(); //hentikan re-register, activity sudah ditutup
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result=true;
	    // Only the first event of a held back key is handled; back is always consumed, either
	    // closing the popup or asking for confirmation, and finish() runs only when the user picks
	    // Ya.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	if(sedang_popup){
	    		set_popup(-1);
	    	} else {
		    	new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle("Konfirmasi")
		        .setMessage("Yakin ingin keluar aplikasi ?")
		        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();    
		            }

		        })
		        .setNegativeButton("Tidak", null)
		        .show();
	    	}
	    } else {
	        result= super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	/**
	 * Builds a re-register thread with a 600000 ms (10 minute) period and stores it in t, so
	 * onDestroy interrupts this thread.
	 */
	private void rutin(){
		
			t = new Thread() {
		 
				@Override
				public void run() {
					try {
						while (!isInterrupted()) {
							Thread.sleep(600000); //10 menit sekali, re-register
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
								    	  	reg_device.register();
								}
							});
						}
					} catch (InterruptedException e) {
						Log.e("Error", String.valueOf(e.getMessage()));
					}
				}
			};
	 
			t.start();
	}
	
	/**
	 * Rebuilds the shown arrays from the last up to 10 stored items in stored order and redraws;
	 * with nothing stored it downloads the whole feed instead.
	 */
	private void read_local_data(){
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Dismisses all of this app's notifications, including the new-news one, each time the
		// list is loaded from storage.
		notificationManager.cancelAll();
		
		
	    SharedPreferences sharedPref = getSharedPreferences(
		        MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	    
    	total_berita = sharedPref.getInt("total_berita", 0);
    	jumlah_tampil = total_berita;
    	list_tampil = null;
    	
    	if(jumlah_tampil > 0)
    	{
    		//hanya akan tampil 10 item terakhir
    		if(total_berita > 10)
        		jumlah_tampil = 10; //item yang di tampilkan
    		
    		list_id = new int[jumlah_tampil];
    		list_tampil = new String[jumlah_tampil];
    		list_kategori = new int[jumlah_tampil];
    		list_published = new String[jumlah_tampil];
    		list_baru = new boolean[jumlah_tampil];
    		list_gambar = new String[jumlah_tampil];
    		list_video = new String[jumlah_tampil];
    		
    		for(int i=0;i<jumlah_tampil;i++)
    		{
    			// h maps list index to storage key so the window ends at the newest key; e.g. 15
    			// stored and 10 shown: i=0 reads key 5 and i=9 reads key 14.
    			int h = (total_berita-jumlah_tampil) + i;
    			int simpan_id = sharedPref.getInt("id_berita"+h, 0);
    			// Missing strings default to a single space, which getView treats as "no image" or
    			// "no video" just like an empty string.
    			String simpan_news = sharedPref.getString("news"+h, " ");
    			int simpan_kategori = sharedPref.getInt("kategori"+h,0);
    			String simpan_tanggal = sharedPref.getString("published"+h,  " ");
    			boolean simpan_baru = sharedPref.getBoolean("baru"+h, false);
    			String simpan_gambar = sharedPref.getString("gambar"+h, " ");
    			String simpan_video = sharedPref.getString("video"+h, " ");
    			
    			list_id[i] = simpan_id;
    			list_tampil[i]=simpan_news;
    			list_kategori[i] = simpan_kategori;
    			list_published[i] = simpan_tanggal;
    			list_baru[i] = simpan_baru;
    			list_gambar[i] = simpan_gambar;
    			list_video[i] = simpan_video;
    		}
    		
    		update_data();
    	}
    	else //local kosong, ambil dari webnya semua..
    	{     		
    		DownloadWebPageTask task = new DownloadWebPageTask();
			task.execute(new String[] { server_name+"/apps/muat_data_berita.php" });
    	}
	    
	    	
	}

	/**
	 * Calendar months are zero-based, so month 0 is January; only year through second are set, so
	 * the milliseconds of the current time carry over into the result.
	 */
	public long D2MS(int month,int day,int year,int hour,int minute,int seconds){
		Calendar c = Calendar.getInstance();
		c.set(year, month, day, hour, minute, seconds);
		return c.getTimeInMillis();
	}
	
	/**
	 * Marks the row at list-view position urut as read: converts the position to a list index and
	 * to a storage key, clears the new flag in memory and in preferences, switches the row icon to
	 * its off variant and refreshes the badge. Rows already read are left unchanged.
	 */
	private void set_lama(int urut) { //sudah dipencet icon /gambarnya, sehingga icon/gambar menjadi kategori standard.
		
		//karena dari bawah, jadi posisi harus di balik, mulai posisi terakhir
		int index = jumlah_tampil - (urut + 1);
		
		LinearLayout header = (LinearLayout) findViewById(R.id.header);
		Log.e("Error", " header "+header.toString());

		if(list_baru[index])
		{
			//update status icon.. jadi lama
			list_baru[index] = false;
			
		    //masih ada di hape, simpan juga untuk status baru/lama
		    SharedPreferences sharedPref = getSharedPreferences(
			        MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			
			// Example with 15 stored and 10 shown: position 0 is list index 9 and storage key 15-1
			// = 14, matching how read_local_data fills the window and getView puts the last entry
			// on top.
			int pos = total_berita - (urut + 1);
			editor.putBoolean("baru"+pos, false);
			// commit() writes synchronously, so the read flag is already stored when this method
			// returns.
			editor.commit();
			
			// The drawable name is cat<kategori>off; getIdentifier returns 0 when no such drawable
			// exists, which removes the icon background.
			String cat = "cat"+list_kategori[index]+"off";
			int id_icon = getResources().getIdentifier(cat, "drawable", getPackageName());
			list_icon[urut].setBackgroundResource(id_icon);
			
			//hitung total yg baru
			int total_baru=0;
			for(int i=0;i<jumlah_tampil;i++)
			{
				if(list_baru[i])
					total_baru++;
			}
			
			// The badge counts new items among the shown rows only, not every stored item.
			setBadge(this,total_baru);
		}
		
	}
	
	/**
	 * -1 closes the popup and restores the list; any other value is a list index, not a view
	 * position, whose picture is shown in the WebView.
	 */
	private void set_popup(int pop) { 
		
		if(pop == -1) {//tertutup popupnya
			sedang_popup = false;
			main.setVisibility(View.VISIBLE);
			popup.setVisibility(View.GONE);
			Log.e("Error", "pop up nul");
			
		} else {
		
			sedang_popup = true;
			main.setVisibility(View.GONE);
			popup.setVisibility(View.VISIBLE);

			//agar bisa di zoom perlu image di tampilkan via webview
			String imagename = nama_file_gambar(list_gambar[pop]);
			Log.e("Error", " gambar popup ["+list_id[pop]+"] = "+imagename);
			
			String imageurl = server_name+"/gambar/berita/"+list_gambar[pop];
			
			// Clears the previous picture so it is not shown while the new one loads.
			webView.loadUrl("about:blank");

			if(ImageStorage.checkifImageExists(imagename))
            {
                File file = ImageStorage.getImage("/"+imagename+".jpg");
                String path = "file://"+file.getAbsolutePath();
                webView.loadUrl(path);
            }
            else
            	webView.loadUrl(imageurl);
		}
		
	}
	
	//nama file lokal dari nama gambar server, tanpa pemisah folder
	private static String nama_file_gambar(String gambar) {
		// Drops the last four characters (an extension such as .jpg) and replaces both slash kinds
		// so the name is one path segment; e.g. a/b/foto.jpg gives gambara_b_foto. Names shorter
		// than four characters throw StringIndexOutOfBoundsException.
		String nama = gambar.substring(0, gambar.length()-4);
		return "gambar" + nama.replace('/', '_').replace('\\', '_');
	}
	
	/**
	 * Rebinds the list: fresh view-tracking arrays sized to list_tampil, a new adapter and a click
	 * listener that marks the tapped row as read; the empty-state text is shown only when there is
	 * nothing to list.
	 */
	private void update_data(){
		
		boolean tampil=false;
		
		
		if(list_tampil != null && list_tampil.length > 0)
		{    		
    		list_icon=new ImageView[list_tampil.length];
    		list_picture=new ImageView[list_tampil.length];
    		list_thumbnail=new ImageView[list_tampil.length];
	    	
	    	MyCustomAdapter adapter = new MyCustomAdapter(this,R.layout.simplerow,list_tampil);
	    	daftar_berita.setAdapter(adapter);
	    	adapter.notifyDataSetChanged();
	    	tampil=true;
	    	
	    	//click item
	    	daftar_berita.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
	                    long arg3)
	            {
	            	Log.e("Error", " position "+position);
	            	set_lama(position);
	            }
	        });
		}

    	if(tampil)
    		text_blank.setVisibility(View.GONE);
    	else
    		text_blank.setVisibility(View.VISIBLE);
		
	}

	
	/**
	 * Replaces storage with the shown arrays at keys 0..jumlah_tampil-1 and sets total_berita to
	 * that count, then redraws; keys from earlier saves at or above the new count stay in the file
	 * but are no longer read.
	 */
	private void update_local_data() //baru dari web, berita baru.
	{
	    SharedPreferences sharedPref = getSharedPreferences(
		        MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putInt("total_berita", jumlah_tampil); 
		total_berita = jumlah_tampil; //yang tersimpan hanya jumlah_tampil
	    
		for(int i=0;i<jumlah_tampil;i++)
		{
			editor.putInt("id_berita"+i, list_id[i]);
			editor.putString("news"+i, list_tampil[i]);
			editor.putString("published"+i, list_published[i]);
			editor.putInt("kategori"+i, list_kategori[i]);
			editor.putBoolean("baru"+i, list_baru[i]);
			editor.putString("gambar"+i, list_gambar[i]);
			editor.putString("video"+i, list_video[i]);
		}
		
    	editor.commit();
    	
		update_data();
	}
	
	/**
	 * Merges UpdateWebPageTask's results: finds parsed items whose id is not among the stored ids,
	 * appends them after the last stored key marked as new, then reloads the last ten and notifies
	 * if any shown item is new.
	 */
	private void update_web_data(){ //update data berita terbaru dari website
		   
    	SharedPreferences sharedPref = getSharedPreferences(
		        MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	    int last_pos = sharedPref.getInt("total_berita", 0);
	    
	    int[] daftar_id_belum = new int[total_tambah];
	    int total_belum = 0;
	    
		for(int a=0;a<total_tambah;a++)
		{
		    boolean belum = true;
		    int i = 0;
		    // Scans every stored id for each parsed item, so cost grows with stored count times
		    // parsed count; stored ids of 0 (missing keys) never match.
		    while(belum && i < last_pos)
		    {
		    	int id_sudah = sharedPref.getInt("id_berita"+i, 0);
		    	if(id_sudah > 0)
		    	{
		    		if(id_sudah == tambah_id[a])
		    		{
		    			Log.e("Error", tambah_id[a] + " SUDAH..");
		    			belum = false; //sudah ada
		    		}
		    	}
		    	i++;
		    }

		    if(belum)
		    {
				// Keeps the index into the tambah_ arrays, not the id, so the second loop can copy
				// every field of that item.
				daftar_id_belum[total_belum]=a; //simpan posisi index dari id yang belum ada..
			    total_belum++;
		    }
		}

	    
	    if(total_belum > 0)
	    {
	    	String isi_berita="";
		    
		    Log.e("Error", "TOTAL TAMBAH = "+total_tambah + "   --  TOTAL BELUM = " + total_belum);

	    	SharedPreferences.Editor editor = sharedPref.edit();
	    
		    //berita yang belum
	    	int pos;
		    for(int i=0;i<total_belum;i++){
		    	// New items go right after the current last key; e.g. 12 stored and 2 unseen are
		    	// written to keys 12 and 13, and total_berita becomes 14.
		    	pos=last_pos + i;
		    	int n = daftar_id_belum[i];
		    	berita.replace("\\","");
		    	
		    	editor.putInt("id_berita"+pos, tambah_id[n]);	
		    	editor.putString("news"+pos, tambah_tampil[n]);
		    	editor.putInt("kategori"+pos, tambah_kategori[n]);
		    	editor.putString("published"+pos, tambah_published[n]);
		    	editor.putString("gambar"+pos, tambah_gambar[n]);
		    	editor.putString("video"+pos, tambah_video[n]);
				editor.putBoolean("baru"+pos, true);
				// After the loop this holds the text of the last unseen item, which becomes the
				// notification text.
				isi_berita = tambah_tampil[n];
				Log.e("Error", " berita ["+i+"] = "+tambah_tampil[n]);
		    }
		    
		    editor.putInt("total_berita",last_pos + total_belum);
		    
			editor.commit();
			
	    	String pesan=isi_berita;
	    	// Text longer than 30 characters is cut to its first 30 plus an ellipsis.
	    	if(pesan.length() > 30)
	    		pesan = pesan.substring(0, 30)+"...";
	    	
	    	String judul="Info TNI AD";
	    	// The count appears in the title only when more than one item arrived.
	    	if(total_belum > 1)
	    		judul = "Info TNI AD("+total_belum+")";
	    	
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(MainActivity.NOTIFICATION_SERVICE);
			
			// Tapping the notification opens this activity.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
			
			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.tniicon) //app.android.icon
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
					.setContentTitle(judul)
					.setContentText(pesan);
			mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif));

			// Same windowed reload as read_local_data, but it also counts new items and leaves
			// existing notifications in place.
			total_berita = sharedPref.getInt("total_berita", 0); 
	    	jumlah_tampil = total_berita;
	    	list_tampil = null;
	    	
	    	if(jumlah_tampil > 0)
	    	{    		
	    		//hanya akan tampil 10 item terakhir
	    		if(total_berita > 10)
	        		jumlah_tampil = 10; //item yang di tampilkan
	    		
	    		list_id = new int[jumlah_tampil];
	    		list_tampil = new String[jumlah_tampil];
	    		list_kategori = new int[jumlah_tampil];
	    		list_published = new String[jumlah_tampil];
	    		list_gambar = new String[jumlah_tampil];
	    		list_video = new String[jumlah_tampil];
	    		list_baru = new boolean[jumlah_tampil];
	    		int total_baru=0;
	    		for(int i=0;i<jumlah_tampil;i++)
	    		{
	    			int h = (total_berita-jumlah_tampil) + i;
	    			list_id[i] = sharedPref.getInt("id_berita"+h, 0);
	    			String simpan_news = sharedPref.getString("news"+h, " ");
	    			int simpan_kategori = sharedPref.getInt("kategori"+h,0);
	    			String simpan_tanggal = sharedPref.getString("published"+h,  " "); 
	    			String simpan_gambar = sharedPref.getString("gambar"+h,  " ");
	    			String simpan_video = sharedPref.getString("video"+h,  " ");
	    			boolean simpan_baru = sharedPref.getBoolean("baru"+h, false);
	    			
	    			list_tampil[i]=simpan_news;
	    			list_kategori[i] = simpan_kategori;
	    			list_published[i] = simpan_tanggal;
	    			list_gambar[i] = simpan_gambar;
	    			list_video[i] = simpan_video;
	    			list_baru[i] = simpan_baru;
	    			
	    			if(simpan_baru)
	    				total_baru++;
	    		}
	    		
	    		update_data();
	    		
	    		// Notification and badge are issued only when at least one of the ten shown items
	    		// is still new; appended items get the highest keys, so the newest of them fall
	    		// inside the window.
	    		if(total_baru > 0){
	    			//icon notification
	    			mBuilder.setContentIntent(contentIntent);
	    			setBadge(this, total_baru);
	    			
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    		}
	    	}
	    }
	}
	
	/**
	 * Sends the BADGE_COUNT_UPDATE broadcast with the count, the package and the launcher activity
	 * class; nothing is sent when no launcher activity of this package is found.
	 */
	public static void setBadge(Context context, int count) {
	    String launcherClassName = getLauncherClassName(context);
	    if (launcherClassName == null) {
	        return;
	    }
	    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
	    intent.putExtra("badge_count", count);
	    intent.putExtra("badge_count_package_name", context.getPackageName());
	    intent.putExtra("badge_count_class_name", launcherClassName);
	    context.sendBroadcast(intent);
	}

	/**
	 * Returns the first MAIN/LAUNCHER activity whose package equals this app's package ignoring
	 * case, or null if none is found.
	 */
	public static String getLauncherClassName(Context context) {

	    PackageManager pm = context.getPackageManager();

	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);

	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
	    for (ResolveInfo resolveInfo : resolveInfos) {
	        String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
	        if (pkgName.equalsIgnoreCase(context.getPackageName())) {
	            String className = resolveInfo.activityInfo.name;
	            return className;
	        }
	    }
	    return null;
	}	

	/**
	 * Builds img.youtube.com/vi/<id>/0.jpg from a video URL; a malformed URL is logged and an
	 * empty string returned, and a URL without a v parameter yields the text null as the id.
	 */
	public String get_thumbnail(String url_video){
		String img_url=""; //url of thumbnail
		
		try {
			String videoId="";
			videoId = extractYoutubeId(url_video);
			Log.e("VideoId is->", ""+videoId);
			
			//image quality 480x360
			img_url="http://img.youtube.com/vi/"+videoId+"/0.jpg";

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return img_url;
	}
	
	public String extractYoutubeId(String url) throws MalformedURLException {
		// Splits the query on & and then =, and the last v parameter wins. A URL without a query
		// makes getQuery() null so split throws NullPointerException, and a bare v throws
		// ArrayIndexOutOfBoundsException; neither is a MalformedURLException.
		String[] param = new URL(url).getQuery().split("&");
		String id = null;
		for (String row : param) {
			String[] param1 = row.split("=");
			if (param1[0].equals("v")) {
				id = param1[1];
			}
		}
		return id;
	}

	 
    /**
     * Writes the bitmap as PNG to app-private internal storage under picName, replacing any file
     * of that name; the quality 100 has no effect for lossless PNG, and failures are only logged.
     */
    public static void saveFile(Context context, Bitmap b, String picName){
        try {
            FileOutputStream fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (FileNotFoundException e) {
            Log.e("error","file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("error","io exception");
            e.printStackTrace();
        }
    }
 
    /**
     * this method load an image file from internal storage
     *
     * @param context context of application
     * @param picName name of the picture want to be loaded
     * @return Bitmap
     */
    public static Bitmap loadBitmap(Context context, String picName){
        Bitmap b = null;
        try {
            FileInputStream fis = context.openFileInput(picName);
            // Returns null when the file is missing or cannot be decoded, so callers must check
            // the result.
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (FileNotFoundException e) {
            Log.e("error","file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("error","io exception");
            e.printStackTrace();
        }
        return b;
    }	
	
	/**
	 * Fetches items newer than the last stored id in the background, fills the tambah_ arrays and
	 * total_tambah, then on the UI thread hands them to update_web_data; the returned string is
	 * always empty and unused.
	 */
	private class UpdateWebPageTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected String doInBackground(String... urls) {
	        String response = "";
	        try {
	        	URL alamat = new URL(urls[0]);
				URLConnection conn = alamat.openConnection();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// tolak DOCTYPE agar entitas eksternal tidak dimuat
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(conn.getInputStream());
				NodeList nodes = doc.getElementsByTagName("berita");
				 
				int total_nodes = nodes.getLength();
				
				Log.e("Error", "total = "+total_nodes + " nodes = "+nodes.toString());
				
				tambah_tampil = new String[total_nodes];
				tambah_id = new int[total_nodes];
				tambah_kategori = new int[total_nodes];
				tambah_published = new String[total_nodes];
				tambah_gambar = new String[total_nodes];
				tambah_video = new String[total_nodes];

				// Reset before parsing, so after an error only the items read before it are
				// counted.
				total_tambah=0;
				
				for (int l = 0; l < total_nodes; l++) {
					
					Element node = (Element) nodes.item(l);
					Log.e("Error", "node "+l +" = "+ node.toString());
					String isi = node.getTextContent();
					isi=isi.replace("\\","");
					
					Log.e("Error", "ISI = "+isi);

					// Items with empty text are skipped, and idx = total_tambah keeps valid items
					// packed at the front; e.g. nodes A, empty, B fill indexes 0 and 1 and
					// total_tambah is 2.
					if(! isi.isEmpty())
					{
						int idx = total_tambah;
						// Each attribute must exist and id and kategori must parse as integers; a
						// missing attribute makes getNamedItem return null, and the exception
						// caught below stops the loop with earlier items kept and this one
						// uncounted.
						tambah_id[idx] = Integer.parseInt(node.getAttributes().getNamedItem("id_berita").getNodeValue());
						tambah_kategori[idx] = Integer.parseInt(node.getAttributes().getNamedItem("kategori").getNodeValue());
						tambah_published[idx] = node.getAttributes().getNamedItem("published").getNodeValue();
						tambah_tampil[idx]= isi;
						tambah_gambar[idx]= node.getAttributes().getNamedItem("gambar").getNodeValue();
						tambah_video[idx]= node.getAttributes().getNamedItem("video").getNodeValue();
						total_tambah++;
					}
				}
				
				Log.e("Error", "TOTAL TAMBAH = "+total_tambah);
				
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
	            
	        return response;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Only a non-empty result changes storage and the list.
	    	if(total_tambah>0)
	    		update_web_data();
	    }
	}
	
	//muat semua berita dari web saat data lokal kosong
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        sedang_muat = true;
	        Toast.makeText(ctx, "Muat berita...", Toast.LENGTH_SHORT).show();	        
	    }
	    
	    @Override
	    protected String doInBackground(String... urls) {
	        String response = "";
	        try {
	        	URL alamat = new URL(urls[0]);
				URLConnection conn = alamat.openConnection();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// tolak DOCTYPE agar entitas eksternal tidak dimuat
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(conn.getInputStream());
				NodeList nodes = doc.getElementsByTagName("berita");
				 
				total_nomer=8;
				total_berita = nodes.getLength();
		    	jumlah_tampil = total_berita;
		    	if(total_berita > 10)
		    		jumlah_tampil = 10;
				
				list_tampil = new String[jumlah_tampil];
				list_id = new int[jumlah_tampil];
				list_kategori = new int[jumlah_tampil];
				list_published = new String[jumlah_tampil];
				list_gambar = new String[jumlah_tampil];
				list_video = new String[jumlah_tampil];
				list_baru = new boolean[jumlah_tampil];
				
				for (int i = 0; i < jumlah_tampil; i++) {
					// Fills the list in reverse of document order among the first jumlah_tampil
					// nodes: nodes A, B, C become list C, B, A, and since getView puts the last
					// list entry on top, A appears first.
					int index=jumlah_tampil - (i + 1);
			    	
					Element node = (Element) nodes.item(index);
					list_id[i] = Integer.parseInt(node.getAttributes().getNamedItem("id_berita").getNodeValue());
					list_kategori[i] = Integer.parseInt(node.getAttributes().getNamedItem("kategori").getNodeValue());
					list_published[i] = node.getAttributes().getNamedItem("published").getNodeValue();
					list_gambar[i] = node.getAttributes().getNamedItem("gambar").getNodeValue();
					list_video[i] = node.getAttributes().getNamedItem("video").getNodeValue();
					String isi = node.getTextContent();
					isi=isi.replace("\\","");
					list_tampil[i]= isi;
					
					list_baru[i] = true;
				}
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
				//data tidak lengkap, jangan disimpan dan ditampilkan
				jumlah_tampil = 0;
				list_tampil = null;
			}
	        return response;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	sedang_muat = false;
	    	// The badge count equals the number of saved items, all of them new, or 0 after a
	    	// failed download.
	    	setBadge(ctx, jumlah_tampil);
	    	// Saving runs even after a failure, writing total_berita 0, so the next load from
	    	// storage tries the full download again.
	    	update_local_data();
	    }
	}
	
	//utk list view
	private class MyCustomAdapter extends ArrayAdapter {
		
        /**
         * The array only sets the row count; getView reads every field from the activity's list_
         * arrays.
         */
        public MyCustomAdapter(Context context, int textViewResourceId, String[] daftar) {
            super(context, textViewResourceId, daftar);
        }
        
        /**
         * Caches the row's child views in the row tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
        	LinearLayout bg;
        	ImageView  icon;
        	ImageView  baru;
        	TextView   news;
        	TextView   published;
        	ImageButton picture;
        	ImageView   thumbnail;
        	RelativeLayout video;
        	ImageButton tombol_play;
        }
        
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View rowView = convertView;
            
            // A null convertView means a new row must be inflated; otherwise the recycled row's
            // holder is taken from its tag.
            if (convertView == null){
            	
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = vi.inflate(R.layout.simplerow, parent, false);
                
                holder = new ViewHolder();
                holder.bg = (LinearLayout) rowView.findViewById(R.id.bg);
                holder.icon = (ImageView) rowView.findViewById(R.id.imgicon);
                holder.picture = (ImageButton) rowView.findViewById(R.id.gambar);
                holder.baru = (ImageView) rowView.findViewById(R.id.imgbaru);
                holder.news = (TextView) rowView.findViewById(R.id.textnews);
                holder.published = (TextView) rowView.findViewById(R.id.textpublished);
                holder.video = (RelativeLayout) rowView.findViewById(R.id.video);
                holder.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
                holder.tombol_play = (ImageButton) rowView.findViewById(R.id.tombol_video);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            
            // Records which views currently show this position so set_lama can update the icon
            // later.
            list_icon[position] = holder.icon;
            list_picture[position] = holder.picture;
            list_thumbnail[position] = holder.thumbnail;
            
            // Reverses the order: with 10 shown, position 0 uses list index 9 and position 9 uses
            // index 0.
            int urut = jumlah_tampil - 1 - position;
            String cat = "cat"+list_kategori[urut]+"off";
            boolean blink = false;
            // New items use the cat<kategori> drawable, read ones the off variant.
            if(list_baru[urut])
            {
            	cat = "cat"+list_kategori[urut];
            	
            }
			int id_icon = getResources().getIdentifier(cat, "drawable", getPackageName());
			int warna = 0xFFEFEFEF, warna_lawan = 0xFFABC1A7;
			// Even rows get 0xFFABC1A7 and odd rows 0xFFEFEFEF; warna_lawan is always the other
			// color of the pair.
			if(position % 2 == 0){
				warna = 0xFFABC1A7;
				warna_lawan = 0xFFEFEFEF;
			}
			
			holder.news.setText(list_tampil[urut]);
			holder.published.setText(list_published[urut]);
			holder.bg.setBackgroundColor(warna);
			holder.icon.setBackgroundResource(id_icon); 
			
			// A single space is the default from storage for a missing key, so it counts as empty;
			// a video URL takes priority and hides the picture.
			if(list_video[urut].isEmpty() || list_video[urut].equals(" "))
			{// tidak ada url video
				
				holder.video.setVisibility(View.GONE);
				
				if(list_gambar[urut].isEmpty() || list_gambar[urut].equals(" ")) //tdk ada gambar
				{
					holder.picture.setVisibility(View.GONE);
				}
				else
				{
					Log.e("Error", " gambar ["+list_id[urut]+"] = "+list_gambar[urut]);
					holder.picture.setVisibility(View.VISIBLE);
					String imagename = nama_file_gambar(list_gambar[urut]);
                	String imageurl = server_name+"/gambar/berita/"+list_gambar[urut];
                	// A cached image is decoded from its file; otherwise GetImages downloads it,
                	// shows it and caches it under the same name.
                	if(ImageStorage.checkifImageExists(imagename))
	                {
	                    File file = ImageStorage.getImage("/"+imagename+".jpg");
	                    String path = file.getAbsolutePath();
	                    Log.e("Error", "image exist , path = "+path);
	                    if (path != null) {
	                    	Bitmap b = BitmapFactory.decodeFile(path);
	                    	holder.picture.setImageBitmap(b);
	                    	holder.picture.setBackgroundResource(0);
	                    }
	                }
                    else
                    {
                    	Log.e("Error", "image NOT exist");
                        new GetImages(imageurl, holder.picture, imagename).execute();
                    }
                    
                    // The position goes into the tag because recycled views are rebound to new
                    // positions; the listener reads the current one back from the view.
                    holder.picture.setTag(position);
	                holder.picture.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	int poss = (Integer) v.getTag();
	                    	int urut = jumlah_tampil - 1 - poss;
	                    	// set_lama takes the view position while set_popup takes the list
	                    	// index, hence the two values.
	                    	set_lama(poss);
	                    	set_popup(urut);
	                    }
	                });
				}
			}
			else
			{
				holder.picture.setVisibility(View.GONE);
				holder.video.setVisibility(View.VISIBLE);
				holder.tombol_play.setTag(position);
				holder.tombol_play.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						int poss = (Integer) v.getTag();
                    	int urut = jumlah_tampil - 1 - poss;
						set_lama(poss);
						
						// Opens the stored video URL with an app that handles ACTION_VIEW for it;
						// startActivity throws ActivityNotFoundException if no app does.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(list_video[urut]));
						 startActivity(browserIntent);
					 }
		        });
			}
			
			if(blink){
				AnimationDrawable frameAnimation = (AnimationDrawable) holder.icon.getBackground();
				frameAnimation.setVisible(true, true);
				frameAnimation.start();
			}
			
			// The separate new marker is always hidden; newness is shown only by the icon.
			holder.baru.setVisibility(View.GONE);
			
			
			//high light list item terakhir sudah di paling bawah
			if(position >= list_tampil.length-1)
			{
				daftar_berita.setBackgroundColor(warna_lawan);
			}
			
			
            // Tapping anywhere on the row background also marks it read.
            holder.bg.setTag(position);
            holder.bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int poss = (Integer) v.getTag();
                	set_lama(poss);
                }
            });	
            
            return rowView;
        }
    }


	/**
	 * Downloads one image for a row in the background and, back on the UI thread, shows it in the
	 * given view and saves it through ImageStorage.
	 */
	private class GetImages extends AsyncTask<Object, Object, Object>{
        private String requestUrl, imagename_;
        private FileOutputStream fos;
        private ImageView view;
        private Bitmap bitmap;
       
        private GetImages(String requestUrl,ImageView view, String imagename){
            this.requestUrl = requestUrl;
            this.view = view;
            this.imagename_ = imagename;
        }
   
        @Override
        protected Object doInBackground(Object... objects) {
            try {
                URL url = new URL(requestUrl);
                URLConnection conn = url.openConnection();
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception ex) {   }
            return null;
        }
   
        @Override
        protected void onPostExecute(Object o) {
        	 // The view is updated and the file saved only while no cached copy exists yet.
        	 if(!ImageStorage.checkifImageExists(imagename_))
             {
        		 view.setImageBitmap(bitmap);
        		 view.setBackgroundResource(0);
                 ImageStorage.saveToSdCard(bitmap, imagename_);
             }
        }
    }
}
