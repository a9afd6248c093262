/*
 * Fetches a camera-like device's DCIM file list over HTTP, tracks per-file download status, and
 * downloads queued files on one background thread. get_motor_filelist pages through the device's
 * directory CGI 40 entries at a time, parses each XML page, sorts everything newest first into
 * files, then calls getStatus to rebuild status, an index-parallel list of 0 (normal), 1 (recorded
 * in the download database) or 2 (downloading now). Queued names live in downloadQueue, guarded by
 * a spin lock; createDownloadThread drains it through downloadFile, which writes to a temp file
 * and renames it on success. The class also deletes remote files, reads SSID and mode from the
 * device's web pages, and posts settings.
 */
package com.renrador.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import com.renrador.A3_PlaybackModeActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velbetor.lib.Unity;

public class Get_File_from_HTTPRequest {
	private ProgressUI progressUI;
	/**
	 * Holds one entry per element of files at the same index; the download thread looks up a
	 * file's index by full name and writes 2 or 0 here, so the two lists must be rebuilt together.
	 */
	public List<Integer> status = new ArrayList<Integer>();					// 檔案狀態
	public List<String> downloadQueue = new ArrayList<String>();			// 下載佇列
	public List<RemoteFileInfo> files = new ArrayList<RemoteFileInfo>();	// 清單
	
	private static final String TAG = "GetFileFromHTTPRequest";
	private static final boolean isDebug = false;
	
	private static final String START_TAG = "<DCIM>";						// 開頭
	private static final String FINAL_TAG = "</DCIM>";						// 結尾
	
	private HttpURLConnection connection;									// 連線
	private RemoteFileInfoXMLParser remote_file_info_parser;				// XML轉換
	private InputStream downloadInputStream;								// 下載輸出入物件
	/**
	 * Backs downloadQueueLock and downloadQueueUnlock; it is not reentrant, so a holder must never
	 * call a method that takes the lock again.
	 */
	private final AtomicBoolean downloadQueue_lock = new AtomicBoolean(false);	// 佇列鎖
	private Thread downloadThread;											// 下載執行緒
	private String recentPath;												// 路徑
	private String thumbnailPath;											// 縮圖路徑
	private File tmpFileDir;												// 暫存區路徑
	/**
	 * Last path segment of the file being fetched, or empty when idle; getStatus uses it to mark
	 * that file as 2 and to skip its database record.
	 */
	private String nowDownloadName = "";									// 目前下載檔案
	private long nSDFreeSize;												// SD卡剩餘空間
	private MyDatabase db;													// 下載紀錄
	private Context context;
	private String sRecordDownloadUrl;
	private boolean isCanceled = false;
	private boolean isDownloading = false;
	
	private final Handler handler;
	private Thread writeThread;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * downloadFile calls start twice per file, first with max 0 before the size is known and then
	 * with the content length, followed by process calls carrying the running byte count and a
	 * final end; noSpace replaces the download when storage is short.
	 */
	public interface ProgressUI{
		public abstract void init();			//creat
		public abstract void start(int max, String file_name);		//for download dialog
		
