/*
 * Shows one camera folder's media in a full-screen grid and opens a viewer for a tapped item.
 * onCreate reads the camera address, slot, content kind and folder from the launching intent, and
 * finishes at once if the address or folder is missing. It then fetches the shared media lists and
 * the detail-image disk cache from the application and attaches an ImageGridFragment, which calls
 * back into onItemClick. onItemClick builds a DCIM request URL from the address, slot and item,
 * then starts the matching activity.
 */
package com.nordevik.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nordevik.ant.AntTesting;
import com.nordevik.dslrcontroller.CommandUtils;
import com.iv.ant.AntAgent;

import java.util.ArrayList;

public class GalleryActivity extends SherlockFragmentActivity implements ImageGridFragment.OnItemClickDelegate {

    private final static String TAG = "Gallery";

    /**
     * Shared lists returned by MediaList for the application, one per type: videos, images, raw
     * files, and all files in mList.
     */
    ArrayList<MediaItem> mVideoList;
    ArrayList<MediaItem> mImageList;
    ArrayList<MediaItem> mRawList;
    ArrayList<MediaItem> mList;

    BitmapCache mThumbnailCache;
    private DetailImageDiskCache mDetailImageDiskCache;
	String mAddr;
    String mFolder;
    String mBaseUri;
    /**
     * Set from the clearCache extra, which defaults to true. If onCreate finishes early it stays
     * false, so onDestroy then skips the disk cache that was never fetched.
     */
    private boolean mClearCache;
	int mSlot;
    String mContent;

    FragmentManager mFragManager;

    ImageGridFragment mGridviewFragment;

    final CharSequence[] resolutions = { "low", "high" };


    @Override
    protected void onPause()
    {
        AntAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AntAgent.onResume(this);

        AntTesting.TestGalleryActivityClickEvent(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        mAddr = intent.getStringExtra("ip");
        // Both address and folder are required, and returning right after finish() skips all
        // remaining setup.
        if(mAddr == null){
            finish();
            return;
        }
        mSlot = intent.getIntExtra("slot", 0);
        mContent = intent.getStringExtra("content");
        if(mContent == null){
            mContent = "image";
        }
        mFolder = intent.getStringExtra("folder");
        if(mFolder == null){
            finish();
            return;
        }
        mBaseUri = "http://" + mAddr + "/";
        Log.d(TAG, "onCreate");
        mClearCache = intent.getBooleanExtra("clearCache", true);
        mList = MediaList.getMediaList(getApplication(), MediaList.TYPE_FILES);
        mVideoList = MediaList.getMediaList(getApplication(), MediaList.TYPE_VIDEO);
        mImageList = MediaList.getMediaList(getApplication(), MediaList.TYPE_IMAGE);
        mRawList = MediaList.getMediaList(getApplication(), MediaList.TYPE_RAW);
        mDetailImageDiskCache = DetailImageDiskCache.getDetailImageDiskCache(getApplication());


        mFragManager = getSupportFragmentManager();

        mGridviewFragment = new ImageGridFragment();
        // After recreation the fragment manager restores the tagged grid fragment by itself, so a
        // new one is added only when none exists yet; otherwise two grids would be stacked.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, mGridviewFragment, TAG);
            ft.commit();
        }

    }

    @Override
    protected void onDestroy(){

        Log.i(TAG, "onDestroy");

        if (mClearCache) {
            mDetailImageDiskCache.clearCache();
        }

        // The thumbnail cache is looked up from the application here rather than kept from
        // onCreate, and it is emptied on every destroy whatever mClearCache says.
        mThumbnailCache = BitmapCache.findOrCreateCache(this.getApplication());
        mThumbnailCache.clearCaches();
        super.onDestroy();
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
 
    public void onItemClick(MediaItem item, int position) {
        
        // Only video and image items launch a viewer; any other type is ignored. The player gets
        // the URL together with the item's MIME type. The image viewer gets the URL plus address,
        // slot and grid position as extras.
        if (item.getType() == MediaItem.MEDIA_TYPE_VIDEO) {

            Intent intent = new Intent(this, MoviePlayerActivity.class);
            intent.setDataAndType(Uri.parse(CommandUtils.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false)),item.getMime());
            startActivity(intent);
            AntAgent.onEvent(this,
                    "gallery_view_video");
        }else if(item.getType() == MediaItem.MEDIA_TYPE_IMAGE){
            Intent intent = new Intent(this, DetailedImageActivity2.class);
            intent.setData(Uri.parse(CommandUtils.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false)));
            intent.putExtra("ip", mAddr);
            intent.putExtra("position", position);
            intent.putExtra("slot", mSlot);
            startActivity(intent);
            AntAgent.onEvent(this,
					"gallery_view_image" );
        }
    }
    

}
