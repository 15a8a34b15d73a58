/*
 * Shows a camera's media as a grid of thumbnails, split into image, video and raw tabs, and lets
 * the user view, download, share, delete or upload the files to a tethered computer. The fragment
 * takes its address, slot and folder from the hosting GalleryActivity or saved state and builds an
 * HttpSource that fetches file lists and thumbnails and calls back into onMediaItemListLoaded and
 * onMediaItemBitmapLoaded. The inner ImageAdapter keeps one sorted list per media type and serves
 * the list chosen by the current filter. Scrolling to the last loaded cell asks HttpSource for the
 * next batch. Long-pressing starts an action mode whose menu turns the selected positions into
 * camera URLs and passes them to background tasks for downloading, deleting or multipart
 * uploading.
 */
package com.nordevik.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.InternetThread;
import com.nordevik.weyefeye.R;
import com.nordevik.wpacontroller.WlanDevices;
import com.iv.ant.AntAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Fragment that wires the grid, the tabs, the HttpSource callbacks and the selection action mode
 * together; most inner classes reach its fields (mImageAdapter, mHttpSource, mProgressDialog,
 * mActionMode) directly.
 */
public class ImageGridFragment extends SherlockFragment implements HttpSource.Delegate,
		AbsListView.OnScrollListener, TabHost.OnTabChangeListener, ActionBar.TabListener,
		ActionBar.OnNavigationListener,
		InternetThread.InetFinishListener{
	private static final String TAG = "ImageGridFragment";
	private static final boolean LOG_DEBUG = false;

	private int mImageThumbSize;
	private int mImageThumbSpacing;

	private GalleryActivity mActivity;
	private ImageAdapter mImageAdapter;
	private GridView mGridView;
	private BitmapCache mThumbnailCache;
	private HttpSource mHttpSource;
	private Bitmap mLoadingBitmap;
	private String mAddr;
	/**
	 * Card slot on the camera; -1 until onCreate copies it from saved state or the activity.
	 */
	private int mSlot = -1;
	private String mFolder;
	private DslrApplication mDslrApplication;
	
	private View mLoadingIndicator;
	private TextView mNoMediaIndicator;
	
	private ProgressDialog mProgressDialog;
	private ProgressDialog mDeleteProgressDialog;
	
	private ActionBar mActionBar;
	private static final String TAB_TAG_IMAGE = "image";
	private static final String TAB_TAG_VIDEO = "video";
	private static final String TAB_TAG_RAW = "raw";
	
	private WlanDevices mWlanDevices;
	private InternetThread mInetThread;
	
	/**
	 * Set when Share is chosen so that the download started by the Save branch ends by sharing the
	 * files; cleared by shareFiles and by cancelling the download.
	 */
	private boolean mTriggerShare=false;
	
	/**
	 * Tag of the tab to select when the tabs are built in onCreateView; it must be non-null by
	 * then, because each tab check calls equalsIgnoreCase on it.
	 */
	private String mInitTab;
	
    // use action bar tabs for the media filter
    private static final boolean USG_TAB = true;
    
	/**
	 * When non-null, a normal click (no action mode) goes to this delegate instead of opening a
	 * viewer or the video dialog.
	 */
	OnItemClickDelegate mOnItemClickDelegate;

	public void setOnItemClickDelegate(OnItemClickDelegate delegate) {
		mOnItemClickDelegate = delegate;
		
	}
	
	/**
	 * Callback for hosts that handle item clicks themselves; it receives the adapter item and its
	 * grid position.
	 */
	public static interface OnItemClickDelegate{
		public void onItemClick(MediaItem item, int position);
	}

	public ImageGridFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);        
        mActivity = (GalleryActivity)activity;
		
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On recreation each value comes from the bundle written by onSaveInstanceState under the
		// same keys, falling back to the activity's value when a key is missing.
		if(savedInstanceState !=null){
			mAddr = savedInstanceState.getString("ip");
            if(mAddr ==null)
                mAddr = mActivity.mAddr;                
            mSlot = savedInstanceState.getInt("slot", mActivity.mSlot);
            mFolder= savedInstanceState.getString("folder");
            if(mFolder == null)
                mFolder = mActivity.mFolder;
            mInitTab = savedInstanceState.getString("tab");
			if(LOG_DEBUG) Log.i(TAG, "addr="+mAddr+" mSlot="+mSlot+" folder="+mFolder+" tab="+mInitTab);
		}else{
            mAddr =  mActivity.mAddr;
            mSlot =  mActivity.mSlot;
            mFolder = mActivity.mFolder;
            if(USG_TAB){
                mInitTab = mActivity.mContent; 
            }
		}
		
		// Placeholder handed to HttpSource to show while a thumbnail is still being fetched.
		mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_loading);

		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		// The thumbnail cache is looked up through the Application, so it is shared beyond this
		// fragment instance; onMediaItemBitmapLoaded stores decoded thumbnails in it by file name.
		mThumbnailCache = BitmapCache.findOrCreateCache(mActivity.getApplication());
		mDslrApplication = (DslrApplication) mActivity.getApplication();
		
		mHttpSource = new HttpSource(mAddr, mSlot);
		Dslr dslr = mDslrApplication.getDslr();
		// For cameras whose vendor id matches this constant, HttpSource is told to download the
		// full file list; the same vendor check also decides the video dialog buttons.
		if(dslr!=null && dslr.idVendor == Dslr.VENDOR_NORDEVIK_MSC_HACK){
			mHttpSource.setDownloadFullList(true);
		}
		
		mImageAdapter = new ImageAdapter(mActivity);
		// Starting from an empty list clears the three per-type lists, so the grid starts empty
		// and fills through onMediaItemListLoaded.
		mImageAdapter.setDataSource(new ArrayList<MediaItem>());
		
		mHttpSource.setBitmapCache(mThumbnailCache);
		mHttpSource.setLoadingBitmap(mLoadingBitmap);
		mHttpSource.setMediaItemListDelegate(this);
		// Thumbnails are requested as squares of the thumbnail dimension, matching the grid cell
		// size used in the column and row calculation.
		mHttpSource.setImageSize(mImageThumbSize, mImageThumbSize);
		mHttpSource.setDecodeQueueSizeHint(30);
		
		
		mActionBar = mActivity.getSupportActionBar();
		mWlanDevices = WlanDevices.getAppWlanRouter(mActivity.getApplication());
		
		// The internet probe only runs when the app does not already know the internet is
		// reachable; its result arrives in onInetFinish, and onDestroy interrupts the thread if it
		// is still alive.
		if(!mWlanDevices.isInternetReachable()){
			mInetThread = new InternetThread(mActivity);
			mInetThread.setListener(this);
			mInetThread.start();
		}
        
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("ip", mAddr);
		outState.putString("folder", mFolder);
		outState.putInt("slot", mSlot);
        // Saves the tag of the selected tab so onCreate can restore it into mInitTab; this assumes
        // the action bar has a selected tab at this point.
        if(USG_TAB)
            outState.putString("tab", mActionBar.getSelectedTab().getTag().toString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.gridview_fragment2, container, false);
		
		mNoMediaIndicator=(TextView)v.findViewById(R.id.noImageMediaView);
		
		// One horizontal dialog is reused by the download and both upload tasks, which each reset
		// its title, message, button and progress in onPreExecute.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		mDeleteProgressDialog = new ProgressDialog(mActivity);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		mGridView = (GridView) v.findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		mGridView.setAdapter(mImageAdapter);
		mGridView.setOnScrollListener(this);
		
		// Long-press enters selection mode only when no action mode is active; the pressed item is
		// selected before the mode starts so the title shows a count of 1.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(	AdapterView<?> parent, View view, int position, long id) {
				boolean retVal = false;
								
				if(mActionMode==null){
					mImageAdapter.selectItem(position, true);
					mActionMode = mActivity.startActionMode(mActionModeCallback);
					if(view instanceof Checkable)
						((Checkable)view).setChecked(true);
					mActionMode.setTitle(String.format(getString(R.string.gallery_selected_n_file), mImageAdapter.getSelections().size()));
					retVal = true;
				}
				
				return retVal;
			}
		});
		
		final ViewTreeObserver observer = mGridView.getViewTreeObserver();
		// Recomputes how many thumbnail cells fit across and down after every layout pass. For
		// example, a 720 px wide grid with 100 px thumbnails and 8 px spacing gives 720 / 108 = 6
		// columns; the adapter is updated only when both counts are positive and one of them
		// changed.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Integer division already truncates, so the floor call does not change the
				// result.
				int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
				int numRows = (int) Math.floor(mGridView.getHeight() / (mImageThumbSize + mImageThumbSpacing));
				
				if (numColumns > 0 && numRows > 0) {
					if(mImageAdapter.getNumColumns() != numColumns || mImageAdapter.getNumRows() != numRows){
						mImageAdapter.setNumColumns(numColumns);
						mImageAdapter.setNumRows(numRows);
					}else
						return;
				}
				if(LOG_DEBUG) Log.i(TAG, "rows="+numRows+" cols="+numColumns);
			}
		});
		
		mLoadingIndicator = v.findViewById(R.id.loading_indicator);
		
	    ActionBar.Tab tab;
        if (USG_TAB) {
            tab = mActionBar.newTab().setText(R.string.gallery_tag_title_image).setTabListener(this);
            tab.setTag(TAB_TAG_IMAGE);
            mActionBar.addTab(tab);
            // Each tab is added before it may be selected, and only the tab whose tag matches
            // mInitTab is selected, which triggers onTabSelected and so sets the adapter filter.
            if (mInitTab.equalsIgnoreCase(TAB_TAG_IMAGE)) {
                mActionBar.selectTab(tab);
            }

            tab = mActionBar.newTab().setText(R.string.gallery_tag_title_video).setTabListener(this);
            tab.setTag(TAB_TAG_VIDEO);
            mActionBar.addTab(tab);
            if (mInitTab.equalsIgnoreCase(TAB_TAG_VIDEO)) {
                mActionBar.selectTab(tab);
            }

            tab = mActionBar.newTab().setText(R.string.gallery_tag_title_raw).setTabListener(this);
            tab.setTag(TAB_TAG_RAW);
            mActionBar.addTab(tab);
            if (mInitTab.equalsIgnoreCase(TAB_TAG_RAW)) {
                mActionBar.selectTab(tab);
            }

            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            // Switching to tab navigation happens after all three tabs exist, with home and title
            // hidden so the tabs fill the action bar.
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(LOG_DEBUG) Log.i(TAG, "onActivityCreated()");
	}
	
	@Override
	public void onDestroy() {
		if(LOG_DEBUG) Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// HttpSource is released here and not in onDestroyView, so it lives as long as the
		// fragment itself.
		if(mHttpSource != null){
			mHttpSource.destroy();
		}
		
		if(mInetThread!=null && mInetThread.isAlive()){
			mInetThread.interrupt();
		}
	}
	
	public void onResume() {
		if(LOG_DEBUG) Log.i(TAG, "onResume()");
		super.onResume();
		// Forces the grid to call getCount again, which also refreshes the no-media indicator.
		mImageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getLastVisiblePosition() == totalItemCount - 1 && view.getChildCount() > 0){
			if(view.getChildAt(view.getChildCount() - 1) != null) {
				View lastView = view.getChildAt(view.getChildCount() - 1);
				int lastChildBottom = lastView.getBottom();
				int listBottom = view.getScrollY() + view.getListPaddingBottom() + view.getHeight();
				if(lastView instanceof HttpSource.LoadingView) {
					HttpSource.LoadingView v = (HttpSource.LoadingView)lastView;
					if(v.isLoaded()) {
						mLoadingIndicator.setVisibility(View.GONE);
						if(lastChildBottom <= listBottom){
							if(mLastBottomMarker != lastChildBottom){
								// Batch size is one screen of cells, or 30 before the layout pass
								// has set rows and columns. Since (count + n) % n equals count %
								// n, with 4 rows by 3 columns (n = 12) and 20 items already loaded
								// the request is 12 + 8 = 20 items starting at offset 20.
								int n  = mImageAdapter.getNumRows() * mImageAdapter.getNumColumns();
                                if(n==0)
                                    n = 30;
                                n += (mImageAdapter.getCount() + n) % n;
								// A new request is skipped while HttpSource still has a list
								// request running, but the marker is still updated, so the same
								// bottom position will not retry.
								if(!mHttpSource.isLoadingaList()){
									if(LOG_DEBUG)Log.i(TAG, "loadFileListAsync()");
									mHttpSource.loadFileListAsync(mFolder, mImageAdapter.getCount(), n, mImageAdapter.getFilter());
								}
								mLastBottomMarker = lastChildBottom;
							}
						}else{
							mLastBottomMarker = lastChildBottom;
						}
					}else{
						// The last thumbnail is still loading, so the marker is reset so that a
						// later scroll to the same position can trigger a request again, and the
						// loading indicator is shown.
						mLastBottomMarker = 0;
						mLoadingIndicator.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	/**
	 * Bottom pixel of the last child seen at the time of the last batch decision; 0 means no
	 * position is remembered.
	 */
	private int mLastBottomMarker = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Repeats the bottom-of-list checks when scrolling stops; the result of isLoaded is not
		// used here.
		int totalItemCount = view.getAdapter().getCount();
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			if(view.getLastVisiblePosition() == totalItemCount - 1 && view.getChildCount() > 0){
				if(view.getChildAt(view.getChildCount() - 1) != null) {
					View lastView = view.getChildAt(view.getChildCount() - 1);
					int lastChildBottom = lastView.getBottom();
					int listBottom = view.getScrollY() + view.getListPaddingBottom() + view.getHeight();
					if(lastChildBottom <= listBottom){
						if(lastView instanceof HttpSource.LoadingView) {
							HttpSource.LoadingView v = (HttpSource.LoadingView)lastView;
							v.isLoaded();
						}
					}
				}
			}
		}
	}
	
	/**
	 * In selection mode a click toggles the position in the adapter's selection set and updates
	 * the title count; otherwise it goes to the delegate or opens the item according to its media
	 * type.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if(mImageAdapter!=null){
				final MediaItem item = (MediaItem) mImageAdapter.getItem(position);
				if(mActionMode!=null){
					if(mImageAdapter.getSelections().contains(position)){
						mImageAdapter.selectItem(position, false);
						if(v instanceof Checkable)
							((Checkable)v).setChecked(false);
					}else{
						mImageAdapter.selectItem(position, true);
						if(v instanceof Checkable)
							((Checkable)v).setChecked(true);
					}
					mActionMode.setTitle(String.format(getString(R.string.gallery_selected_n_file), mImageAdapter.getSelections().size()));
				}else{
					if(mOnItemClickDelegate !=null){
						mOnItemClickDelegate.onItemClick(item, position);
					} else if(mOnItemClickDelegate ==null){
						// Images and raw files open in DetailedImageActivity2 with the camera URL
						// for the file as intent data, plus address, position, slot and a media
						// type string for that activity.
						if(item.getType() == MediaItem.MEDIA_TYPE_IMAGE || item.getType() == MediaItem.MEDIA_TYPE_RAW){
							final Intent i = new Intent(mActivity, DetailedImageActivity2.class);
							i.setData(Uri.parse(CommandUtils.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false)));
							i.putExtra("ip", mAddr);
							i.putExtra("position", position);
							i.putExtra("slot", mSlot);
							if(item.getType() == MediaItem.MEDIA_TYPE_IMAGE){
								i.putExtra("mediaType", "image");
								AntAgent.onEvent(mActivity, "gallery_view_image");
							}else{
								i.putExtra("mediaType", "raw");
								AntAgent.onEvent(mActivity, "gallery_view_raw");
							}
							mActivity.startActivity(i);
						}else if(item.getType() == MediaItem.MEDIA_TYPE_VIDEO ){
							AntAgent.onEvent(mActivity, "gallery_view_video");
							Resources res = getResources();
							String msgDown = res.getString(R.string.alert_action_download);
							final Dslr dslr = mDslrApplication.getDslr();
							String msgInfo, msgCan;
							
							// The vendor check picks both the dialog message and the label of the
							// second button, so the text matches what that button does.
							if(dslr!=null && dslr.idVendor == Dslr.VENDOR_NORDEVIK_MSC_HACK){
								msgInfo = res.getString(R.string.alert_msg_download_view_or_down);
								msgCan = res.getString(R.string.alert_action_view);
							}else{
								msgInfo = res.getString(R.string.alert_msg_download_video);
								msgCan = res.getString(R.string.alert_action_cancel);
							}
							
							AlertDialog dialog = new AlertDialog.Builder(mActivity)
										.setMessage(msgInfo)
										.setPositiveButton(msgDown, new DialogInterface.OnClickListener() {
											  public void onClick(DialogInterface dialog, int arg1) {
												  URL url = null;
													try {
														// A URL that cannot be parsed only closes the
														// dialog; otherwise one file is downloaded with the
														// same task the Save action uses.
														url = new URL (CommandUtils.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false));
													} catch (MalformedURLException e) {
														e.printStackTrace();
													}
												if(url == null){
													dialog.dismiss();
												}else{
													DowdloadFileTask task = new DowdloadFileTask(mActivity);
													task.execute(url);
													
												}
											  }
										})
										.setNegativeButton(msgCan, new DialogInterface.OnClickListener() {
							                @Override
							                public void onClick(DialogInterface dialog,	int which) {
							                	dialog.dismiss();
							                	if(dslr!=null && dslr.idVendor == Dslr.VENDOR_NORDEVIK_MSC_HACK){
							                		final Intent i = new Intent(getActivity(), MoviePlayerActivity.class);
														i.setDataAndType(Uri.parse(CommandUtils.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false)), item.getMime());													
														startActivity(i);
							                	}

							                }
							             }).create();
							dialog.show();
						}
					}
				}
			}
		}
	};
	
	private ActionMode mActionMode;
	/**
	 * Drives the selection mode: the menu actions turn the selected positions into camera URLs and
	 * pass them to a background task, and ending the mode clears the selection.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.detailed_image_menu, menu);
	        return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu did not change.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retVal = false;
			switch(item.getItemId()){
				case R.id.share:
					AntAgent.onEvent(mActivity, "gallery_menu_share");
					// Sharing needs the internet; when it is unreachable a toast is shown and the
					// break skips the download, so nothing is fetched.
					if(mWlanDevices.isInternetReachable()){
						mTriggerShare = true;
					}else{
						Toast.makeText(mActivity, getString(R.string.station_activity_internet_not_reachable), Toast.LENGTH_SHORT).show();
						break;
					}
					// falls through: the selection is downloaded first and shared afterwards
				case R.id.save:
					AntAgent.onEvent(mActivity, "gallery_menu_save");
					// Each selected position is looked up through getItem, which follows the
					// current filter and order, then built into a camera file URL; a URL that
					// fails to parse is logged and left out, so the task may receive fewer URLs
					// than were selected.
					final Set<Integer> selections = mImageAdapter.getSelections();
					final int len = selections.size();
					final ArrayList<URL> urls = new ArrayList<URL>(len);
					for(int px : selections){
						MediaItem it = (MediaItem) mImageAdapter.getItem(px);
						URL url;
						String data = CommandUtils.buildDCIMRequest(mAddr, mSlot, it.getFolderName(), it.getFileName(), false);
						try {
							url = new URL(data);
							urls.add(url);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
					
					// A new task is created each time, with the URL list copied into an array for
					// the varargs execute call.
					DowdloadFileTask task = new DowdloadFileTask(mActivity);
					URL[] urlArray = new URL[urls.size()];
					urls.toArray(urlArray);
					task.execute(urlArray);
					retVal=true;
					break;
				case R.id.tether:
					AntAgent.onEvent(mActivity, "gallery_menu_tethering");
					// When tethering is off, the toast is shown and true is returned so the click
					// counts as handled, but no upload starts.
					if(!mWlanDevices.isTetherEnable()){
						Toast.makeText(mActivity, getString(R.string.wifi_tether_not_enable), Toast.LENGTH_SHORT).show();
						retVal = true;
						break;
					}
					
					final Set<Integer> selectTether = mImageAdapter.getSelections();
					final int lenTether = selectTether.size();
					final ArrayList<URL> urlTether = new ArrayList<URL>(lenTether);
					for(int px : selectTether){
						MediaItem it = (MediaItem) mImageAdapter.getItem(px);
						URL url;
						String data = CommandUtils.buildDCIMRequest(mAddr, mSlot, it.getFolderName(), it.getFileName(), false);
						try {
							url = new URL(data);
							urlTether.add(url);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}					
					// ForwardTetherTask downloads each selected file from the camera and forwards
					// it as a multipart upload to the tethered computer.
					ForwardTetherTask task2 = new ForwardTetherTask(mActivity);
					URL[] urlTetherArray = new URL[urlTether.size()];
					urlTether.toArray(urlTetherArray);
					task2.execute(urlTetherArray);
					retVal=true;
					break;
				case R.id.delete:
					AntAgent.onEvent(mActivity, "gallery_menu_delete");
					// Deletion only starts after the user confirms; the selection is read when the
					// confirm button is pressed, not when the dialog opens.
					AlertDialog dialog = new AlertDialog.Builder(mActivity)
							.setMessage(R.string.dialog_msg_delete_these_files_q)
							.setPositiveButton( getString(R.string.dialog_confirm_delete),
									new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface arg0, int arg1) {
											  
												final Set<Integer> selections = mImageAdapter.getSelections();
												final int len = selections.size();
												final ArrayList<URL> urls = new ArrayList<URL>(len);
												for(int px : selections){
													MediaItem it = (MediaItem) mImageAdapter.getItem(px);
													URL url;
													String data = CommandUtils.buildDCIMRequest(mAddr, mSlot, it.getFolderName(), it.getFileName(), false);
													try {
														url = new URL(data);
														urls.add(url);
													} catch (MalformedURLException e) {
													
														e.printStackTrace();
													}
												}
												
												// DeleteFileTask reloads the list and finishes the
												// action mode when it completes.
												DeleteFileTask task = new DeleteFileTask(mActivity);
												URL[] urlArray = new URL[urls.size()];
												urls.toArray(urlArray);
												task.execute(urlArray);
												
											  
										  }
									})
							.setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
								}
							}).create();
					 dialog.show();
					 retVal=true;
					break;
				default:
					break;
			}
			return retVal;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the selection also notifies the adapter, so recycled cells redraw without
			// their check marks.
			mImageAdapter.clearSelection();	
			mActionMode = null;
		}
	};

	
	@Override
	public void onFolderListLoaded(ArrayList<MediaFolder> items) {
		
	}

	@Override
	public void onMediaItemListLoaded(ArrayList<MediaItem> items) {
		mLoadingIndicator.setVisibility(View.GONE);
		// A null list only hides the loading indicator; a non-null list is merged in without
		// duplicates and the grid is refreshed.
		if (items != null) {
			mLoadingIndicator.setVisibility(View.GONE);
			mImageAdapter.appendData(items);
			mImageAdapter.notifyDataSetChanged();
		}		
	}

	@Override
	public void onMediaItemBitmapLoaded(MediaItem item, Bitmap bitmap) {
		// Thumbnails are cached under their file name, then invalidateViews makes every visible
		// cell bind again so the new bitmap appears.
		mThumbnailCache.addBitmapToCache(item.getFileName(), bitmap);
		mGridView.invalidateViews();
	}

	/**
	 * Adapter that keeps images, videos and raw files in three lists and serves the one picked by
	 * mFilter, optionally in reverse order. Selections are stored as adapter positions, and
	 * getCount also shows or hides the no-media text.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context mCtx;
		private ArrayList<MediaItem> mList;
		private Set<Integer> mSelection;
	
		/**
		 * mLimit is false here, so getCount always reports the full size of the filtered list; the
		 * limited count and row paging only cap it when mLimit is true.
		 */
		private boolean mLimit = false;
		private int mLimitedCount = 0;
		private int mNumRows = 0;
		private int mNumColumns = 0;
		
		private Bitmap mVideoIcon; 
		private Bitmap mRawIcon; 
		
		/**
		 * ORDER_REVERSE maps position p to size - 1 - p in getItem and getView.
		 */
		public static final int ORDER_NORMAL = 1;
		public static final int ORDER_REVERSE = 2;
		private int mOrder = ORDER_NORMAL;
		
		/**
		 * Filter values are single bits, so FILTER_ALL is 7; getMediaList only matches single
		 * values, and any other value, including FILTER_ALL, falls back to the activity's mList.
		 */
		public static final int FILTER_IMAGE = 1;
		public static final int FILTER_VIDEO = 2;
		public static final int FILTER_RAW   = 4;
		public static final int FILTER_ALL = FILTER_IMAGE|FILTER_VIDEO|FILTER_RAW;
		
		private int mFilter = FILTER_IMAGE;

		private ArrayList<MediaItem> mImageList;
		private ArrayList<MediaItem> mVideoList;
		private ArrayList<MediaItem> mRawList;
		
		public ImageAdapter(Context context) {
			mCtx = context;	
	        mSelection = new HashSet<Integer>();
			mVideoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_video);
			mRawIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_raw);
			
			// The three lists come from MediaList keyed by the Application, so clearData and the
			// appends change those shared lists rather than private copies.
			mVideoList = MediaList.getMediaList(mActivity.getApplication(), MediaList.TYPE_VIDEO);
			mImageList = MediaList.getMediaList(mActivity.getApplication(), MediaList.TYPE_IMAGE);
			mRawList = MediaList.getMediaList(mActivity.getApplication(), MediaList.TYPE_RAW);
			
			// This is the same list object the activity holds, used for filters that match no
			// single type.
			mList = mActivity.mList;
		}
		
		public void clearData() {
			mVideoList.clear(); 
			mImageList.clear();
			mRawList.clear();
		}
		
		public void clearSelection(){
			mSelection.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Positions are boxed into the set, so selecting the same position twice keeps one entry
		 * and removing an unselected position does nothing.
		 */
		public void selectItem(int position, boolean selected){
			if(selected){
				mSelection.add(position);
			}else{
				mSelection.remove(position);
			}
		}
		
		/**
		 * Returns the live set; callers that loop over it see later changes, and clearSelection
		 * empties it for everyone.
		 */
		public Set<Integer> getSelections(){
			return mSelection;
		}
		
		/**
		 * Replaces the contents: the three lists are cleared, each item is sorted into the list
		 * whose filter value equals its type (other types are dropped), a thumbnail load is queued
		 * for it, and every list is sorted.
		 */
		public void setDataSource(ArrayList<MediaItem> list) {
			clearData();
			for (MediaItem item : list) {
				if (item.getType() == FILTER_IMAGE) {
					mImageList.add(item);
					mHttpSource.loadBitmap(item, true);
					if(LOG_DEBUG) Log.i(TAG, "mImageList.add("+item.getFileName()+ ")");
				} else if (item.getType() == FILTER_VIDEO ){
					mVideoList.add(item);
					mHttpSource.loadBitmap(item, true);
					if(LOG_DEBUG) Log.i(TAG, "mVideoList.add("+item.getFileName()+")");
				}else if(item.getType() == FILTER_RAW){
					mRawList.add(item);
					mHttpSource.loadBitmap(item, true);
					if(LOG_DEBUG) Log.i(TAG, "mRawList.add("+item.getFileName()+")");
				}
			}

			Collections.sort(mImageList, new MediaItemComparable());
			Collections.sort(mVideoList, new MediaItemComparable());
			Collections.sort(mRawList, new MediaItemComparable());
		}
		
		/**
		 * Merges a new batch: incoming items are sorted, only those not already in their type's
		 * list (by equals) are added and get a thumbnail request, and the three lists are sorted
		 * again so a batch arriving out of order still ends in comparator order.
		 */
		public void appendData(ArrayList<MediaItem> list) {		
			Collections.sort(list, new MediaItemComparable());
            for (MediaItem item : list) {
                if (item.getType() == FILTER_IMAGE) {
                    if (!mImageList.contains(item)) {
                        mImageList.add(item);
                        mHttpSource.loadBitmap(item, true);
                        if (LOG_DEBUG) Log.i(TAG, "mImageList.add(" + item.getFileName() + ")");
                    } else if (LOG_DEBUG) Log.i(TAG, "exist:" + item.getFileName());
                } else if (item.getType() == FILTER_VIDEO) {
                    if (!mVideoList.contains(item)) {
                        mVideoList.add(item);
                        mHttpSource.loadBitmap(item, true);
                        if (LOG_DEBUG) Log.i(TAG, "mVideoList.add(" + item.getFileName() + ")");
                    }
                } else if (item.getType() == FILTER_RAW) {
                    if (!mRawList.contains(item)) {
                        mRawList.add(item);
                        mHttpSource.loadBitmap(item, true);
                        if (LOG_DEBUG) Log.i(TAG, "mRawList.add(" + item.getFileName() + ")");
                    }
                }
            }
            if (list.size() == 0) {
            }
            
			Collections.sort(mImageList, new MediaItemComparable());
			Collections.sort(mVideoList, new MediaItemComparable());
			Collections.sort(mRawList, new MediaItemComparable());
		}
		
		public void setOrder(int order) {
			mOrder = order;
			
			notifyDataSetChanged();
		}

	    public void loadMorePages(int pages) {
	        loadMoreRows(mNumRows * pages);
	    }
	    
	    /**
	     * Grows the limited count by whole rows, rounded up to a full row and capped at the list
	     * size. With 10 shown, 4 columns and 2 more rows, 10 + 8 = 18 is rounded up to 20;
	     * mNumColumns must be nonzero because it is the divisor.
	     */
	    public void loadMoreRows(int rows) {
	        final int lastCount = mLimitedCount;
	        int currentCount = computeCount(mFilter);
	        
	        mLimitedCount += mNumColumns * rows;
	        if (mLimitedCount % mNumColumns != 0) {
	        	mLimitedCount  += (mNumColumns - mLimitedCount %  mNumColumns);
	        }
	        if (mLimitedCount  > currentCount) {
	        	mLimitedCount = currentCount;
	        }
	        
	        // Only notifies when the count actually changed, which avoids a rebind when already at
	        // the end of the list.
	        if (lastCount  != mLimitedCount){
	        	notifyDataSetChanged();
	        }
	    }
	    
	    private int computeCount(int type) {
			ArrayList<MediaItem> list = getMediaList(type);
			return (list == null) ? 0 : list.size();
	    }
	    
	    /**
	     * Chooses the backing list for a filter value: image, video or raw list, otherwise the
	     * activity's full list.
	     */
	    private ArrayList<MediaItem>getMediaList(int type){
	    	return (type==FILTER_IMAGE)?mImageList:
	    						(type==FILTER_VIDEO)?mVideoList:
	    							(type==FILTER_RAW)? mRawList:mList; 
	    }
	    
		@Override
		public int getCount() {
			// Before the first limit is set, it starts at two screens of cells (2 x rows x
			// columns) once the layout is known.
			if(mLimitedCount == 0 && mNumRows!=0 && mNumColumns !=0){
                mLimitedCount = (mNumRows * 2)*mNumColumns;
            }
            int realTimeCount = computeCount(mFilter);
			
			if(mLimit){
                if (mLimitedCount > realTimeCount) {
                     mLimitedCount = realTimeCount;
                 }
             } else {
                 mLimitedCount = realTimeCount;
             }

			
			// With nothing to show, the no-media text matching the filter appears only while the
			// loading indicator is not on screen, so an empty grid during a fetch shows the loader
			// instead.
			if(mLimitedCount ==0){
				if(mLoadingIndicator!=null && !mLoadingIndicator.isShown()){
					if(mFilter == FILTER_IMAGE){
						mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_photos);						
					}else if(mFilter == FILTER_VIDEO){
						mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_videos);
					}else if(mFilter == FILTER_RAW){
						mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_raw_files);
					}else{
						mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_media_files);
					}
					mNoMediaIndicator.setVisibility(View.VISIBLE);
				}else{
					mNoMediaIndicator.setVisibility(View.GONE);
				}
			}else{
				mNoMediaIndicator.setVisibility(View.GONE);
			}
			
			return mLimitedCount;
		}

		@Override
		public Object getItem(int position) {
			ArrayList<MediaItem> list = getMediaList(mFilter);
			
			// In reverse order, position p maps to size - 1 - p, clamped at 0; with 5 items,
			// position 0 returns index 4.
			if(mOrder==ORDER_REVERSE){
				if(list!=null)
					position = (list.size()-1)-position;
				if(position<0) 
					position = 0;
			}
			return (list==null)?null:list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View retView = null;
			ArrayList<MediaItem> list = getMediaList(mFilter);
			if (list==null) 
				return null;
			
			if(mOrder==ORDER_REVERSE){
				position = (list.size()-1)-position;
				if(position<0) 
					position = 0;
			}
			final MediaItem item = list.get(position);

			ThumbnailView imageView;
			if (convertView == null) {
				imageView = new ThumbnailView(mCtx);
				mHttpSource.addNewLoadingView(imageView);
			} else {
				imageView = (ThumbnailView) convertView;
			}	

			// Recycled views may carry the previous item's icons, so both indicators are always
			// set or cleared explicitly.
			if (item.getType() == FILTER_VIDEO) {
				imageView.setVideoIndicator(mVideoIcon);
			} else {
				imageView.setVideoIndicator(null);			
			}
			
			if (item.getType() == FILTER_RAW) {
				imageView.setRawIndicator(mRawIcon);
			} else {
				imageView.setRawIndicator(null);			
			}
			
			// Checked state is read from the selection set using the mapped position.
			if(mSelection.contains(position)){
				imageView.setChecked(true);
			}else{
				imageView.setChecked(false);
			}
			
            mHttpSource.loadBitmapToView(item, imageView, true);
			retView = imageView;			
			return retView;
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}
		
		public void setNumRows(int numRows) {
			mNumRows = numRows;
		}
		
		public int getNumRows() {
			return mNumRows;
		}
		
		public int getNumColumns() {
			return mNumColumns;
		}
		
		/**
		 * Switching filter resets the limited count and, when the new list is empty, shows the
		 * loader and requests a first batch. With count 0 the multiplier (0 + n) / n is 1, so for
		 * 4 rows by 3 columns the request is 12 items from offset 0, or 30 before layout.
		 */
		public void setFilter(int filter){
		    mFilter = filter;
		    mLimitedCount = 0;
		    if(getCount() == 0) {
		        int n  = mImageAdapter.getNumRows() * mImageAdapter.getNumColumns();
                if(n==0)
                    n = 30;
                n *= (mImageAdapter.getCount() + n) / n;
                mLoadingIndicator.setVisibility(View.VISIBLE);
                mHttpSource.loadFileListAsync(mFolder, getCount(), n, mImageAdapter.getFilter());
            }
			notifyDataSetChanged();
		}
		
		public int getFilter(){
			return mFilter;
		}
	}
	
	/**
	 * Orders items by file name, skipping the first four characters of names five or more
	 * characters long, in descending order. For DSC_0012.JPG and DSC_0009.JPG it compares 0012.JPG
	 * with 0009.JPG, and since rhs is compared to lhs, DSC_0012.JPG sorts first.
	 */
	public static class MediaItemComparable implements Comparator<MediaItem> {
		@Override
		public int compare(MediaItem lhs, MediaItem rhs) {
			int lIdx = lhs.getFileName().length(); if(lIdx < 5)lIdx=0; else lIdx=4; 
			int rIdx = rhs.getFileName().length(); if(rIdx < 5)rIdx=0; else rIdx=4; 
			return rhs.getFileName().substring(rIdx).compareTo(lhs.getFileName().substring(lIdx));
		}		
	}

	@Override
	public void onTabChanged(String tabId) {
		if(LOG_DEBUG)Log.i(TAG, "onTabChanged(" + tabId + ")");
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	    // Pending thumbnail requests for the old tab are dropped before the filter changes, so the
	    // new tab's cells are not queued behind them.
	    mHttpSource.cleanBitmapRequest();
		if(tab.getTag().toString().equalsIgnoreCase(TAB_TAG_IMAGE)){
			if(LOG_DEBUG) Log.i(TAG, "onTabSelected(image)");
			AntAgent.onEvent(mActivity, "gallery_tab_image");
			mImageAdapter.setFilter(ImageAdapter.FILTER_IMAGE);
            // Setting the adapter again makes the grid rebuild from the top with the new filter.
            mGridView.setAdapter(mImageAdapter);
		}else if(tab.getTag().toString().equalsIgnoreCase(TAB_TAG_VIDEO)){
			if(LOG_DEBUG) Log.i(TAG, "onTabSelected(video)");
			AntAgent.onEvent(mActivity, "gallery_tab_video");
			mImageAdapter.setFilter(ImageAdapter.FILTER_VIDEO);
            mGridView.setAdapter(mImageAdapter);
		}else if(tab.getTag().toString().equalsIgnoreCase(TAB_TAG_RAW)){
			if(LOG_DEBUG) Log.i(TAG, "onTabSelected(raw)");
			AntAgent.onEvent(mActivity, "gallery_tab_raw");
			mImageAdapter.setFilter(ImageAdapter.FILTER_RAW);
            mGridView.setAdapter(mImageAdapter);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Only positions 0 and 1 are mapped, to images and videos; any other position leaves the
		// filter alone but still reports the event as handled.
		if(itemPosition == 0){ // image
			mImageAdapter.setFilter(ImageAdapter.FILTER_IMAGE);
            mGridView.setAdapter(mImageAdapter);
		}else if(itemPosition == 1){ // video
			mImageAdapter.setFilter(ImageAdapter.FILTER_VIDEO);
            mGridView.setAdapter(mImageAdapter);
		}
	    
	    return true;
	}

	private static String buildHttpCgi(String ip, int port, String cgi) {
		return "http://"+ip+":" + port + cgi;
	}
	
    /**
     * Turns each byte into one char, so only single-byte text reads correctly; a len that is zero,
     * negative or larger than the array means the whole array is used.
     */
    private static String byteToString(byte[] _bytes, int len) {
    		String file_string = "";
    		if(_bytes.length < len || len <= 0)
    			len = _bytes.length;
            for (int i = 0; i < len; i++) {
                file_string = file_string + (char)_bytes[i];
            }
            return file_string;
    }

	// empty content used for tab host tabs
	static class DummyTabFactory implements TabHost.TabContentFactory {
		/**
		 * Context used to build the empty tab content views.
		 */
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			// Tab content is an empty view with zero minimum size, so the tab host has something
			// to show while the grid stays the visible content.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
		    	
	/**
	 * Consumer thread for a two-thread upload: the reading task queues NetBuff chunks through
	 * addBuffer and this thread writes them to an open multipart connection. The
	 * mTetherThreadAyncObject monitor makes the reader pause when the queue is full and tells it
	 * when the upload has finished.
	 */
	class UploadTetherThread extends Thread{
		HttpURLConnection connTether = null;
		OutputStream osTether = null;
		URL mUrl;
		boolean mIsCancel = false;
		boolean mEof = false;
		boolean mFinish = false;
		int mCode = 0;
		ArrayList<NetBuff> mBuffArray;
		ArrayList<NetBuff> mFreeBuffArray;
	    /**
	     * Queue limits: the reader is paused once 500 chunks are queued and resumed once the
	     * uploader has drained the queue to 100 or fewer.
	     */
	    private static final int BUFF_WAKE = 100;
	    private static final int BUFF_MAX = 500;
	    private boolean mInTaskWait;
	    
		public UploadTetherThread(URL url, ArrayList<NetBuff> freeBuf){
			mUrl = url;
			mBuffArray = new ArrayList<NetBuff>();
			mFreeBuffArray = freeBuf;
			if(mFreeBuffArray == null){
				mFreeBuffArray = new ArrayList<NetBuff>();
			}
		}
		
		/**
		 * Appends a chunk and wakes a waiting uploader; returns true when the queue has reached
		 * BUFF_MAX, which tells the caller to wait on mTetherThreadAyncObject. A null chunk is
		 * used as the end marker by endUploadEof.
		 */
		public boolean addBuffer(NetBuff buf){
            synchronized (mBuffArray) {
                mBuffArray.add(buf);
                mBuffArray.notify();
                if(mBuffArray.size() >= BUFF_MAX){
                    mInTaskWait = true;
                    Log.d(TAG, "UploadTetherThread buff full ! at "+BUFF_MAX);
                    return true;
                }
            }            
            return false;
		}
		
		private NetBuff getBuffer(){
		    synchronized (mBuffArray) {
                int size = mBuffArray.size();
                if(size==0)
                    return null;
                // Resumes the paused reader once the backlog has fallen to BUFF_WAKE; the flag is
                // cleared so it is notified only once per pause.
                if(mInTaskWait && size <= BUFF_WAKE){
                    synchronized(mTetherThreadAyncObject){
                        mTetherThreadAyncObject.notify();
                    }
                    mInTaskWait = false;
                    Log.d(TAG, "UploadTetherThread buff available ! cur:"+size);
                }
                return mBuffArray.remove(0);
            }
		}
		
		/**
		 * Blocks until addBuffer notifies; an interrupt or other exception is only logged, and run
		 * then polls the queue again.
		 */
		private void waitBuffer(){
			try {
                synchronized (mBuffArray) {
                    mBuffArray.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}

		/**
		 * Opens the upload connection and writes the multipart part header. The declared fixed
		 * length is header bytes + tailer bytes + len, so len must be the exact body size and run
		 * must write exactly that many bytes plus the same tailer. On failure mCode becomes -1 and
		 * false is returned.
		 */
		public boolean prepareUpload(int len){
			String fileName=FileUtils.fileNameFromUrl(mUrl);
			String BOUNDARY = "----WebKitFormBoundaryDOAy9SslKABNpPuK";
			String PREFIX = "--";
			String LINE_END = "\r\n";                   
			String TAILER = LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END;

			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX ).append(BOUNDARY ).append(LINE_END );
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName ).append("\"").append(LINE_END );
			sb.append("Content-Type: application/octet-stream").append(LINE_END );
			sb.append(LINE_END);
			
			String header = sb.toString();
			int contentLenght = header.getBytes().length + TAILER.getBytes().length;
			boolean retVal = false;
			
			String uploadUrl = buildHttpCgi("10.98.32.4", 8080, "/upload");
			
			URL urlTether;
			try {
			    urlTether = new URL(uploadUrl);
				connTether = (HttpURLConnection) urlTether.openConnection();
				connTether.setConnectTimeout(5000);
				connTether.setReadTimeout(60*1000);
				connTether.setDoOutput(true);
				connTether.setDoInput(true);
				connTether.setUseCaches(false);
				
				connTether.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryDOAy9SslKABNpPuK");
				
				contentLenght+=len;
				
				connTether.setFixedLengthStreamingMode(contentLenght);
				osTether = new DataOutputStream(connTether.getOutputStream());
				osTether.write(header.getBytes());
				retVal = true;
			} catch (Exception e) {
				mCode = -1;
			}
			return retVal;
		}

		/**
		 * Marks end of input and queues a null chunk, which wakes the uploader so it can see mEof
		 * and finish.
		 */
		public void endUploadEof(){
			mEof = true;
			addBuffer(null);
		}
		public boolean isFinish(){
			return mFinish;
		}
		public int getFinishCode(){
			return mCode;
		}
		/**
		 * Drops the queues and wakes the task waiting in doInBackground, which then reads isFinish
		 * and getFinishCode.
		 */
		private void uploadFinish(){
			mFinish = true;
			mFreeBuffArray = null;
			mBuffArray = null;
			synchronized(mTetherThreadAyncObject){
				mTetherThreadAyncObject.notify();
			}
		}
	    public void run(){
	    	Log.d(TAG, "upload thread started");
	    	byte[] buf = new byte[1024];
	           try {
	                BufferedOutputStream bos = new BufferedOutputStream(osTether);
	                NetBuff oneBuf;
	                // Writes queued chunks in order; an empty poll either ends the loop after end
	                // of input or waits for the next addBuffer.
	                while(! mIsCancel){
	                	oneBuf = getBuffer();
	                	if(oneBuf != null ){
	                	    bos.write(oneBuf.buf, 0, oneBuf.len);
	                	}else{
	                		if(mEof){
	                			break;
	                		}
	                		waitBuffer();
	                	}
	                }
	                // The closing boundary must have the same bytes as the TAILER counted in
	                // prepareUpload, or the fixed-length stream will not match its declared size.
	                String TAILER = "\r\n------WebKitFormBoundaryDOAy9SslKABNpPuK--\r\n";
	                bos.write(TAILER.getBytes());
	                bos.flush();
	                bos.close();
	                
	                // read and log the server response before disconnecting
	                int len = 0;
	                if(!mIsCancel){
	                    BufferedInputStream bis = new BufferedInputStream(connTether.getInputStream());
	                    while((len = bis.read(buf)) != -1) {
	                        Log.d(TAG, "len>> " + len);
	                        Log.d(TAG, "upload>>" + byteToString(buf, len));
	                    }
	                    bis.close();
	                }
	            } catch (IOException ex) {
	                ex.printStackTrace();
					mCode = -1;
	            }finally{
	                if (connTether != null) {
	                	connTether.disconnect();
	                }
	            }
	           // Finishing is signalled after the connection is closed, whether or not an
	           // IOException set mCode to -1.
	           super.run();
	           uploadFinish();
	    }
	}
	
	/**
	 * Chunk of upload data; the copying constructor keeps only len bytes so the caller can reuse
	 * its read buffer for the next read.
	 */
	public class NetBuff{
		public static final int BUFF_MAX = 2048; 
		byte[] buf;
		int len;
	
		public NetBuff(byte[] buf, int len){
			this.buf = Arrays.copyOf(buf, len);
			this.len = len;
		}
		
		public NetBuff(){
			buf = new byte[BUFF_MAX];
			len = 0;
		}
	}
	
	/**
	 * Monitor shared by the reading task and UploadTetherThread for both the queue-full pause and
	 * the upload-finished signal.
	 */
	private Object mTetherThreadAyncObject = new Object();
	/**
	 * Tether upload variant in which this task reads each camera file while UploadTetherThread
	 * writes it out. Files are handled one at a time, and the loop stops at the first file that
	 * fails.
	 */
	private class ForwardTetherTaskWith2Thread extends DownloadFilesTask{

		UploadTetherThread thread;
		public ForwardTetherTaskWith2Thread(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(URL... params) {
			HttpURLConnection conn=null;
	        int got = 0;
	        URL url;
	        boolean ret=true;
	        byte[] buf = new byte[2048];
          
			// A fresh upload thread is created per file, since a Thread can only be started once.
			for(int i = 0; i < params.length && isCancelled() == false; i++){
                url = params[i];
                Log.d(TAG, "params.length="+params.length+" url="+params[i]);
                thread = new UploadTetherThread(url, null);
                ret = false;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(30000);
                    conn.setConnectTimeout(10000);
                    got = 0;
                    int code;
                    int need;
                    
                    if((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                        need = conn.getContentLength();
                        if(LOG_DEBUG) Log.d(TAG, "content len = "+need);
                        // The upload is only started after the camera has answered 200, so the
                        // multipart length can include the camera's content length.
                        if(!thread.prepareUpload(need)){
                        	ret = false;
                        	break;
                        }                    
                        thread.start();
                        

                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        int len;
                        while (true) {
                            try {
                                len = bis.read(buf);
                                // End of stream and cancellation are handled the same way: the
                                // input is closed and the uploader is told to finish with what it
                                // has.
                                if(len==-1 ||isCancelled() == true) {
                                    bis.close();
                                    ret = true;
                                    thread.endUploadEof();
                                    break;
                                }
                                NetBuff netB = new NetBuff(buf, len);
                                // When the queue is full, this thread blocks until the uploader
                                // drains to BUFF_WAKE or finishes.
                                if(thread.addBuffer(netB)){
	                                try{
		                                synchronized(mTetherThreadAyncObject){
		                                	mTetherThreadAyncObject.wait();
		                                }
	                                }catch(Exception e){
	                                	e.printStackTrace();
	                                }
                                }
                                
                                got += len;
                                // Percent of the current file: for 512000 of 2048000 bytes, 100.0F
                                // * 512000 / 2048000 gives 25. Several files add the file index
                                // and total so the message can say which file is being sent.
                                if(need != 0) {
                                    if(params.length==1)
                                        publishProgress((int) (100.0F * got / need));
                                    else
                                        publishProgress((int) (100.0F * got / need), i, params.length);
                                }                       
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                ret = false;
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                ret = false;
                                break;
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    ret = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }finally{
                    if(conn!=null){
                        conn.disconnect();
                    }
                }
                
                // Waits for the uploader to finish this file before the next one; a nonzero finish
                // code marks the whole run as failed.
                while(!thread.isFinish()){
                	try{
                    synchronized(mTetherThreadAyncObject){                    	
                    	mTetherThreadAyncObject.wait();
                    }
	                    }
	                    catch(Exception e){
	                    	e.printStackTrace();
	                    }
                }
                Log.d(TAG, "finish code:"+thread.getFinishCode());
                if(thread.getFinishCode()!=0){
                	ret = false;
                }
                if(ret==false)
                	break;
                if(params.length==1)
                    publishProgress(100);
                else
                    publishProgress(100, i, params.length);
            }
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	mProgressDialog.setProgress(0);
	    	mProgressDialog.dismiss();
	    		
	    	// A failed upload shows a toast; either way the action mode is finished, which clears
	    	// the selection.
	    	if(!result) {
	    		Toast.makeText(mActivity, getString(R.string.wifi_tether_upload_fail), Toast.LENGTH_SHORT).show();
	    	}
	    	
	    	if(mActionMode!=null){
				mActionMode.finish();
			}
	    }
		  
		@Override
		protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	    	
	    	mProgressDialog.setTitle(R.string.dialog_msg_title_uploading);
	        mProgressDialog.setMessage(getString(R.string.dialog_msg_title_connecting_3dot));
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        // The cancel button cancels this task and closes the dialog at once; doInBackground
	        // checks isCancelled between reads.
	        mProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                ForwardTetherTaskWith2Thread.this.cancel(true);
	                mProgressDialog.setProgress(0);
	                mProgressDialog.dismiss();
	            }
		    });
	    	 
	        mProgressDialog.setProgress(0);
	        if(!mProgressDialog.isShowing())
	        	mProgressDialog.show();
		}
	    
		@Override
		protected void onProgressUpdate(Integer... values) {
			String down = "";
			int count;
			// One value is a percent for a single file; three values are percent, zero-based file
			// index and file count, e.g. (45, 1, 3) shows file 2 of 3 at 45.
			switch(values.length){
			case 1:
				down = getString(R.string.gallery_download_1_of_1_file);
				break;
			case 3:
				count = values[1] + 1;
				down = String.format(getString(R.string.gallery_download_n_of_n_file), count, values[2]);
				break;
			}
			
			mProgressDialog.setMessage(down);
			mProgressDialog.setProgress(values[0]);
	    	super.onProgressUpdate(values);
		}
	}
	
	
	/**
	 * Forwards each selected camera file to the tethered computer: it opens a GET to the camera,
	 * then a multipart POST to port 8080 at the tether address and copies the body across in 8 KB
	 * reads. The file name from the URL becomes the form part's filename.
	 */
	private class ForwardTetherTask extends DownloadFilesTask{
		final String BOUNDARY = "----WebKitFormBoundaryDOAy9SslKABNpPuK";
		final String PREFIX = "--";
		final String LINE_END = "\r\n";
		final String TAILER = LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END;
		
		public ForwardTetherTask(Context context) {
			super(context);
			
		}

		@Override
		protected Boolean doInBackground(URL... params) {
			HttpURLConnection conn=null;
			HttpURLConnection connTether=null;
	        OutputStream osTether=null;
	        int got = 0;
	        URL url;
	        boolean ret=true;
	        byte[] buf = new byte[1024*8];
	        
	        // With tethering off or no address for the tethered computer the task fails at once,
	        // which shows the upload-failed toast.
	        if(!mWlanDevices.isTetherEnable() || mWlanDevices.getTetherPcAddr()==null){
	        	return false;
	        }
	        
			for(int i = 0; i < params.length; i++){
				// Cancellation before a file starts ends the task with true, so no failure toast
				// is shown.
				if(isCancelled() == true)	
					return true;
                url = params[i];
                Log.d(TAG, "params.length="+params.length+" url="+params[i]);
	            try {
	                conn = (HttpURLConnection) url.openConnection();
	                conn.setReadTimeout(30000);
	                conn.setConnectTimeout(10000);
	                got = 0;
	                int code;
	                int need;
	                // ret starts false for each file and becomes true only after the camera
	                // returned 200 and the upload response was read without cancellation.
	                ret = false;
	                
	                if((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
	                    need = conn.getContentLength();
	                    if(LOG_DEBUG) Log.d(TAG, "content len = "+need);
	                    String fileName = FileUtils.fileNameFromUrl(url);

	                    StringBuilder sb = new StringBuilder();
	                    sb.append(PREFIX ).append(BOUNDARY ).append(LINE_END );
	                    sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName ).append("\"").append(LINE_END );
	                    sb.append("Content-Type: application/octet-stream").append(LINE_END );
	                    sb.append(LINE_END);
	                    
	                    String header = sb.toString();
	                    int contentLenght = header.getBytes().length + TAILER.getBytes().length;
	                    
	        			String uploadUrl = buildHttpCgi(mWlanDevices.getTetherPcAddr(), 8080, "/upload");
	        			URL urlTether;
	        			try {
	        			    urlTether = new URL(uploadUrl);
	        				connTether = (HttpURLConnection) urlTether.openConnection();
	        				connTether.setConnectTimeout(5000);
	        				connTether.setReadTimeout(60*1000);
	        				connTether.setDoOutput(true);
	        				connTether.setDoInput(true);
	        				connTether.setUseCaches(false);
	        				
	        				connTether.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryDOAy9SslKABNpPuK");
	        				
	        				// The fixed length must equal header + body + tailer exactly, so the
	        				// body is counted with the camera's Content-Length.
	        				contentLenght+=need;
	        				
	        				connTether.setFixedLengthStreamingMode(contentLenght);
	        				osTether = new DataOutputStream(connTether.getOutputStream());
	        				osTether.write(header.getBytes());
	        			} catch (Exception e) {
	        				ret = false;
	        				break;
	        			}
	                    
	                    
	                    InputStream is = conn.getInputStream();
	                    BufferedInputStream bis = new BufferedInputStream(is);
	                    BufferedOutputStream bos = new BufferedOutputStream(osTether);
                        int len;
                        
	                    // Copying stops early on cancellation, and the tailer is still written
	                    // after it.
	                    while ((len = bis.read(buf)) != -1 && !isCancelled()) {
	                        bos.write(buf, 0, len);
	                        got += len;
	                        if(need != 0) {
	                            if(params.length==1)
	                                publishProgress((int) (100.0F * got / need));
	                            else
	                                publishProgress((int) (100.0F * got / need), i, params.length);
	                        }
	                    }
	                    bis.close();
	                    bos.write(TAILER.getBytes());
	                    bos.flush();
	                    bos.close();
	                    
	                    // read and log the server response before disconnecting
	                    if(!isCancelled()){
	                    BufferedInputStream bis2 = new BufferedInputStream(connTether.getInputStream());
	                    while((len = bis2.read(buf)) != -1) {
	                        Log.d(TAG, "len>> " + len);
	                        Log.d(TAG, "upload>>" + byteToString(buf, len));
	                    }
	                    bis2.close();
	                    ret = true;
	                    }
	                }
	            } catch (MalformedURLException e) {
	                e.printStackTrace();
	                ret = false;
	            } catch (IOException e) {
	                e.printStackTrace();
	                ret = false;
	            } finally {
	                if (conn != null) {
	                    conn.disconnect();
	                }
	                if (connTether != null) {
	                	connTether.disconnect();
	                }
	            }
	            // The first failed file stops the loop, so later files are not attempted.
	            if(ret==false)
	            	break;
	            if(params.length==1)
	                publishProgress(100);
	            else
	                publishProgress(100, i, params.length);
            }
			return ret;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	mProgressDialog.setProgress(0);
	    	mProgressDialog.dismiss();
	    		
	    	if(!result) {
	    		Toast.makeText(mActivity, getString(R.string.wifi_tether_upload_fail), Toast.LENGTH_SHORT).show();
	    	}
	    	
	    	if(mActionMode!=null){
				mActionMode.finish();
			}
	    }
		
	    
		@Override
		protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	    	
	    	mProgressDialog.setTitle(R.string.dialog_msg_title_uploading);
	        mProgressDialog.setMessage(getString(R.string.dialog_msg_title_connecting_3dot));
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                ForwardTetherTask.this.cancel(true);
	                mProgressDialog.setProgress(0);
	                mProgressDialog.dismiss();
	            }
		    });
	    	 
	        mProgressDialog.setProgress(0);
	        if(!mProgressDialog.isShowing())
	        	mProgressDialog.show();
		}
	    
		@Override
		protected void onProgressUpdate(Integer... values) {
			String down = "";
			int count;
			switch(values.length){
			case 1:
				down = getString(R.string.gallery_download_1_of_1_file);
				break;
			case 3:
				count = values[1] + 1;
				down = String.format(getString(R.string.gallery_download_n_of_n_file), count, values[2]);
				break;
			}
			
			mProgressDialog.setMessage(down);
			mProgressDialog.setProgress(values[0]);
	    	super.onProgressUpdate(values);
		}
	}

	/**
	 * Download task for the selection or a single video; after finishing it either shares the
	 * saved files or opens a single saved video.
	 */
	private class DowdloadFileTask extends DownloadFilesTask{

		public DowdloadFileTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgressDialog.setProgress(0);
			mProgressDialog.dismiss();
				
			if(!result) {
				Toast.makeText(mActivity, getString(R.string.gallery_msg_cannot_save_file_to_phone), Toast.LENGTH_SHORT).show();
			}
			
			if(mActionMode!=null){
			    mActionMode.finish();
			}
			// getDownloadedFiles lists the files the base task saved; they are shared when
			// mTriggerShare is set by the Share action.
			ArrayList<String> files = this.getDownloadedFiles();
			if(mTriggerShare){
				shareFiles(files);
			}else{
				if(files.size()==1){
					String filename = files.get(0);
					String upperFileName = filename.toUpperCase();
					if(upperFileName.endsWith(".MP4") || upperFileName.endsWith(".MOV")){
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + filename), "video/*");
						startActivity(intent);
					}
				}
			}
		}
		  
		  
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			mProgressDialog.setTitle(R.string.dialog_msg_title_downloading);
			mProgressDialog.setMessage(getString(R.string.dialog_msg_title_connecting_3dot));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DowdloadFileTask.this.cancel(true);
					// Cancelling also clears mTriggerShare, so a later plain download does not
					// share.
					mTriggerShare = false;
					mProgressDialog.setProgress(0);
					mProgressDialog.dismiss();
				}
			});
			
			mProgressDialog.setProgress(0);
			if(!mProgressDialog.isShowing())
				mProgressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			String down = "";
			int count;
			switch(values.length){
			case 1:
				down = getString(R.string.gallery_download_1_of_1_file);
				break;
			case 3:
				count = values[1] + 1;
				down = String.format(getString(R.string.gallery_download_n_of_n_file), count, values[2]);
				break;
			}
			
			mProgressDialog.setMessage(down);
			mProgressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

				
	}

	/**
	 * Deletes the selected camera files and then reloads the grid from the camera.
	 */
	private class DeleteFileTask extends DeleteCameraFilesTask{

		public DeleteFileTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
				
			if(!result) {
				Toast.makeText(mActivity, getString(R.string.gallery_msg_cannot_delete_files), Toast.LENGTH_SHORT).show();
			}else{
				// On success, a fresh list of as many items as the grid counted is requested from
				// offset 0, the local lists are emptied and the adapter is reset so the grid
				// rebuilds.
				mHttpSource.loadFileListAsync(mFolder, 0, mImageAdapter.getCount(), mImageAdapter.getFilter());
				mImageAdapter.clearData();
				mGridView.setAdapter(mImageAdapter);
				
				mActionMode.finish();
			}
			
			mDeleteProgressDialog.dismiss();			
		}
		  
		  
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			mDeleteProgressDialog.setTitle(R.string.dialog_msg_title_deleting);
			mDeleteProgressDialog.setMessage(getString(R.string.gallery_msg_deleting_camera_file_3dot));
			mDeleteProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling reloads the grid the same way as success, because some files may
					// already have been deleted.
					DeleteFileTask.this.cancel(true);
					mDeleteProgressDialog.dismiss();
					
					mHttpSource.loadFileListAsync(mFolder, 0, mImageAdapter.getCount(), mImageAdapter.getFilter());
					mImageAdapter.clearData();
					mGridView.setAdapter(mImageAdapter);
					
					mActionMode.finish();
				}
			});
			
			mDeleteProgressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			String down = getString(R.string.gallery_msg_deleting_camera_file_3dot)+"\n  ";
			// Two values are a zero-based file index and the total, shown as index + 1 of total
			// under the deleting message.
			if(values.length==2){
				down+=String.format(getString(R.string.gallery_download_n_of_n_file), values[0] + 1, values[1]);
			}
			mDeleteProgressDialog.setMessage(down);
			super.onProgressUpdate(values);
		}
	}

	@Override
	public void onInetFinish(final boolean ok) {
		if(mActivity!=null){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Internet available:"+ok);
					if(mWlanDevices!=null)
						mWlanDevices.setInternetReachable(ok);
				}
			});
		}else{
			Log.e(TAG, "mActivity == null !!!");
			if(mWlanDevices!=null)
				mWlanDevices.setInternetReachable(ok);
		}
	}
	
	private void shareFiles(ArrayList<String> files){
		// The flag is cleared before any check, so a share that is skipped does not carry over to
		// the next download.
		mTriggerShare = false;
		
		// Nothing is shared for an empty list or when the internet is not reachable.
		if(files == null || files.size()<=0 || !mWlanDevices.isInternetReachable())	{
			return;
		}
		
		final Intent i = new Intent();
		final String ffirst = "file:///"+files.get(0); 
		
		// One file uses ACTION_SEND with a single stream; several files use ACTION_SEND_MULTIPLE.
		// The MIME type comes from the first file in both cases.
		if(files.size()==1){
			Log.i(TAG, "share uri:"+ffirst);
			i.setAction(android.content.Intent.ACTION_SEND);
			i.setType(MediaItem.getShareMime(ffirst));
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse(ffirst));
            startActivity(Intent.createChooser(i, getString(R.string.gallery_inet_share)));
			return;
		}
	
		ArrayList<Uri> fileUris = new ArrayList<Uri>();
        for(String path : files){
	        String furl = "file:///"+path;  
        	Uri uri = Uri.parse(furl);
            fileUris.add(uri);
        }
        i.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gallery_inet_share));
        i.setType(MediaItem.getShareMime(ffirst));
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        startActivity(Intent.createChooser(i, getString(R.string.gallery_inet_share)));
	}

}
