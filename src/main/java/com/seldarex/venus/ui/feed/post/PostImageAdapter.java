/*
 * Backs a list of vote-option rows, each with an editable answer, and the add and remove controls
 * keep the count between two and five. The row count lives in optionCount and the typed answers in
 * a map keyed by row position. Each row's TextWatcher writes into that map as the user types, and
 * bindOption reads it back when a row is shown. The add text on the last row grows the list, the
 * remove button shrinks it and shifts later answers up, and getSortedAnswers yields the non-empty
 * answers in row order.
 */
package com.seldarex.venus.ui.feed.post;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PostImageAdapter extends RecyclerView.Adapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Starts at two rows; the click handlers only add while below five and only remove while above
	 * two.
	 */
	private int optionCount = 2;
	/**
	 * Holds only non-empty answers, because afterTextChanged removes the key when the text is
	 * cleared, so some positions can be missing.
	 */
	private Map<Integer, String> answers = new LinkedHashMap<Integer, String>();

	public PostImageAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}



	@Override
	public int getItemCount() {
		return optionCount;
	}



	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindOption((VoteViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createVoteHolder(parent, viewType);
	}

	/**
	 * 获取排序后的投票选项
	 */
	public Collection<String> getSortedAnswers() {
		// Entries are ordered by row position, not insertion order, so keys {2:"c", 0:"a"} yield
		// ["a", "c"]; rows left empty are absent, so the result can be shorter than
		// getItemCount().
		List<Map.Entry<Integer, String>> entries = new LinkedList<Map.Entry<Integer, String>>(answers.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<Integer, String>>() {
			public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
				return (o1.getKey() - o2.getKey());
			}
		});

		List<String> list = new ArrayList<String>();
		for (Map.Entry<Integer, String> entry : entries) {
			list.add(entry.getValue());
		}
		return list;
	}


	public void setOptionCount(int optionCount) {
		this.optionCount = optionCount;
	}


	/**
	 * 创建ViewHolder
	 */
	public VoteViewHolder createVoteHolder(ViewGroup parent, int viewType) {
		return new VoteViewHolder(inflater.inflate(R.layout.vote, parent, false));
	}


	/**
	 * 绑定单个选项数据
	 */
	public void bindOption(VoteViewHolder holder, int position) {
		// The position must be set before setText, because setText fires afterTextChanged, which
		// stores the text under the holder's position; a recycled holder would otherwise write it
		// under its old row.
		holder.setPosition(position);
		holder.answerEdit.setText(answers.get(position));
		// Hints number rows from one, so position 0 shows the option string followed by 1.
		holder.answerEdit.setHint(context.getString(R.string.option) + (position + 1));
		// Only the last row shows the add text, and not when that row is the fifth.
		if (position + 1 == getItemCount()) {
			if (position + 1 != 5) {
				holder.addText.setVisibility(View.VISIBLE);
			}
		} else {
			holder.addText.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * One row: it holds the views and, as its own TextWatcher, mirrors the edit text into answers
	 * under the row's current position.
	 */
	class VoteViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
		public EditText answerEdit;
		public CheckBox checkBox;
		public ImageButton removeButton;
		public TextView addText;
		private int position;

		public VoteViewHolder(View itemView) {
			super(itemView);
			removeButton = (ImageButton) itemView.findViewById(R.id.vote_remove);
			checkBox = (CheckBox) itemView.findViewById(R.id.vote_checkbox);
			answerEdit = (EditText) itemView.findViewById(R.id.vote_answer_edt);
			addText = (TextView) itemView.findViewById(R.id.vote_answer_add_txt);

			answerEdit.addTextChangedListener(this);
			answerEdit.setOnFocusChangeListener(new VoteOptionListener(this));
			// Consumes every touch so the user cannot toggle the box; it is only checked through
			// the focus listener.
			checkBox.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;// true事件被吃掉
				}
			});
			addText.setOnClickListener(new VoteOptionListener(this));
			removeButton.setOnClickListener(new VoteOptionListener(this));
		}

		public void setPosition(int position) {
			this.position = position;
		}
		public int getOptionPosition() {
			return this.position;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				String value = s.toString();
				if (TextUtils.isEmpty(value)) {
					answers.remove(position);
				} else {
					answers.put(position, value);
				}
			} else {
				answers.remove(position);
			}
		}
	}

	/**
	 * 选项的监听器
	 */
	class VoteOptionListener implements View.OnClickListener, View.OnFocusChangeListener {
		private VoteViewHolder holder;

		public VoteOptionListener(VoteViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			// ImageButton is not a TextView subclass, so only the add text enters this branch.
			if (v instanceof TextView) {
				if (getItemCount() < 5) {
					setOptionCount(++optionCount);
					notifyItemInserted(getItemCount());
					holder.addText.setVisibility(View.INVISIBLE);
				} else {
					UiUtils.showToast(context, "最多只能添加五个选项");
				}
			}
			if (v instanceof ImageButton) {
				if (getItemCount() > 2) {
					// Clearing the text fires afterTextChanged, which already drops this row's
					// answer before the shift below.
					holder.answerEdit.setText("");
					setOptionCount(--optionCount);
					int removed = holder.getOptionPosition();
					answers.remove(removed);
					// The options below move up one place, and their answers with them; every
					// row is bound again with its new position and text.
					Map<Integer, String> moved = new LinkedHashMap<Integer, String>();
					// With rows 0 to 3 holding a, b, c, d and row 1 removed, b is dropped and c
					// and d move from keys 2 and 3 to keys 1 and 2.
					for (Map.Entry<Integer, String> entry : answers.entrySet()) {
						moved.put(entry.getKey() > removed ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
					}
					answers = moved;
					notifyDataSetChanged();
				} else {
					UiUtils.showToast(context, "至少需要添加俩个选项");
				}
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The checkbox marks whichever row currently has focus.
			if (hasFocus) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		}
	}

}
