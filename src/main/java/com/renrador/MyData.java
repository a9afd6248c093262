/*
 * Application subclass that holds state shared across the app's activities: the camera link
 * settings (IP, port, timeout, MJPEG port and URL), recording and battery status, Dropbox session
 * objects, upload target codes and CGI URL templates. onCreate opens a private SharedPreferences
 * file named after the package, loads saved values with readPref, makes sure the recent and
 * thumbnail cache folders exist, and builds the text input filters. savePref writes back the same
 * keys that readPref loads, so a value survives restarts only if it is in both. The remaining
 * helpers build cache paths, sort file names by extension, format sizes and dates, read the
 * phone's Wi-Fi details, and detect when the phone has joined a network whose SSID starts with
 * IOT_PREFIX.
 */
package com.renrador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.InputFilter;
import android.text.format.Formatter;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;
import com.renrador.tool.CameraSettings;
import com.renrador.tool.MyClient;
import com.renrador.tool.MyHttpClient;
import com.renrador.tool.MyInputFilter;
import com.renrador.tool.MyUnity;
import com.renrador.tool.MyWifiInfo;
import com.renrador.tool.RemoterInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import velbetor.lib.Velbetor_UI;

/**
 * 普遍全域數據。
 */
public class MyData extends Application {
	final static String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	final static Session.AccessType DROPBOX_ACCESS_TYPE = Session.AccessType.DROPBOX;
	/**
	 * Set to the package name in onCreate, so it is null until then; initSharedPref and savePref
	 * both use it as the preferences file name.
	 */
	private static String CONF_NAME;
	private Velbetor_UI ui;
	public static final String TOKEN = " "; //0x20

	
	public SharedPreferences sps= null;
	public SharedPreferences pref = null;	// Dropbox key pair ("KEY_SECRET"), set by A3_PlaybackModeActivity.storeKeys
	public MyHttpClient client;
	public MyClient socket;
	public RemoterInfo IOTInfo;
	public MyWifiInfo cameraWifiInfo, wifiInfo;
	public CameraSettings cameraSettings;
	public A3_PlaybackModeActivity.MODE a3_mode = A3_PlaybackModeActivity.MODE.MODE_REMOTE;
	public int upload_to_space = -1;
	/**
	 * These three start from the IOT_* constants declared below; the forward reference compiles
	 * because those are compile-time constants.
	 */
	public String ip = IOT_IP;
	public int port = IOT_PORT;
	public int timeout = IOT_TIMEOUT;
	public int RecordTimer = 0; //當選時間
	public int RecordCountdown= 0; //倒數幾秒
	public int currentMode = MyUnity.MODE_NOTHING; //目前是哪個模式
	public int currentRecStatus; //目前錄影狀態
	public int currentResMode = 0; //目前錄影解析度
	public int currentTimeLapes; //目前縮時攝影
	public int currentTimer; //目前Timer
	public int battery = 100; //電池壽命
	public int realHeight; //真實高度
	public String captureMode = "1080p30";
	public boolean batteryCharger = false;
	public long recStartTime = 0; //錄影開始時間
	public boolean noNetwork = false;
	public boolean connected = false;
	public String mjpeg_status_mode = null;
	public boolean isPad = false;
	public boolean firstSyncTime = false;

	public boolean videoPlayerNotified;
	public final static String REMOTER_SSID_PREFIX = "IOT_Fortune";
	public final static String IOT_PREFIX = "IOT_Fortune_";
	public final static String IOT_IP = "192.168.1.1";
	public final static int IOT_PORT = 7008;
	public final static int IOT_TIMEOUT = 9000;
	public final static String DEFAULT_SECURITY = "WPA/WPA2 PSK";
	public static String recent_dir = "recent"; //最新檔案目录
	public static String thumbnail_dir = "thumbnail"; //縮編目录
	
