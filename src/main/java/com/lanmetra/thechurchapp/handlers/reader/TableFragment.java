/*
 * Shows the reader handler's tableRows in a TableAdapter grid with no featured or banner header. A
 * tap records which row was chosen, marks it read and opens the post screen with the same
 * navigation handler; read state is saved when the activity finishes.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFeaturedFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.image.GlideApp;

public class TableFragment extends TableFeaturedFragment implements View.OnClickListener {

	private TableAdapter cellAdapter = null;
	
	private ReaderHandler readerHandler = null;

	public TableFragment() {
		super();
	}
	
    @SuppressLint("ValidFragment")
    public TableFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        // Only this constructor sets readerHandler, which setRowAdapter and onClick need; the
        // navigation handler must be a ReaderHandler or the cast throws.
        this.readerHandler = (ReaderHandler)this.handler;
    }
	
	@Override
	public void onClick(View v) {
		if (isClickAllowed(v)) {
			// The clicked view's tag must hold its TableRow; indexOf gives -1 when that row is not
			// in tableRows.
			TableRow dataObject = (TableRow) v.getTag();

			FragmentActivity activity = getActivity();

			// Set index of selection
			readerHandler.selectedIndex = readerHandler.tableRows.indexOf(dataObject);
			readerHandler.setItemRead(dataObject);
			
			// Open up detail view for post
			FragmentHostActivity.launch(new ReaderFragment(handler), activity, ReaderPostActivity.class);
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.reader_table;
	}

	@Override
	public int getBackgroundColorResId() {
		return R.color.reader_feed_background;
	}

	@Override
	protected void setRowAdapter() {
		// With no rows yet, no adapter is attached.
		if (readerHandler.tableRows != null) {
			this.cellAdapter = new TableAdapter<>(getActivity(), getListView(), this, GlideApp.with(this), getRowLayoutResId(), readerHandler.tableRows);
			this.setAdapter(cellAdapter);
		}
	}

	@Override
	protected View createFeaturedHeader() {
		return null;
	}

	@Override
	protected View createBannerHeader() {
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saves only when the activity is finishing, not on every pause.
		if (this.getActivity().isFinishing() && this.readerHandler != null) {
			readerHandler.saveReadState();
		}
	}
}
