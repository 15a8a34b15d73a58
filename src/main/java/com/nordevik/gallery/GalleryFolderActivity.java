/*
 * Lists the DCIM folders of the camera named by the intent's ip and slot, and opens
 * GalleryActivity for a tapped folder. onCreate finishes if no ip is given; otherwise it builds
 * the list, sets up an HttpSource with a thumbnail BitmapCache sized from the memory class, and
 * starts AsyncLoadFolder. That task fetches the folder list off the main thread. On success it
 * hands the list to FolderAdapter and hides the loading indicator; on failure it shows an error
 * dialog whose button closes the activity. onDestroy clears the cache, destroys the HttpSource and
 * cancels the task.
 */
package com.nordevik.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.utils.Utils;
import com.nordevik.weyefeye.R;
import com.iv.ant.AntAgent;

import java.util.ArrayList;

public class GalleryFolderActivity extends SherlockActivity implements
		HttpSource.Delegate {
	private final static String TAG = "GalleryFolderActivity";
	private ListView mFolderList;
	private FolderAdapter mFolderAdapter;
	private View mLoadingIndicator;
	private String mIp;
	private int mImageThumbSize;
	private HttpSource mHttpSource;
	private BitmapCache mThumbnailCache;
	private Context mContext;
	private int mSlot;
	/**
	 * Created on the first failed load and reused after that; onResume dismisses it when the
	 * activity comes back to the front.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Kept so onDestroy can cancel it. A cancelled AsyncTask does not run onPostExecute, so the
	 * adapter and views are not touched after destroy.
	 */
	private AsyncLoadFolder mLoadFolderTask;

	@Override
	protected void onPause()
	{
		AntAgent.onPause(this);
		super.onPause();
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIp = getIntent().getStringExtra("ip");
        if(mIp == null){
        	finish();
        	return;
        }
        mSlot = getIntent().getIntExtra("slot", 0);
        mContext = this;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		actionBar.setIcon(R.drawable.ic_launcher_title);
        
        setContentView(R.layout.gallery_folder_activity);
        mFolderList = (ListView) findViewById(R.id.folder_list);
        mFolderList.setOnItemClickListener(mOnItemClickListener);
        mLoadingIndicator = findViewById(R.id.loading_indicator);
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.folder_thumbnail_size);
        mHttpSource = new HttpSource(mIp, mSlot);
        
        // Cache capacity is 1024*1024 times the memory class divided by 32, with a minimum factor
        // of 1. A class of 64 gives 64/32 = 2 and a capacity of 2097152. A class of 16 gives 0,
        // which is raised to 1, for 1048576.
        int memClass =  Utils.getMemoryClass(this) / 32;
		if(memClass <= 0)memClass = 1;
        mThumbnailCache = new BitmapCache(1024*1024*memClass);
        // HttpSource reports back through this activity's Delegate methods and puts fetched
        // thumbnails into the same cache cleared in onDestroy. Thumbnails are requested square, at
        // folder_thumbnail_size pixels.
        mHttpSource.setMediaItemListDelegate(this);
        mHttpSource.setImageSize(mImageThumbSize, mImageThumbSize);
        mHttpSource.setBitmapCache(mThumbnailCache);
        mFolderAdapter = new FolderAdapter(this);
        mFolderList.setAdapter(mFolderAdapter);
        mLoadFolderTask = new AsyncLoadFolder();
        // The ip is the task's only parameter; the slot is read from the field inside the task.
        mLoadFolderTask.execute(mIp);
    }

    @Override
    protected void onResume() {
        super.onResume();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

		AntAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d(TAG, "onDestroy");
    	if(mThumbnailCache != null){
    		mThumbnailCache.clearCaches();
    	}
    	if(mHttpSource != null){
    		mHttpSource.destroy();
    	}
    	if(mLoadFolderTask != null){
    		mLoadFolderTask.cancel(true);
    	}
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

    	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    		// Rows exist only after the task has set folders, because getCount reports zero before
    		// that, so the position maps to a loaded MediaFolder.
    		if(mFolderAdapter != null){
    			MediaFolder folder = (MediaFolder) mFolderAdapter.getItem(position);
    			startGalleryActivity(folder.name);
    		}
    	}
    };

	/**
	 * No clearCache extra is passed, so GalleryActivity uses its default of true and empties its
	 * detail disk cache when destroyed.
	 */
	private void startGalleryActivity(String folder) {
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtra("ip", mIp);
		intent.putExtra("folder", folder);
		intent.putExtra("slot", mSlot);
		startActivity(intent);
	}
    
    

	/**
	 * Adapter behind the folder list: one text row per MediaFolder name. Rows are recycled through
	 * a ViewHolder stored as the view's tag.
	 */
	class FolderAdapter extends BaseAdapter{
		class ViewHolder{
			TextView textView;
		}
		
		Context mContext;
		ArrayList<MediaFolder> folders;
		public FolderAdapter(Context context){
			mContext = context;
		}
		/**
		 * Only replaces the list reference; the caller must then call notifyDataSetChanged, as
		 * onPostExecute does.
		 */
		public void setDataSource(ArrayList<MediaFolder> f){
			folders = f;
		}
		@Override
		public int getCount() {
			return folders == null? 0 : folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders == null? null : folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			// A recycled row already carries its holder in its tag, so inflation and view lookup
			// happen only for new rows.
			if(convertView != null){
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}else{
				holder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.gallery_folder_item, null);
				holder.textView = (TextView) view.findViewById(R.id.tv_folder);
				view.setTag(holder);
			}
			holder.textView.setText(folders.get(position).name);
			return view;
		}
	}
	class AsyncLoadFolder extends AsyncTask<String, Integer, ArrayList<MediaFolder> >{

		@Override
		protected ArrayList<MediaFolder> doInBackground(String... params) {
			// Sixty-second timeout passed to listDCIMfolder. A null result counts as failure in
			// onPostExecute.
			int httpTimeOut = 60000;
			return CommandUtils.listDCIMfolder(params[0],mSlot, httpTimeOut, true);
		}
		
		@Override
		protected void onPostExecute(ArrayList<MediaFolder> folders){
			// Runs on the main thread. The loading indicator is hidden only on success; on failure
			// it stays visible behind the dialog.
			if(folders != null){
				mFolderAdapter.setDataSource(folders);
				mFolderAdapter.notifyDataSetChanged();
				mLoadingIndicator.setVisibility(View.INVISIBLE);
			}else{

				if (mAlertDialog == null) {
					// Built lazily and kept in mAlertDialog. Its single button finishes the
					// activity.
					mAlertDialog = new AlertDialog.Builder(mContext) 
					.setTitle(R.string.dialog_msg_title_error)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.alert_msg_error_list_folders)
					.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
				}
				mAlertDialog.dismiss();
				mAlertDialog.show();
			}
		}
	}
	/**
	 * The folder list arrives through AsyncLoadFolder, so this list callback and
	 * onFolderListLoaded take no action.
	 */
	@Override
	public void onMediaItemListLoaded(ArrayList<MediaItem> items) {
	}

	@Override
	public void onMediaItemBitmapLoaded(MediaItem item, Bitmap b) {
		// Stores the thumbnail under its file name, then redraws the visible rows of the folder
		// list.
		mThumbnailCache.addBitmapToCache(item.getFileName(), b);
		mFolderList.invalidateViews();
	}

	@Override
	public void onFolderListLoaded(ArrayList<MediaFolder> items) {
	}
	/**
	 * Alternative adapter that shows each folder as a FolderView with three thumbnails fetched
	 * through mHttpSource; the list view in onCreate is given FolderAdapter instead.
	 */
	class FolderAdapterOld extends BaseAdapter{


		Context mContext;
		ArrayList<MediaFolder> folders;
        int mNumColumns;
        int mNumRows;
		
		public FolderAdapterOld(Context context){
			mContext = context;

		}
		public void setDataSource(ArrayList<MediaFolder> f){
			folders = f;
		}
		@Override
		public int getCount() {
			return folders == null? 0 : folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders == null? null : folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout folderView = null;
			ViewHolder holder = null;
			if(convertView != null){
				folderView = (LinearLayout) convertView;
				holder = (ViewHolder) convertView.getTag();
			}else{
				// Each newly inflated row gets three ThumbnailViews, each added to the FolderView
				// and registered with mHttpSource as a loading view.
				holder = new ViewHolder();
				folderView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.folder_view_linear_layout, null);
				FolderView fv = (FolderView) folderView.findViewById(R.id.folderViewFolder);
				holder.textView = (TextView) folderView.findViewById(R.id.folderViewTitle);
				holder.imageView1 = new ThumbnailView(mContext);
				holder.imageView2 = new ThumbnailView(mContext);
				holder.imageView3 = new ThumbnailView(mContext);
				fv.addSubView(holder.imageView1);
				fv.addSubView(holder.imageView2);
				fv.addSubView(holder.imageView3);
				mHttpSource.addNewLoadingView(holder.imageView1);
				mHttpSource.addNewLoadingView(holder.imageView2);
				mHttpSource.addNewLoadingView(holder.imageView3);
				holder.textView.setText(folders.get(position).name);
				folderView.setTag(holder);
			}
			holder.textView.setText(folders.get(position).name);
			// Loads run on every bind, whether the row is new or recycled, so a reused row is
			// re-pointed at its new folder's files. The first file goes to imageView3, the second
			// to imageView2 and the third to imageView1.
			mHttpSource.loadBitmapToView(new MediaItem(folders.get(position).name, 
					folders.get(position).first_file_name), holder.imageView3, true);
			mHttpSource.loadBitmapToView(new MediaItem(folders.get(position).name, 
					folders.get(position).second_file_name), holder.imageView2, true);
			mHttpSource.loadBitmapToView(new MediaItem(folders.get(position).name, 
					folders.get(position).third_file_name), holder.imageView1, true);
			return folderView;
		}
		class ViewHolder{
			TextView textView;
			ThumbnailView imageView1;
			ThumbnailView imageView2;
			ThumbnailView imageView3;
		}
	}

}
