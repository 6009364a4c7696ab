/*
 * Runs queued intents one at a time on a private HandlerThread, always taking the next one from
 * the high, then medium, then low priority queue. onStartCommand hands each intent to onStart,
 * which wraps it in a Message with the start id in arg1 and the priority in arg2. The first
 * message is dispatched at once; later ones are queued, and the next is pulled straight away when
 * none is in flight. Subclasses implement onHandleIntent, which runs on the worker thread, and
 * addMessageInQueue dispatches the next message or stops the service once every queue is empty.
 */
package com.ralvavan.dp.reader.services.search;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Iterator;

public abstract class AFPriorityService extends Service {

	// FIFO standard
	protected ArrayDeque<Message> _highMessages;
	protected ArrayDeque<Message> _mediumMessages;
	protected ArrayDeque<Message> _lowMessages;

	/**
	 * Messages sent to the handler that no addMessageInQueue call has yet accounted for; onStart
	 * pulls from the queues itself only while it is 0, and it never drops below 0.
	 */
	private int _countSendMessage = 0;
	
	/**
	 * Set when a request with a smaller priority value arrives while a message with a larger value
	 * is in flight; the code here only ever sets it to true.
	 */
	protected boolean _highRequestReceived = false;

	private boolean _serviceLauched;

	/**
	 * The message most recently sent to the handler, or null once addMessageInQueue starts
	 * choosing the next one; onStart copies it when requeuing the in-flight request.
	 */
	private Message _lastMessage;

	private String _name;
	private volatile Looper _serviceLooper;
	private volatile ServiceHandler _serviceHandler;
	private boolean _redelivery;

	public final static String PRIORITY_REQUEST = "AndroidRalvavan.SearchRequest_Priority";

	public final static int PRIORITY_HIGH = 1;
	public final static int PRIORITY_MEDIUM = 2;
	public final static int PRIORITY_LOW = 3;
	
	/**
	 * Passed to stopSelf(int), which stops the service only if this matches the most recent start
	 * id the service received.
	 */
	private int _startId;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent) msg.obj);
		}

		public void stopHandler(int startId) {
			stopSelf(startId);
		}
	}
	
	
	public AFPriorityService(String name) {
		super();
		
		_highMessages = new ArrayDeque<Message>();
		_mediumMessages = new ArrayDeque<Message>();
		_lowMessages = new ArrayDeque<Message>();
		
		_name = name;
	}
	
	protected void addMessageInQueue() {

		// Each call accounts for one dispatched message before possibly sending another, so the
		// count returns to 0 when nothing is left.
		if (_countSendMessage > 0) {
			_countSendMessage--;
		} 
		
		Message pollMesssage = null;

		_lastMessage = null; 
		
		if (_highMessages != null && _highMessages.size() > 0) {
			pollMesssage = _highMessages.pollFirst();
		} else if (_mediumMessages != null && _mediumMessages.size() > 0) {
			pollMesssage = _mediumMessages.pollFirst();
		} else if (_lowMessages != null && _lowMessages.size() > 0) {
			pollMesssage = _lowMessages.pollFirst();
		} else {
			_serviceHandler.stopHandler(_startId);
		}

		if (pollMesssage != null) {
			// Keep the newest start id dispatched so far (a requeued or lower-priority intent can
			// carry an older one), so that stopSelf(startId) refers to the latest request.
			_startId = Math.max(_startId, pollMesssage.arg1);
			_lastMessage = pollMesssage;
			_countSendMessage++;
			_serviceHandler.sendMessage(pollMesssage);
		} else {
			stopSelf(_startId);
		}

	}
	
	/**
	 * Only the medium queue is searched, and waiting entries with an empty path are skipped. The
	 * incoming intent must carry a non-null path whenever a waiting entry has one, since equals is
	 * called on it.
	 */
	public boolean alreadyInQueue(Intent intent) {
		String avePath = intent
				.getStringExtra("AndroidRalvavan.SearchRequest_AveDocumentPath");

		Iterator<Message> allMessages = _mediumMessages.iterator();
		
		String tmpPath = "";
		while (allMessages.hasNext()) {
			Message message = allMessages.next();
			Intent curIntent = (Intent) message.obj;
			tmpPath = curIntent.getStringExtra("AndroidRalvavan.SearchRequest_AveDocumentPath");
			if (!TextUtils.isEmpty(tmpPath)) {
				if (avePath.equals(tmpPath)) {
					return true;
				}
			}
		}

		return false;

	}

	/**
	 * Routes by arg2: 1 goes to the high queue, 2 to medium, and any other value, such as 0 or 5,
	 * to low, always at the tail so each queue stays FIFO.
	 */
	public void checkAndAddPriority(Message msg) {
		ArrayDeque<Message> queue = null;
		if (msg.arg2 == PRIORITY_HIGH) {
			queue = _highMessages;
		} else if (msg.arg2 == PRIORITY_MEDIUM) {
			queue = _mediumMessages;
		} else {
			queue = _lowMessages;
		}
		queue.add(msg);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("IntentService[" + _name + "]");
		// add uncaught exception handler to avoid crash if there is an
		// exception in a thread
		HandlerThread.setDefaultUncaughtExceptionHandler(new NoCrashBoxException(this));
		thread.start();

		_serviceLooper = thread.getLooper();
		_serviceHandler = new ServiceHandler(_serviceLooper);
	}

	@Override
	public void onDestroy() {
		_serviceLooper.quit();
	}

	protected abstract void onHandleIntent(Intent intent);

	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = _serviceHandler.obtainMessage();
		msg.arg1 = startId;
		// Intents without the priority extra are treated as low priority.
		msg.arg2 = intent.getIntExtra(PRIORITY_REQUEST,PRIORITY_LOW);
		msg.obj = intent;

		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("AndroidRalvavan.SearchRequest_ResultReceiver");
		if (receiver != null) {
			if (_lastMessage != null) {
				// notify the caller that its request is waiting in the queue
				receiver.send(3, null);
			}
		}
			
		// first process
		if (!_serviceLauched) {
			_serviceLauched = true;
			_startId = msg.arg1;
			_lastMessage = msg;
			_countSendMessage++;
			_serviceHandler.sendMessage(msg);
		} else {

			checkAndAddPriority(msg);

			if (_countSendMessage == 0) {
				addMessageInQueue();
			} else {
				// Message.obtain(Message) copies what, arg1, arg2, obj and target, so the copy
				// carries the in-flight intent, start id and priority.
				Message newMessage = Message.obtain(_lastMessage);

				// When the in-flight priority value is greater than the new one, the copy goes
				// to the head of its own queue. For example, in-flight LOW (3) with a new MEDIUM
				// (2) puts the copy first in the low queue.
				if (_lastMessage.arg2 > msg.arg2) {
					_highRequestReceived = true;
					if (_lastMessage.arg2 == PRIORITY_LOW) {
						_lowMessages.addFirst(newMessage);
					} else if (_lastMessage.arg2 == PRIORITY_MEDIUM) {
						_mediumMessages.addFirst(newMessage);
					} else if (_lastMessage.arg2 == PRIORITY_HIGH) {
						_highMessages.addFirst(newMessage);
					}

				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return _redelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}
	
	public void setIntentRedelivery(boolean enabled) {
		_redelivery = enabled;
	}

}