		public abstract void process(int process);		//update process
		public abstract void end();				//destroy
		public void noSpace();
	}		
	public Get_File_from_HTTPRequest()
	{
		handler = null;
	}
	// 構造函式
	public Get_File_from_HTTPRequest(Context context, Handler handler, String recentPath, String thumbnailPath, String sRecordDownloadUrl)
	{
		this.context = context;
		this.handler = handler;
		this.recentPath = recentPath;
		// Every download is written to a single file inside this directory and renamed when
		// complete, so only one download may run at a time.
		tmpFileDir = new File(recentPath + "tmp");
		if(tmpFileDir != null && !tmpFileDir.exists())
			tmpFileDir.mkdirs();
		
		this.thumbnailPath = thumbnailPath;

		this.sRecordDownloadUrl = sRecordDownloadUrl;

		db = new MyDatabase(context);
		remote_file_info_parser = new RemoteFileInfoXMLParser();
	}
	/**
	 * Rebuilds status from the database records: for each file the first record with the same name
	 * supplies its status, and the file being downloaded is forced to 2. With getList_f a status
	 * of 1 is reset to 0 in the row map and not requeued; otherwise addToQ_f requeues any matched
	 * name. The queue is emptied first, so records not requeued here stop being downloaded.
	 */
	public void getStatus(boolean addToQ_f, boolean getList_f)
	{
		List<Map<String, Object>> downloadList = db.getList();	// 取得清單
		status.clear();	// 清除
		clearDownloadQueue(); // 清除下載清單
		String db_name,name;
		int fileStatus;
		Map<String, Object> row;
		for(int i = 0 ; i<files.size(); i++)
		{
			fileStatus = 0;	// 正常
			name = files.get(i).getFullName(); //取得檔案路徑
			for(int j = 0; j<downloadList.size(); j++)
			{
				row = downloadList.get(j);
				db_name = (String) row.get("NAME"); //取得下載檔名稱
				// The file in progress is excluded so its record cannot requeue it while it is
				// still downloading.
				if(name.equals(db_name) && !name.equals(nowDownloadName))
				{
					fileStatus = (Integer) row.get("STATUS"); // 取得狀態
					if(getList_f && fileStatus == 1) //重新取得清單時重設為正常
					{
						row.put("STATUS", 0);
						fileStatus = 0;
					}
					else if(addToQ_f)
					{
						addDownloadFileToQueue((String)row.get("NAME"), false); //加入下載清單中
					}
					break;
				}
			}
			if(nowDownloadName.equals(name)) //正在下載中
			{
				fileStatus = 2;
			}

			status.add(Integer.valueOf(fileStatus));
		}
		// Starts the worker only if none is running; with an empty queue the new thread exits at
		// once.
		createDownloadThread(); //讓狀況改變為下載中

	}

