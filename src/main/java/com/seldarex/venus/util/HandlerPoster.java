/*
 * Posts runnables to a Handler through WeakTask wrappers, each owned by a TaskNode linked into a
 * lock-guarded list anchored at head. Linked nodes stay reachable from head and hold their
 * runnable strongly. When a task runs, it first unlinks its node, then runs the runnable if the
 * reference is still set. The Handler is built with the no-argument constructor, so the poster
 * must be created on a thread with a Looper, and tasks run on that thread.
 */
package com.seldarex.venus.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HandlerPoster {

	private Lock lock = new ReentrantLock();
	final TaskNode head = new TaskNode(lock, null);

	private final Handler.Callback callback = null;
	
	private final CallbackHandler handler = new CallbackHandler();
	
	private static class CallbackHandler extends Handler {
		private final WeakReference<Handler.Callback> callbackRef = null;
		CallbackHandler() {
			
		}
		@Override
		public void handleMessage(Message msg) {
			if (callbackRef != null) {
				final Handler.Callback callback = callbackRef.get();
				if (callback != null) {
					callback.handleMessage(msg);
				}
			}
		}
	}

	private WeakTask enqueue(Runnable r) {
		if (r == null) {
			throw new NullPointerException("Runnable can't be null");
		}
		TaskNode taskNode = new TaskNode(lock, r);
		// All nodes share the poster's lock, so list edits from different threads happen one at a
		// time.
		head.insertAfter(taskNode);
		return taskNode.task;
	}

	public final boolean post(Runnable r) {
		return handler.post(enqueue(r));
	}

	public final boolean postDelayed(Runnable r, long delayMillis) {
		return handler.postDelayed(enqueue(r), delayMillis);
	}
	
	static class TaskNode {
		TaskNode prev;
		TaskNode next;
		final Runnable runnable;
		final WeakTask task;
		Lock lock;

		public TaskNode(Lock lock, Runnable runnable) {
			super();
			this.runnable = runnable;
			this.lock = lock;
			this.task = new WeakTask(new WeakReference<Runnable>(runnable),
					new WeakReference<TaskNode>(this));
		}

		public WeakTask detach() { // XXX: 如果这个对象没有添加到链表上该怎么办?
			lock.lock();
			try {
				// Joining the neighbours before clearing this node's links keeps the list intact:
				// detaching B from A <-> B <-> head leaves A <-> head.
				if (next != null) {
					next.prev = prev;
				}
				if (prev != null) {
					prev.next = next;
				}
				this.next = null;
				this.prev = null;
			} finally {
				lock.unlock();
			}
			return task;
		}

		/**
		 * Links node just before this one. With head alone, A becomes head.prev; then B goes
		 * between A and head, giving A <-> B <-> head.
		 */
		public void insertAfter(TaskNode node) {
			lock.lock();
			try {
				if (prev != null) {
					prev.next = node;
				}
				node.prev = this.prev;
				this.prev = node;
				node.next = this;
			} finally {
				lock.unlock();
			}
		}
	}

	// 注意该检查代码， 当Runnable 对象被GC后， runnable将会变为null.
	static class WeakTask implements Runnable {
		private final WeakReference<Runnable> runnableRef;
		private final WeakReference<TaskNode> nodeRef;

		WeakTask(WeakReference<Runnable> runnableRef,
				WeakReference<TaskNode> nodeRef) {
			this.runnableRef = runnableRef;
			this.nodeRef = nodeRef;
		}

		@Override
		public void run() {
			final Runnable runnable = runnableRef.get();
			final TaskNode node = nodeRef.get();
			if (node != null) {
				node.detach();
			}
			if (runnable != null) {
				runnable.run();
			}
		}
	}

}
