package com.iv.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/* AntAgent will send event via this class to AntCoreService.
 * Because onResume() might be called before bindService() success, the events should be cached. 
 * */


public class AntActivityCache {
	private final static String TAG = "AntActivityCache";
	
	final public class TimeEventEntry {
		public String eventId;
		public boolean begin;
		public long uptime;
		
		public String toString() {
			return "eventId:" + eventId + 
							" begin:" + begin +
							" uptime:" + uptime;
		}
	}

	public String mActivityName;
	public boolean mIsBound = false;
	public boolean mIsBinding = false;
	public AntCoreService mAntCoreService;
	public ServiceConnection mServiceConnection;
	private ArrayList<JSONObject> mPaddingJEvent ;
	private ArrayList<String> mPaddingStrEvent ;
	private ArrayList<TimeEventEntry> mPaddingTimeEvent ;

	public AntActivityCache(String Activity) {
		mActivityName = Activity;
		mPaddingJEvent = new ArrayList<JSONObject>();
		mPaddingStrEvent = new ArrayList<String>();
		mPaddingTimeEvent = new ArrayList<TimeEventEntry>();

		mServiceConnection = new ServiceConnection() {

	        public void onServiceConnected(ComponentName className, IBinder service) {
	            // This is called when the connection with the service has been
	            // established, giving us the service object we can use to
	            // interact with the service.  Because we have bound to a explicit
	            // service that we know is running in our own process, we can
	            // cast its IBinder to a concrete class and directly access it.
	            AntCoreService.LocalBinder binder = (AntCoreService.LocalBinder) service;
	            mAntCoreService = binder.getService();
	            mIsBound = true;
	            // Clearing this sends the next event down the bound path, which flushes the queue.
	            mIsBinding = false;
	            Log.d(TAG, mActivityName + " onServiceConnected");
	        }

	        public void onServiceDisconnected(ComponentName className) {
	            // This is called when the connection with the service has been
	            // unexpectedly disconnected -- that is, its process crashed.
	            // Because it is running in our same local process, we should never
	            // see this happen.
	        	mIsBound = false;
	        	// mAntCoreService stays set, but with both flags false new events are dropped.
	        	mIsBinding = false;
	        	Log.d(TAG, mActivityName + " onServiceDisconnected");
	        }
	    };

	} ///// Constructor AntActivityCache End

	public void bindService(Context context) {
		if (!mIsBound && !mIsBinding) {
			Intent service = new Intent(context, AntCoreService.class);
			Log.d(TAG, mActivityName + " startService() call");
			// Started as well as bound, so the service keeps running after unbind.
			context.startService(service);
			
			Log.d(TAG, mActivityName + " bindService() call");
			boolean ret = context.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
			if (ret) {
				mIsBinding = true;
			} else {
				Log.e(TAG, mActivityName + " Failed to bind service !");
				// With both flags false, later events are dropped rather than queued.
				mIsBinding = false;
			}
		} else {
			Log.w(TAG, mActivityName + " already bound, skip binding again!");
		}
	}
	
	public void unbindService(Context context) {
		if (mIsBound) {
			// Flush the queued JSON and string events while mIsBound is still true; once it is
			// cleared these calls would only log and drop them. A null event is passed on, or
			// queued, like any other.
			handleEvent((JSONObject)null);
			handleEvent((String)null);
			mIsBound = false;
			mAntCoreService.beforeUnbind(mActivityName);
			Log.d(TAG, mActivityName + " unbindService() call");
			context.unbindService(mServiceConnection);
		} else if (mIsBinding) {
			Log.e(TAG, mActivityName + " shit!!! UnbindService mIsBinding=" + mIsBinding);
		} else {
			Log.v(TAG, mActivityName + " not bound, not need to unbindService");
		}
	}
	
	public void handleEvent(String eventId) {
		if (mIsBinding) {
			mPaddingStrEvent.add(eventId);
		} else if (mIsBound) {
			if (mAntCoreService.IsReady()) {
				ListIterator<String> li = mPaddingStrEvent.listIterator();
				while (li.hasNext()) {
					Log.d(TAG, mActivityName + " flushing the padding string event!");
					String jev = li.next();
					mAntCoreService.handleEvent(jev);
				}

				mAntCoreService.handleEvent(eventId);
				mPaddingStrEvent.clear();
			} else {
				mPaddingStrEvent.add(eventId);
			}
		} else {
			Log.w(TAG, mActivityName + " onEvent service not bound!");
		}		
	}		
	
	public void handleTimeEvent(String eventId, boolean begin) {
		TimeEventEntry TimeEvent = new TimeEventEntry();
		TimeEvent.eventId = eventId;
		TimeEvent.begin = begin;
		// Stamped when called, so a queued entry keeps the time it happened rather than when it
		// was sent.
		TimeEvent.uptime = System.currentTimeMillis();
		
		if (mIsBinding) {
			mPaddingTimeEvent.add(TimeEvent);
		} else if (mIsBound) {
			if (mAntCoreService.IsReady()) {
				ListIterator<TimeEventEntry> li = mPaddingTimeEvent.listIterator();
				while (li.hasNext()) {
					Log.d(TAG, mActivityName + " flushing the padding time event!");
					TimeEventEntry tev = li.next();
					mAntCoreService.handleTimeEvent(tev);
				}

				mAntCoreService.handleTimeEvent(TimeEvent);
				mPaddingTimeEvent.clear();
			} else {
				mPaddingTimeEvent.add(TimeEvent);
			}
		} else {
			Log.w(TAG, mActivityName + " onEvent service not bound!");
		}		
	}
	
	public boolean forceWrite(JSONObject jerror) {
		// Needs an earlier connection; mAntCoreService is null until onServiceConnected runs.
		return mAntCoreService.forceWrite(jerror);
	}
	
	public void handleEvent(JSONObject jevent) {
		if (jevent != null) {
			Date now = new Date(System.currentTimeMillis());
			try {
				jevent.put(AntAgent.EVENT_ATTRI_NOW, now.toGMTString());
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	
		// While binding, or bound with the service not yet ready, events wait in the queue; with
		// no binding at all they are dropped.
		if (mIsBinding) {
			mPaddingJEvent.add(jevent);
		} else if (mIsBound) {
			if (mAntCoreService.IsReady()) {
				// Queued events go before the new one, and the list is cleared only after all are
				// sent, so order is kept. Queues are only flushed on the next event, not on
				// connect.
				ListIterator<JSONObject> li = mPaddingJEvent.listIterator();
				while (li.hasNext()) {
					Log.d(TAG, mActivityName + " flushing the padding json event!");
					JSONObject jev = li.next();
					mAntCoreService.handleEvent(jev);
				}

				mAntCoreService.handleEvent(jevent);				
				mPaddingJEvent.clear();
			} else {
				mPaddingJEvent.add(jevent);
			}
		} else {
			Log.w(TAG, mActivityName + " onEvent service not bound!");
		}		
	}
	
}