	public void clearDownloadQueue()
	{
		if(downloadQueue != null)
		{
			downloadQueueLock();
			downloadQueue.clear();
			downloadQueueUnlock();
		}
	}
	public boolean isDownloading()
	{
		return isDownloading;
	}
	/**
	 * Copies the parser's parallel name, size, format and time arrays from the last index to the
	 * first, then sorts by time, newest first. files is replaced only when the parser holds at
	 * least one name, and the parser is cleared afterwards.
	 */
	public void filelistReverseFromXML(RemoteFileInfoXMLParser remote_file_info_parser)
	{
		List<RemoteFileInfo> temp = new ArrayList<RemoteFileInfo>();
		if(remote_file_info_parser.name.getLength() > 0 )
		{
			RemoteFileInfo info;
			for(int i = remote_file_info_parser.name.getLength()-1 ; i>=0 ;  i--)
			{
				info = new RemoteFileInfo();
				info.setName(remote_file_info_parser.name.getData(i));
				info.setSize(remote_file_info_parser.size.getData(i));
				info.setFormat(remote_file_info_parser.format.getData(i));
				info.setTime(remote_file_info_parser.time.getData(i));
				temp.add(info);
			}
			// Compares file2 against file1 so later times sort first; a time that fails the
			// yyyy-MM-dd HH:mm:ss parse compares as equal, and because Collections.sort is stable
			// such entries keep their reversed order.
			Collections.sort(temp,new Comparator<RemoteFileInfo>() {
				public int compare (RemoteFileInfo file1,RemoteFileInfo file2){
					int rtn = 0;
					try {
						rtn = sdf.parse(file2.getTime()).compareTo(sdf.parse(file1.getTime()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					return rtn;
				}
			});
			files.clear();
			files = null;
			files = temp;
			remote_file_info_parser.clear();
		}
	}

	/**
	 * Sorts the given list in place, newest first, and adopts it as files without copying, so
	 * later changes to the caller's list show up in files.
	 */
	public void filelistReverseFromXML(List<RemoteFileInfo> list)
	{
		Collections.sort(list,new Comparator<RemoteFileInfo>() {
			public int compare (RemoteFileInfo file1,RemoteFileInfo file2){
				int rtn = 0;
				try {
					rtn = sdf.parse(file2.getTime()).compareTo(sdf.parse(file1.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return rtn;
			}
		});
		files.clear();
		files = null;
		files = list;
		remote_file_info_parser.clear();
	}

	/**
	 * Returns the parser's current entries in reverse index order as a new list; an empty parser
	 * yields an empty list.
	 */
	public List<RemoteFileInfo> convertFilelist(RemoteFileInfoXMLParser remote_file_info_parser)
	{
		List<RemoteFileInfo> temp = new ArrayList<RemoteFileInfo>();
		if(remote_file_info_parser.name.getLength() > 0 )
		{
			RemoteFileInfo info;
			for(int i = remote_file_info_parser.name.getLength()-1 ; i>=0 ;  i--)
			{
				info = new RemoteFileInfo();
				info.setName(remote_file_info_parser.name.getData(i));
				info.setSize(remote_file_info_parser.size.getData(i));
				info.setFormat(remote_file_info_parser.format.getData(i));
				info.setTime(remote_file_info_parser.time.getData(i));
				temp.add(info);
			}
		}
		return temp;
	}
	/**
	 * Requests pages with from=0, 40, 80 and so on while the page reports exactly 40 entries. For
	 * 95 remote files the pages report 40, 40 and 15, so three requests are made. Returns 0 if a
	 * page answered 200, 408 on a timeout, or the response code after another I/O error;
	 * getStatus(false, true) runs in every case, but files is replaced only when no exception
	 * occurs.
	 */
	@SuppressLint("DefaultLocale") 
	public int get_motor_filelist(String ip)
	{
		
		URL feedUrl;
		HttpURLConnection urlCon = null;

		InputStream is;
		BufferedReader reader;
		StringBuilder builder = new StringBuilder();

		int error_code = 0;
		int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		int offset = 0;
		// Starts at 40 so the loop runs at least once; a page without an amount line keeps the
		// previous value.
		int amount = 40;
		List<RemoteFileInfo> tempList = new ArrayList<RemoteFileInfo>();
		
		try 
		{			
			do{
				feedUrl = new URL(String.format("http://%s/cgi-bin/Config.cgi?action=dir&property=DCIM&format=all&from=%d&count=40", ip, offset));
				urlCon = (HttpURLConnection)feedUrl.openConnection();
				urlCon.setConnectTimeout(60000);
				urlCon.setReadTimeout(3000);
				urlCon.setRequestMethod("GET");
	
				urlCon.connect();
				error_code = urlCon.getResponseCode();
				if(error_code == HttpURLConnection.HTTP_OK)
				{
					//=get input stream
					is = urlCon.getInputStream();
					reader = new BufferedReader(new InputStreamReader(is), 102400);
					String s = reader.readLine();
					while(s != null)
					{
						// Only a line starting with the amount tag is scanned, so the count must
						// sit at the start of its own line.
						if(s.startsWith("<amount>")){
							Matcher matcher = Pattern.compile("<amount>([0-9]+)</amount>").matcher(s);
							if(matcher.find())
								amount = Integer.parseInt(matcher.group(1));
						}
						builder.append(s);
						if (s.equals(FINAL_TAG))
						{
							break;
						}
						s = reader.readLine();
					}
					is.close();
					result = 0;
				}
				else
				{
					// A non-200 answer ends paging, and a page that reports 0 entries is not
					// parsed.
					amount = 0; // 無回應資料時停止讀取
				}
				urlCon.disconnect();
				if(amount != 0) //if none
				{
					remote_file_info_parser.parse(builder.toString(), "DCIM");
					tempList.addAll(convertFilelist(remote_file_info_parser));

				}
				builder.setLength(0);
				remote_file_info_parser.clear();
				
				// The builder and parser are reset for every page, so each page's XML is parsed on
				// its own and its entries are collected in tempList.
				offset += 40;
			}while(amount == 40);
			filelistReverseFromXML(tempList);


		} 
		catch (SocketTimeoutException e) 
		{
			result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} 
		catch (IOException e) 
		{
			try
			{   
				if(urlCon != null)
					result = urlCon.getResponseCode();
			} 
			catch(IOException ex)
			{
				ex.printStackTrace();
				result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			}
			e.printStackTrace();
		}
		finally
		{
			if(urlCon != null)
				urlCon.disconnect();
		}
		// Called with getList_f true, so database records at 1 are reset to 0 and the queue is
		// left empty.
		getStatus(false,true);
		return result;
	}	

	/**
	 * Spins in 10 ms steps until the flag changes from false to true; callers must release it with
	 * downloadQueueUnlock on every path.
	 */
	private void downloadQueueLock()
	{
		while(!this.downloadQueue_lock.compareAndSet(false, true))
			SystemClock.sleep(10);
	}

	private void downloadQueueUnlock()
	{
		this.downloadQueue_lock.set(false);
	}	
		

	public void addDownloadFileToQueue(String name, boolean addDB)
	{
		downloadQueueLock();
		this.downloadQueue.add(name);
		if(addDB) db.addList(name, 1);
        downloadQueueUnlock();
	}
	/**
	 * The downloadThread reference is cleared only by the thread itself when it finishes, or by
	 * stopDownload.
	 */
	private void createDownloadThread()
	{
		if(downloadThread == null)
		{
			downloadThread = new Thread(){
				 @Override 
				 public void run() 
				 { 
					 int retryTimer;
					 int result;
					 while(isCanceled == false && downloadQueue.size() > 0)
					 { 
						 isDownloading = true;
						 downloadQueueLock();
						 // Checks emptiness under the lock because the loop condition above reads
						 // size without it.
						 String name = downloadQueue.isEmpty() ? null : downloadQueue.remove(0);
						 downloadQueueUnlock();
						 if(name == null) break; // stopDownload emptied the queue meanwhile
						 String url = sRecordDownloadUrl + name;
						 String filepath;
						 int index = -1;
						 // Saves under recentPath using the name's file part in lower case,
						 // whatever directory the remote path has.
						 filepath = recentPath + "/" + Unity.getFileNameAndExtension(name).toLowerCase();
						 for(int i = 0 ; i<files.size(); i++)
							{
								if(name.equals(files.get(i).getFullName()))
								{
									index = i;
									break;
								}
							}
						 if(index >= 0 && index < status.size()){
							 status.set(index, 2);
							 handler.sendEmptyMessage(A3_PlaybackModeActivity.HANDLER_NOTIFY_REMOTE_ADAPTER);
						 }
						 // Makes up to 30 attempts, stopping early on a result of 0 or
						 // cancellation, with a 500 ms pause after each, so a file that keeps
						 // failing takes at least 15 s of pauses. The status goes back to 0 and
						 // the database record is removed whether or not the download worked.
						 retryTimer = 30;
	    				 do
	    				 {
	    					 result = downloadFile(url, filepath);
	    					 SystemClock.sleep(500);
	    				 } while (isCanceled == false && result != 0 && --retryTimer > 0);
							
	    				 index = -1;
	    				 for(int i = 0 ; i<files.size(); i++)
							{
								if(name.equals(files.get(i).getFullName()))
								{
									index = i;
									break;
								}
							}
						 if(index >= 0 && index < status.size()){
						 	status.set(index, 0);
						 }
	    				 db.delList(name);
					 } 
					 isDownloading = false;
					 handler.sendEmptyMessage(A3_PlaybackModeActivity.HANDLER_NOTIFY_REMOTE_ADAPTER);
					 downloadThread = null;
				 } 	
			};
			downloadThread.start();
		}
	}
	
	public void setProgressUI(ProgressUI progressUI){
		this.progressUI = progressUI;
		this.progressUI.init();
	}
	
	/**
	 * Returns 0 on success, and also when free space is too small, so the retry loop stops.
	 * Otherwise it returns 408 on a timeout or short read, 400 when the temp file cannot be
	 * opened, or the server's response code. A missing Content-Length is reported as -1, never
	 * matches the byte count, and so is treated as a failed download.
	 */
	public int downloadFile(String url, String filename)
	{		
		int error_code = 0;
		int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;

		long count_size = 0;
		long total_size = 0;
		int fileExistCount = 0;
		File myfile = new File(filename);
		nowDownloadName = url.substring(url.lastIndexOf("/") + 1);
		if(progressUI != null){
			progressUI.start(0,nowDownloadName);
		}
		// Avoids overwriting by trying the base name plus "-1", "-2" and so on before the
		// extension until a free name is found.
		if(myfile.exists())
		{
			String baseName = Unity.getFileName(filename);
			String extension = "." + Unity.getFileExtension(filename);
			String parentPath = myfile.getParent()+"/"; 
			do{
				myfile = new File(parentPath + baseName + "-" + (++fileExistCount)+ extension);
				System.out.println("fileExistCount="+fileExistCount+", "+myfile);
			}while(myfile.exists());
		}
		try
		{
			URL feedUrl = new URL(url);
			System.out.println("downloadFile url="+url); 

			connection = (HttpURLConnection)feedUrl.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("GET");
			connection.connect();
			
			error_code = connection.getResponseCode();
			if (error_code == HttpURLConnection.HTTP_OK)
			{
				total_size = connection.getContentLength();
				
				SDCardSize();
				// getStatus(false, false) empties the queue without refilling it, which ends the
				// worker loop after this call returns.
				if(nSDFreeSize < total_size)
				{
					db.delList(null);
					getStatus(false, false);
					nowDownloadName = "";
					if(progressUI != null){
						progressUI.noSpace();
					}
					if(connection != null)
						connection.disconnect();
					return 0;
				}
				// file to download
				downloadInputStream = connection.getInputStream();
				
				//=download to flash
				byte[] bytes = new byte[102400];
				int read;
				//prepare progress dialog

				if(progressUI != null){
					progressUI.start((int)total_size,nowDownloadName);
				}
				// create empty file
				File f = new File(tmpFileDir, "tmpFile");
				try(OutputStream out = new FileOutputStream(f))
				{
					//read file
					while(!isCanceled && downloadInputStream != null){
						read = downloadInputStream.read(bytes);
						if(read > 0){
							out.write(bytes, 0, read);
							count_size+=read;
							if(progressUI != null){
								progressUI.process((int)count_size);
							}
						}else	break;
					}
					
					out.flush();
					out.close();
					
					if(total_size != count_size)
					{
						result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
						if(f.exists()) f.delete();
					}else{
		    			result = 0;
						f.renameTo(myfile);
					}
				}
				catch(SocketTimeoutException e)
				{
					e.printStackTrace();
					result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
				catch(FileNotFoundException e)
				{				
					e.printStackTrace();
					result = HttpURLConnection.HTTP_BAD_REQUEST;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
				if(downloadInputStream != null)
					downloadInputStream.close();
			}
		}
		catch(SocketTimeoutException e)
		{
			result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		}
		catch(IOException e)
		{
			try
			{   
				if(connection != null)
				result = connection.getResponseCode();
			} 
			catch(IOException ex)
			{
				ex.printStackTrace();
				result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			}
			e.printStackTrace();
		}

		//end	
		if(connection != null)
			connection.disconnect();
		if(total_size != count_size)
		{
			if(myfile.exists()) 
				myfile.delete();
		}
		// On success the media scanner is notified, and the thumbnail helper is chosen by
		// extension: ".jpg" is treated as an image and any other extension as video.
		if(result == 0 && error_code == HttpURLConnection.HTTP_OK && total_size == count_size)
		{
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(myfile)));
			if(myfile.getName().toLowerCase().endsWith(".jpg")){
				Unity.createThumbnail(myfile.getAbsolutePath(), thumbnailPath);
			}else{
				Unity.createVideoThumbnail(myfile.getAbsolutePath(), thumbnailPath);
			}
		}
		if(progressUI != null){	
			progressUI.end();
		}
		nowDownloadName = "";
		return result;
	}
	
	/**
	 * Returns 0 when the device answers 200 (the body is read and discarded), 408 on a timeout, or
	 * the response code after another I/O error.
	 */
	public int deleteFile(String ip, String filename){
		
		URL feedUrl;
		HttpURLConnection urlCon = null;

		InputStream is;
		BufferedReader reader;

		int response = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		try 
		{
			String urlData = filename.substring(1).replace("/", "$");
			// Drops the first character, turns every "/" into "$", URL-encodes the result, and %S
			// upper-cases the whole argument. For example, "/A/b.mp4" becomes "A$b.mp4", then
			// "A%24b.mp4", then "A%24B.MP4".
			feedUrl = new URL(String.format("http://%s/cgi-bin/Config.cgi?action=del&property=%S", ip, URLEncoder.encode(urlData, "UTF-8")));
			urlCon = (HttpURLConnection)feedUrl.openConnection();
			urlCon.setConnectTimeout(60000);
			urlCon.setReadTimeout(30000);
			urlCon.setRequestMethod("GET");

			urlCon.connect();
			if(urlCon.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				//=get input stream
				is = urlCon.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is), 102400);
				String s = reader.readLine();
				while(s != null)
				{
					s = reader.readLine();
				}
				is.close();
				response = 0;
			}
			urlCon.disconnect();
		} 
		catch (SocketTimeoutException e) 
		{
			response = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} 
		catch (IOException e) 
		{
			try
			{   
				if(urlCon != null)
					response = urlCon.getResponseCode();
			} 
			catch(IOException ex)
			{
				ex.printStackTrace();
				response = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			}
			e.printStackTrace();
		}
		return response;
	}
	/**
	 * Shared across calls to getWirelessInfo, so the SSID and mode found by separate calls build
	 * up in one object until clearInfo replaces it.
	 */
	private info info = new info();
	public void clearInfo(){
		info = null;
		info = new info();
	}
	/**
	 * Type 0 reads the SSID and type 1 the mode from the device's HTML; any other type sends no
	 * request and returns result 408. On success result is 0, even if the wanted line was not
	 * found.
	 */
	public info getWirelessInfo(String url, int type){
		int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		HttpURLConnection urlCon = null;
		
		try 
		{
			URL feedUrl = new URL(url);
			urlCon = (HttpURLConnection)feedUrl.openConnection();
			urlCon.setConnectTimeout(60000);
			urlCon.setReadTimeout(3000);
			urlCon.setRequestMethod("GET");
			InputStream is;
			BufferedReader reader;
			int error_code = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			
			switch(type)
			{
			
				case 0: //SSID
					urlCon.setRequestProperty("Accept", "text/html, application/xml;q=0.9, application/xhtml+xml, multipart/mixed, image/png, image/webp, image/jpeg, image/gif, image/x-xbitmap, */*;q=0.1");
					urlCon.setRequestProperty("Accept-Language", "zh-tw, en");
					error_code = urlCon.getResponseCode();
					if(error_code == HttpURLConnection.HTTP_OK){
						//=get input stream
						is = urlCon.getInputStream();
						reader = new BufferedReader(new InputStreamReader(is), 102400);
						String s = reader.readLine();
						while(s != null)
						{
							if (s.contains("\"ssid0\""))
							{
								// Skips past the seven characters of value and its opening quote,
								// then keeps the text up to the next quote: a line holding
								// value="Cam01" yields Cam01.
								s = s.substring(s.indexOf("value=")+7);
								int ret = s.indexOf("\"");
								info.ssid = s.substring(0,ret);
								break;
							}
							s = reader.readLine();
						}
						is.close();
						result = 0;	
					}
					
					break;
				case 1: //Mode
					urlCon.setRequestProperty("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");				
					urlCon.setRequestProperty("Accept-Language", "zh-TW, en-US");		
					error_code = urlCon.getResponseCode(); 
					if(error_code == HttpURLConnection.HTTP_OK){
						int temp = -1;
						//=get input stream
						is = urlCon.getInputStream();
						reader = new BufferedReader(new InputStreamReader(is), 102400);
						String s = reader.readLine();
						while(s != null)
						{
							// Only a mode= line found after the line naming the settings-loading
							// function is used; the six-character offset skips mode and its
							// opening quote before the number is parsed.
							if (s.contains("function Load_Setting")){
								temp = 0;
							}
							if(temp == 0 && s.contains("mode=")){
								s = s.substring(s.indexOf("mode=")+6);
								temp = s.indexOf("\"");
								info.mode = Integer.valueOf(s.substring(0,temp));
								break;								
							}
							s = reader.readLine();
						}
						is.close();
						result = 0;	
					}
					break;

			}
			
			urlCon.disconnect();
		}
		catch(SocketTimeoutException e)
		{
			result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		}
		catch(IOException e)
		{
			try
			{   
				if(urlCon != null)
				result = urlCon.getResponseCode();
			} 
			catch(IOException ex)
			{
				ex.printStackTrace();
				result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			}
			e.printStackTrace();
		}
		info.result = result;
		return info;
	}
	/**
	 * Unlike the other requests, returns the raw HTTP response code (200 on success) rather than
	 * 0, so callers must compare it against 200.
	 */
	public int sendSetting(String url, String referer, String host, String urlData){
		int result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		HttpURLConnection urlCon = null;
		
		try 
		{
			URL feedUrl = new URL(url);

			urlCon = (HttpURLConnection)feedUrl.openConnection();
			urlCon.setConnectTimeout(20000);
			urlCon.setReadTimeout(20000);
			urlCon.setDoOutput(true);
			urlCon.setDoInput(false); 
			urlCon.setRequestMethod("POST");
			urlCon.setRequestProperty("Host", host);
			urlCon.setRequestProperty("Accept", "text/html, application/xml;q=0.9, application/xhtml+xml, multipart/mixed, image/png, image/webp, image/jpeg, image/gif, image/x-xbitmap, */*;q=0.1");
			urlCon.setRequestProperty("Accept-Language", "zh-tw, en");
			urlCon.setRequestProperty("Accept-Encoding", "gzip, deflate");			
			urlCon.setRequestProperty("Referer", referer);
			urlCon.setRequestProperty("Connection", "Keep-Alive");
			// writeBytes emits one byte per char, so this length matches the body exactly.
			urlCon.setRequestProperty("Content-Length", String.valueOf(urlData.length()));
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			DataOutputStream dataOS = new DataOutputStream(urlCon.getOutputStream());
			dataOS.writeBytes(urlData);
			dataOS.flush();
			dataOS.close();
			result = urlCon.getResponseCode(); 
			urlCon.disconnect();
		}
		catch(SocketTimeoutException e)
		{
			result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		}
		catch(IOException e)
		{   
			e.printStackTrace();
			try
			{   
				if(urlCon != null)
					result = urlCon.getResponseCode();
			} 
			catch(IOException ex)
			{
				ex.printStackTrace();
				result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			}
		}
		return result;
	}	
	/**
	 * Stores available blocks times block size in nSDFreeSize; when external storage is not
	 * mounted the previous value is kept, which starts at 0 and then makes every download report
	 * no space.
	 */
	public void SDCardSize() // Get sd card's free space (unit:byte)
	{
		// check  sd card
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
		{   
			//get sd card path
			File pathFile = Environment.getExternalStorageDirectory();
			android.os.StatFs statfs = new android.os.StatFs(pathFile.getPath());  
			//get SDCard Block count
			long nTotalBlocks = statfs.getBlockCount();
			//get SDCard block size
			long nBlocSize = statfs.getBlockSize();
			//can be used sd card block count
			long nAvailaBlock = statfs.getAvailableBlocks();
			// caculate size  
			nSDFreeSize = nAvailaBlock * nBlocSize; //Unused space
		}
		
	}
	/**
	 * Cancels on a new thread because it sleeps for one second before closing the stream, which
	 * lets the read loop see isCanceled first. It then drains the queue while removing each name's
	 * database record and interrupts the worker. Nothing in this class sets isCanceled back to
	 * false.
	 */
	public void stopDownload()
	{
		new Thread(){
			@Override
			public void run(){
				isCanceled = true;
				isDownloading = false;
				if(connection != null)
				{
					if(downloadInputStream != null){
						try {
							Thread.sleep(1000);
							downloadInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

			    		downloadInputStream = null;
					}
		    		connection.disconnect();
		    		connection = null;
				}
	    		// Removes one name per lock hold so that adders are not blocked for the whole
	    		// drain.
	    		while(downloadQueue != null && downloadQueue.size()>0){
	    			downloadQueueLock();
	    			String name = downloadQueue.isEmpty() ? null : downloadQueue.remove(0);
	    			downloadQueueUnlock();
	    			if(name != null) db.delList(name);	 
	    		}

	    		if(downloadThread != null && downloadThread.isInterrupted() != true)
	    		{
	    			downloadThread.interrupt();
	    			downloadThread = null;
	    		}			
			}
		}.start();

	}
    /**
     * Result holder for getWirelessInfo: result is 0 or an HTTP-style code, and mode and ssid stay
     * at their defaults until a matching line is parsed.
     */
    public class info{
		public int result;
    	public int mode;
    	public String ssid;
    }
}
