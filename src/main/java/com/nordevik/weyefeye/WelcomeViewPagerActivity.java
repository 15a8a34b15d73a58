/*
 * Shows the welcome pages as swipeable text, one TextView for each string in welcome_pages. The
 * button moves forward one page and closes the screen from the last page. Its label switches to
 * done when the last page is selected.
 */
package com.nordevik.weyefeye;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.iv.ant.AntAgent;

public class WelcomeViewPagerActivity extends SherlockActivity {

	private ViewPager mViewPager;
	private Button mBtnNext;
	private String[] mPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);
		mPages = getResources().getStringArray(R.array.welcome_pages);

		mViewPager = (ViewPager) findViewById(R.id.welcome_pager);
		mViewPager.setAdapter(new WelcomePagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only a page selection changes the label, and the first page shown does not
				// trigger one, so that page keeps the layout's label.
				mBtnNext.setText(position == mPages.length - 1 ? R.string.welcome_done : R.string.welcome_next);
			}
		});

		mBtnNext = (Button) findViewById(R.id.welcome_btn_next);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three pages, pressing on page 1 gives 2 and the pager moves; pressing on
				// page 2 gives 3, which is not below 3, so the screen finishes.
				int next = mViewPager.getCurrentItem() + 1;
				if (next < mPages.length) {
					mViewPager.setCurrentItem(next);
				} else {
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		AntAgent.onPause(this);
		super.onPause();
	}

	class WelcomePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(WelcomeViewPagerActivity.this);
			page.setText(mPages[position]);
			// The page must be added to the container here because destroyItem removes it, and
			// isViewFromObject needs the returned key to be that same view.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
