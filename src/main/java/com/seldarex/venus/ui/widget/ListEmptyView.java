/*
 * Placeholder for an empty list, built from list_empty_view, which exposes its title text view.
 */
package com.seldarex.venus.ui.widget;

import android.content.Context;
import android.widget.TextView;

import com.seldarex.venus.R;

public class ListEmptyView extends BaseWidget {

	/**
	 * This field has no initializer, so the value init sets during the superclass constructor is
	 * not overwritten.
	 */
	private TextView titleView;

	public ListEmptyView(Context context) {
		super(context, R.layout.list_empty_view);
	}

	@Override
	protected void init() {
		super.init();

		titleView = (TextView) findViewById(R.id.list_empty_text_view);
	}

	public TextView getTitleView() {
		return titleView;
	}
}
