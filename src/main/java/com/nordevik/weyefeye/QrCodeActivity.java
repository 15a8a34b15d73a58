/*
 * Screen that shows a QR image chosen by the address in the "ip" extra, and finishes at once when
 * the extra is missing. AntAgent is notified on pause and resume, like the other screens.
 */
package com.nordevik.weyefeye;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.iv.ant.AntAgent;

public class QrCodeActivity extends SherlockActivity {

    private static final String TAG = "QrCodeActivity";

    private ImageView mQrImage;
    private String mIp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.title_bg));
        actionBar.setIcon(R.drawable.ic_launcher_title);


        mIp = getIntent().getStringExtra("ip");
        if (mIp == null) {
            Log.e(TAG, "no ip param !");
            finish();
            // Returning here skips setupUi, which calls contains on mIp.
            return;
        }

        setupUi();
    }

    @Override
    protected void onPause() {
        AntAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
    }

    private void setupUi() {
        setContentView(R.layout.qrcode_layout);
        mQrImage = (ImageView) findViewById(R.id.qr_image);
        Log.d(TAG, "showWebGalleryQrImage addr:" + mIp);
        // The two addresses are matched as substrings, in this order, so the first match picks the
        // drawable. An address containing neither leaves the image view unset by this code.
        if ((mIp.contains("10.98.32.1"))) {
            mQrImage.setImageResource(R.drawable.ip10);
        } else if ((mIp.contains("192.168.1.2"))) {
            mQrImage.setImageResource(R.drawable.ip192);
        }
    }
}
