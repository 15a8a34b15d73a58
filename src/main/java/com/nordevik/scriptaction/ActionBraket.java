/*
 * Shows the values the camera reports for one setting as a grid of cells the user can toggle, then
 * runs a bracketing script that captures one frame per chosen value. Each time the panel is shown
 * it asks the controller for the config named by mKey. A successful reply builds a fresh
 * BraketAdapter, which serves both as the grid adapter and as the capture-event listener, so
 * per-shot callbacks can mark cells as finished. startScript locks selection, turns the chosen
 * values into one script string in list order and hands it to the controller. stopScript or the
 * back key stops the run and unlocks selection, and isOverSelected checks every pick and every
 * start against the remaining shot count.
 */
package com.nordevik.scriptaction;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CamController;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.utils.ResUtils;
import com.nordevik.weyefeye.ConfigUtils;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ActionBraket extends ScriptActionPanel {

    private static final String TAG = "ActionBraket";
    private static final boolean DEBUG = false;

    private TextView mTvFailedToLoad;
    private TextView mTitleText;
    /**
     * Config name being bracketed; it picks the title, the script type, the column count and
     * whether cells show icons or text.
     */
    private String mKey;
    private GridView mGridView;
    private BraketAdapter mAdapter;

    public ActionBraket(MainActivity activity, CamController cam, String key) {
        super(activity, cam);
        mKey = key;
    }

    @Override
    public void setContentView(View contentView, int width, int height) {
        super.setContentView(contentView, width, height);
        mGridView = (GridView) contentView.findViewById(R.id.action_gridview);
        mTvFailedToLoad = (TextView) contentView.findViewById(R.id.action_tv_fail_to_load);
        // The failure label stays hidden until a config request returns something unusable.
        mTvFailedToLoad.setVisibility(View.GONE);
        mTitleText = (TextView) contentView.findViewById(R.id.action_title_text);
        // The title view may be absent from the layout, so it is only filled when found and a key
        // is set.
        if (mTitleText != null && mKey != null) {
            mTitleText.setText(getTitle(mKey));
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        // A successful reply replaces the adapter, so earlier selections are dropped on every
        // show.
        CamController cam = mActivity.getCamController();
        if (cam != null) {
            cam.getConfig(mKey, mOnGetConfig);
        }
    }

    /**
     * With available shots A, picked count n and threshold T, this blocks when A-n <= T and clears
     * all picks only when A-n < T. For example, with A = T+3, three picks give exactly T: a toast
     * and true, with the picks kept; a fourth pick gives T-1 and wipes the selection.
     */
    protected boolean isOverSelected() {
        if (mAdapter != null && mAvailableShot-mAdapter.getSelectedItemCount() <= AVAILABLE_SHOT_THRESHOLD) {
            makeToastAvailableShotLow();
            Log.w(TAG, "OverSelected; mAvailableShot:" + mAvailableShot);
            if ((mAvailableShot-mAdapter.getSelectedItemCount()) < AVAILABLE_SHOT_THRESHOLD) {
                mAdapter.clearSelectedItem();
            }
            return true;
        }
        return false;
    }

    public void startScript() {
        if (isOverSelected()) {
            return;
        }

        // There is nothing to capture if the config never loaded (no adapter) or no cell is
        // picked.
        if (mAdapter == null || mAdapter.getSelectedItems().size() <= 0) {
            return;
        }
        // Locks selection so taps during the run are ignored; locking also clears old finish
        // marks.
        mAdapter.stopSelectionInteract(true);

        int seq = 0;
        // Values arrive in ascending grid order, which is the same order onActionOneCaptureFinsh
        // later marks cells finished.
        ArrayList<String> selectedValues = mAdapter.getSelectedItems();
        StringBuilder sb = new StringBuilder();
        // The script forces single capture mode once, then repeats a set-capture-viewfinder group
        // per value; for iso with 100 and 400 picked, the 100 group comes first.
        sb.append("script_begin;");
        sb.append("setconfig capturemode Single;");
        for (String value : selectedValues) {
            // Locale.US keeps the number in ASCII digits whatever the device locale is; the value
            // is quoted because values can contain spaces or slashes.
            String str = String.format(Locale.US, "setconfig %s \"%s\";capture %d;setconfig viewfinder 1;",
                    mKey,
                    value,
                    seq
                    );
            sb.append(str);
        }
        sb.append("script_end;");


        mController.runScript(sb.toString(), getBracketingScriptType(), mOnRunListener );
    }

    /**
     * Matches the key case-insensitively; a key outside the five known ones is sent as
     * SCRIPT_TYPE_NO_SCIPRT.
     */
    public int getBracketingScriptType() {
        int type = SCRIPT_TYPE_NO_SCIPRT;
        if (mKey.equalsIgnoreCase("iso")) {
            type = SCRIPT_TYPE_BRACKET_ISO;
        } else if (mKey.equalsIgnoreCase("exposurecompensation")) {
            type = SCRIPT_TYPE_BRACKET_EV;
        } else if (mKey.equalsIgnoreCase("aperture")) {
            type = SCRIPT_TYPE_BRACKET_AV;
        } else if (mKey.equalsIgnoreCase("shutterspeed")) {
            type = SCRIPT_TYPE_BRACKET_TV;
        } else if (mKey.equalsIgnoreCase("whitebalance")) {
            type = SCRIPT_TYPE_BRACKET_WB;
        }
        return type;
    }

    /**
     * Selection is unlocked right away rather than in the stop reply, and the shot count is
     * refreshed so the next pick limit is current.
     */
    public void stopScript() {
        mController.stopScript(mOnStopListener);
        mAdapter.stopSelectionInteract(false);
        getAvailableShot();
    }

    /**
     * Unlike getBracketingScriptType this match is case-sensitive; any other key gets the generic
     * bracketing title.
     */
    private String getTitle(String key) {
        String title = null;
        if (key.equals("aperture")) {
            title = mActivity.getString(R.string.action_script_type_07_bracket_av);
        } else if (key.equals("exposurecompensation")) {
            title = mActivity.getString(R.string.action_script_type_06_bracket_ev);
        } else if (key.equals("iso")){
            title = mActivity.getString(R.string.action_script_type_05_bracket_iso);
        } else if (key.equals("whitebalance")) {
            title = mActivity.getString(R.string.action_script_type_09_bracket_wb);
        } else if (key.equals("shutterspeed")) {
            title = mActivity.getString(R.string.action_script_type_08_bracket_tv);
        } else{
            title = mActivity.getString(R.string.action_script_type_bracketing);
        }
        return title;
    }
    /**
     * Only a result of 200 counts as started and notifies the listener; any other result leaves
     * the panel stopped, and the widgets are refreshed either way.
     */
    private CamController.OnCgiFinishListener mOnRunListener = new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int resutl, Object data) {
            if (resutl == 200) {
                if (mOnScriptActionListener != null) {
                    mOnScriptActionListener.onActionScriptStarted();
                }
                mRunning = true;
            } else {
                mRunning = false;
            }
            updateWidget();
        }
    };

    /**
     * Runs whatever the response is; finish marks are cleared but the picked cells stay selected,
     * unlike after a completed run.
     */
    private CamController.OnCgiFinishListener mOnStopListener = new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int resp, Object obj) {
            if (mOnScriptActionListener != null) {
                mOnScriptActionListener.onActionScriptStoped();
            }
            mAdapter.clearFinishIndicator();
            mRunning = false;
            updateWidget();
        }
    };

    private CamController.OnCgiFinishListener mOnGetConfig = new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int resp, Object data) {
            // A null or non-Config reply shows the failure text and leaves any earlier adapter and
            // grid untouched.
            if (data == null || !(data instanceof CommandUtils.Config)) {
                mTvFailedToLoad.setVisibility(View.VISIBLE);
                mTvFailedToLoad.setText(R.string.action_msg_fail_to_load_data);
                return;
            }

            CommandUtils.Config config = (CommandUtils.Config) data;
            mAdapter = new BraketAdapter(mActivity, config);
            // Registering the adapter here is what routes per-shot capture events to the grid.
            mOnScriptCaptureEventListener = mAdapter;
            mGridView.setAdapter(mAdapter);
            // White balance uses a 7-column icon grid with triple top padding; every other key
            // gets 5 columns.
            if (config.name.equals("whitebalance")) {
                mGridView.setPadding(mGridView.getPaddingLeft(), mGridView.getPaddingTop()*3, mGridView.getPaddingRight(), mGridView.getPaddingBottom());
                mGridView.setNumColumns(7);
            } else if (config.name.equals("exposurecompensation")) {
                Log.d(TAG, "set columns =6");
                mGridView.setNumColumns(5);
            } else {
                mGridView.setNumColumns(5);
            }
            // Tapping toggles a cell; a new pick that crosses the shot limit is undone, and if
            // isOverSelected already cleared everything the deselect simply finds nothing.
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    BraketAdapter adapter = (BraketAdapter) parent.getAdapter();
                    if (adapter.isSelected(position)) {
                        adapter.deselectItem(position);
                    } else {
                        adapter.selectItem(position);
                        if (isOverSelected()) {
                            adapter.deselectItem(position);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });

        }
    };

    /**
     * Positions are indices into mConfig.list. mSelectedItems holds the picks, and during a run
     * the order and finish lists track which picks have been captured. While mStopInteract is set,
     * select and deselect do nothing.
     */
    class BraketAdapter extends BaseAdapter implements ScriptActionPanel.OnScriptCaptureEventListener {
        private Context mContext;
        private CommandUtils.Config mConfig;
        private Set<Integer> mSelectedItems;
        private List<Integer> mSelectedItemsOrderList;
        private List<Integer> mSelectedItemsFinishList;
        private boolean mStopInteract = false;
        /**
         * Null means no capture callback has arrived in this run; otherwise it is the index in the
         * order list of the next cell to mark.
         */
        private Integer mSelectedItemCapturePos;

        public BraketAdapter(Context context, CommandUtils.Config config) {
            mContext = context;

            mConfig = config;
            fixupConfig();

            mSelectedItems = new HashSet<Integer>();
            mSelectedItemsOrderList = new ArrayList<Integer>();
            mSelectedItemsFinishList = new ArrayList<Integer>();
        }

        // Shutter speed values that cannot be bracketed are dropped from the list.
        private void fixupConfig() {
            // This trimming happens in the constructor before any position is stored, so grid
            // positions always index the trimmed list; each of the four entries is removed once if
            // present.
            if (mConfig.name.equals("shutterspeed")) {
                int i = mConfig.list.indexOf("65535/65534");
                if(i!=-1) mConfig.list.remove(i);
                i = mConfig.list.indexOf("65535/65535");
                if(i!=-1) mConfig.list.remove(i);
                i = mConfig.list.indexOf("65535/65533");
                if(i!=-1) mConfig.list.remove(i);
                i = mConfig.list.indexOf("BULB");
                if(i!=-1) mConfig.list.remove(i);

            }
        }

        public void selectItem(int position) {
            if (mStopInteract) {
                return;
            }
            // Being a set, picking the same cell twice still counts once.
            mSelectedItems.add(position);
        }

        public void deselectItem(int position) {
            if (mStopInteract) {
                return;
            }
            try {
                // The position is boxed, so this removes by value from the set; an absent position
                // just leaves the set unchanged.
                mSelectedItems.remove(position);
            }catch (Exception e){
                Log.d(TAG, "position not in mSelectedItems! ignore");
            }
        }

        public boolean isSelected(int position) {
            return mSelectedItems.contains(position);
        }

        /**
         * Result order follows the config list, not the order cells were tapped.
         */
        public ArrayList<String> getSelectedItems() {
            ArrayList<String> list = new ArrayList<String>();
            for(int i=0; i< mConfig.list.size(); i++) {
                if (mSelectedItems.contains(i)) {
                    list.add(mConfig.list.get(i));
                }
            }
            return list;
        }

        public int getSelectedItemCount() {
            return mSelectedItems.size();
        }

        public void clearSelectedItem() {
            mSelectedItems.clear();
        }

        @Override
        public int getCount() {
            return mConfig.list.size();
        }

        @Override
        public Object getItem(int position) {
            return mConfig.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // The key fixes the cell kind for the whole adapter, so a recycled convertView is
            // always of the same type as the one being built.
            if ("whitebalance".equals(mKey)) {
                ImageView imgView = null;
                if (convertView == null) {
                    imgView = (ImageView )LayoutInflater.from(mContext).inflate(R.layout.action_white_balance_image_layout, null);
                    v = imgView;
                } else {
                    imgView = (ImageView) convertView;
                    v = imgView;
                }
                // A 0 id means no drawable was found, and the image is left as it is.
                int resId = ResUtils.getWbResourceDrawable(mConfig.list.get(position));
                if (resId != 0) {
                    imgView.setImageResource(resId);
                }
                // Selected cells use the pressed background, switched to the finished variant once
                // captured; unselected cells use the normal one.
                if (isSelected(position)) {
                    imgView.setBackgroundResource(R.drawable.action_btn_bracketing_press);
                    if(mSelectedItemsFinishList.contains(position)) {
                        imgView.setBackgroundResource(R.drawable.action_btn_bracketing_press_finish);
                    }
                } else {
                    imgView.setBackgroundResource(R.drawable.action_btn_bracketing_normal);
                }
                return v;
            } else {
                TextView txtView = null;
                if (convertView != null) {
                    txtView = (TextView)convertView;
                } else {
                    // New text cells are styled once here; recycled cells keep that styling.
                    txtView = new TextView(mContext, null, android.R.attr.textAppearanceMedium);
                    txtView.setTextColor(Color.WHITE);
                    txtView.setGravity(Gravity.CENTER);
                }
                v = txtView;
                if (isSelected(position)) {
                    txtView.setBackgroundResource(R.drawable.action_btn_bracketing_text_press);
                    if(mSelectedItemsFinishList.contains(position)) {
                        txtView.setBackgroundResource(R.drawable.action_btn_bracketing_text_press_finish);
                    }
                } else {
                    txtView.setBackgroundResource(R.drawable.action_btn_bracketing_text_normal);
                }
                // Only the displayed text is converted; the raw list value is what goes into the
                // script.
                txtView.setText(ConfigUtils.convertConfigString(mKey, mConfig.list.get(position)));
                return v;
            }
        }

        @Override
        public void onActionOneCaptureFinsh(int errorCode) {
            Log.d(TAG, "onActionOneCaptureFinsh");
            if (mSelectedItemCapturePos == null) {
                Iterator<Integer> iter =  mSelectedItems.iterator();
                mSelectedItemsFinishList.clear();
                mSelectedItemsOrderList.clear();
                while (iter.hasNext()) {
                    int pos = iter.next();
                    mSelectedItemsOrderList.add(pos);
                }
                Collections.sort(mSelectedItemsOrderList);
                mSelectedItemCapturePos = 0;
            }

            // An empty selection leaves nothing to mark.
            if (mSelectedItemsOrderList.size() == 0 ) {
                return ;
            }

            if (mSelectedItemCapturePos >= 0 && mSelectedItemCapturePos < mSelectedItemsOrderList.size()) {
                int pos = mSelectedItemsOrderList.get(mSelectedItemCapturePos++);
                mSelectedItemsFinishList.add(pos);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onActionAllCaptureFinsh() {
            Log.d(TAG, "onActionAllCaptureFinsh");
            clearFinishIndicator();
            mSelectedItems.clear();
            stopSelectionInteract(false);
        }

        public void clearFinishIndicator() {
            // Resetting to null makes the next capture callback rebuild the order list from the
            // current picks.
            mSelectedItemCapturePos = null;
            mSelectedItemsFinishList.clear();
            notifyDataSetChanged();
        }

        public void stopSelectionInteract(boolean status) {
            mStopInteract = status;
            // Locking starts a run from clean marks; unlocking keeps whatever marks are shown.
            if (mStopInteract) {
                clearFinishIndicator();
            }
        }
    }

    // handle Back Key. return true to consume the event.
    public boolean handleBackKey() {
        // A running script on a visible panel is stopped and the key is consumed; otherwise the
        // base class decides.
        if (mRunning && mShowing) {
            stopScript();
            return true;
        }
        return super.handleBackKey();
    }

}
