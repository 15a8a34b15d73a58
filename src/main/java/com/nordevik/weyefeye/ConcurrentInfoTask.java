/*
 * Finds the box by starting one thread per address, each asking for /info at the same moment. Each
 * run of start gets a number in mRun. cancel and later starts change that number, so results from
 * older runs are dropped. Under the lock, only the first success, or a failure once every probe
 * has failed, reaches the listener, which is called on that probe thread.
 */
package com.nordevik.weyefeye;

import android.util.Log;

import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.Dslr;

/** Asks every address for /info at once; the first that answers is the box. */
public class ConcurrentInfoTask {
	private static final String TAG = "ConcurrentInfoTask";

	public enum TaskState {
		TS_IDLE, TS_RUNNING, TS_SUCCESS, TS_FAIL
	}

	public interface onInfoTaskListener {
		void onInfoTaskFinish(boolean found, String ip, int port, Dslr dslr);
	}

	public volatile TaskState mTaskState = TaskState.TS_IDLE;

	private String[] mServers;
	private int mPort;
	private onInfoTaskListener mListener;
	/**
	 * Generation number of the current run. Probes compare the number they were started with
	 * against it.
	 */
	private int mRun;
	/**
	 * Count of probes still outstanding in the current run. An empty server list starts no thread,
	 * so the listener is never called.
	 */
	private int mPending;

	public ConcurrentInfoTask(String[] servers, int port) {
		mServers = servers;
		mPort = port;
	}

	public void setListener(onInfoTaskListener l) {
		mListener = l;
	}

	public synchronized void start() {
		final int run = ++mRun;
		mPending = mServers.length;
		mTaskState = TaskState.TS_RUNNING;
		for (final String server : mServers) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					probe(run, server);
				}
			}, TAG + " " + server).start();
		}
	}

	public synchronized void cancel() {
		mRun++;
		mTaskState = TaskState.TS_IDLE;
	}

	private void probe(int run, String server) {
		Dslr dslr = new Dslr();
		boolean found = CommandUtils.getInfo(server, dslr) == 200;
		synchronized (this) {
			// Results of a cancelled or older run, or results arriving after a success, are
			// ignored.
			if (run != mRun || mTaskState != TaskState.TS_RUNNING) {
				return;
			}
			mPending--;
			if (found) {
				mTaskState = TaskState.TS_SUCCESS;
			} else if (mPending == 0) {
				mTaskState = TaskState.TS_FAIL;
			} else {
				// A failure while other probes are still pending reports nothing.
				return;
			}
		}
		Log.d(TAG, found ? "box found at " + server : "no box answers");
		// Called outside the lock so a slow listener does not block the other probe threads.
		mListener.onInfoTaskFinish(found, found ? server : null, mPort, found ? dslr : null);
	}
}
