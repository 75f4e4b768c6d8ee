/*
 * Lays reader items out as a grid inside a list: each list row is a CellGroup of one to three cell
 * frames, and each frame shows one item with the CellType chosen by the item's index. Groups
 * repeat in order and specs repeat every six items, so row positions, item indices and view types
 * all come from modulo arithmetic over the two lazily built arrays. getCount turns items into
 * rows, getView fills a row's frames and bindCell adds the date text. Tablets use groups of 3, 2
 * and 1 cells; phones one single-cell group.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.BaseCellAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ResourceDimens;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.image.transform.RoundedCornersTransformation;
import com.lanmetra.util.image.GlideRequests;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TableAdapter<T> extends BaseCellAdapter<T> {

	/**
	 * Half the reader margin in pixels; used as list top and bottom padding, row side padding and
	 * every cell frame's margin, so neighbouring cells sit two paddings apart. Stays 0 when no
	 * list view is given.
	 */
	protected int cellPadding = 0;

	protected int[] cellFrameIds = null;

	protected CellType[] cellSpecs = null;
	protected CellGroup[] cellGroups = null;

	/**
	 * Cached counts where 0 means not yet computed; both are derived from the group and spec
	 * arrays, which do not change once built.
	 */
	private int cellsPerGroup = 0;
	private int cellRowCount = 0;

	/**
	 * Midnight tomorrow and midnight yesterday; set on the first dated row and then kept for the
	 * adapter's life.
	 */
	private Date upperDateBound = null;
	private Date lowerDateBound = null;

	public TableAdapter(Context context, AbsListView absListView, View.OnClickListener listener,
						GlideRequests imageRequests, int rowLayoutResId, List<T> seedList) {
		super(context, absListView, listener, imageRequests, rowLayoutResId, seedList);
		
		if (absListView != null) {
			cellPadding = getCellPadding();

			absListView.setPadding(0, cellPadding, 0, cellPadding);
		}
	}

	@Override
	protected int getEnterAnimation() {
		return R.anim.reader_item_enter;
	}

	@Override
	protected boolean isDividerVisible() {
		return false;
	}

	@Override
	protected boolean hasStableCellIds() {
		return true;
	}

	@Override
	protected boolean isCellSizeFixed() {
		return true;
	}

	/*
	 * CELL COUNTS
	 */
	private int sumCellCounts(int from, int to) {
		// Adds cellCount over groups from index from up to but not including to; (0, length) gives
		// the cells in one full pass of the groups.
		CellGroup[] groups = getCellGroups();

		int total = 0;

		for (int i = from; i < to; i++) {
			total += groups[i].cellCount;
		}

		return total;
	}

	private int cellIndexForPosition(int position) {
		CellGroup[] groups = getCellGroups();
		// Full passes of the groups before this row, times cells per pass, plus the cells in
		// earlier groups of the current pass. Tablet, row 4: 4 / 3 = 1 pass of 6 cells, plus group
		// 0's 3 cells, gives index 9, so the two-cell group shows items 9 and 10.
		return ((position / groups.length * getCellsPerGroup()) + sumCellCounts(0, position % groups.length));
	}

	private CellGroup groupForPosition(int position) {
		CellGroup[] groups = getCellGroups();
		return groups[position % groups.length];
	}

	private CellType cellSpecForPosition(int position) {
		CellType[] cellSpecs = getCellSpecs();

		return cellSpecs[position % cellSpecs.length];
	}

	private int getCellRowCount() {
		if (cellRowCount <= 0) {
			// Rows of groups needed to cover the spec list once: tablet ceil(6 / 6) = 1, phone
			// ceil(6 / 1) = 6.
			cellRowCount = (int) Math.ceil((float) (getCellSpecs().length) / getCellsPerGroup());
		}

		return cellRowCount;
	}

	private int getCellsPerGroup() {
		if (cellsPerGroup <= 0) {
			cellsPerGroup = sumCellCounts(0, getCellGroups().length);
		}

		return cellsPerGroup;
	}

	private int getViewTypeTotal() {
		// Rows per repeat of the spec list: tablet 3 × 1 = 3, phone 1 × 6 = 6. Every row of one
		// type shows the same specs in the same frames.
		return getCellGroups().length * getCellRowCount();
	}

	private int getCellsPerRepeat() {
		return getCellsPerGroup() * getCellRowCount();
	}

	@Override
	public int getCount() {
		// Counts rows, not items; a partly filled last row still counts as one.
		if (super.getCount() <= 0) {
			return 0;
		}

		int viewCount = 0;

		// how many full repeats?
		viewCount = (super.getCount() / getCellsPerRepeat()) * getViewTypeTotal();

		// cells left over after the full repeats
		int remainingCells = super.getCount() % getCellsPerRepeat();

		// Adds one row per group until the leftover items are used up. Tablet with 14 items: 2
		// full repeats give 6 rows, 2 items are left, the 3-cell group takes them and the count is
		// 7.
		for (int i = 0; i < getViewTypeTotal(); i++) {
			if (remainingCells <= 0) {
				break;
			}

			CellGroup group = groupForPosition(i);
			remainingCells -= group.cellCount;

			viewCount++;
		}

		return viewCount;
	}

	/*
	 * ADAPTING
	 */
	@Override
	public int getViewTypeCount() {
		return getViewTypeTotal();
	}

	@Override
	public int getItemViewType(int position) {
		// Matches getViewTypeTotal, so a recycled row always has the frame layout and cell layouts
		// this position needs.
		return (position % getViewTypeTotal());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		int cellIndex = cellIndexForPosition(position);

		CellGroup group = groupForPosition(position);

		view = convertView;

		if (view == null) {
			// New rows get a fixed height of the group height plus top and bottom padding;
			// recycled rows keep what they were given.
			view = ViewUtil.inflate(group.layoutId, null, getContext());

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, group.heightPx + (cellPadding * 2));
			view.setLayoutParams(params);

			view.setPadding(cellPadding, 0, cellPadding, 0);
		}

		ViewGroup groupContainer = (ViewGroup) view;

		// A row whose first cell is past the data is hidden entirely.
		ViewUtil.setVisible(groupContainer, cellIndex < super.getCount());

		for (int i = 0; i < group.cellCount; i++) {
			ViewGroup cellFrame = (ViewGroup) groupContainer.findViewById(getCellFrameId(i));

			if (cellFrame != null) {
				ViewGroup.MarginLayoutParams cellParams = (ViewGroup.MarginLayoutParams) cellFrame.getLayoutParams();
				cellParams.setMargins(cellPadding, cellPadding, cellPadding, cellPadding);
				cellFrame.setLayoutParams(cellParams);

				// The cell layout is inflated once per frame and then reused; this works because a
				// recycled row of the same view type needs the same spec in this frame.
				if (cellFrame.findViewById(R.id.cell_container) == null) {
					CellType cellSpec = cellSpecForPosition(cellIndex);

					View cellView = ViewUtil.inflate(cellSpec.layoutId, null, getContext());

					cellFrame.addView(cellView);
				}

				// Bind data to cell view
				if (cellIndex < super.getCount()) {
					bindCell(cellIndex, cellFrame, getItem(cellIndex));
					cellFrame.setOnClickListener(clickListener);
					cellFrame.setEnabled(true);
				}
				else {
					// Frames past the last item in a partial row are bound with null, which makes
					// them invisible but still space-taking, and are made unclickable.
					bindCell(cellIndex, cellFrame, null);

					cellFrame.setOnClickListener(null);
					cellFrame.setEnabled(false);
				}
			}

			// Advanced even when a frame is missing, so frame i always shows the row's first index
			// plus i.
			cellIndex++;
		}

		return view;
	}

	@Override
	protected void bindCell(int position, View cellFrame, T dataObject) {
		ViewUtil.setVisible(cellFrame, (dataObject != null), View.INVISIBLE, false);

		TableRow row = (TableRow) dataObject;
		if (row == null) return;

		super.bindCell(position, cellFrame, dataObject);

		String dateText = null;

		if (row.getDate() != null) {
			if (upperDateBound == null || this.lowerDateBound == null) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);

				c.add(Calendar.DAY_OF_YEAR, 1);
				upperDateBound = c.getTime();
				c.add(Calendar.DAY_OF_YEAR, -2);
				// Lower bound is midnight yesterday
				lowerDateBound = c.getTime();
			}

			// Dates from midnight yesterday up to midnight tomorrow, that is yesterday and today,
			// get a relative string in day steps; other dates show the full date with year.
			if ((row.getDate().compareTo(lowerDateBound) >= 0) && (row.getDate().compareTo(upperDateBound) < 0)) {
				dateText = DateUtils.getRelativeTimeSpanString(row.getDate().getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
			}
			else {
				dateText = DateUtils.formatDateTime(getContext(), row.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			}
		}

		ViewUtil.setText(cellFrame, R.id.row_date, dateText, true);
	}

	@Override
	protected void bindCellImage(int position, View cellFrame, ImageView imageView, ImageSet.ImageSpec imageSpec, boolean hasUrl) {
		 super.bindCellImage(position, cellFrame, imageView, imageSpec, hasUrl);

		 ViewUtil.setVisible(cellFrame.findViewById(R.id.thumbnail_container), hasUrl);
		 ViewUtil.setVisible(cellFrame.findViewById(R.id.cell_tint), hasUrl);

		 CellType type = cellSpecForPosition(position);

		 int color = 0;
		 if (imageSpec != null) {
			 color = ColorUtils.parseColor(imageSpec.color);
		 }

		 View maskView = (type != null) ? cellFrame.findViewById(type.containerId) : null;
		 // The background of the spec's container is tinted with the image's color at the spec's
		 // alpha, or gray when there is no URL or the parsed color is 0; nothing is tinted if that
		 // container is missing or not visible.
		 Drawable maskDrawable = ((maskView != null) && (maskView.getVisibility() == View.VISIBLE)) ? maskView.getBackground() : null;

		 if (maskDrawable != null) {
			 maskDrawable.setColorFilter(ColorUtils.withAlpha((color == 0 || !hasUrl) ? Color.GRAY : color, type.alpha), PorterDuff.Mode.SRC_IN);
		 }
	}

	@Override
	protected void loadCellImage(int position, ImageView imageView, String imageUrl) {
		// The image is clipped with rounded corners taken from this item's cell spec.
		CellType type = cellSpecForPosition(position);

		imageRequests.load(imageUrl).centerCrop()
			.transform(new RoundedCornersTransformation(imageView.getContext(), type.cornerRadius, type.cornerDp))
			.transition(DrawableTransitionOptions.withCrossFade(400))
			.into(imageView);
	}

	/**
	 * Half of screen width × margin ratio: on a 1080-pixel-wide screen with a ratio of 0.04 this
	 * is 21 pixels after truncation.
	 */
	protected int getCellPadding() {
		// Margin ratio
		return (int) (ResourceDimens.getFloat(R.dimen.reader_margin_ratio) * DeviceUtil.getDisplayMetrics().widthPixels / 2f);
	}

	protected int getCellFrameId(int index) {
		// Only three frame ids exist, so index must be below 3, which holds for the largest group
		// of 3 cells.
		if (cellFrameIds == null) {
			cellFrameIds = new int[] { R.id.cell_frame_1, R.id.cell_frame_2, R.id.cell_frame_3 };
		}

		return cellFrameIds[index];
	}

	@Override
	protected int getLoaderWidth() {
		return getDimensionPx(R.dimen.reader_logo_loader_size);
	}

	@Override
	protected int getLoaderHeight() {
		return getDimensionPx(R.dimen.reader_logo_loader_size);
	}

	/*
	 * CELL SPECS
	 */
	protected CellType[] getCellSpecs() {
		// Six specs, picked per device type on first call; an item's spec is its index modulo 6,
		// so this order repeats down the list. Entries with a third argument name the view tinted
		// in bindCellImage.
		if (cellSpecs == null) {
			if (DeviceUtil.isTablet()) {
				cellSpecs = new CellType[]{
						new CellType(R.layout.reader_cell_5, 3),
						new CellType(R.layout.reader_cell_6, 3),
						new CellType(R.layout.reader_cell_1, 0, R.id.average_color_semi_transparent_view, 0.7f),
						new CellType(R.layout.reader_cell_2, 10),
						new CellType(R.layout.reader_cell_7, 3),
						new CellType(R.layout.reader_cell_3, 10, R.id.cell_container),
				};
			}
			else {
				cellSpecs = new CellType[]{
						new CellType(R.layout.reader_cell_2, 10),
						new CellType(R.layout.reader_cell_4, 5),
						new CellType(R.layout.reader_cell_1, 0, R.id.average_color_semi_transparent_view, 0.7f),
						new CellType(R.layout.reader_cell_2, 10),
						new CellType(R.layout.reader_cell_4, 5),
						new CellType(R.layout.reader_cell_3, 10, R.id.cell_container),
				};
			}
		}

		return cellSpecs;
	}

	protected CellGroup[] getCellGroups() {
		if (cellGroups == null) {
			if (DeviceUtil.isTablet()) {
				cellGroups = new CellGroup[]{
					new CellGroup(R.layout.reader_cell_group_3, 3, R.dimen.reader_cell_group_3_height),
					new CellGroup(R.layout.reader_cell_group_2, 2, R.dimen.reader_cell_group_2_height),
					new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_cell_group_1_height)
				};
			}
			else {
				cellGroups = new CellGroup[]{
					new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_cell_group_1_height)
				};
			}
		}

		return cellGroups;
	}

	protected static class CellType {
		public int layoutId = R.layout.reader_cell_1;
		public float alpha = 1f;

		public int containerId = R.id.thumbnail_container;

		/**
		 * Read from app resources at construction, so TheChurchApp must already have an instance.
		 */
		public float cornerRadius = TheChurchApp.getInstance().getResources().getDimension(R.dimen.reader_cell_corner_radius);
		public int cornerDp = 10;

		public CellType(int layoutId, int cornerDp) {
			this.layoutId = layoutId;
			this.cornerDp = cornerDp;
		}

		public CellType(int layoutId, int cornerDp, int containerId) {
			this.layoutId = layoutId;
			this.cornerDp = cornerDp;
			this.containerId = containerId;
		}

		public CellType(int layoutId, int cornerDp, int containerId, float alpha) {
			this.layoutId = layoutId;
			this.cornerDp = cornerDp;
			this.containerId = containerId;

			this.alpha = alpha;
		}
	}

	protected static class CellGroup {
		public int layoutId = R.layout.reader_cell_group_1;
		public int cellCount = 1;

		public int heightPx = 0;

		public CellGroup(int layoutId, int cellCount, int heightDimenId) {
			this.layoutId = layoutId;
			this.cellCount = cellCount;

			this.heightPx = (int) TheChurchApp.getInstance().getResources().getDimension(heightDimenId);
		}
	}

	@Override
	protected float getAspectRatio() {
		return 1f;
	}
}