	private Context myContext;
	public final static int UPLOAD_EMAIL = 0;
	public final static int UPLOAD_YOUTUBE = 1;
	public final static int UPLOAD_FACEBOOK = 2;
	public final static int UPLOAD_DROPBOX = 3;
	public final static String XMLROOTTAG = "DCIM";
	/**
	 * Used by the first of validInputFilters; it lists '>' twice.
	 */
	public final static char[] InValidCharArray = { '&', '\'', '>', '<' ,'"' , '>' , '=' ,':' };
	public InputFilter[] validInputFilters;
	public DropboxAPI<AndroidAuthSession> mDBApi;
	public DropboxAPI.Entry existingEntry;
	public DropboxAPI.Entry test_existingEntry;
	public AccessTokenPair access;
	public static String username_youtube = "";
	public static String password_youtube = "";
	public static String username_dropbox = "";
	public static String password_dropbox = "";
	public final static boolean isCGI = true;
	public static final String CHARSET = "UTF-8";
	/**
	 * Takes the host and a starting index; each listing request asks for at most 40 DCIM entries,
	 * so later pages advance "from" in steps of 40.
	 */
	public static final String DIR_FORMAT = "http://%s/cgi-bin/Config.cgi?action=dir&property=DCIM&format=all&from=%d&count=40";
	public static final String DEL_FORMAT = "http://%s/cgi-bin/Config.cgi?action=del&property=%S";
	public static final String GET_FORMAT = "http://%s/cgi-bin/Config.cgi?action=%s&property=%s";
	public static final String SET_FORMAT ="http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s";
	public static final String CGI_FORMAT ="http://%s/cgi-bin/%s";//cgi command format
	/**
	 * Six newline-separated fields, in order a string, two integers and three strings.
	 */
	public static final String TCP_SET_FORMAT = "%s\n%d\n%d\n%s\n%s\n%s";
	
	public int mjpeg_port = 8196;
	public String mJpegUrl = "";
	
	
	public MyData() {
	}

	@Override
	public void onCreate() {
		//注意:globe variable用在一個application時推薦是這個onCreate裡。
		//application在整個APP公用資料和方便取得context時,就很好用。
		//原本很多variable在Activity和它的流，但有時需要帶來帶去，就變通只好用globe variable。
		//當然好一點寫法是只對特定資料切new singleton object,而非都放這裡。

		super.onCreate();
		// sps, readPref and initDir all depend on CONF_NAME and sps, so this name and
		// initSharedPref must run before them.
		CONF_NAME = this.getApplicationInfo().packageName;
		myContext = super.getApplicationContext(); 
		initSharedPref(myContext, Context.MODE_PRIVATE); //init SharedPrference
		readPref();
		// Runs after readPref, so any saved folder name is already in recent_dir and thumbnail_dir
		// when the folders are checked.
		initDir();
		validInputFilters = new InputFilter[2];
		validInputFilters[0] = new MyInputFilter(InValidCharArray);
		// LengthFilter caps any field that uses these filters at 32 characters.
		validInputFilters[1] = new InputFilter.LengthFilter(32);
	}

	private void initSharedPref(Context parent, int mode){
		sps = parent.getSharedPreferences(CONF_NAME, mode);
	}
	
	private void initDir() {
		//最近檔案路徑是否成立, 有則繼續用, 沒有在取new
		File file = new File(myContext.getExternalCacheDir(), sps.getString("recent_dir", recent_dir));
		File file_thumbnail = new File(myContext.getExternalCacheDir(), sps.getString("thumbnail_dir", thumbnail_dir));
		
		if (!file.exists()) 
			file.mkdir();
		else if (!file.exists() || !file.isDirectory()) {
			SharedPreferences.Editor edit = sps.edit();
			// Tries recent_0, recent_1, and so on. It stops at the first name that is free and can
			// be created, or that is already a directory, and saves that name so later launches
			// reuse it. The loop has no upper bound.
			for(int i=0;;i++) {
				String test_dir = recent_dir + "_" + i;
				File test_file = new File(myContext.getExternalCacheDir(), test_dir);
				if (!test_file.exists()) {
					if (test_file.mkdirs()) {
						recent_dir = test_dir;
						Log.d("MyData", "recent_dir: " + recent_dir);
						edit.putString("recent_dir", recent_dir);
						edit.commit();
						break;
					}
				}
				else if (test_file.isDirectory()) {
					recent_dir = test_dir;
					Log.d("MyData", "recent_dir: " + recent_dir);
					edit.putString("recent_dir", recent_dir);
					edit.commit();
					break;
				}
			}
		}
		//縮圖的路徑
		if (!file_thumbnail.exists()) 
			file_thumbnail.mkdir();
		else if (!file_thumbnail.exists() || !file_thumbnail.isDirectory()) {
			SharedPreferences.Editor edit = sps.edit();
			for(int i=0;;i++) {
				String test_dir = thumbnail_dir + "_" + i;
				File test_file = new File(myContext.getExternalCacheDir(), test_dir);
				if (!test_file.exists()) {
					if (test_file.mkdirs()) {
						thumbnail_dir = test_dir;
						Log.d("MyData", "thumbnail_dir: " + thumbnail_dir);
						edit.putString("thumbnail_dir", thumbnail_dir);
						edit.commit();
						break;
					}
				}
				else if (test_file.isDirectory()) {
					thumbnail_dir = test_dir;
					Log.d("MyData", "thumbnail_dir: " + thumbnail_dir);
					edit.putString("thumbnail_dir", thumbnail_dir);
					edit.commit();
					break;
				}
			}
		}
	}
	
