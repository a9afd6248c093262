/*
 * Browses media files, either on a device reached over HTTP at my.ip (remote mode) or in the local
 * media folder (local, single-file and multi-select modes), and downloads, deletes, views or
 * shares them. getFileList loads a listing through LoadUrl and binds remoteFileListAdapter or
 * localFileListAdapter to one grid, while setUiVisibile records the mode and swaps the visible
 * controls. Background work reports through handler message codes, so view changes run on the main
 * thread. Every delete, download or share first fills select_file or select_data from the
 * adapters' flags, and the worker classes then read those lists.
 */
package com.renrador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.Util;
import com.renrador.tool.DeleteFileView;
import com.renrador.tool.Get_File_from_HTTPRequest;
import com.renrador.tool.Login_Youtube;
import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;
import com.renrador.tool.RemoteFileInfo;
import com.renrador.tool.Upload_Video_to_Youtube_intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import velbetor.lib.LoadUrl;
import velbetor.lib.MyBaseAdapter;
import velbetor.lib.MyImageViewFrameLayout;
import velbetor.lib.MyPopupWindow;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

import org.json.JSONException;
import org.json.JSONObject;

public class A3_PlaybackModeActivity extends KeyEventActivity {
  /**
   * Application id handed to the Facebook client created near the end of onCreate; the same client
   * is later asked to authorize before uploads.
   */
  public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

  private final static String TAG = "A3";
  private final static boolean isDebug = false;

  /**
   * Message codes for handler. Workers and listeners post them so view and adapter changes run on
   * the thread that created the handler; the twelve values 0 to 11 are all distinct, and each has
   * its own case below.
   */
  public static final int HANDLER_UNSELECT_ALL_ICON = 7;
  public static final int HANDLER_CHANGE_REMOTE_SELECT_ALL_ICON = 10;
  public static final int HANDLER_REMOTE_UNSELECT_ALL_ICON = 11;
  public static final int HANDLER_CHANGE_SELECT_ALL_ICON = 0;
  public static final int HANDLER_CNAHGE_REMOTE_ADAPTER = 1;
  public static final int HANDLER_NOTIFY_REMOTE_ADAPTER = 2;
  public static final int HANDLER_CHANGE_LOCAL_ADAPTER = 3;
  public static final int HANDLER_NOTIFY_LOCAL_ADAPTER = 4;
  public static final int HANDLER_NOTIFY_LOCAL_ADAPTER_DELETE = 5;
  public static final int HANDLER_NOTIFY_REFRESH = 6;
  public static final int HANDLER_REMOTE_DEL_ANIMATION_VIEW = 8;
  public static final int HANDLER_SHOW_AlertDialog = 9;

  /**
   * Half-size counterparts used only to build params_item_half: 204 / 2 gives 102 and, below, 272
   * / 2 gives 136 source units.
   */
  private static final int GRIDVIEW_ITEM_HEIGHT_HALF = 204 / 2;
  /**
   * Full thumbnail cell size in source units; myView_create adds 20 to the height for the item
   * frame, so each cell is 272 by 224 before scaling.
   */
  public static final int GRIDVIEW_ITEM_HEIGHT = 204;

  private static final int GRIDVIEW_ITEM_WIDTH_HALF = 272 / 2;
  public static final int GRIDVIEW_ITEM_WIDTH = 272;

  /**
   * Column pitch for the local grid: callBack uses (SOURCE_IMAGE_WIDTH - 100) / 322 + 1 columns,
   * so a source width of 1080 gives 980 / 322 = 3, plus one, four columns.
   */
  public static final int GRIDVIEW_ITEM_INTERVAL = 322;

  /**
   * Play-overlay size in source units; the half variant in localFileListAdapter uses 100 / 2 = 50.
   */
  private static final int GRIDVIEW_VIDEO_PLAY_BTN = 100;

  /**
   * Screen states: MODE_REMOTE lists the device's files one per row, MODE_LOCAL shows local
   * thumbnails, MODE_SINGLE_SELECT_FILE shows one local file full size, and MODE_MULTIPLE shows
   * local thumbnails with selection marks. setUiVisibile assigns the field together with the
   * matching controls.
   */
  public static enum MODE {
      MODE_REMOTE, MODE_LOCAL, MODE_SINGLE_SELECT_FILE, MODE_MULTIPLE
  };

  /**
   * Chooses the branch that downloadorDeleteRecord.callLoading runs; it must be set before each
   * such object is constructed, because the branch reads this field rather than a constructor
   * argument.
   */
  private static enum FILEMODE {
      REMOTE_MULTIPLE_DOWNLOAD, REMOTE_MULTIPLE_DELETE, REMOTE_SINGLE_DOWNLOAD, LOCAL_DELETE
  };

  /**
   * Current screen state, read by click handlers, the adapters and getFileList to decide between
   * the remote and local paths.
   */
  private MODE mode;
  private FILEMODE filemode;
  private FrameLayout mainLayout, topLayout, middleLayout, progressLayout,
      bottomLayout;
  private FrameLayout otherLayout;

  private GridView fileList;

  private ImageView iv_back, iv_remote_selectall, iv_switch_bg, iv_default,
      iv_seletall, iv_property, iv_refresh, iv_delete, iv_download,
      iv_chooseFile, iv_share;
  private Drawable draw_remote, draw_local, file_bg, view_bg;
  private SeekBar sb_switch;
  private Bitmap bm_videoBackground;

  private FrameLayout batteryLayout, spaceLayout, cameraData, phoneData;
  private FrameLayout fileLayout;
  private MyImageViewFrameLayout imageView_file;
  /**
   * Index into mdata of the file shown in the viewer, or -1 when there is none; the viewer's back
   * and next callbacks move it and the delete message clamps it.
   */
  private int currentFilePosition;

  private TextView tv_progress, tv_deltext;
  private ProgressBar pb_download;
  private int pb_width;
  /**
   * isSelAll and isRemoteSelAll hold the select-all state shown by the two header icons.
   * checkSelAll and checkRemoteSelAll, when set, make the icon's next ACTION_DOWN only clear the
   * flag, so a synthetic tap redraws the icon without toggling selection. isCanceled ends the
   * download retry loops; isPause is set in onStop and read in onResume.
   */
  private boolean isPause = false, isCanceled = false, isSelAll = false,
      checkSelAll = false, isRemoteSelAll = false, checkRemoteSelAll = false;

  /**
   * sRecordFileList is the device listing URL, built once in onCreate before the first load.
   * recentPath is the local media folder, thumbnailPath takes its place in a media file's path to
   * give the thumbnail's path, and pictureTempPath receives single remote downloads.
   */
  private String sRecordFileList, recentPath, thumbnailPath, pictureTempPath;
  /**
   * mdata is replaced, not edited, by readRecentDir, and local_adapter holds whichever list its
   * last setData received. select_file is filled by localFileListAdapter.setSelected and read by
   * the delete animation, the share dialog and upload_file.
   */
  private List<File> mdata = new ArrayList<File>(), select_file = new ArrayList<File>();
  /**
   * Selected remote entries, rebuilt by remoteFileListAdapter.getDownLoadorDeleteFileList just
   * before a remote download or delete.
   */
  private List<RemoteFileInfo> select_data = new ArrayList<RemoteFileInfo>();

  MyHttpClientCallback myHttpClientCallback;
  MyClientCallback myClientCallback;

  private Get_File_from_HTTPRequest getFileFromHTTPRequest;

  private remoteFileListAdapter remote_adapter;
  private localFileListAdapter local_adapter;

