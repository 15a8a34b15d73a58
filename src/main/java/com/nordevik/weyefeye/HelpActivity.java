/*
 * Shows a scrollable help list whose rows each pair a title with an HTML page loaded from the
 * app's assets into a WebView, plus an action-bar search box with a fixed list of suggestions.
 * onCreate builds the rows through getList, which pairs two string arrays by index, and hands them
 * to DataAdapter. Tapping a row shows or hides its page, and the choice is written back to the
 * row's HelpData so that recycled row views show the right state. The search suggestions come from
 * a MatrixCursor that is built once and shown through SuggestionsAdapter, while each query and
 * suggestion callback returns false.
 */
package com.nordevik.weyefeye;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.iv.ant.AntAgent;

import java.util.ArrayList;

public class HelpActivity extends SherlockListActivity implements
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    private static final boolean DEBUG = PackageConfig.DEBUG;
    private static final String TAG = "HelpActivity";
    private Context mContext;
    /**
     * Built lazily on the first onCreateOptionsMenu call and kept, so a recreated menu reuses the
     * same cursor instead of rebuilding it.
     */
    private SuggestionsAdapter mSuggestionsAdapter;

    private DataAdapter mDataAdapter;

    @Override
    protected void onPause() {
        // AntAgent hears of the pause before the superclass runs and of the resume after it, so
        // its two calls bracket the time the activity is in the foreground.
        AntAgent.onPause(mContext);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.title_bg));
        actionBar.setIcon(R.drawable.ic_launcher_title);

        // Assigned in onCreate, which runs before onPause and onResume, so those callbacks never
        // see it unset.
        mContext = this;

        setContentView(R.layout.help_activity);

        // getList does not read its argument, so the empty keyword still yields every help entry.
        mDataAdapter = new DataAdapter(getList(""));
        setListAdapter(mDataAdapter);

    }

    /**
     * Rows are paired by index and cut to the shorter array, so 5 titles and 4 file names give 4
     * rows and the fifth title is dropped. Each entry starts with mMatch true and mExpanded false.
     */
    private ArrayList<HelpData> getList(String keyWord) {
        Resources res = getResources();
        String[] lines = res.getStringArray(R.array.help_items);
        String[] details = res.getStringArray(R.array.help_content_file_name);
        int len = Math.min(lines.length, details.length);

        ArrayList<HelpData> aList = new ArrayList<HelpData>();
        for (int i = 0; i < len; ++i) {
            aList.add(new HelpData(lines[i], details[i], true));
        }
        return aList;
    }

    public class DataAdapter extends BaseAdapter {
        /**
         * The caller's list is stored by reference, so getCount and getView read whatever that
         * list holds.
         */
        private ArrayList<HelpData> mHelpDataFiltedList;

        public DataAdapter(ArrayList<HelpData> helpDataSet) {
            super();
            mHelpDataFiltedList = helpDataSet;
        }

        @Override
        public int getCount() {
            return mHelpDataFiltedList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Declared final so that the click listener below can capture this row's data.
            final HelpData item = mHelpDataFiltedList.get(position);
            View vv = convertView;
            if (vv == null) {
                // Only a new row is inflated; a recycled convertView keeps its layout and is only
                // rebound below.
                vv = getLayoutInflater().inflate(R.layout.help_item, null);
            }

            TextView txtTitle = (TextView) vv
                    .findViewById(R.id.helpTextViewTitle);
            final WebView detail = (WebView) vv
                    .findViewById(R.id.helpWebViewDetail);

            txtTitle.setText(item.mTitle);
            // The page is reloaded on every bind, including rebinds of a recycled view, from the
            // html folder under the app's assets.
            detail.loadUrl("file:///android_asset/html/" + item.mDetail);
            // A recycled view may still show the last row's expansion state, so visibility is
            // always reset from this item's flag.
            detail.setVisibility(item.mExpanded ? View.VISIBLE : View.GONE);

            // The first row gets the top rounded background, the last the bottom one, and all
            // others a rectangle. With a single row, position 0 is also last, and the top branch
            // wins.
            if (position == 0) {
                vv.setBackgroundResource(R.drawable.setting_btn_top_rounded_normal);
            } else if ((position == mHelpDataFiltedList.size() - 1)) {
                vv.setBackgroundResource(R.drawable.setting_btn_bottom_rounded_normal);
            } else {
                vv.setBackgroundResource(R.drawable.setting_btn_retangle_normal);

            }
            // A new listener is set on each bind, replacing the old one, so a recycled view
            // toggles the item it now shows.
            vv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detail.getVisibility() == View.GONE) {
                        detail.setVisibility(View.VISIBLE);
                    } else {
                        detail.setVisibility(View.GONE);
                    }
                    // Writing the state back means a row that scrolls away and returns stays
                    // expanded or collapsed as the user left it.
                    item.mExpanded = detail.getVisibility() == View.VISIBLE;
                }
            });

            return vv;
        }
    }

    /**
     * Plain holder for one help row. mExpanded defaults to false, so every row starts collapsed.
     */
    class HelpData {

        public String mTitle;
        public String mDetail;
        public boolean mMatch;
        public boolean mExpanded;

        public HelpData(String title, String detail, boolean match) {
            super();
            mTitle = title;
            mDetail = detail;
            mMatch = match;
        }
    }

    /**
     * CursorAdapter needs an "_id" column. The second column is the one bindView reads by name.
     */
    private static final String[] COLUMNS = new String[] { "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1 };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        // A new SearchView is made each time the menu is created, but it is given the shared
        // suggestions adapter.
        SearchView searchView = new SearchView(actionBar.getThemedContext());
        searchView.setQueryHint("Search for countries");
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        if (mSuggestionsAdapter == null) {
            MatrixCursor mc = new MatrixCursor(COLUMNS);
            String[] list = getResources().getStringArray(
                    R.array.help_suggestion_key_word);
            for (int i = 0; i < list.length; i++) {
                // Row ids start at 1, so the first keyword gets "1" in the _id column.
                mc.addRow(new String[] { String.valueOf(i + 1), list[i] });
            }
            mSuggestionsAdapter = new SuggestionsAdapter(
                    getSupportActionBar().getThemedContext(), mc);
        }
        searchView.setSuggestionsAdapter(mSuggestionsAdapter);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    private class SuggestionsAdapter extends CursorAdapter {
        public SuggestionsAdapter(Context context, Cursor c) {
            // Flags of 0 turn off automatic requery and content observation, so the static cursor
            // is read once.
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(
                    android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view;
            // The text column is looked up by name on each bind, so the adapter does not depend on
            // column order.
            int textIndex = cursor
                    .getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            tv.setText(cursor.getString(textIndex));
        }
    }
}