	public void savePref(Context _context){
		// Reopens the preferences from the given context and replaces sps before writing.
		sps = _context.getSharedPreferences(CONF_NAME, Context.MODE_PRIVATE);
		if(sps!=null){
			SharedPreferences.Editor edit=sps.edit();
			edit.putString("recent_dir", recent_dir);
			edit.putString("thumbnail_dir", thumbnail_dir);
			edit.putString("captureMode", captureMode);
			edit.putLong("recStartTime", recStartTime);
			// The keys here must match those in readPref; a field saved here but not read there is
			// lost on restart.
			edit.putBoolean("videoPlayerNotified", videoPlayerNotified); //在Video Player再提醒為true
			edit.putString("username_youtube", username_youtube);
			edit.putString("password_youtube", password_youtube);
			edit.putString("username_dropbox", username_dropbox);
			edit.putString("password_dropbox", password_dropbox);
			edit.commit();
		}
	}
	
	public void readPref(){
		recent_dir = sps.getString("recent_dir", recent_dir);
		thumbnail_dir = sps.getString("thumbnail_dir", thumbnail_dir);
		captureMode = sps.getString("captureMode", captureMode);
		recStartTime = sps.getLong("recStartTime", recStartTime);
		// Unlike the other keys, this one always falls back to false rather than to the current
		// field value.
		videoPlayerNotified = sps.getBoolean("videoPlayerNotified", false);
		username_youtube = sps.getString("username_youtube", username_youtube);
		password_youtube = sps.getString("password_youtube", password_youtube);
		username_dropbox = sps.getString("username_dropbox", username_dropbox);
		password_dropbox = sps.getString("password_dropbox", password_dropbox);		
	}
	
	public Velbetor_UI setVelbetorUI(Activity cActivity, Context cContext){
		// A fixed 1280 by 1920 size is passed on every call, and the instance replaces any earlier
		// one returned by getVelbetorUI.
		this.ui=new Velbetor_UI(cActivity, cContext, 1280, 1920);
		return ui;
	}
	
	public Velbetor_UI getVelbetorUI(){
		return this.ui;
	}
	
	public String getRecentDir() {
		// Joins the external cache folder with the current recent_dir, which initDir may have
		// changed to a numbered name.
		return myContext.getExternalCacheDir() + "/" + recent_dir;
	}
	
	public String getThumbnailDir() {
		return myContext.getExternalCacheDir() + "/" + thumbnail_dir;
	}
	
	public String getPictureTempPath(){
		return myContext.getExternalCacheDir() + "/PictureTemp.jpg";
	}
	
	public boolean isMovieFile(String name){
		// Matching ignores case, so "CLIP.MOV" counts as a movie.
		return (name.toLowerCase().endsWith(".mp4")||name.toLowerCase().endsWith(".mov")||name.toLowerCase().endsWith(".3gp"));		
	}
	
	public boolean isImageFile(String name){
		// Only the .jpg extension counts; a name such as "a.jpeg" returns false.
		return (name.toLowerCase().endsWith(".jpg"));		
	}
	
