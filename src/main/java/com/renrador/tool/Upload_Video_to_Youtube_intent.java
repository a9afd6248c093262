/*
 * Uploads a local video file to a YouTube account through the GData client, running the whole
 * exchange inside the constructor, so the caller reads result_int and result_str once it returns.
 * The file must exist and the title must be non-empty. It then logs in with the given username and
 * password, builds an entry with title, category and privacy flag, and inserts it at the user's
 * uploads feed. result_int ends at 0 on success, -2 for an empty title and -3 for any failure,
 * while a missing file leaves the initial 1 and an empty result_str.
 */
package com.renrador.tool;

import android.os.Handler;
import android.util.Log;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.media.mediarss.MediaCategory;
import com.google.gdata.data.media.mediarss.MediaTitle;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.YouTubeMediaGroup;
import com.google.gdata.data.youtube.YtPublicationState;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Upload_Video_to_Youtube_intent {
	private final String developer_key = "YOUR_DEVELOPER_KEY";
	public String result_str = "";
	public int result_int = 1;
	public String PROGRESS_PERCENT = "";
	private Handler progpress_handler;
	public Upload_Video_to_Youtube_intent(String file_path, String username, String password, String video_title, int private_flag, Handler progpress_handler) {
		File file = new File(file_path);	
		if(file.exists()) {
			if(video_title != null && !video_title.equals("")) {
				this.progpress_handler = progpress_handler;
				YouTubeService service = new YouTubeService(
						"SportDV", developer_key);				
				try {
					service.setUserCredentials(username, password);				     
				    
				    VideoEntry newEntry = new VideoEntry();				    
				    YouTubeMediaGroup mg = newEntry.getOrCreateMediaGroup();
				    mg.setTitle(new MediaTitle());
				    mg.getTitle().setPlainTextContent(video_title);
				    mg.addCategory(new MediaCategory(
				        "http://gdata.youtube.com/schemas/2007/categories.cat", "Autos"));
				    // Any nonzero private_flag makes the video private.
				    mg.setPrivate(private_flag == 0 ? false : true);				    
				    
				    // The file is always sent as QuickTime video, whatever its extension.
				    MediaFileSource ms = new MediaFileSource(file, "video/quicktime");
				    newEntry.setMediaSource(ms);
				    String uploadUrl = "https://uploads.gdata.youtube.com/feeds/api/users/default/uploads";				    
				    
				    VideoEntry createdEntry = service.insert(new URL(uploadUrl), newEntry);				    

				    // Check the upload status.
				    YtPublicationState pubState = createdEntry.getPublicationState();
				    // A video still processing is not an error and falls through to the success
				    // branch below.
				    if (pubState.getState() == YtPublicationState.State.PROCESSING) {
				      System.out.println("Video is still being processed.");
				    } else if(pubState.getState() == YtPublicationState.State.REJECTED) {
				      System.out.println("Video has been rejected because: " + pubState.getDescription());
				      System.out.println("For help visit: "+ pubState.getHelpUrl());
				      // The "5." prefix marks a rejection or failure reported by the server after
				      // upload, distinct from the numbered exception cases below.
				      result_str = "5. rejected: " + pubState.getDescription();
				      result_int = -3;
				      return;
				    } else if(pubState.getState() == YtPublicationState.State.FAILED) {
				      System.out.println("Video failed uploading because: " + pubState.getDescription());
				      System.out.println("For help visit:" + pubState.getHelpUrl());
				      result_str = "5. failed: " + pubState.getDescription();
				      result_int = -3;
				      return;
				    }
				    
				    // A rejected or failed video has returned above with -3, like the errors below.
				    System.out.println("Video uploaded successfully!");
				    result_int = 0;
				    result_str = "success";
					
				} catch (AuthenticationException e) {
					// The prefixes "1." to "4." in result_str name the exception type:
					// authentication, bad URL, I/O, service.
					result_str = "1. "+e.getMessage();
					result_int = -3;
					Log.e("err", "Upload_Video_to_Youtube.java 1. "+e.getMessage());					
				} catch (MalformedURLException e) {
					result_str = "2. "+e.getMessage();
					result_int = -3;
					Log.e("err", "Upload_Video_to_Youtube.java 2. "+e.getMessage());
				} catch (IOException e) {
					result_str = "3. "+e.getMessage();
					result_int = -3;
					Log.e("err", "Upload_Video_to_Youtube.java 3. "+e.getMessage());
				} catch (ServiceException e) {
					result_str = "4. "+e.getMessage();
					result_int = -3;
					Log.e("err", "Upload_Video_to_Youtube.java 4. "+e.getMessage());
				}
			} else {
				result_str = "video title is empty";
				result_int = -2;			
			}			
		}
		
	}
}
