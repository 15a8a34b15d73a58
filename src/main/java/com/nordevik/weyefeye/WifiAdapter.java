/*
 * Backs a list view with one row per access point, showing its SSID, a connection-state label, a
 * signal-level image and a checked mark when it is connected. getView fills a recycled or newly
 * inflated row, tags it with the SSID and attaches whichever click and long-click listeners were
 * set beforehand. selectNetwork marks one SSID so that its row reads as obtaining. A later getView
 * for that SSID in a connecting, authenticating, obtaining-IP, failed or scanning state clears the
 * mark through clearSelectNetwork. setWifiAccessPoints swaps the list and redraws.
 */
package com.nordevik.weyefeye;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.widget.WifiAccessPoint;

import java.util.ArrayList;

public class WifiAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<WifiAccessPoint> mWifiAccessPoints;


    private static final String TAG = "WifiAdapter";
    private static final boolean DEBUG = false;

    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    /**
     * SSID of the selected network; shown as obtaining until its connection starts.
     */
    private String mSelectNetworkSSID;
    /**
     * True only between selectNetwork and the getView pass that clears the mark. It gates the
     * obtaining override together with the SSID.
     */
    private boolean mSelectedNetworkFlag;

    public WifiAdapter(Context context, ArrayList<WifiAccessPoint> apArray) {
        mWifiAccessPoints= apArray;
        mContext= context;
    }


    @Override
    public int getCount() {

        // A null list gives zero rows, so the adapter can be created before any scan results
        // exist.
        return ( mWifiAccessPoints!=null ? mWifiAccessPoints.size() : 0 ); 
    }

    @Override
    public Object getItem(int position) {

        return mWifiAccessPoints.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if( convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflates only when no recycled row is offered. Otherwise the old row's views are
            // overwritten below.
            convertView = inflater.inflate(R.layout.wifi_item, null);
        }

        WifiAccessPoint ap = mWifiAccessPoints.get(position);
        TextView textViewSSID = (TextView) convertView.findViewById(R.id.textViewSSID);
        TextView textViewConnectState = (TextView) convertView.findViewById(R.id.textViewConnectState);
        ImageView imageChecked = (ImageView) convertView.findViewById(R.id.imageWificheck);
        ImageView imageViewSignal = (ImageView) convertView.findViewById(R.id.imageWifiLevel);

        // Fills the row only when the item and the SSID, state and signal views are all present.
        if( !(textViewSSID == null || textViewConnectState == null || ap == null || imageViewSignal == null)) {

            DetailedState state= ap.getState();
            textViewSSID.setText(ap.ssid);
            textViewConnectState.setText(convertStatueToString(state));
            imageViewSignal.setImageLevel(ap.getLevel());
            setCheckedIndicator(imageChecked, state);

            // The SSID match ignores case. With no selection the SSID is null, equalsIgnoreCase
            // returns false, and nothing is cleared.
            if( ap.ssid.equalsIgnoreCase(mSelectNetworkSSID)) {
                // Runs before the override below, so a state that shows progress ends the mark in
                // this same pass. For example, after selectNetwork("Home"), a Home row with a null
                // state keeps the mark and shows obtaining instead of available. A CONNECTING
                // state clears the mark, and the label comes from convertStatueToString.
                clearSelectNetwork(state);
            }

            // Lets a listener that receives this view read which network the row belongs to.
            convertView.setTag(ap.ssid);
        }

        // Listeners are attached only when a row is bound, so setting one later reaches existing
        // rows only after they are rebound.
        if(mOnClickListener != null) {
            convertView.setOnClickListener(mOnClickListener);
        }

        if(mOnLongClickListener != null) {
            convertView.setOnLongClickListener(mOnLongClickListener);
        }

        if( mSelectedNetworkFlag ) {
            if( ap.ssid.equalsIgnoreCase(mSelectNetworkSSID)) {
                textViewConnectState.setText(R.string.wifi_status_obtaining);
            }
        }

        return convertView;
    }


    public void setOnClickListener(View.OnClickListener mClickListener) {
        this.mOnClickListener= mClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener l) {
        this.mOnLongClickListener= l;
    }

    public ArrayList<WifiAccessPoint> getWifiAccessPoints() {
        return this.mWifiAccessPoints;
    }

    public void setWifiAccessPoints(ArrayList<WifiAccessPoint> wifiAccessPoints) {
        mWifiAccessPoints= wifiAccessPoints;
        // Rebinds every visible row against the new list.
        notifyDataSetChanged();
    }

    /**
     * CONNECTED maps to connected. CONNECTING, AUTHENTICATING and OBTAINING_IPADDR map to
     * obtaining. Null and every other state map to available.
     */
    private String convertStatueToString(DetailedState st) {
        String statue= null;
        if( st== null) {
            statue= mContext.getString(R.string.wifi_status_available);
        } else if (st == DetailedState.CONNECTED) {
            statue =  mContext.getString(R.string.wifi_status_connected);
        } else if (st == DetailedState.CONNECTING ||
                st == DetailedState.AUTHENTICATING ||
                st == DetailedState.OBTAINING_IPADDR) {
            statue =  mContext.getString(R.string.wifi_status_obtaining);
        } else {
            statue =  mContext.getString(R.string.wifi_status_available);
        }
       
        return statue;
    }

    public void selectNetwork(String ssid) {
         mSelectNetworkSSID= ssid;
         mSelectedNetworkFlag= true;
         // Forces a rebind so the chosen row shows obtaining at once.
         notifyDataSetChanged();
    }

    public void clearSelectNetwork(DetailedState state) {
        // Clears only while a selection is pending. CONNECTED, DISCONNECTED and null leave the
        // mark in place.
        if(mSelectedNetworkFlag && 
                (
                state == DetailedState.CONNECTING ||
                state == DetailedState.AUTHENTICATING ||
                state == DetailedState.OBTAINING_IPADDR ||
                state == DetailedState.FAILED ||
                state == DetailedState.SCANNING)
                 ) {
            mSelectedNetworkFlag= false; 
            mSelectNetworkSSID= null;
        }
    }

    /**
     * The view must be non-null. Only CONNECTED shows the checked image.
     */
    private void setCheckedIndicator(ImageView view, DetailedState state) {
        if( state== DetailedState.CONNECTED) {
            view.setImageResource(R.drawable.wifi_item_checked);
        } else {
            view.setImageResource(R.drawable.wifi_item_uncheck);
        }
    }
}