	public enum FORMAT_STATUS {
		FAILED,
		OK,
		UNSUPPORTED
	}
	
	//要下載下來的記錄路徑
	public String getDcimDir() {		
		String path = null;
		// When external storage is mounted, files go to public DCIM/Camera, and each missing level
		// is created one at a time.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(); //預設值是/sdcard/DCIM
			File DCIM_DIR = new File(DCIM_PATH);
			if (!DCIM_DIR.exists()) 
				DCIM_DIR.mkdir();
			DCIM_DIR = new File(DCIM_PATH, "Camera");
			if (!DCIM_DIR.exists()) 
				DCIM_DIR.mkdir();
			path = DCIM_DIR.getAbsolutePath();
		}
		else
			path = (myContext.getExternalCacheDir() != null ? myContext.getExternalCacheDir() : myContext.getCacheDir()) + "/" + recent_dir;
		return path;
	}
	
	public byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int buffersize = 1024;
		byte[] buffer = new byte[buffersize];
		int len = 0;

		// Copies in 1024-byte chunks until read returns -1. The stream is not closed here, so the
		// caller still owns it.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		byteBuffer.flush();
		return byteBuffer.toByteArray();
	}
	
    /**
     * 转换文件大小,指定转换的类型
     */
    public static String FormetFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Each branch divides by the unit just below its upper limit. For example, 1536 is under
        // 1048576, so it becomes 1536/1024 = 1.5, formatted as "1.50KB".
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }
    
   
    
	public static String getPhoneIP(Context cx){
		WifiManager wm =(WifiManager)cx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		// WifiInfo returns the address as a packed int, and formatIpAddress turns it into dotted
		// form.
		return Formatter.formatIpAddress(ip);  		
	}
	
	public static String getPhoneMac(Context cx){
		WifiManager wm =(WifiManager)cx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
	    return wifiInfo.getMacAddress();  		
	}
	
	private String getDayofMonthString(int dayofMonth) {
		String retval;
		// The checks for 11, 12 and 13 keep teen days on "th". For example, 22 gives "22nd", 12
		// gives "12th" and 31 gives "31st".
		if ((dayofMonth % 10) == 1 && dayofMonth != 11)
			retval = dayofMonth + "st";
		else if ((dayofMonth % 10) == 2 && dayofMonth != 12)
			retval = dayofMonth + "nd";
		else if ((dayofMonth % 10) == 3 && dayofMonth != 13)
			retval = dayofMonth + "rd";
		else
			retval = dayofMonth + "th";
		return retval;
	}
	
	// IOT SSID starts with the IOT_Fortune_ prefix
	public boolean checkIOTController(boolean setInfo) {
		boolean ret = false;
		String ssid = "";
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo.getSSID() != null && !wifiInfo.getSSID().equals("")) {
			// Android reports an SSID wrapped in double quotes, so the first and last characters
			// are cut off. For example, "\"IOT_Fortune_A\"" becomes IOT_Fortune_A, which matches
			// IOT_PREFIX.
			if (wifiInfo.getSSID().length() > 2)
				ssid = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1); //Remove head and tail quote.
			else
				ssid = wifiInfo.getSSID();
			
			if (ssid.startsWith(IOT_PREFIX)) {
				ret = true;
				// Only when asked, IOTInfo is replaced with the SSID, BSSID, an empty third field
				// and DEFAULT_SECURITY.
				if (setInfo)
					IOTInfo = new RemoterInfo(ssid, wifiInfo.getBSSID(), "", DEFAULT_SECURITY);
			} else
				ret = false;
		} else 
			ret = false;
		
		return ret;
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getDateFormat(String dateStr) {
		StringBuilder date = new StringBuilder();
		// Converts "yyyy-MM-dd HH:mm:ss" input to "yyyy/MM/dd HH:mm" output, which drops the
		// seconds.
		SimpleDateFormat sdf_temp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		
		try {
			Date parseDate = sdf_temp.parse(dateStr);
			date.append(sdf.format(parseDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// If parsing fails, the trace is printed and an empty string is returned instead of
		// throwing.
		return date.toString();
	}
}
