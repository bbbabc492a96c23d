/*
 * Holds a view tree, either inflated from a layout or passed in, together with its context, and
 * calls the overridable init hook once the root view is set.
 */
package com.seldarex.venus.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class BaseWidget {

	private View rootView;
	private Context context;

	public BaseWidget(Context context, int resource) {
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(resource, null);
		init();
	}

	public BaseWidget(Context context, View rootView) {
		this.context = context;
		this.rootView = rootView;
		init();
	}

	public View findViewById(int id) {
		// Returns null instead of throwing when there is no root view.
		return getRootView() != null ? getRootView().findViewById(id) : null;
	}

	protected void init() {

	}

	protected Context getContext() {
		return context;
	}

	public View getRootView() {
		return rootView;
	}
}