  /**
   * Created while the activity is constructed, so messages run on the main looper; background work
   * posts the HANDLER_* codes here to touch views and adapters.
   */
  private Handler handler = new Handler() {
      public void handleMessage(android.os.Message msg) {
          switch (msg.what) {
          case HANDLER_CHANGE_SELECT_ALL_ICON:
              // Synthesises a tap on the local select-all icon: the same event goes through its
              // touch listener as ACTION_DOWN and then ACTION_UP. DOWN toggles isSelAll and every
              // flag unless checkSelAll was set first, in which case it only clears checkSelAll;
              // UP redraws the icon from isSelAll.
              MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(),
                  SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 20,
                  0);
              iv_seletall.dispatchTouchEvent(e);
              e.setAction(MotionEvent.ACTION_UP);
              iv_seletall.dispatchTouchEvent(e);

              // Counter text: when every item is selected it reads all_selected, otherwise the
              // count and the items_selected string, so 3 of 5 gives 3 followed by that string.
              int count = local_adapter.count_selected();
              if (count == local_adapter.getCount())
                  tv_deltext.setText(R.string.all_selected);
              else
                  tv_deltext.setText(String.format("%d %s", count, getString(R.string.items_selected)));
              break;

          case HANDLER_CNAHGE_REMOTE_ADAPTER:
              // Rebinds the remote adapter to the helper's current files and status lists; setData
              // also clears every selection flag.
              remote_adapter.setData(getFileFromHTTPRequest.files, getFileFromHTTPRequest.status);
              remote_adapter.notifyDataSetChanged();

              break;
          case HANDLER_NOTIFY_REMOTE_ADAPTER:
              remote_adapter.notifyDataSetChanged();
              break;
          case HANDLER_CHANGE_LOCAL_ADAPTER:
              // The folder is reread and rebound only outside single-file mode, so while a file is
              // viewed mdata keeps the list that currentFilePosition indexes.
              if (mode != MODE.MODE_SINGLE_SELECT_FILE) {
                  readRecentDir();
                  local_adapter.setData(mdata);
                  local_adapter.notifyDataSetChanged();
              }

              // setData above cleared every flag. In multi-select with select-all on, a synthetic
              // tap turns isSelAll off (unless checkSelAll is set) so the icon matches; otherwise
              // only the counter is refreshed.
              if (mode == MODE.MODE_MULTIPLE) {
                  if (isSelAll)
                      sendEmptyMessage(HANDLER_CHANGE_SELECT_ALL_ICON);
                  else
                      tv_deltext.setText(String.format("%d %s", local_adapter.count_selected(), getString(R.string.items_selected)));
              }
              break;
          case HANDLER_NOTIFY_LOCAL_ADAPTER:
              local_adapter.notifyDataSetChanged();
              break;
          // After a delete in multi-select the counter is refreshed. In the viewer the same index
          // is shown again, now holding the next file, or the last file when the deleted one was
          // last: with 5 files at index 4, the list drops to 4 and the index becomes 3. An emptied
          // list gives -1, for which getData returns no file and next hides the viewer.
          case HANDLER_NOTIFY_LOCAL_ADAPTER_DELETE:
              local_adapter.notifyDataSetChanged();
              if (!local_adapter.modifing) {
                  if (mdata.size() > currentFilePosition)
                      imageView_file.addPageQueue(currentFilePosition);
                  else {
                      currentFilePosition = mdata.size() - 1;
                      imageView_file.addPageQueue(currentFilePosition);
                  }
              } else
                  tv_deltext.setText(String.format("%d %s", local_adapter.count_selected(), getString(R.string.items_selected)));
              break;
          // Refresh reloads the remote list only while the network is up and connected, the same
          // two-flag test used throughout; offline the remote select-all icon is hidden instead.
          case HANDLER_NOTIFY_REFRESH:
              if (my.noNetwork == false && my.connected == true) {
                  iv_remote_selectall.setVisibility(View.VISIBLE);
                  new getFileList(context, sRecordFileList);
              } else
                  iv_remote_selectall.setVisibility(View.GONE);
              break;
          // Clears the local flags without redrawing the select-all icon.
          case HANDLER_UNSELECT_ALL_ICON:
              local_adapter.set_all_sel_flag(false);
              break;
          case HANDLER_REMOTE_DEL_ANIMATION_VIEW:
              cleanView();
              break;
          // Upload-failure warning posted by the Facebook login error callbacks; it cannot be
          // cancelled and closes with its single button.
          case HANDLER_SHOW_AlertDialog:
              new AlertDialog.Builder(context).setTitle(context.getString(R.string.warning))
                      .setMessage(context.getString(R.string.upload_fail))
                      .setCancelable(false)
                      .setNeutralButton(context.getString(R.string.ok),
                              null).show();
              break;
          // Same synthetic tap as HANDLER_CHANGE_SELECT_ALL_ICON, aimed at the remote icon and
          // governed by isRemoteSelAll and checkRemoteSelAll.
          case HANDLER_CHANGE_REMOTE_SELECT_ALL_ICON:
              MotionEvent re = MotionEvent.obtain(SystemClock.uptimeMillis(),
                      SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 20, 0);
              iv_remote_selectall.dispatchTouchEvent(re);
              re.setAction(MotionEvent.ACTION_UP);
              iv_remote_selectall.dispatchTouchEvent(re);
              break;
          case HANDLER_REMOTE_UNSELECT_ALL_ICON:
              remote_adapter.set_all_sel_flag(false);
              break;
          }
      };
  };

  /**
   * Static layout sizes in source units, shared by all instances; middleLayoutHeight is set to
   * 1350 in onCreate and IMAGE_DELETE_HEIGHT to the delete icon's height.
   */
  public static int middleLayoutHeight;
  public static int IMAGE_DELETE_HEIGHT = 0;
  public static int topLayoutHeight = 180;
  public static int bottomLayoutHeight = 270;

  /**
   * Without my.client the activity moves to the login screen and builds nothing, leaving every
   * view field null. Otherwise it picks the starting mode from the network flags, builds the top,
   * middle, progress and bottom layers and their controls, and only then calls setUiVisibile,
   * since that touches every view. The listing URL is formatted before the first getFileList,
   * which reads it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      setContentView(R.layout.main);
      if (my.client == null) {
          MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
          my.currentMode = MyUnity.MODE_NOTHING;
      } else {
          // Settings mode becomes playback; any other mode value is kept.
          if (my.currentMode == MyUnity.MODE_SETTING)
              my.currentMode = MyUnity.MODE_PLAYBACK;

          // Remote is chosen only when the network is up and connected; otherwise the screen
          // starts local.
          if (my.noNetwork == false && my.connected == true)
              mode = MODE.MODE_REMOTE;
          else
              mode = MODE.MODE_LOCAL;

          pictureTempPath = my.getPictureTempPath();
          recentPath = my.getDcimDir();
          thumbnailPath = my.getThumbnailDir();
          middleLayoutHeight = 1350;
          file_bg = ui.readBitmapDrawableForWR(R.drawable.file_bg);
          view_bg = ui.readBitmapDrawableForWR(R.drawable.view_bg);
          draw_remote = ui.readBitmapDrawableForWR(R.drawable.top_switch1);
          draw_local = ui.readBitmapDrawableForWR(R.drawable.top_switch2);
          IMAGE_DELETE_HEIGHT = ui.getImageWH(R.drawable.function_del1).outHeight;

          // One helper serves listing, downloading, deleting and download progress for the device;
          // it gets this handler, an http base URL built from my.ip, and the local and thumbnail
          // folders.
          getFileFromHTTPRequest = new Get_File_from_HTTPRequest(this, handler,
                  recentPath, thumbnailPath, "http://" + my.ip);

          mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout,
                  R.drawable.file_bg);
          // Four layers: a 180-high top bar, a 1350-high centred middle area, a 120-high progress
          // strip raised bottomLayoutHeight + 20 = 290 above the bottom, and a 270-high bottom
          // bar.
          topLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, topLayoutHeight, Gravity.TOP, 0, 0, 0, 0);
          middleLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, middleLayoutHeight, Gravity.CENTER, 0, 0, 0, 0);
          progressLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, 120, Gravity.BOTTOM, 0, 0, 0, bottomLayoutHeight + 20);
          bottomLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, bottomLayoutHeight, Gravity.BOTTOM, 0, 0, 0, 0);

          ui.relativeView(topLayout, middleLayout, 0, 0, 0, 60);

          iv_back = ui.createImageView(topLayout, 1, R.drawable.top_back1, R.drawable.top_back2, 0, 0, 1, Gravity.LEFT | Gravity.CENTER_VERTICAL, 20, 0, 0, 0,
                  new View.OnClickListener() {
                    @Override
                      public void onClick(View v) {
                          // Back depends on mode: remote or local returns to the preview screen,
                          // asking first while any download shows status 2; multi-select leaves
                          // selection through the choose-file button; the viewer returns to the
                          // local grid.
                          if ((mode == MODE.MODE_REMOTE || mode == MODE.MODE_LOCAL)) {
                              if (my.noNetwork == false && my.connected == true) {
                                  if (remote_adapter.count_of_dowloading() > 0) {
                                      Unity.createAlertDialog(context, getString(R.string.warning), getString(R.string.stop_to_download), "",
                                              getString(R.string.ok), getString(R.string.cancel), null,
                                              new DialogInterface.OnClickListener() {
                                                @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      dialog.dismiss();
                                                      // isCanceled is set before leaving so the retry
                                                      // loops in downloadorDeleteRecord stop at their next
                                                      // check, and the helper's stopDownload is called.
                                                      isCanceled = true;
                                                      getFileFromHTTPRequest.stopDownload();
                                                      my.currentMode = MyUnity.MODE_PREVIEW;
                                                      MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
                                                  }
                                              }, new DialogInterface.OnClickListener() {
                                                @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      dialog.dismiss();
                                                  }
                                              });

                                  } else {
                                      MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
                                      my.currentMode = MyUnity.MODE_PREVIEW;
                                  }
                              } else {
                                  MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
                                  my.currentMode = MyUnity.MODE_PREVIEW;
                              }
                          } else if (mode == MODE.MODE_MULTIPLE) {
                              // performClick runs SwitchModify, which, since modifing is on here,
                              // turns it off and switches to MODE_LOCAL. If select-all was on, the
                              // posted synthetic tap then toggles it off and clears the flags.
                              iv_chooseFile.performClick();
                              if (isSelAll)
                                  handler.sendEmptyMessage(HANDLER_CHANGE_SELECT_ALL_ICON);
                          } else if (mode == MODE.MODE_SINGLE_SELECT_FILE) {
                              if (bm_file != null && !bm_file.isRecycled())
                                  Unity.recycleBitmap(bm_file);

                              // The mode is set before the reload is posted, because the handler
                              // rereads the folder only outside single-file mode.
                              setUiVisibile(MODE.MODE_LOCAL);
                              handler.sendEmptyMessage(HANDLER_CHANGE_LOCAL_ADAPTER);
                          }
                      }
                  });

          // Initial switch art from the network state; setUiVisibile later replaces it with
          // draw_remote or draw_local.
          iv_switch_bg = ui.createImageView(topLayout, 0, my.noNetwork == false && my.connected == true ? R.drawable.top_switch1
                  : R.drawable.top_switch2, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);

          // Tap area left of the switch: selects remote (slider 0) and reloads, only when
          // connected and not already remote.
          cameraData = ui.createFrameLayout(topLayout, 0, 180, -1, Gravity.LEFT | Gravity.CENTER_VERTICAL, 230, 0, 0, 0);
          cameraData.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  if (my.noNetwork == false && my.connected == true) {
                      sb_switch.setProgress(0);
                      if (mode != MODE.MODE_REMOTE) {
                          mode = MODE.MODE_REMOTE;
                          setUiVisibile(mode);
                          new getFileList(context, sRecordFileList);
                      }
                  }
              }
          });

          // Tap area right of the switch: selects local (slider 10) and reloads under the same
          // conditions; offline it does nothing.
          phoneData = ui.createFrameLayout(topLayout, 0, 120, -1, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 230, 0);
          phoneData.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  if (my.noNetwork == false && my.connected == true) {
                      sb_switch.setProgress(10);
                      if (mode != MODE.MODE_LOCAL) {
                          mode = MODE.MODE_LOCAL;
                          setUiVisibile(mode);
                          new getFileList(context, sRecordFileList);
                      }
                  }
              }
          });
          
          tv_deltext = ui.createTextView(topLayout, 0, "", 50, -2, -2, Color.WHITE, Gravity.CENTER, Gravity.CENTER, 0, 0, 0, 0);

          // Two-position switch over 0 to 10: 0 is remote, 10 is local. On release the thumb snaps
          // to the nearer end, a drop at 6 going to 10 and one at 5 going to 0, and a reload runs
          // only when the mode actually changes. Offline it always snaps back to 10.
          sb_switch = ui.createSeekBar(topLayout, 0, 10, R.drawable.progress_horizontal, 0, 480, 121, Gravity.CENTER, 34, (int) (6.67f * ui.density / 1.5), 0, 0,
                  new SeekBar.OnSeekBarChangeListener() {
                      // Last progress value, read on release; programmatic setProgress calls
                      // update it too.
                      private int progress;

                    @Override
                      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                          this.progress = progress;
                      }

                    @Override
                      public void onStartTrackingTouch(SeekBar seekBar) {
                      }

                    @Override
                      public void onStopTrackingTouch(SeekBar seekBar) {
                          if (my.noNetwork == false && my.connected == true) {
                              if (progress > 5) {
                                  seekBar.setProgress(10);
                                  if (mode != MODE.MODE_LOCAL) {
                                      mode = MODE.MODE_LOCAL;
                                      setUiVisibile(mode);
                                  } else
                                      return;
                              } else {
                                  seekBar.setProgress(0);
                                  if (mode != MODE.MODE_REMOTE) {
                                      mode = MODE.MODE_REMOTE;
                                      setUiVisibile(mode);
                                  } else
                                      return;
                              }

                              new getFileList(context, sRecordFileList);
                          } else {
                              seekBar.setProgress(10);
                          }
                      }
                  });
          
          BitmapFactory.Options opts = ui.getImageWH(R.drawable.top_switch_ball, true);
          // Thumb scaled by density times 1.5, so a 40-pixel ball at density 2 becomes 120 pixels.
          Bitmap bm = Bitmap.createScaledBitmap(ui.readBitmapForWR(R.drawable.top_switch_ball), (int) ((opts.outWidth * ui.density) * 1.5), (int) ((opts.outHeight * ui.density) * 1.5), false);
          Drawable ball = new BitmapDrawable(bm);
          sb_switch.setThumb(ball);
          sb_switch.setThumbOffset(0);

          iv_remote_selectall = ui.createImageView(topLayout, 1, R.drawable.top_noselect1, 0, 0, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                0, 0, 20, 0, null);
          // Remote select-all consumes both DOWN and UP. DOWN toggles isRemoteSelAll and all
          // remote flags, unless checkRemoteSelAll was set for a redraw-only synthetic tap, in
          // which case it just clears that flag; UP draws the icon for the current state.
          iv_remote_selectall.setOnTouchListener(new View.OnTouchListener() {
              public boolean onTouch(View v, MotionEvent event) {
                  switch (event.getAction()) {
                      case MotionEvent.ACTION_DOWN:
                          if (!checkRemoteSelAll) {
                              isRemoteSelAll = isRemoteSelAll ? false : true;
                              remote_adapter.set_all_sel_flag(isRemoteSelAll);
                          } else
                              checkRemoteSelAll = false;
                          break;
                      case MotionEvent.ACTION_UP:
                          if (isRemoteSelAll)
                              iv_remote_selectall.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.top_allselect1));
                          else
                              iv_remote_selectall.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.top_noselect1));
                          break;
                  }
                  return true;
              }
          });

          iv_default = ui.createImageView(topLayout, 1, R.drawable.top_default, 0, 0, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                  0, 0, 20, 0, null);

          iv_seletall = ui.createImageView(topLayout, 1, R.drawable.top_noselect1, 0, 0, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                  0, 0, 20, 0, null);
          // Same protocol for the local grid, using isSelAll and checkSelAll; the local
          // set_all_sel_flag also updates the counter text.
          iv_seletall.setOnTouchListener(new View.OnTouchListener() {
              public boolean onTouch(View v, MotionEvent event) {
                  switch (event.getAction()) {
                      case MotionEvent.ACTION_DOWN:
                          if (!checkSelAll) {
                              isSelAll = isSelAll ? false : true;
                              local_adapter.set_all_sel_flag(isSelAll);
                          } else
                              checkSelAll = false;
                          break;
                      case MotionEvent.ACTION_UP:
                          if (isSelAll)
                              iv_seletall.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.top_allselect1));
                          else
                              iv_seletall.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.top_noselect1));
                          break;
                  }
                  return true;
              }
          });

          // Properties popup, only in the viewer and only while a file is shown.
          iv_property = ui.createImageView(topLayout, 1, R.drawable.top_info1, R.drawable.top_info2, 0, 0, 1, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                  0, 0, 20, 0, new View.OnClickListener() {
                    @Override
                      public void onClick(View v) {
                          if (mode == MODE.MODE_SINGLE_SELECT_FILE) {
                              if (currentFilePosition >= 0) 
                                  propertyDialog(v);
                          }
                      }
                  });

          // Both adapters are created once and swapped onto the grid by getFileList.callBack; the
          // local one starts with the still-empty mdata.
          remote_adapter = new remoteFileListAdapter();
          local_adapter = new localFileListAdapter(mdata);
          fileList = ui.createGridView(middleLayout, 0, ui.SOURCE_IMAGE_WIDTH - 100, middleLayoutHeight - 100, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0,
                  new AdapterView.OnItemClickListener() {
                    @Override
                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                          // Row clicks matter only in remote mode: a movie is streamed by an
                          // external player straight from the device, any other file is first
                          // downloaded to the temporary path and then opened. Local items handle
                          // taps with their own listeners.
                          if (mode == MODE.MODE_REMOTE) {
                              if (my.isMovieFile(getFileFromHTTPRequest.files.get(position).getNameAndExtension()))
                                  remote_adapter.callIntent(position);
                              else {
                                  filemode = FILEMODE.REMOTE_SINGLE_DOWNLOAD;
                                  new downloadorDeleteRecord(context, "", position);
                              }
                          } else if (mode == MODE.MODE_LOCAL) {
                          }
                      }
                  });

          fileList.setVerticalScrollBarEnabled(false);

          // Holds the full-size viewer, visible only in single-file mode.
          fileLayout = ui.createFrameLayout(middleLayout, 0, -1, -1, Gravity.CENTER, 0, 0, 0, 0);
          imageView_file = new MyImageViewFrameLayout(activity, context, ui);
          ui.ViewAddToFrameLayout(fileLayout, imageView_file, 0, 0, -1, -1, Gravity.CENTER, 0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);

          bm_videoBackground = ui.readBitmapForWR(R.drawable.video_black_bg);
          setMyImageFrmae();
          iv_delete = ui.createImageView(bottomLayout, 2, R.drawable.function_del1, R.drawable.function_del2, 0, 0,
                  1, Gravity.LEFT | Gravity.CENTER_VERTICAL, 20, 0, 0, 0,
                  new View.OnClickListener() {
                    @Override
                      public void onClick(View v) {
                          // Remote: selected rows are gathered and deleted on the device when
                          // there are any. Local multi-select or viewer: setSelected fills
                          // select_file, and the animated delete runs only when it holds at least
                          // one file.
                          if (mode == MODE.MODE_REMOTE) {
                              remote_adapter.getDownLoadorDeleteFileList();
                              if (select_data.size() > 0) {
                                  filemode = FILEMODE.REMOTE_MULTIPLE_DELETE;
                                  new downloadorDeleteRecord(context, "", -1);
                              }
                          } 
                          else if (mode == MODE.MODE_MULTIPLE || mode == MODE.MODE_SINGLE_SELECT_FILE) {
                              if (mode == MODE.MODE_SINGLE_SELECT_FILE && currentFilePosition < 0)
                                  return;

                              if (local_adapter.setSelected() > 0)
                                  anim_deleteFile();
                          }
                      }
                  });

          iv_refresh = ui.createImageView(bottomLayout, 1, R.drawable.playback,
                  0, 0, 0, 1, Gravity.CENTER, 0, 0,
                  0, 0, new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // Goes through the handler, which reloads only when connected.
                          handler.sendEmptyMessage(HANDLER_NOTIFY_REFRESH);
                      }
                  });

          ui.relativeView(iv_delete, iv_refresh, 0, 0, 50, 0);

          iv_download = ui.createImageView(bottomLayout, 0, R.drawable.playback_btn_foldermode, R.drawable.record_download2, 0, 0,
                  1, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0,
                  new View.OnClickListener() {
                    @Override
                      public void onClick(View v) {
                          // Queues every selected remote file with the helper, clears all row
                          // flags and redraws, then asks the helper for its status.
                          if (mode == MODE.MODE_REMOTE) {
                              remote_adapter.getDownLoadorDeleteFileList();
                              for (int i = 0; i < select_data.size(); i++)
                                  getFileFromHTTPRequest.addDownloadFileToQueue(select_data.get(i).getFullName(), true);

                              remote_adapter.flag_unselect(-1);
                              handler.sendEmptyMessage(HANDLER_NOTIFY_REMOTE_ADAPTER);
                              getFileFromHTTPRequest.getStatus(true, false);
                          }
                      }
                  });

          iv_chooseFile = ui.createImageView(bottomLayout, 0, R.drawable.playback_btn_selectmode, R.drawable.file_pickmode2,
                  0, 0, 1, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0,
                  new View.OnClickListener() {
                      public void onClick(View v) {
                          // Toggles local multi-select on or off.
                          local_adapter.SwitchModify();
                      }
                  });

          // Battery and storage areas sized to their drawables; the Options object is reused for
          // each measurement.
          opts = ui.getImageWH(R.drawable.battery_box, false);
          batteryLayout = ui.createFrameLayout(bottomLayout, 0, opts.outWidth, opts.outHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 50, 35);

          opts = ui.getImageWH(R.drawable.sdcard0, false);
          spaceLayout = ui.createFrameLayout(bottomLayout, 0, opts.outWidth, opts.outHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 20, 200, 0);

          iv_share = ui.createImageView(bottomLayout, 0, R.drawable.function_share1, R.drawable.function_share2, 0, 0,
                  1, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 20,
                  0, new View.OnClickListener() {
                      public void onClick(View v) {
                          // setSelected fills select_file from the flags or the viewed file; then
                          // movies and names ending .jpg are counted for shareDialog.getView,
                          // which disables buttons by these counts. A name ending .png, for one,
                          // counts in neither.
                          if (local_adapter.setSelected() > 0) {
                              mp4_count = 0;
                              img_count = 0;

                              for (int i = 0; i < select_file.size(); i++) {
                                  File file = select_file.get(i);
                                  if (my.isMovieFile(file.getName()))
                                      mp4_count++;
                                  else if (file.getName().endsWith(".jpg"))
                                      img_count++;
                              }

                              // Popup size divides by the UI scale, so with scaleW 0.5 the width
                              // becomes 800.
                              new shareDialog(v, (int) (400.0 / ui.scaleW), (int) (320.0 / ui.scaleH));
                          }
                      }
                  });

          // The share button starts hidden; setUiVisibile shows it where a mode uses it.
          iv_share.setVisibility(View.GONE);

          // Bridges the helper's download progress to the progress strip. init builds the views;
          // the other callbacks store values and post a code to h, created here on the main
          // thread. max and val are read when the message runs, so a burst of process calls shows
          // the latest value.
          getFileFromHTTPRequest.setProgressUI(new Get_File_from_HTTPRequest.ProgressUI() {

              private int max, val;
              private String max_str;
              Handler h = new Handler() {
                  @Override
                  public void handleMessage(android.os.Message msg) {
                      switch (msg.what) {
                          case 0:
                              // start: formats the total once, resets the bar and shows the strip.
                              max_str = Unity.FormetFileSize(max, false);
                              pb_download.setMax(max);
                              pb_download.setProgress(0);
                              tv_progress.setText("0MB / " + max_str);
                              progressLayout.setVisibility(View.VISIBLE);
                              break;
                          case 1:
                              pb_download.setProgress(val);
                              tv_progress.setText(Unity.FormetFileSize(val, false) + " / " + max_str);
                              break;
                          // end: hides the strip and reloads the local list so downloaded files
                          // appear.
                          case 2:
                              progressLayout.setVisibility(View.GONE);
                              handler.sendEmptyMessage(HANDLER_CHANGE_LOCAL_ADAPTER);
                              break;
                          // noSpace shows this warning and then calls end, so the strip is also
                          // hidden and the list reloaded.
                          case 3:
                              new AlertDialog.Builder(context).setTitle(context.getString(R.string.warning)).setMessage(context.getString(R.string.no_space))
                                      .setNeutralButton(context.getString(R.string.ok), null).show();
                              break;
                      }
                  };
              };

              @Override
              public void init() {
                  // Builds the bar and its size text inside progressLayout and hides the strip
                  // until start.
                  pb_width = ui.SOURCE_IMAGE_WIDTH - 120;
                  pb_download = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                  pb_download.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_space));
                  ui.ViewAddToFrameLayout(progressLayout, pb_download, 0, 0, ui.SOURCE_IMAGE_WIDTH - 120, 60, Gravity.LEFT | Gravity.CENTER_VERTICAL, 56, 0, 0, 30,
                          Velbetor_UI.defaultWH.DEFAULT_WCW_WCH);
                  tv_progress = ui.createTextView(progressLayout, 0, "60MB", 40, -2, -2, Color.GRAY, Gravity.RIGHT, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 75, 0);
                  progressLayout.setVisibility(View.GONE);
              }

              @Override
              public void start(int max, String name) {
                  this.max = max;
                  val = 0;
                  h.sendEmptyMessage(0);
              }

              @Override
              public void process(int val) {
                  this.val = val;
                  h.sendEmptyMessage(1);
              }

              @Override
              public void end() {
                  h.sendEmptyMessage(2);
              }

              @Override
              public void noSpace() {
                  h.sendEmptyMessage(3);
                  end();
              }
          });

          // Applied only now, after every view it touches exists.
          setUiVisibile(mode);
          // Device events: refresh posts a reload; a lost connection moves the slider to local,
          // forces local mode and reloads.
          myHttpClientCallback = new MyHttpClientCallback(this, this, my);
          myHttpClientCallback.SetPlaybackFunc(new MyHttpClientCallback.SetPlayback() {
              @Override
              public void refresh() {
                  handler.sendEmptyMessage(A3_PlaybackModeActivity.HANDLER_NOTIFY_REFRESH);
              }
              @Override
              public void connectStatus(boolean isConnected) {
                  if (!isConnected) {
                      sb_switch.setProgress(10);
                      mode = MODE.MODE_LOCAL;
                      setUiVisibile(mode);
                      new getFileList(context, sRecordFileList);
                  }
              }
          });
          my.client.setCallback(myHttpClientCallback.callback);

          // Offline hides the remote select-all; online the battery area is handed to the
          // callback.
          if (!(my.noNetwork == false && my.connected == true))
              iv_remote_selectall.setVisibility(View.GONE);
          else
              myHttpClientCallback.setBatteryObject(batteryLayout);

          // Lists the DCIM property of the device in all formats, from index 0, count 40.
          sRecordFileList = String.format("http://%s/cgi-bin/Config.cgi?action=dir&property=DCIM&format=all&from=%d&count=40", my.ip, 0);

          new getFileList(context, sRecordFileList);

          // Facebook client, its async runner, and a listener that logs login failures.
          mFacebook = new Facebook(FACEBOOK_APP_ID);
          mAsyncRunner = new AsyncFacebookRunner(mFacebook);
          SessionEvents.addAuthListener(new SampleAuthListener());

          // Recommendation prompt: shown when the user has not acknowledged it and neither listed
          // player is installed. Remind-later does nothing, so it shows again next time; the other
          // button stores the acknowledgement. Once a player is installed the stored flag is
          // cleared, so the prompt can return if the player is later removed.
          boolean isHaveRcmdVP = isRecommendVideoPlayerInstalled();

          if (my.videoPlayerNotified == false && isHaveRcmdVP == false) {
              new AlertDialog.Builder(context).setTitle(context.getString(R.string.sincere_suggestion))
                      .setMessage(context.getString(R.string.recommend_of_video_player) + context.getString(R.string.remind_me_later) +
                              context.getString(R.string.recommend_of_video_player2) + context.getString(R.string.i_got_it) +
                              context.getString(R.string.recommend_of_video_player3)).setCancelable(false)
                      .setNeutralButton(context.getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {

                          }
                      }).setPositiveButton(context.getString(R.string.i_got_it), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              my.videoPlayerNotified = true;
                              my.savePref(context);
                          }
                      }).show();
          } else if (my.videoPlayerNotified == true && isHaveRcmdVP == true) {
              my.videoPlayerNotified = false;
              my.savePref(context);
          }
      }
  }

  /**
   * Removes the delete-animation view and its overlay layout; does nothing when no animation is
   * showing, so it can be called before each new one.
   */
  private void cleanView() {
      if (view != null) {
          otherLayout.removeView(view);
          view = null;

          mainLayout.removeView(otherLayout);
          otherLayout = null;
      }
  }

  /**
   * Current delete-animation view, or null when none is attached.
   */
  DeleteFileView view = null;

  /**
   * Needs select_file to be non-empty; callers check setSelected first. The animation shows the
   * thumbnail of the first selected file: a movie's path has the media folder swapped for the
   * thumbnail folder and its final extension for jpg, a picture's .jpg becomes _small_.jpg, the
   * same names setData creates. replaceAll treats both search strings as regular expressions.
   */
  private void anim_deleteFile() {
      cleanView();
      File tmp, file = select_file.get(0);
      if (my.isMovieFile(file.getName()))
          tmp = new File(file.getAbsolutePath().replaceAll(recentPath, thumbnailPath)
                  .replaceAll(Unity.getFileExtension(file.getName()) + "$", "jpg"));
      else
          tmp = new File(file.getAbsolutePath().replaceAll(recentPath, thumbnailPath).replaceAll(".jpg", "_small_.jpg"));

      if (tmp != null) {
          // A full-screen overlay carries the animation; delFile deletes the files and
          // changeUiAfterDel posts removal of the overlay through the handler.
          otherLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, ui.SOURCE_IMAGE_HEIGHT, Gravity.CENTER, 0, 0, 0, 0);
          view = new DeleteFileView(context, ui, tmp, new DeleteFileView.callback() {
              @Override
              public void changeUiAfterDel() {
                  handler.sendEmptyMessage(HANDLER_REMOTE_DEL_ANIMATION_VIEW);
              }

              @Override
              public void delFile() {
                  // This callback comes from the animation's thread before it plays; the grid's
                  // data changes on the UI thread. The select-all icon is reset before
                  // delSelected clears the flags, because the comparison needs the counts as they
                  // were before the delete.
                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          if (local_adapter.count_selected() == local_adapter.getCount())
                              handler.sendEmptyMessage(HANDLER_CHANGE_SELECT_ALL_ICON);
                          local_adapter.delSelected();
                          handler.sendEmptyMessage(HANDLER_NOTIFY_LOCAL_ADAPTER_DELETE);
                      }
                  });
              }
          });
          imageView_file.setNowPageNullBg();
          otherLayout.addView(view);
      }
  }

  /**
   * Popup of the viewed file's name, path, type, size, resolution and modification time. A movie's
   * resolution comes from its metadata, falling back to its thumbnail's dimensions; a picture's
   * from its decoded bounds. The resolution row appears only when thumbnail or picture bounds were
   * read, so a movie with no thumbnail shows none even when metadata exists.
   */
  @SuppressLint("NewApi")
  private void propertyDialog(View v) {
      FrameLayout main = ui.createFrameLayout(0);

      ui.createPopupWindow(v, 1100, 730, main);
      main.setBackgroundColor(Color.DKGRAY);

      File file = mdata.get(currentFilePosition);
      String type, ww = null, hh = null;
      BitmapFactory.Options opts = null;
      if (my.isMovieFile(file.getName())) {
          // The type label is video/mp4 for every movie extension.
          type = "video/mp4";
          MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
          metaRetriever.setDataSource(file.getAbsolutePath());

          ww = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
          hh = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
          try {
              metaRetriever.release();
          } catch (IOException e) {
              e.printStackTrace();
          }

          File tmp = new File(file.getAbsolutePath().replaceAll(recentPath, thumbnailPath).replaceAll(Unity.getFileExtension(file.getName()) + "$", "jpg"));
          if (tmp != null && tmp.exists())
              opts = ui.getImageWH(tmp, false);

          if (opts != null && (ww == null || hh == null)) {
              ww = String.valueOf(opts.outWidth);
              hh = String.valueOf(opts.outHeight);
          }
      } else {
          type = "image/jpg";
          opts = ui.getImageWH(file, false);
          ww = String.valueOf(opts.outWidth);
          hh = String.valueOf(opts.outHeight);
      }

      ui.createTextView(main, 0, getString(R.string.filename) + " " + file.getName().toUpperCase(), 50, -1, 80, Color.WHITE, Gravity.LEFT, Gravity.LEFT | Gravity.TOP, 50, 25, 0, 0);
      ui.createTextView(main, 0, getString(R.string.filepath) + " " + file.getPath(), 50, -1, -2, Color.WHITE, Gravity.LEFT, Gravity.LEFT | Gravity.TOP, 50, 100, 0, 0);
      FrameLayout hr = ui.createFrameLayout(main, 0, -1, 10, Gravity.LEFT | Gravity.TOP, 0, 325, 0, 0);
      hr.setBackgroundColor(Color.GRAY);

      // Running y position: type at 375, size at 450, then resolution at 525 if shown, and the
      // time at 525 or 600.
      int h = 375;
      ui.createTextView(main, 0, getString(R.string.filetype) + " " + type, 50, -1, 80, Color.WHITE, Gravity.LEFT, Gravity.LEFT | Gravity.TOP, 50, h, 0, 0);
      h += 75;
      ui.createTextView(main, 0, getString(R.string.filesize) + " " + Unity.FormetFileSize(file.length(), true), 50, -1, 80, Color.WHITE, Gravity.LEFT, Gravity.LEFT | Gravity.TOP, 50, h, 0, 0);

      if (opts != null) {
          h += 75;
          ui.createTextView(main, 0, getString(R.string.file_resolution) + " " + ww + "x" + hh, 50, -1, 80, Color.WHITE, Gravity.LEFT, Gravity.LEFT | Gravity.TOP, 50, h, 0, 0);
      }

      h += 75;
      ui.createTextView(main, 0, 
              getString(R.string.download_time) + " " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(file.lastModified())),
              50, -1, 80, Color.WHITE, Gravity.LEFT, Gravity.LEFT | Gravity.TOP, 50, h, 0, 0);
  }

  /**
   * Clamps a position past the end to the last index, so 7 with five files becomes 4; an empty
   * list sets currentFilePosition to -1. With isChangeMode the selection is cleared, the viewer
   * mode set, and the page queued and shown.
   */
  private void goto_singleFileMode(int position, boolean isChangeMode) {
      if (mdata.size() <= position)
          position = mdata.size() - 1;

      if (position < 0)
          currentFilePosition = -1;
      else {
          File file = mdata.get(position);
          if (my.isMovieFile(file.getName())) {
          }

          if (isChangeMode) {
              currentFilePosition = position;
              local_adapter.reset_all_sel_flag();
              setUiVisibile(MODE.MODE_SINGLE_SELECT_FILE);
              imageView_file.addPageQueue(currentFilePosition);
              imageView_file.setVisibility(View.VISIBLE);
          }
      }
  }

  /**
   * Connects the viewer to mdata through currentFilePosition. back and next move the index and
   * return the new page, or -1 at an end. getData maps a movie to its thumbnail and notes it in
   * isVideo; isVideo(page) returns the value left by the last getData call, whatever page is
   * asked.
   */
  void setMyImageFrmae() {
      imageView_file.setChangePage(new MyImageViewFrameLayout.ChangePage() {
          boolean isVideo = false;

        @Override
          public int back() {
              int ret = -1;
              if (currentFilePosition > 0) {
                  currentFilePosition--;
                  ret = currentFilePosition;
              }
              return ret;
          }

        @Override
          public int next() {
              int ret = -1;
              // -1 means a delete emptied the list: the counter is cleared and the viewer hidden.
              if (currentFilePosition == -1) {
                  tv_deltext.setText("");
                  imageView_file.setVisibility(View.GONE);
              } else if (currentFilePosition < mdata.size() - 1) {
                  currentFilePosition++;
                  ret = currentFilePosition;
              }
              return ret;
          }

        @Override
          public int check(int page) {
              return 0;
          }

        @Override
          public File getData(int page) {
              File file = null;
              if (page >= 0) {
                  file = mdata.get(page);
                  if (my.isMovieFile(file.getName())) {
                      file = new File(file.getAbsolutePath().replaceAll(recentPath, thumbnailPath).replaceAll(Unity.getFileExtension(file.getName()) + "$", "jpg"));
                      isVideo = true;
                  } else
                      isVideo = false;

                  // The counter is 1-based, so page 0 of 10 reads 1 of 10.
                  tv_deltext.setText((page + 1) + " of " + local_adapter.getCount());
              }
              return file;
          }

        @Override
          public String getString(int page) {
              return mdata.get(page).getAbsolutePath();
          }

        @Override
          public boolean preSetPage(boolean where_change, int page, boolean left_f) {
              return false;
          }

        @Override
          public void inSetPage() {
          }

        @Override
          public void postSetPage() {
          }

        @Override
          public boolean isVideo(int page) {
              return isVideo;
          }

        @Override
          public float getServerScaleH() {
              return 1.0f;
          }
      }, null, -1);

      imageView_file.setTouchEvent(new MyImageViewFrameLayout.TouchEvent() {
        @Override
          public void down2(MyImageViewFrameLayout.ACTION action, int x, int y) {
          }

        @Override
          public void down(MyImageViewFrameLayout.ACTION action, int x, int y) {
          }

        @Override
          public void move(MyImageViewFrameLayout.ACTION action, int x, int y) {
          }

        @Override
          public void up(MyImageViewFrameLayout.ACTION action, int x, int y) {
          }

        @Override
          public void scale(float scale) {
          }

        @Override
          public void translate(float trans_x, float trans_y) {
          }
      });
  }

  /**
   * Records the mode and sets every control's visibility for it. Remote and local share the
   * switch, the grid and the status areas; viewer and multi-select hide the switch and show the
   * counter and share button. Only the viewer replaces the grid with the full-size layer.
   */
  private void setUiVisibile(MODE mode) {
      this.mode = mode;
      switch (mode) {
          case MODE_REMOTE:
              iv_property.setVisibility(View.GONE);
              iv_seletall.setVisibility(View.GONE);

              iv_default.setVisibility(View.VISIBLE);
              iv_remote_selectall.setVisibility(View.VISIBLE);
              batteryLayout.setVisibility(View.VISIBLE);
              spaceLayout.setVisibility(View.VISIBLE);

              iv_share.setVisibility(View.GONE);
              iv_download.setVisibility(View.VISIBLE);
              iv_chooseFile.setVisibility(View.GONE);
              iv_back.setVisibility(View.VISIBLE);
              iv_delete.setVisibility(View.VISIBLE);
              iv_refresh.setVisibility(View.VISIBLE);
              tv_deltext.setVisibility(View.GONE);

              sb_switch.setVisibility(View.VISIBLE);
              iv_switch_bg.setVisibility(View.VISIBLE);
              cameraData.setVisibility(View.VISIBLE);
              phoneData.setVisibility(View.VISIBLE);

              iv_switch_bg.setBackgroundDrawable(draw_remote);

              fileList.setVisibility(View.VISIBLE);
              fileLayout.setVisibility(View.GONE);

              // Keeps the slider on the mode's end: 0 for remote, 10 for local.
              if (sb_switch.getProgress() != 0)
                  sb_switch.setProgress(0);

              mainLayout.setBackgroundDrawable(file_bg);

              break;
          case MODE_LOCAL:
              iv_property.setVisibility(View.GONE);
              iv_seletall.setVisibility(View.GONE);

              iv_default.setVisibility(View.VISIBLE);
              iv_remote_selectall.setVisibility(View.GONE);
              batteryLayout.setVisibility(View.VISIBLE);
              spaceLayout.setVisibility(View.VISIBLE);

              iv_share.setVisibility(View.GONE);
              iv_download.setVisibility(View.GONE);
              iv_chooseFile.setVisibility(View.VISIBLE);
              iv_back.setVisibility(View.VISIBLE);
              iv_delete.setVisibility(View.GONE);
              iv_refresh.setVisibility(View.GONE);
              tv_deltext.setVisibility(View.GONE);
              sb_switch.setVisibility(View.VISIBLE);
              iv_switch_bg.setVisibility(View.VISIBLE);
              cameraData.setVisibility(View.VISIBLE);
              phoneData.setVisibility(View.VISIBLE);

              iv_switch_bg.setBackgroundDrawable(draw_local);

              fileList.setVisibility(View.VISIBLE);
              fileLayout.setVisibility(View.GONE);

              if (sb_switch.getProgress() != 10)
                  sb_switch.setProgress(10);

              mainLayout.setBackgroundDrawable(file_bg);

              // Leaving remote with select-all on: checkRemoteSelAll makes the posted synthetic
              // tap redraw the icon as not selected without toggling the remote flags.
              if (isRemoteSelAll) {
                  checkRemoteSelAll = true;
                  isRemoteSelAll = false;
                  handler.sendEmptyMessage(HANDLER_CHANGE_REMOTE_SELECT_ALL_ICON);
              }
              break;
          case MODE_SINGLE_SELECT_FILE:
              iv_property.setVisibility(View.VISIBLE);
              iv_seletall.setVisibility(View.GONE);

              iv_default.setVisibility(View.GONE);
              iv_remote_selectall.setVisibility(View.GONE);
              batteryLayout.setVisibility(View.GONE);
              spaceLayout.setVisibility(View.GONE);

              iv_share.setVisibility(View.VISIBLE);
              iv_download.setVisibility(View.GONE);
              iv_chooseFile.setVisibility(View.GONE);
              iv_back.setVisibility(View.VISIBLE);
              iv_delete.setVisibility(View.VISIBLE);
              iv_refresh.setVisibility(View.GONE);
              tv_deltext.setVisibility(View.VISIBLE);
              sb_switch.setVisibility(View.GONE);
              iv_switch_bg.setVisibility(View.GONE);
              cameraData.setVisibility(View.GONE);
              phoneData.setVisibility(View.GONE);

              fileList.setVisibility(View.GONE);
              fileLayout.setVisibility(View.VISIBLE);

              mainLayout.setBackgroundDrawable(view_bg);
              break;
          case MODE_MULTIPLE:
              iv_property.setVisibility(View.GONE);
              iv_seletall.setVisibility(View.VISIBLE);

              iv_default.setVisibility(View.GONE);
              iv_remote_selectall.setVisibility(View.GONE);
              batteryLayout.setVisibility(View.GONE);
              spaceLayout.setVisibility(View.GONE);

              iv_share.setVisibility(View.VISIBLE);
              iv_download.setVisibility(View.GONE);
              iv_chooseFile.setVisibility(View.GONE);
              iv_back.setVisibility(View.VISIBLE);
              iv_delete.setVisibility(View.VISIBLE);
              iv_refresh.setVisibility(View.GONE);
              tv_deltext.setVisibility(View.VISIBLE);
              sb_switch.setVisibility(View.GONE);
              iv_switch_bg.setVisibility(View.GONE);
              cameraData.setVisibility(View.GONE);
              phoneData.setVisibility(View.GONE);

              fileList.setVisibility(View.VISIBLE);
              fileLayout.setVisibility(View.GONE);

              mainLayout.setBackgroundDrawable(view_bg);
              break;
      }

      isFinish = 1;
  }

  /**
   * Rebuilds mdata from the media folder, newest first, keeping only movie and image files. It
   * runs on getFileList's loading path, from the handler and after local deletes.
   */
  private void readRecentDir() {
      // The list is built apart and then swapped in, so a grid showing the old one never sees it
      // half filled.
      List<File> files = new ArrayList<File>();
      File dir = new File(recentPath);
      File[] filelist = dir.listFiles();

      java.util.Arrays.sort(filelist, new Comparator<File>() {
        @Override
          public int compare(File f1, File f2) {
              // Compares l2 to l1, so the later time sorts first: files modified at 100 and 200
              // put the 200 file ahead.
              Long l1 = f1.lastModified();
              Long l2 = f2.lastModified();
              return l2.compareTo(l1);
          }
      });

      for (File f : filelist) {
          if (f.isFile() && (my.isMovieFile(f.getName()) || my.isImageFile(f.getName())))
              files.add(f);
      }
      mdata = files;
  }

  /**
   * One-column rows for the device's files. data and status come by reference from the helper and
   * are indexed in step, and sel_flag holds one checkbox per row. count is fixed when setData
   * runs, so getCount is 0 until then.
   */
  private class remoteFileListAdapter extends MyBaseAdapter {
      private List<RemoteFileInfo> data;
      private List<Integer> status;

      private int count;

      private Drawable select1, select2, file_movie, file_picture, file_wait, file_download, file_downfinish;

      public remoteFileListAdapter() {
          super(context, R.layout.main, R.id.mainlayout);
          select1 = ui.readBitmapDrawableForWR(R.drawable.file_select1);
          select2 = ui.readBitmapDrawableForWR(R.drawable.file_select2);

          file_movie = ui.readBitmapDrawableForWR(R.drawable.file_movie);
          file_picture = ui.readBitmapDrawableForWR(R.drawable.file_picture);
          file_wait = ui.readBitmapDrawableForWR(R.drawable.file_downwait);
          file_download = ui.readBitmapDrawableForWR(R.drawable.file_download);
          file_downfinish = ui.readBitmapDrawableForWR(R.drawable.file_downfinish);
      }

      /**
       * Allocated by setData with one entry per row.
       */
      private Boolean[] sel_flag = null;
      public Boolean[] download_flag = null;

      private void reset_all_sel_flag() {
          Arrays.fill(sel_flag, false);
          Arrays.fill(download_flag, false);
      }

      /**
       * A negative pos selects every row; an empty list is ignored.
       */
      private void flag_selected(int pos) {
          if (data.size() > 0) {
              if (pos < 0) {
                  for (int i = 0; i < sel_flag.length; i++)
                      sel_flag[i] = true;
              } else {
                  if (sel_flag[pos] == false)
                      sel_flag[pos] = true;
              }
          }
      }

      /**
       * A negative pos clears every row, as done after a download or delete.
       */
      private void flag_unselect(int pos) {
          if (data.size() > 0) {
              if (pos < 0) {
                  for (int i = 0; i < sel_flag.length; i++)
                      sel_flag[i] = false;
              } else {
                  if (sel_flag[pos] == true)
                      sel_flag[pos] = false;
              }
          }
      }

      /**
       * Counts true flags, so setData must have allocated them.
       */
      public int count_selected() {
          int sel_count = 0;
          for (int i = 0; i < sel_flag.length; i++) {
              if (sel_flag[i] == true)
                  sel_count++;
          }
          return sel_count;
      }

      /**
       * Rebuilds select_data from the flags in row order; with none selected it stays empty, which
       * callers test.
       */
      public void getDownLoadorDeleteFileList() {
          select_data.clear();
          if (count_selected() > 0) {
              for (int i = 0; i < data.size(); i++) {
                  if (sel_flag[i] == true)
                      select_data.add(data.get(i));
              }
          }
      }

      public void callIntent(int position) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          if (my.isMovieFile(data.get(position).getNameAndExtension()))
              intent.setDataAndType(Uri.parse("http://" + my.ip + data.get(position).getFullName()), "video/*");
          else
              intent.setDataAndType(Uri.parse("file://" + pictureTempPath), "image/*");

          startActivity(intent);
      }

      /**
       * Counts rows whose status is 2, the value drawn with the downloading icon; 0 before any
       * list has loaded.
       */
      public int count_of_dowloading() {
          int count = 0;
          if (status != null) {
              for (int i = 0; i < status.size(); i++) {
                  if (status.get(i) == 2)
                      count++;
              }
          }
          return count;
      }

      @Override
      public int getCount() {
          return count;
      }

      /**
       * Builds a reusable row 160 high with a checkbox hit area, checkbox icon, type icon, name,
       * size and date texts, a status icon and an 8-high divider; myView_setting fills it by
       * index.
       */
      @Override
      public void myView_create(ViewHolder holder, int position) {
          holder.v = new View[9];
          // 0
          holder.v[0] = ui.createFrameLayout(holder.main, 0, -1, 160, Gravity.CENTER, 0, 0, 0, 0);
          // 1
          holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0], 0, 200, -1, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
          // 2
          holder.v[2] = ui.createImageView((FrameLayout) holder.v[0], 2, R.drawable.file_select1, 0, 0, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 25, 0, 0, 0, null);
          // 3
          holder.v[3] = ui.createImageView((FrameLayout) holder.v[0], 2, R.drawable.file_picture, 0, 0, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 140, 0, 0, 0, null);
          // 4
          holder.v[4] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 50, 0, 100, Color.BLACK, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 280, 0, 0, 30);
          // 5
          holder.v[5] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 50, 0, 100, Color.GRAY, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 280, 30, 0, 0);
          // 6
          holder.v[6] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 50, -2, -2, Color.GRAY, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 630, 0, 0, 0);
          // 7
          holder.v[7] = ui.createImageView((FrameLayout) holder.v[0], 2, R.drawable.file_downfinish, 0, 0, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 25,
                  0, null);
          // 8
          holder.v[8] = ui.createFrameLayout(holder.main, 0, -1, 8, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
          holder.v[8].setBackgroundColor(Color.DKGRAY);
      }

      @Override
      public void myView_setting(ViewHolder holder, int position) {
          // Rows past the data are left as built. The local path lowercases the name, the same
          // name multiple downloads write, so the finished icon follows that file's presence.
          if (position < data.size()) {
              File file = new File(recentPath + "/" + data.get(position).getNameAndExtension().toLowerCase());
              // Status is read by position, so the helper's status list must be at least as long
              // as data.
              int status = this.status.get(position);
              final ImageView iv_switch = (ImageView) holder.v[2];

              iv_switch.setBackgroundDrawable(sel_flag[position] ? select2 : select1);

              // Toggles the row and its icon, then syncs the header: reaching all selected, or
              // dropping one from all selected, posts a redraw-only synthetic tap with the new
              // state. With 5 rows all selected, unticking one leaves 4 = 5 - 1 and the icon turns
              // off. Any other change clears both flags.
              View.OnClickListener listener = new View.OnClickListener() {
                @Override
                  public void onClick(View v) {
                      if (sel_flag[position] == true) {
                          flag_unselect(position);
                          iv_switch.setBackgroundDrawable(select1);
                      } else {
                          flag_selected(position);
                          iv_switch.setBackgroundDrawable(select2);
                      }
                      if (!isRemoteSelAll && count_selected() == getCount()) {
                          checkRemoteSelAll = true;
                          isRemoteSelAll = true;
                          handler.sendEmptyMessage(HANDLER_CHANGE_REMOTE_SELECT_ALL_ICON);
                      } else if (isRemoteSelAll && count_selected() == getCount() - 1) {
                          checkRemoteSelAll = true;
                          isRemoteSelAll = false;
                          handler.sendEmptyMessage(HANDLER_CHANGE_REMOTE_SELECT_ALL_ICON);
                      } else {
                          checkRemoteSelAll = false;
                          isRemoteSelAll = false;
                      }
                  }
              };

              // The checkbox area and the type icon both toggle selection.
              holder.v[1].setOnClickListener(listener);

              if (my.isMovieFile(file.getName()))
                  holder.v[3].setBackgroundDrawable(file_movie);
              else
                  holder.v[3].setBackgroundDrawable(file_picture);
              holder.v[3].setOnClickListener(listener);

              ((TextView) holder.v[4]).setText(data.get(position).getName());
              ((TextView) holder.v[5]).setText(MyData.FormetFileSize(data.get(position).getSize()));
              ((TextView) holder.v[6]).setText(my.getDateFormat(data.get(position).getTime()));

              // Status 2 shows downloading, 1 waiting; otherwise the finished icon if the local
              // file exists, else no icon.
              holder.v[7].setBackgroundDrawable((status == 2) ? file_download : (status == 1) ? file_wait : (file.exists()) ? file_downfinish
                      : null);
          }
      }

      /**
       * Keeps references to the helper's lists, sizes the flag arrays to the new count and clears
       * them, so every new list starts with nothing selected.
       */
      public void setData(List<RemoteFileInfo> data, List<Integer> status) {
          this.data = data;
          this.status = status;
          count = this.data.size();
          sel_flag = new Boolean[count];
          download_flag = new Boolean[count];
          reset_all_sel_flag();
      }

      /**
       * Sets or clears every row, then redraws.
       */
      public void set_all_sel_flag(boolean flag) {
          if (flag) {
              for (int i = 0; i < count; i++)
                  flag_selected(i);
          } else {
              for (int i = 0; i < count; i++)
                  flag_unselect(i);
          }
          notifyDataSetChanged();
      }
  }

  /**
   * Thumbnail grid over mdata. data_small and data_isVideo are parallel to data and built in
   * setData; sel_flag and change_flag hold per-item selection. modifing marks multi-select and
   * decides how items react to taps. setData must follow each replacement of mdata.
   */
  private class localFileListAdapter extends MyBaseAdapter {
      private List<File> data, data_small = new ArrayList<File>();
      private List<Boolean> data_isVideo = new ArrayList<Boolean>();
      private int count;

      /**
       * Toggled only by SwitchModify; read by item binding and the delete message.
       */
      public Boolean modifing = false;

      /**
       * Selection marks: file_select2 for a selected item, file_select1 for an unselected one.
       */
      private Bitmap delete, cancel;

      private BitmapFactory.Options opts_fileSelect;

      private FrameLayout.LayoutParams params_item;
      private FrameLayout.LayoutParams params_item_half;
      private Bitmap bm_play_btn;
      private FrameLayout.LayoutParams params_item_play_btn;
      private FrameLayout.LayoutParams params_item_play_btn_half;

      public localFileListAdapter(List<File> data) {
          super(context, R.layout.main, R.id.mainlayout);
          setData(data);

          opts_fileSelect = ui.getImageWH(R.drawable.file_select1, false);

          delete = ui.readBitmapForWR(R.drawable.file_select2);
          cancel = ui.readBitmapForWR(R.drawable.file_select1);

          // Item sizes scaled from source units, so 272 at scaleW 1.5 is 408 pixels wide.
          params_item = new FrameLayout.LayoutParams((int) (GRIDVIEW_ITEM_WIDTH * ui.scaleW), (int) (GRIDVIEW_ITEM_HEIGHT * ui.scaleH));
          params_item.gravity = Gravity.CENTER;

          params_item_half = new FrameLayout.LayoutParams((int) (GRIDVIEW_ITEM_WIDTH_HALF * ui.scaleW), (int) (GRIDVIEW_ITEM_HEIGHT_HALF * ui.scaleH));
          params_item_half.gravity = Gravity.CENTER;

          bm_play_btn = ui.readBitmapForWR(R.drawable.file_play_btn);

          params_item_play_btn = new FrameLayout.LayoutParams((int) (GRIDVIEW_VIDEO_PLAY_BTN * ui.scaleW), (int) (GRIDVIEW_VIDEO_PLAY_BTN * ui.scaleH));
          params_item_play_btn.gravity = Gravity.CENTER;

          params_item_play_btn_half = new FrameLayout.LayoutParams((int) ((GRIDVIEW_VIDEO_PLAY_BTN / 2) * ui.scaleW), (int) ((GRIDVIEW_VIDEO_PLAY_BTN / 2) * ui.scaleH));
          params_item_play_btn_half.gravity = Gravity.CENTER;
      }

      public Boolean[] sel_flag = null;
      /**
       * change_flag is false once a flag has flipped through flag_selected or flag_unselect, and
       * true after reset_all_sel_flag or for rows set off-screen in set_all_sel_flag.
       */
      public Boolean[] change_flag = null;

      /**
       * Clears every selection and marks every item changed.
       */
      private void reset_all_sel_flag() {
          Arrays.fill(sel_flag, false);
          Arrays.fill(change_flag, true);
      }

      /**
       * Flips only an unselected item, so repeated calls leave change_flag alone; an empty list is
       * ignored.
       */
      private void flag_selected(int pos) {
          if (data.size() > 0) {
              if (sel_flag[pos] == false) {
                  sel_flag[pos] = true;
                  change_flag[pos] = false;
              }
          }
      }

      private void flag_unselect(int pos) {
          if (data.size() > 0) {
              if (sel_flag[pos] == true) {
                  sel_flag[pos] = false;
                  change_flag[pos] = false;
              }
          }
      }

      public int count_selected() {
          int sel_count = 0;
          for (int i = 0; i < sel_flag.length; i++) {
              if (sel_flag[i] == true)
                  sel_count++;
          }
          return sel_count;
      }

      /**
       * Applies select-all in three ranges split at the grid's visible positions; off-screen items
       * also get change_flag true, visible ones keep the false set by the flip. With 20 items and
       * 4 to 11 visible, 0 to 3 and 12 to 19 are marked. The counter follows isSelAll, which the
       * icon listener toggles before calling.
       */
      public void set_all_sel_flag(boolean flag) {
          int s = fileList.getFirstVisiblePosition();
          int e = fileList.getLastVisiblePosition();

          if (flag) {
              for (int i = 0; i < s; i++) {
                  flag_selected(i);
                  change_flag[i] = true;
              }

              for (int i = s; i <= e; i++)
                  flag_selected(i);

              for (int i = e + 1; i < sel_flag.length; i++) {
                  flag_selected(i);
                  change_flag[i] = true;
              }

          } else {
              for (int i = 0; i < s; i++) {
                  flag_unselect(i);
                  change_flag[i] = true;
              }
              for (int i = s; i <= e; i++)
                  flag_unselect(i);
              for (int i = e + 1; i < sel_flag.length; i++) {
                  flag_unselect(i);
                  change_flag[i] = true;
              }
          }

          if (isSelAll)
              tv_deltext.setText(R.string.all_selected);
          else
              tv_deltext.setText(String.format("%d %s", count_selected(), getString(R.string.items_selected)));

          notifyDataSetChanged();
      }

      /**
       * The media file and its thumbnails ("_small_.jpg", and a video's ".jpg") are removed
       * together. The name is stripped at the last dot, and a name with no dot, or with only a
       * leading dot, is used whole.
       */
      private void deleteFile(File file) {
          String name = file.getName();
          int index = name.lastIndexOf(".");
          // IMG01.jpg gives IMG01, so IMG01_small_.jpg is removed; a movie MOV01.mp4 also loses
          // MOV01.jpg. A missing thumbnail makes delete return false, and the result is not read.
          String s = index > 0 ? name.substring(0, index) : name;

          file.delete();
          File tmp = new File(thumbnailPath, s + "_small_.jpg");
          tmp.delete();
          if (my.isMovieFile(name))
              new File(thumbnailPath, s + ".jpg").delete();
      }

      /**
       * Multi-select deletes each flagged item and clears its flag, returning early, with nothing
       * deleted or reloaded, when none is flagged. Other modes delete select_file, so setSelected
       * must run first. Then mdata is reread and rebound, clearing every flag.
       */
      public void delSelected() {
          if (mode == MODE.MODE_MULTIPLE) {
              if (count_selected() <= 0)
                  return;

              for (int i = 0; i < data.size(); i++) {
                  if (sel_flag[i] == true) {
                      deleteFile(data.get(i));
                      flag_unselect(i);
                  }
              }
          } else {
              for (int i = 0; i < select_file.size(); i++)
                  deleteFile(select_file.get(i));
          }

          readRecentDir();
          setData(mdata);
      }

      /**
       * Fills select_file and returns its size: flagged items in order in multi-select, otherwise
       * the viewed file when there is one. Callers act only on a positive result.
       */
      public int setSelected() {
          select_file.clear();
          if (mode == MODE.MODE_MULTIPLE) {
              if (count_selected() <= 0)
                  return 0;

              for (int i = 0; i < data.size(); i++) {
                  if (sel_flag[i] == true)
                      select_file.add(data.get(i));
              }
          } else {
              if (currentFilePosition >= 0)
                  select_file.add(data.get(currentFilePosition));
          }

          return select_file.size();
      }

      /**
       * Toggles multi-select, clears all flags, sets the counter to 0 selected or blank, and
       * switches mode.
       */
      public void SwitchModify() {
          modifing = !modifing;

          reset_all_sel_flag();

          if (modifing) {
              tv_deltext.setText(String.format("%d %s", local_adapter.count_selected(), getString(R.string.items_selected)));
              setUiVisibile(MODE.MODE_MULTIPLE);
          } else {
              tv_deltext.setText("");
              setUiVisibile(MODE.MODE_LOCAL);
          }

          notifyDataSetChanged();
      }

      /**
       * 0 until setData; otherwise the size of the list bound at that time.
       */
      @Override
      public int getCount() {
          return count;
      }

      /**
       * Item frame 272 by 224 holding the 272 by 204 thumbnail, a centred 100-square play overlay
       * and a selection mark at the bottom right sized to its image.
       */
      @Override
      public void myView_create(ViewHolder holder, int position) {
          holder.v = new View[4];
          // 0 - main
          holder.v[0] = ui.createFrameLayout(holder.main, 0, GRIDVIEW_ITEM_WIDTH, GRIDVIEW_ITEM_HEIGHT + 20, Gravity.CENTER, 0, 0, 0, 0);
          // 1
          holder.v[1] = ui.createImageView(0, 0, 0, 0, 0, null);
          ui.ViewAddToFrameLayout((FrameLayout) holder.v[0], holder.v[1], 2, 0, GRIDVIEW_ITEM_WIDTH, GRIDVIEW_ITEM_HEIGHT, Gravity.CENTER, 0, 0, 0, 0,
                  Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
          // 2
          holder.v[2] = ui.createImageView(0, 0, 0, 0, 0, null);
          ui.ViewAddToFrameLayout((FrameLayout) holder.v[0], holder.v[2], 2, 0, GRIDVIEW_VIDEO_PLAY_BTN, GRIDVIEW_VIDEO_PLAY_BTN, Gravity.CENTER, 0, 0, 0, 0,
                  Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
          // 3
          holder.v[3] = ui.createImageView(0, 0, 0, 0, 0, null);
          ui.ViewAddToFrameLayout((FrameLayout) holder.v[0], holder.v[3], 2, 0, opts_fileSelect.outWidth, opts_fileSelect.outHeight, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 0, 0,
                  Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
      }

      /**
       * A video uses its thumbnail when present and black otherwise, with a play overlay; a
       * picture shows its small copy. Views are recycled, so every property is reset on each bind.
       */
      @Override
      public void myView_setting(ViewHolder holder, final int position) {
          final ImageView fileImage = (ImageView) holder.v[1];
          final ImageView video_play_btn = (ImageView) holder.v[2];
          final ImageView sel_switcher = (ImageView) holder.v[3];

          // data_small and data_isVideo share data's indexes.
          File tmp = data_small.get(position);
          if (data_isVideo.get(position)) {
              video_play_btn.setImageBitmap(bm_play_btn);
              if (tmp != null && tmp.exists())
                  fileImage.setBackgroundDrawable(new BitmapDrawable(Unity.getBitmapFromFile(tmp, 4).get()));
              else
                  fileImage.setBackgroundColor(Color.BLACK);
          } else {
              video_play_btn.setImageBitmap(null);
              fileImage.setBackgroundDrawable(new BitmapDrawable(Unity.getBitmapFromFile(tmp, 1).get()));
          }

          // Multi-select: the mark shows the flag and taps toggle it. Otherwise taps open the
          // viewer at this position, and any leftover flag is cleared.
          if (modifing) {
              sel_switcher.setVisibility(View.VISIBLE);
              sel_switcher.setImageBitmap(sel_flag[position] ? delete : cancel);

              fileImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      if (sel_flag[position]) {
                          flag_unselect(position);
                          sel_switcher.setImageBitmap(cancel);
                          scaleFileImage(fileImage, video_play_btn, false, position);
                      } else {
                          flag_selected(position);
                          sel_switcher.setImageBitmap(delete);
                          scaleFileImage(fileImage, video_play_btn, true, position);
                      }

                      // Header sync as in the remote rows; the handler case writes the counter
                      // itself, so only the last branch sets the text here.
                      if (!isSelAll && count_selected() == getCount()) {
                          checkSelAll = true;
                          isSelAll = true;
                          handler.sendEmptyMessage(HANDLER_CHANGE_SELECT_ALL_ICON);
                      } else
                          if (isSelAll && count_selected() == getCount() - 1) {
                          checkSelAll = true;
                          isSelAll = false;
                          handler.sendEmptyMessage(HANDLER_CHANGE_SELECT_ALL_ICON);
                      } else {
                          checkSelAll = false;
                          isSelAll = false;
                          tv_deltext.setText(String.format("%d %s", count_selected(), getString(R.string.items_selected)));
                      }
                  }
              });

              // Reapplies the selected fade on each bind.
              scaleFileImage(fileImage, video_play_btn, sel_flag[position], position);
          } else {
              sel_switcher.setVisibility(View.GONE);
              fileImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      goto_singleFileMode(position, true);
                  }
              });

              flag_unselect(position);
              fileImage.setLayoutParams(params_item);
              video_play_btn.setLayoutParams(params_item_play_btn);
          }
      }

      /**
       * Selected items are drawn at alpha 128 of 255, unselected at the full 255; running
       * animations are cleared first.
       */
      private void scaleFileImage(final ImageView fileImage, ImageView video_play_btn, boolean flag, int position) {
          fileImage.clearAnimation();
          if (change_flag[position]) {
              if (flag) {
                  fileImage.getBackground().setAlpha(128);
              } else {
                  fileImage.getBackground().setAlpha(255);
              }
          } else {
              if (flag) {
                  fileImage.getBackground().setAlpha(128);
              } else {
                  fileImage.getBackground().setAlpha(255);
              }
          }
      }

      /**
       * Rebinds to a new list, resets flags and rebuilds the thumbnail lists. A movie's thumbnail
       * is the jpg in the thumbnail folder; when missing, the platform's stored thumbnail is
       * copied, or one is generated when there is none or the copy fails. A picture's _small_.jpg
       * is copied from the stored thumbnail, or from the picture itself. Paths are added even when
       * creation fails.
       */
      public void setData(List<File> data) {
          this.data = data;
          count = this.data.size();
          sel_flag = new Boolean[count];
          change_flag = new Boolean[count];
          reset_all_sel_flag();

          data_small.clear();
          data_isVideo.clear();

          for (int i = 0; i < count; i++) {
              File file = data.get(i);
              if (my.isMovieFile(file.getName())) {
                  data_isVideo.add(true);
                  File smallFile = new File(file.getAbsolutePath().replaceAll(recentPath, thumbnailPath)
                          .replaceAll(Unity.getFileExtension(file.getName()) + "$", "jpg"));

                  if (smallFile != null && !smallFile.exists()) {
                      String videoThumbPath = Unity.getVideoThumbnailPath(context.getContentResolver(), file.getAbsolutePath());

                      if (videoThumbPath != null)
                          try {
                              Unity.copyFile(new File(videoThumbPath), smallFile);
                          } catch(Exception e) {
                              e.printStackTrace();
                              Unity.createVideoThumbnail(file.getAbsolutePath(), smallFile.getParent());
                          }
                      else
                          Unity.createVideoThumbnail(file.getAbsolutePath(), smallFile.getParent());
                  }

                  data_small.add(smallFile);
              } else {
                  data_isVideo.add(false);

                  File smallFile = new File(file.getAbsolutePath().replaceAll(recentPath, thumbnailPath).replaceAll(".jpg", "_small_.jpg"));
                  if (smallFile != null && !smallFile.exists()) {
                      String imageThumbPath = Unity.getImageThumbnailPath(context, file.getAbsolutePath());

                      if (imageThumbPath != null)
                          try {
                              Unity.copyFile(new File(imageThumbPath), smallFile);
                          } catch(Exception e) {
                              e.printStackTrace();
                          }
                      else
                         try {
                            Unity.copyFile(file, smallFile);
                         } catch(Exception e) {
                             e.printStackTrace();
                         }
                  }

                  data_small.add(smallFile);
              }
          }
      }
  }

  /**
   * Loader built on LoadUrl; constructing one is all callers do to start a load. Its network flag
   * is the usual up-and-connected test.
   */
  private class getFileList extends LoadUrl {
      private int result = -1;

      public getFileList(Context context, String uri) {
          super(context, uri, my.noNetwork == false && my.connected == true);
      }

      /**
       * Remote: while the helper is downloading, the listing is skipped and its current list kept;
       * otherwise it waits 3 s, fetches the list and waits 1 s, returning the helper's result.
       * Local: rereads the folder and returns 0.
       */
      @Override
      public int callLoading() {
          if (mode == MODE.MODE_REMOTE) {
              if (getFileFromHTTPRequest.isDownloading())
                  result = 0;
              else {
                  SystemClock.sleep(3000);
                  result = getFileFromHTTPRequest.get_motor_filelist(my.ip);
                  SystemClock.sleep(1000);
              }
          } else {
              readRecentDir();
              result = 0;
          }

          return result;
      }

      @Override
      public void callBack() {
          // Remote uses a single column, local the pitch-based count; setData runs before
          // setAdapter so the grid binds to fresh flags.
          if (mode == MODE.MODE_REMOTE) {
              fileList.setNumColumns(1);
              remote_adapter.setData(getFileFromHTTPRequest.files, getFileFromHTTPRequest.status);
              fileList.setAdapter(remote_adapter);
          } else {
              fileList.setNumColumns((ui.SOURCE_IMAGE_WIDTH - 100) / GRIDVIEW_ITEM_INTERVAL + 1);
              local_adapter.setData(mdata);
              fileList.setAdapter(local_adapter);
          }
      }

      @Override
      public void callStatus(int status) {
          // Status 5 enables the refresh button.
          if (status == 5)
              iv_refresh.setEnabled(true);
      }
  }

  /**
   * Facebook upload handshake: uploadFileToFacebook sets fb_upload_result to -1 and starts an
   * async request; the listener sets it to 0 on success and clears uploading_flag, which
   * upload_file polls every 500 ms.
   */
  private Facebook mFacebook;
  private AsyncFacebookRunner mAsyncRunner;
  String[] fb_permissions = { "publish_stream" };
  private int fb_upload_result;
  private boolean uploading_flag = false;

  /**
   * Uploads one file with the shared Dropbox API and returns 0 on success, or -1 after a logged
   * unlink, service or missing-file error; the stream is closed in every case.
   */
  private int upload_file_dropbox(String file_path_local, String upload_file_name, String upload_path_s) {
      int result_upload = -1;
      FileInputStream inputStream = null;
      String upload_path = upload_path_s;
      if (upload_path.equals("") || upload_path.equals("/"))
          upload_path = "/";

      try {
          File upload_file = new File(file_path_local);
          inputStream = new FileInputStream(upload_file);
          my.mDBApi.putFile((upload_path + "/" + upload_file_name), inputStream, upload_file.length(), null, null);
          result_upload = 0;
      } catch (DropboxUnlinkedException e) {
          Log.e("DbExampleLog", "User has unlinked.");
      } catch (DropboxException e) {
          Log.e("DbExampleLog", "Something went wrong while uploading.");
      } catch (FileNotFoundException e) {
          Log.e("DbExampleLog", "File not found.");
      } finally {
          if (inputStream != null) {
              try {
                  inputStream.close();
              } catch (IOException e) {
              }
          }
      }
      return result_upload;
  }

  /**
   * Uploads every file in select_file to the service in my.upload_to_space and returns 200 on
   * success, while the LoadUrl base shows the transferring message. upload_result stays -1 for an
   * unknown service, or for an empty selection with Facebook or Dropbox.
   */
  private class upload_file extends LoadUrl {
      String file_path = "", video_title = "";
      int upload_result = -1;

      public upload_file(Context context, String uri) {
          super(context, uri, R.string.transferring, true);
      }

      @Override
      public int callLoading() {
          switch (my.upload_to_space) {
              case MyData.UPLOAD_YOUTUBE:
                  Login_Youtube loginyoutube = new Login_Youtube(MyData.username_youtube, MyData.password_youtube);

                  // Login result 0 means success. Each file is then handed to the uploader and the
                  // batch is reported as 200, or as the code of the first upload that fails. Any
                  // other login code is returned as the result.
                  if (loginyoutube.result_int == 0) {
                      upload_result = 200;
                      for (int ii = 0; ii < select_file.size(); ii++) {
                          file_path = select_file.get(ii).getAbsolutePath();
                          video_title = select_file.get(ii).getName();

                          // A new uploader is built for each file and its result read at once.
                          int result = new Upload_Video_to_Youtube_intent(file_path, MyData.username_youtube, MyData.password_youtube, video_title, 0, null).result_int;
                          if (result != 0) {
                              upload_result = result;
                              break;
                          }
                      }
                  } else
                      upload_result = loginyoutube.result_int;
                  break;
              case MyData.UPLOAD_FACEBOOK:
                  // Each file waits for its async request to finish before the next starts; the
                  // first failure stops the batch with -1.
                  for (int ii = 0; ii < select_file.size(); ii++) {
                      uploading_flag = true;
                      file_path = select_file.get(ii).getAbsolutePath();
                      video_title = select_file.get(ii).getName();
                      uploadFileToFacebook(file_path, video_title);

                      while (uploading_flag) {
                          try {
                              Thread.sleep(500);
                          } catch (InterruptedException e) {
                              e.printStackTrace();
                          }
                      }

                      if (fb_upload_result != 0) {
                          upload_result = -1;
                          Log.e("FB", "Upload fail.");
                          break;
                      } else
                          upload_result = 200;
                  }

                  break;
              case MyData.UPLOAD_DROPBOX:
                  // Each result maps 0 to 200 and anything else to -1; the value after the loop
                  // comes from the last file.
                  for (int ii = 0; ii < select_file.size(); ii++) {
                      file_path = select_file.get(ii).getAbsolutePath();
                      video_title = select_file.get(ii).getName();
                      upload_result = upload_file_dropbox(file_path, video_title, "");

                      if (upload_result == 0)
                          upload_result = 200;
                      else
                          upload_result = -1;
                  }

                  break;
          }
          return upload_result;
      }

      @Override
      public void callBack() {
      }

      @Override
      public void callStatus(int status) {
          // Status 4 raises a per-service warning with the loader's result appended.
          switch (status) {
              case 4:
                  switch (my.upload_to_space) {
                      case MyData.UPLOAD_YOUTUBE:
                          Alert("Login Youtube failed. Please check Username and Password" + loading_result);
                          break;
                      case MyData.UPLOAD_FACEBOOK:
                          Alert("Upload file failed" + loading_result);
                          break;
                      case MyData.UPLOAD_DROPBOX:
                          Alert("Upload file failed" + loading_result);
                          break;
                  }

                  break;
          }
      }
  }

  /**
   * Runs the remote delete, remote downloads or local delete picked by filemode. position is used
   * only by the single download; the empty uri and false flag go to LoadUrl as given.
   */
  private class downloadorDeleteRecord extends LoadUrl {
      private int result = -1;
      int position;

      public downloadorDeleteRecord(Context context, String uri, int position) {
          super(context, uri, false);
          this.position = position;
      }

      /**
       * Updates the progress dialog text on the handler's thread; callLoading sets popupDialogText
       * and then posts here.
       */
      private Handler popupDialogHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
              popupDialog.setMessage(popupDialogText);
          }
      };

      private String popupDialogText;

      @Override
      public int callLoading() {
          switch (filemode) {
              case REMOTE_MULTIPLE_DOWNLOAD:
                  int count;
                  // Each file gets up to 30 attempts 500 ms apart: --count > 0 allows the first
                  // try plus 29 retries, and cancelling stops the retries.
                  for (int i = 0; i < select_data.size(); i++) {
                      count = 30;
                      // The local name is the lowercased last path segment, so a name X/ABC.MOV
                      // saves as abc.mov; empty, . and .. are skipped.
                      String localName = new File(select_data.get(i).getNameAndExtension().toLowerCase()).getName();
                      if (localName.length() == 0 || localName.equals(".") || localName.equals(".."))
                          continue;
                      popupDialogText = "download " + select_data.get(i).getNameAndExtension();
                      popupDialogHandler.sendEmptyMessage(0);
                      do {
                          result = getFileFromHTTPRequest.downloadFile("http://" + my.ip
                                  + select_data.get(i).getFullName(), recentPath + "/" + localName);
                          SystemClock.sleep(500);
                      } while ((!isCanceled) && result != 0 && --count > 0);
                  }

                  // Flags are cleared after the loop so the rows redraw unticked.
                  remote_adapter.flag_unselect(-1);

                  handler.sendEmptyMessage(HANDLER_NOTIFY_REMOTE_ADAPTER);
                  break;
              case REMOTE_MULTIPLE_DELETE:
                  // Each delete gets up to 30 attempts 1 s apart and ignores isCanceled;
                  // afterwards flags are cleared and a refresh posted.
                  for (int i = 0; i < select_data.size(); i++) {
                      count = 30;
                      do {
                          result = getFileFromHTTPRequest.deleteFile(my.ip, select_data.get(i).getFullName());
                          SystemClock.sleep(1000);
                      } while (result != 0 && --count > 0);
                  }

                  remote_adapter.flag_unselect(-1);
                  handler.sendEmptyMessage(HANDLER_NOTIFY_REFRESH);
                  break;
              case REMOTE_SINGLE_DOWNLOAD:
                  int count_tmp = 30;
                  // Single files go to the shared temporary path. downloadFile does not overwrite,
                  // so the previous picture is removed first. Result 0 or 200 is treated as
                  // success before the file is opened.
                  new File(pictureTempPath).delete();
                  // Up to 30 attempts 1 s apart, stopping early on cancel.
                  do {
                      result = getFileFromHTTPRequest.downloadFile("http://" + my.ip + getFileFromHTTPRequest.files.get(position).getFullName(), pictureTempPath);

                      SystemClock.sleep(1000);
                  } while ((!isCanceled) && result != 0 && result != 200 && --count_tmp > 0);

                  // Only a completed download opens the file.
                  if (result == 0 || result == 200)
                      remote_adapter.callIntent(position);
                  break;
              case LOCAL_DELETE:
                  // When everything was selected, the select-all icon is also synced after the
                  // delete.
                  if (local_adapter.count_selected() == local_adapter.getCount()) {
                      local_adapter.delSelected();

                      handler.sendEmptyMessage(HANDLER_NOTIFY_LOCAL_ADAPTER_DELETE);
                      handler.sendEmptyMessage(HANDLER_CHANGE_SELECT_ALL_ICON);
                  } else {
                      local_adapter.delSelected();
                      handler.sendEmptyMessage(HANDLER_NOTIFY_LOCAL_ADAPTER_DELETE);
                  }
                  result = 0;
                  break;
          }
          return result;
      }

      @Override
      public void callBack() {
      }

      @Override
      public void callStatus(int status) {
      }
  }

  /**
   * Builds a Dropbox session; when it is not linked, the stored token is loaded and, if both parts
   * are present, the upload starts, otherwise the Dropbox login opens and onResume completes it.
   */
  private Handler go_space_handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
          AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
          AndroidAuthSession session = new AndroidAuthSession(appKeys, MyData.DROPBOX_ACCESS_TYPE);
          my.mDBApi = new DropboxAPI<AndroidAuthSession>(session);

          if (!my.mDBApi.getSession().isLinked()) {
              my.access = getStoredKeys(my.pref);
              my.mDBApi.getSession().setAccessTokenPair(my.access);

              // Both token parts must be non-empty for the stored token to be used.
              if (!my.access.key.equals("") && !my.access.secret.equals(""))
                  new upload_file(context, null);
              else
                  my.mDBApi.getSession().startAuthentication(A3_PlaybackModeActivity.this);
          }
      }
  };

  /**
   * Saves the token to the private preferences KEY_SECRET and points my.pref at them; commit
   * writes synchronously.
   */
  private void storeKeys(String key, String secret) {
      my.pref = getSharedPreferences("KEY_SECRET", MODE_PRIVATE);
      SharedPreferences.Editor preEdt = my.pref.edit();
      preEdt.putString("key", key);
      preEdt.putString("secret", secret);
      preEdt.commit();
  }

  /**
   * Reads the same preferences whatever pref is passed; missing entries read back as empty
   * strings.
   */
  private AccessTokenPair getStoredKeys(SharedPreferences pref) {
      String key, secret;
      pref = getSharedPreferences("KEY_SECRET", MODE_PRIVATE);
      key = pref.getString("key", "");
      secret = pref.getString("secret", "");

      return new AccessTokenPair(key, secret);
  }

  /**
   * Counts of movies and .jpg files, set by the share button and read by shareDialog.getView.
   */
  private int img_count, mp4_count;
  private Bitmap bm_file = null;

  /**
   * Share popup with four stacked buttons; the listener compares the clicked view with each
   * button.
   */
  private class shareDialog extends MyPopupWindow {
      public shareDialog(View parent, int width, int height) {
          super(context, ui, parent, width, height);
      }

      private class myOnClickListener implements View.OnClickListener {
        @Override
          public void onClick(View v) {
              if (v == bt_mail) {
                  if (select_file.size() > 0) {
                      long size = 0;

                      for (int i = 0; i < select_file.size(); i++) {
                          File file = select_file.get(i);
                          if (file != null)
                              size += file.length();
                      }
                      
                      // Total size limit of 30 MiB, 31,457,280 bytes: two 20 MB files exceed it
                      // and only a toast is shown.
                      if (size > 30 * 1024 * 1024)
                          Toast.makeText(context, R.string.file_size_over, Toast.LENGTH_SHORT).show();
                      else
                         sendMail(getString(R.string.mail_subject).replace("$1%d", String.valueOf(select_file.size())), getString(R.string.mail_body), select_file);
                  }
              } else if (v == bt_youtube) {
                  // YouTube asks for credentials in its own popup, anchored on the main layout,
                  // and closes this one.
                  my.upload_to_space = MyData.UPLOAD_YOUTUBE;
                  new shareDialog_youtube_login(mainLayout);
                  win.dismiss();
              } else if (v == bt_facebook) {
                  my.upload_to_space = MyData.UPLOAD_FACEBOOK;
                  // With a valid session the upload starts at once; otherwise it starts from the
                  // authorize callback once login completes.
                  if (mFacebook.isSessionValid()) {
                      new upload_file(context, null);
                  } else
                      mFacebook.authorize(A3_PlaybackModeActivity.this, fb_permissions, new Facebook.DialogListener() {
                        @Override
                          public void onComplete(Bundle values) {
                              SessionEvents.onLoginSuccess();
                              new upload_file(context, null);
                          }

                        @Override
                          public void onFacebookError(FacebookError error) {
                              // Login errors post the warning through the handler and report the
                              // error to SessionEvents.
                              handler.sendEmptyMessage(HANDLER_SHOW_AlertDialog);
                              Log.e("FB", "facebook error");
                              SessionEvents.onLoginError(error.getMessage());
                          }

                        @Override
                          public void onError(DialogError error) {
                              handler.sendEmptyMessage(HANDLER_SHOW_AlertDialog);
                              Log.e("FB", "error: " + error.getMessage());

                              SessionEvents.onLoginError(error.getMessage());
                          }

                        @Override
                          public void onCancel() {
                              Log.e("FB", "Action Canceled");
                              SessionEvents.onLoginError("Action Canceled");
                          }
                      });
              } else if (v == bt_dropbox) {
                  my.upload_to_space = MyData.UPLOAD_DROPBOX;
                  go_space_handler.sendEmptyMessage(0);
              }
          }
      };

      /**
       * Attaches the files as file URIs and offers only activities whose package name contains gm
       * or whose activity name contains mail: the first matching intent becomes the chooser's main
       * intent and the rest its initial intents. With no match a titled empty dialog shows; with
       * no send activities at all nothing happens.
       */
      private void sendMail(String subject, String content, List<File> files) {
          ArrayList<Uri> filesUris = new ArrayList<Uri>();

          for (int i = 0; i < files.size(); i++)
              filesUris.add(Uri.parse("file://" + files.get(i).getAbsolutePath()));

          Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
          it.setType("text/plain");
          List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(it, 0);

          if (!resInfo.isEmpty()) {
              List<Intent> targetedShareIntents = new ArrayList<Intent>();
              for (ResolveInfo info : resInfo) {
                  ActivityInfo activityInfo = info.activityInfo;

                  if (activityInfo.packageName.contains("gm") || activityInfo.name.contains("mail")) {
                      Intent targeted = new Intent(Intent.ACTION_SEND_MULTIPLE);
                      targeted.setType("text/plain");

                      targeted.putExtra(Intent.EXTRA_SUBJECT, subject);
                      targeted.putExtra(Intent.EXTRA_TEXT, content);
                      targeted.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUris);
                      targeted.setPackage(activityInfo.packageName);

                      targetedShareIntents.add(targeted);
                  }
              }

              if (targetedShareIntents.size() > 0) {
                  Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose Email Client");
                  if (chooserIntent != null) {
                      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                      try {
                          context.startActivity(chooserIntent);
                      } catch (ActivityNotFoundException ex) {
                      }
                  }
              } else {
                  new AlertDialog.Builder(context).setTitle("Choose Email Client").setMessage("").create().show();
              }
          }
      }

      private Button bt_mail, bt_youtube, bt_facebook, bt_dropbox;

      @Override
      public View getView(Velbetor_UI ui) {
          FrameLayout main = ui.createFrameLayout(0);
          main.setBackgroundColor(Color.argb(80, 204, 201, 204));

          // Button height is 80 divided by scaleH, so 160 at a scale of 0.5.
          int buttonH = (int) (80.0 / ui.scaleH);

          bt_mail = ui.createButton(main, -1, buttonH, 0, 0, 0, getString(R.string.mail), 0, Gravity.TOP, 0, 0, 0, 0, new myOnClickListener());
          bt_youtube = ui.createButton(main, -1, buttonH, 0, 0, 0, getString(R.string.youtube), 0, Gravity.TOP, 0, 0, 0, 0, new myOnClickListener());
          bt_facebook = ui.createButton(main, -1, buttonH, 0, 0, 0, getString(R.string.facebook), 0, Gravity.TOP, 0, 0, 0, 0, new myOnClickListener());
          bt_dropbox = ui.createButton(main, -1, buttonH, 0, 0, 0, getString(R.string.dropbox), 0, Gravity.TOP, 0, 0, 0, 0, new myOnClickListener());

          ui.relativeView(bt_mail, bt_youtube, 0, 0, 0, 1);
          ui.relativeView(bt_youtube, bt_facebook, 0, 0, 0, 1);
          ui.relativeView(bt_facebook, bt_dropbox, 0, 0, 0, 1);

          // No movie or .jpg disables every button; pictures without movies disable YouTube only.
          if (mp4_count == 0 && img_count == 0) {
              bt_mail.setEnabled(false);
              bt_youtube.setEnabled(false);
              bt_facebook.setEnabled(false);
              bt_dropbox.setEnabled(false);
          } else if (mp4_count == 0)
              bt_youtube.setEnabled(false);

          return main;
      }
  }

  /**
   * Credentials popup: fields start from the saved values after readPref; Login saves both and
   * starts the upload, Cancel just closes.
   */
  private class shareDialog_youtube_login extends MyPopupWindow {
      public shareDialog_youtube_login(View parent) {
          super(context, ui, parent, 900, 800);
      }

      private EditText et_username, et_password;

      @Override
      public View getView(Velbetor_UI ui) {
          FrameLayout main = ui.createFrameLayout(0);
          main.setBackgroundColor(Color.WHITE);

          my.readPref();
          ui.createTextView(main, 0, getString(R.string.youtube), 50, -1, 150, Color.BLACK, Gravity.CENTER, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);

          FrameLayout hr = ui.createFrameLayout(main, 0, -1, 10, Gravity.LEFT | Gravity.TOP, 0, 150, 0, 0);
          hr.setBackgroundColor(Color.GRAY);

          TextView tv_username = ui.createTextView(main, 0, getString(R.string.username_title), 50, 300, 150, Color.BLACK, Gravity.CENTER, Gravity.LEFT | Gravity.TOP, 50, 200, 0, 0);
          et_username = ui.createEditText(main, 0, MyData.username_youtube, 0, getString(R.string.username), 32, 400, 150, Gravity.LEFT | Gravity.TOP, 380, 200, 0, 0, 0, 0, false, 0, null);

          TextView tv_password = ui.createTextView(main, 0, getString(R.string.password_title), 50, 300, 150, Color.BLACK, Gravity.CENTER, Gravity.LEFT | Gravity.TOP, 50, 200, 0, 0);
          et_password = ui.createEditText(main, 0, MyData.password_youtube, 0, getString(R.string.password), 32, 400, 150, Gravity.LEFT | Gravity.TOP, 380, 200, 0, 0, 0, 0, false, 0, null);

          ui.createButton(main, 380, -2, 0, 0, 0, getString(R.string.login), 0, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 50, 50, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  MyData.username_youtube = et_username.getText().toString();
                  MyData.password_youtube = et_password.getText().toString();

                  my.savePref(context);

                  new upload_file(context, null);
                  win.dismiss();
              }
          });

          ui.createButton(main, 380, -2, 0, 0, 0, getString(R.string.cancel), 0, Gravity.LEFT | Gravity.BOTTOM, 50, 0, 0, 50, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  win.dismiss();
              }
          });

          // Places the password row below the username row, since both were created at the same
          // offsets.
          ui.relativeView(tv_username, tv_password, 0, 0, 0, 10);
          ui.relativeView(et_username, et_password, 0, 0, 0, 10);

          return main;
      }
  }

  /**
   * Warning dialog with one confirm button; an empty message shows nothing.
   */
  private void Alert(String Msg) {
      if (!Msg.equals("")) {
          AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
          MyAlertDialog.setTitle(getResources().getString(R.string.warning));
          MyAlertDialog.setCancelable(false);
          MyAlertDialog.setMessage(Msg);
          DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            @Override
              public void onClick(DialogInterface dialog, int which) {
              }
          };
          MyAlertDialog.setNeutralButton(getResources().getString(R.string.confirm), OkClick);
          MyAlertDialog.show();
      }
  }

  /**
   * Only login failures are logged.
   */
  public class SampleAuthListener implements SessionEvents.AuthListener {
    @Override
      public void onAuthSucceed() {
      }

    @Override
      public void onAuthFail(String error) {
          Log.e("FB", "Login Failed: " + error);
      }
  }

  public class SampleLogoutListener implements SessionEvents.LogoutListener {
    @Override
      public void onLogoutBegin() {
      }

    @Override
      public void onLogoutFinish() {
      }
  }

  /**
   * Posts one file through the async runner. The title must contain a dot; the extension runs from
   * the last dot, so clip.MOV gives .MOV, matched case-insensitively. Videos go to me/videos;
   * others use the photos.upload method with no graph path. A response with src or id counts as
   * success, and both callbacks clear uploading_flag.
   */
  private void uploadFileToFacebook(String path, String title) {
      Bundle params = new Bundle();
      fb_upload_result = -1;
      int ext_pos = title.lastIndexOf(".");
      String ext = title.substring(ext_pos, title.length());

      params.putString("filepath", path);
      String graph_path = null;

      if (ext.equalsIgnoreCase(".mp4") || ext.equalsIgnoreCase(".mov")) {
          params.putString("filename", title);
          params.putString("graph_type", "video");
          graph_path = "me/videos";
      } else {
          params.putString("method", "photos.upload");
          params.putString("graph_type", "picture");
      }

      mAsyncRunner.request(graph_path, params, "POST", new BaseRequestListener() {
        @Override
          public void onComplete(String response, final Object state) {
              try {
                  JSONObject json = Util.parseJson(response);
                  if (json.has("src") || json.has("id"))
                      fb_upload_result = 0;
              } catch (JSONException e) {
                  Log.e("Facebook-Example", "JSON Error in response");
              } catch (FacebookError e) {
                  Log.e("Facebook-Example", "Facebook Error: " + e.getMessage());
              }
              uploading_flag = false;
          }

        @Override
          public void onIOException(IOException e, Object state) {
              Log.e("Facebook", "IOError " + e.getMessage());
              e.printStackTrace();
              uploading_flag = false;
          }
      }, null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Passes results to Facebook so an authorization started from the share popup can finish.
      mFacebook.authorizeCallback(requestCode, resultCode, data);
  }

  /**
   * After a stop, a connected screen that is not downloading asks the client to check the
   * connection. A returning Dropbox login is finished here: the token is stored and the upload
   * started, and a state error is logged.
   */
  @Override
  protected void onResume() {
      super.onResume();
      if (isPause) {
          isPause = false;
          if (my != null && my.client != null && myHttpClientCallback != null) {
              if (my.noNetwork == false && my.connected == true) {
                  if (getFileFromHTTPRequest != null && !getFileFromHTTPRequest.isDownloading())
                      my.client.checkConnected(context);
              }
          }
      }

      switch (my.upload_to_space) {
          case MyData.UPLOAD_DROPBOX:
              if (my != null && my.mDBApi != null && my.mDBApi.getSession().authenticationSuccessful())
                  try {
                      my.mDBApi.getSession().finishAuthentication();
                      my.access = my.mDBApi.getSession().getAccessTokenPair();

                      storeKeys(my.access.key, my.access.secret);

                      new upload_file(context, null);
                  } catch (IllegalStateException e) {
                      Log.i("DbAuthLog", "Error authenticating", e);
                  }

              break;
      }
  }

  @Override
  protected void onPause() {
      super.onPause();
  }

  @Override
  protected void onStop() {
      // Marks that the next onResume follows a stop, so the connection check skips the first
      // resume.
      isPause = true;
      super.onStop();
  }

  /**
   * Stops queued downloads, remembers the mode in my.a3_mode and tears down the device callback;
   * each step checks for null, since onCreate may have left the fields unset.
   */
  @Override
  protected void onDestroy() {
      if (getFileFromHTTPRequest != null)
          getFileFromHTTPRequest.clearDownloadQueue();

      if (my != null)
          my.a3_mode = mode;

      if (myHttpClientCallback != null && myHttpClientCallback.callback != null)
          myHttpClientCallback.callback.onDestroy();

      super.onDestroy();
  }

  /**
   * True when either listed package is installed, stopping at the first one found.
   */
  private boolean isRecommendVideoPlayerInstalled() {
      String[] recommendVideoPlayer = { "com.mxtech.videoplayer.ad", // MX Player
              "com.mxtech.videoplayer.pro" }; // MX Player Pro
      boolean result = false;

      for (String packageName : recommendVideoPlayer) {
          result |= isApkExist(context, packageName);
          if (result)
              break;
      }

      return result;
  }

  /**
   * False for a null or empty name; getApplicationInfo throws NameNotFoundException when the
   * package is unknown, and GET_UNINSTALLED_PACKAGES also accepts packages removed with their data
   * kept.
   */
  public boolean isApkExist(Context context, String packageName) {
      if (packageName == null || "".equals(packageName))
          return false;

      boolean isExists = true;
      try {
          context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
      } catch (PackageManager.NameNotFoundException e) {
          isExists = false;
      }

      return isExists;
  }

}
