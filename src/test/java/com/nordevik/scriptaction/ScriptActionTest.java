/*
 * Drives the app's script panels (ISO bracketing, time-lapse, self-timer, bulb and focus stack)
 * against a WeyeFeyeBox run inside the test, and judges each script by the files added to the
 * box's first card and by the box's config. Most tests start a box with a camera string, connect
 * MainActivity through MainActivitySettingsTest, start a script from its button and end it with
 * done(), so the live view is back before the next script. The @After step pauses the activity and
 * waits for the box to drop its session token before the activity is destroyed and the box closed.
 */
package com.nordevik.scriptaction;

import static com.nordevik.weyefeye.MainActivitySettingsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.weyefeye.MainActivity;
import com.nordevik.weyefeye.MainActivitySettingsTest;
import com.nordevik.weyefeye.R;
import com.nordevik.widget.Stepper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class ScriptActionTest {
    /**
     * Created per test and closed in stop(), after the activity has let go of it.
     */
    private WeyeFeyeBox mBox;
    /**
     * Kept so stop() can drive pause, stop and destroy in that order.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /**
     * The box must already be running before the activity connects, so that connect() has
     * something answering at the host.
     */
    private void start(String camera) throws Exception {
        mBox = new WeyeFeyeBox(camera);
        mBox.start();
        mController = MainActivitySettingsTest.connect();
        mActivity = mController.get();
    }

    @After
    public void stop() throws Exception {
        // Pausing and then waiting until the box reports no session token ends the app's session
        // while the box still runs; only after that are the activity torn down and the box closed.
        mController.pause();
        await(() -> mBox.sessionToken() == null);
        mController.stop().destroy();
        mBox.close();
    }

    /**
     * Searches the activity's current layout, so it returns null once a panel's views are gone,
     * which several waits rely on.
     */
    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the panel's start (or stop) button. */
    private void tapStart() {
        view(R.id.action_btn_start).performClick();
    }

    /** Once the script has stopped, taps the panel's done button; waits for the panel to go and the live view. */
    private void done() throws InterruptedException {
        ImageView start = (ImageView) view(R.id.action_btn_start);
        // The start button goes back to its start icon only once the script has stopped, so the
        // done tap waits for that.
        await(() -> shadowOf(start.getDrawable()).getCreatedFromResId() == R.drawable.action_start_icon);
        view(R.id.action_btn_done).performClick();
        View focus = view(R.id.btn_b_focus_btn);
        // The panel is gone when its done button can no longer be found, and the focus button
        // being enabled again marks the live view back.
        await(() -> view(R.id.action_btn_done) == null && focus.isEnabled());
    }

    /** The values whose cell shows the mark of a shot taken. */
    private static String shot(GridView grid) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell is built from the adapter, so every position of the grid is checked; a
            // cell counts as shot when its background came from the finished-press drawable.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (shadowOf(cell.getBackground()).getCreatedFromResId() == R.drawable.action_btn_bracketing_text_press_finish) {
                values.add(grid.getItemAtPosition(i));
            }
        }
        // Gives text such as "[100, 400]", which the test compares as strings.
        return values.toString();
    }

    @Test
    public void isoBracketingShootsEachSelectedValueMarkingItsCell() throws Exception {
        start("canon");
        // Files on the box's first card before the script, so that growth can be measured.
        int files = mBox.files(0).size();
        view(R.id.btn_op_iso_brk).performClick();
        GridView grid = (GridView) view(R.id.action_gridview);
        await(() -> grid.getAdapter() != null);
        List<String> marks = new ArrayList<>();
        // Takes a snapshot of the marked values on each adapter change, building a history of the
        // marks while the script runs.
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                marks.add(shot(grid));
            }
        });
        for (int i = 0; i < grid.getCount(); i++) {
            // Selects 100, 400 and 1600 by clicking their cells.
            if (Arrays.asList("100", "400", "1600").contains(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        tapStart();
        // Three shots give six new files, two per shot as in the other scripts here; the wait also
        // needs the full mark seen and the last snapshot empty, once the marks have been cleared.
        await(() -> mBox.files(0).size() == files + 6 && marks.get(marks.size() - 1).equals("[]")
                && marks.contains("[100, 400, 1600]"));
        // With the empty snapshots dropped, what is left must grow by one value per shot, in the
        // order the values were selected.
        marks.removeIf(mark -> mark.equals("[]"));
        assertEquals("[[100], [100, 400], [100, 400, 1600]]", marks.toString());
        // The box's ISO ends on the last value shot.
        assertEquals("1600", mBox.config("iso"));
        done();
    }

    @Test
    public void timeLapseSelfTimerAndBulbRunOnTheBox() throws Exception {
        start("canon");
        int files = mBox.files(0).size();
        view(R.id.btn_op_timelapse).performClick();
        tapStart();
        // The default time-lapse finishes at "2 / 2" with four new files, two shots of two files
        // each.
        await(() -> "2 / 2".equals(text(R.id.action_progress_tv)) && mBox.files(0).size() == files + 4);
        done();

        view(R.id.btn_op_selftimer).performClick();
        tapStart();
        // Once the self-timer starts, its delay control leaves the panel and a countdown widget
        // shows on the main layer.
        assertNull(view(R.id.action_selftimer_delay));
        assertNotNull(view(R.id.mainlayer_widget_selftimer));
        long started = System.currentTimeMillis();
        await(() -> mBox.files(0).size() == files + 6 && view(R.id.mainlayer_widget_selftimer) == null);
        // The widget leaves after the shot, and at least 5000 ms of wall-clock time must have
        // passed, so the timer really waited.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        // The shot runs behind a progress dialog that shows the taking-picture text.
        TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mActivity.getString(R.string.taking_picture), progress.getText().toString());
        View focus = view(R.id.btn_b_focus_btn);
        await(() -> focus.isEnabled());

        MainActivitySettingsTest.choose(mActivity, R.id.btn_tv, "BULB");
        // Choosing BULB from the shutter list makes the shutter button read "Bulb".
        await(() -> "Bulb".equals(text(R.id.btn_shutter)));
        View capture = view(R.id.btn_cap);
        long now = SystemClock.uptimeMillis();
        float x = capture.getWidth() / 2f, y = capture.getHeight() / 2f;
        // A down and an up touch at the button's centre; with the shutter on bulb this opens the
        // bulb panel, whose start is tapped next.
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        tapStart();
        await(() -> "Exposing: 01".equals(text(R.id.action_bulb_tv)));
        // While it exposes, the counter reads the time so far and the box has not written the shot
        // yet.
        assertEquals(files + 6, mBox.files(0).size());
        // The second tap ends the exposure, and the bulb shot's two files follow.
        tapStart();
        await(() -> mBox.files(0).size() == files + 8);
        done();

        // + held on the bulb's duration steps faster past 120 s, and faster still past 600 s
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        TextView seconds = ((Stepper) view(R.id.action_bulb_duration)).getTextView();
        View more = view(R.id.action_bulb_duration).findViewById(R.id.stepper_btn_increase);
        // A long click starts the + button repeating until the up event below.
        more.performLongClick();
        shadowOf(Looper.getMainLooper()).idle(); // 5 s, no longer manual
        int[] pace = new int[2]; // steps in a second once past 121, then once past 601
        for (int i = 0; i < 2; i++) {
            // Moves the main looper on 100 ms at a time, at most 300 times (30 s), until the value
            // passes 121 on the first round and 601 on the second.
            for (int n = 0; n < 300 && Integer.parseInt(seconds.getText().toString()) <= (i == 0 ? 121 : 601); n++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // pace[i] is the rise over one more second of looper time, value after minus value
            // before; going from 122 to 132, for example, gives 10.
            pace[i] = -Integer.parseInt(seconds.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pace[i] += Integer.parseInt(seconds.getText().toString());
        }
        // Releasing + stops the repeat before the panel is closed.
        more.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(pace[0] + " then " + pace[1], pace[1] > pace[0]);
        // Leaves room for six shots on the card, which the activity then reports as its available
        // shot count.
        mBox.fillCard(6);
        done(); // the screen asks for the shots left

        // a card nearly full: the time-lapse's + warns once while the warning shows
        await(() -> mActivity.getAvalableShotNum() == 6);
        view(R.id.btn_op_timelapse).performClick();
        View shots = view(R.id.action_tl_nr).findViewById(R.id.stepper_btn_increase);
        // Toasts are counted from here, so the check covers only those the two taps add.
        int toasts = ShadowToast.shownToastCount();
        shots.performClick();
        // The second tap comes 1.5 s of looper time after the first and must not add a second
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shots.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        done();
    }

    @Test
    public void focusStackOnANikonDrivesTheFocusFarThenShootsStepByStepNearer() throws Exception {
        // A box started with the "nikon" camera string.
        start("nikon");
        int files = mBox.files(0).size();
        view(R.id.btn_op_focus_stack).performClick();
        // The focus-stack button opens a sidebar for the stack settings; confirming it and tapping
        // start runs the script.
        assertEquals(View.VISIBLE, view(R.id.main_right_sidebar_4_focus_stack).getVisibility());
        view(R.id.focus_stack_confirm_btn).performClick();
        tapStart();
        await(() -> mBox.files(0).size() == files + 6);
        // The box's manualfocusdrive setting is left at -500 after the run.
        assertEquals("-500", mBox.config("manualfocusdrive"));
        done();
    }

    @Test
    public void scriptRunningAtConnectShowsItsPanelThatStopsIt() throws Exception {
        // The script is posted before the app opens, so this test starts the box itself and uses
        // open() rather than start().
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
        // a bulb started earlier (by another phone, or before the app was closed)
        assertEquals(200, CommandUtils.postScript(WeyeFeyeBox.HOST, "bulbstart;delay 600000;bulbstop;script_end;", 1));
        int files = mBox.files(0).size();
        mController = MainActivitySettingsTest.open();
        mActivity = mController.get();
        // On opening, the app finds the running script and shows its panel with type Bulb and
        // status Running.
        await(() -> view(R.id.action_tv_type) != null && "Bulb".equals(text(R.id.action_tv_type)));
        assertEquals("Running", text(R.id.action_tv_status));
        // The panel's start button now stops the script: the panel goes, the live view returns,
        // and the cut-short bulb still leaves its two files.
        tapStart();
        View focus = view(R.id.btn_b_focus_btn);
        await(() -> view(R.id.action_tv_type) == null && focus.isEnabled());
        assertEquals(files + 2, mBox.files(0).size());
    }
}
