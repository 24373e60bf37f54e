/*
 * Turns a list of SectionItem objects into a vertical list of rows, each showing a section title
 * above its own horizontal RecyclerView of cards fed by a CardRecyclerAdapter. The section's view
 * type picks the row holder: ListViewHolder adds a "more" link that opens EonkyoActivity, and
 * ListAddViewHolder adds a delete button that clears the section's preference flags and removes
 * the row. The delete path uses editor and recyclerView, which only the five-argument constructor
 * sets.
 */
package com.garteto.obmelio.recommend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteto.obmelio.recommend.eonkyo.EonkyoActivity;
import com.garteto.obmelio.recommend.module.CustomRecyclerView;

import java.util.ArrayList;

public class SectionRecyclerAdapter extends RecyclerView.Adapter<SectionRecyclerAdapter.ViewHolder> {

	/**
	 * Context of this adapter; the static ListViewHolder starts activities with the context of the
	 * clicked view instead.
	 */
	private Context context;
	private ArrayList<SectionItem> itemList;
	private LayoutInflater mInflater;
	private int imageWidth;
	private int imageHeight;
	/**
	 * The outer list holding these rows; its layout params are reset after a section is deleted.
	 */
	private RecyclerView recyclerView;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	public SectionRecyclerAdapter(Context context, ArrayList<SectionItem> itemList, int imageWidth, int imageHeight) {
		this.mInflater = LayoutInflater.from(context);
		this.itemList = itemList;
		this.context = context;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public SectionRecyclerAdapter(Context context, ArrayList<SectionItem> itemList, int imageWidth, int imageHeight, RecyclerView recyclerView) {
		this.mInflater = LayoutInflater.from(context);
		this.itemList = itemList;
		this.context = context;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.recyclerView = recyclerView;
		// Preferences are opened once here, and every delete click shares the same editor.
		sharedPreferences = context.getSharedPreferences(context.getString(R.string.filename), Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	@Override
	public int getItemCount() {
		if (itemList != null) return this.itemList.size();
		else return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns the resource ID stored in the section, which onCreateViewHolder matches.
		return (itemList.get(position).getViewType());
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		String sectionTitle = itemList.get(position).getSectionTitle();
		viewHolder.itemTitle.setText(sectionTitle);
		ArrayList<CardItem> cardItem = itemList.get(position).getAllItemInSection();
		// A new card adapter and layout manager are made on each bind, so a recycled row never
		// shows the cards of the section it held before.
		CardRecyclerAdapter cardRecyclerAdapter = new CardRecyclerAdapter(context, cardItem, imageWidth, imageHeight);
		RecyclerView.LayoutManager layoutManager = new PreloadHorizontalLayoutManager(context);
		viewHolder.recycler_view_list.setLayoutManager(layoutManager);
		// Nested scrolling is off so vertical drags go to the outer list; up to 3 off-screen card
		// views are kept cached.
		viewHolder.recycler_view_list.setNestedScrollingEnabled(false);
		viewHolder.recycler_view_list.setItemViewCacheSize(3);
		viewHolder.recycler_view_list.setAdapter(cardRecyclerAdapter);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder viewHolder = null;
		// View types are compared with resource IDs, not with the integers those resources hold; a
		// section with any other view type gets a null holder.
		if (viewType == R.integer.view_type_list) {
			//tag
			View view = mInflater.inflate(R.layout.section_item_recycler, parent, false);
			viewHolder = new ListViewHolder(view);
		} else if (viewType == R.integer.view_type_list_add) {
			//tag_add
			View view = mInflater.inflate(R.layout.section_item_recycler, parent, false);
			viewHolder = new ListAddViewHolder(view);
		}
		return viewHolder;
	}

	/**
	 * Horizontal, left-to-right linear layout that lays out cards beyond the visible area ahead of
	 * time.
	 */
	public static class PreloadHorizontalLayoutManager extends LinearLayoutManager {
		private final int DisplayWidth;

		public PreloadHorizontalLayoutManager(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setReverseLayout(false);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			DisplayWidth = metrics.widthPixels;
		}

		@Override
		protected int getExtraLayoutSpace(RecyclerView.State state) {
			// The extra layout space equals the screen width, so on a 1080-pixel-wide screen up to
			// 1080 pixels of cards past the visible area are laid out and bound before scrolling
			// reaches them.
			return DisplayWidth;
		}
	}

	/**
	 * Not static, because the delete click needs the adapter's itemList, editor and recyclerView.
	 */
	public class ListAddViewHolder extends ViewHolder {
		//if viewType == TAG_ADD
		public ListAddViewHolder(View view) {
			super(view);
			itemTitle = (TextView) view.findViewById(R.id.itemTitle);
			recycler_view_list = (CustomRecyclerView) view.findViewById(R.id.recycle_view_list);

			deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
			deleteButton = view.findViewById(R.id.delete_icon_listener);
			deleteIcon.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.i("Delete click");
					// The click is ignored while the row has no adapter position, for example
					// during its removal.
					if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
					String checkKey = itemList.get(getAdapterPosition()).getCheckKey();
					String checkAllKey = itemList.get(getAdapterPosition()).getCheckAllKey();

					// Both flags are set to false before the row is removed; apply writes them
					// asynchronously.
					editor.putBoolean(checkKey, false);
					editor.putBoolean(checkAllKey, false);
					editor.apply();

					// getAdapterPosition is evaluated again on each use and only changes after
					// notifyItemRemoved runs, so the removal and the notification use the same
					// position.
					itemList.remove(getAdapterPosition());
					notifyItemRemoved(getAdapterPosition());

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// Full width and content height let the outer list shrink to fit the remaining
					// rows.
					recyclerView.setLayoutParams(params);
				}
			});
		}
	}

	public static class ListViewHolder extends ViewHolder {
		//		if viewType == TAG
		public ListViewHolder(View view) {
			super(view);
			itemTitle = (TextView) view.findViewById(R.id.itemTitle);
			moreText = (TextView) view.findViewById(R.id.more);
			recycler_view_list = (CustomRecyclerView) view.findViewById(R.id.recycle_view_list);
			moreText.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.getContext().startActivity(new Intent(v.getContext(), EonkyoActivity.class));
						}
					}
			);
		}
	}

	/**
	 * Fields shared by both row holders; moreText is set only by ListViewHolder, and deleteIcon
	 * and deleteButton only by ListAddViewHolder, so the others stay null.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		protected TextView itemTitle;
		protected CustomRecyclerView recycler_view_list;
		protected ImageView deleteIcon;
		protected View deleteButton;
		protected TextView moreText;

		public ViewHolder(View v) {
			super(v);
		}
	}
}
