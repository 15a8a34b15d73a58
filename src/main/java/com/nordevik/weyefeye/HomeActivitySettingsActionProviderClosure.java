/*
 * Click listener that starts the settings intent held by a HomeActivity.SettingsActionProvider,
 * using that provider's own context.
 */
package com.nordevik.weyefeye;

import android.view.View;

class HomeActivitySettingsActionProviderClosure implements View.OnClickListener {
    final HomeActivity.SettingsActionProvider mProvider;

    HomeActivitySettingsActionProviderClosure(HomeActivity.SettingsActionProvider provider){
        mProvider = provider;
    }

    @Override
    public void onClick(View v) {
        mProvider.mContext.startActivity(mProvider.mSettingsIntent);
    }
}
