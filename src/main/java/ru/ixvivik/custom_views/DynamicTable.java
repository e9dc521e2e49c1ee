/*
 * Lays cells out left to right in TableRows of COLUMNS cells, starting a new row whenever the
 * number of cells added so far is a multiple of COLUMNS. The cells are also kept in m_items, so
 * setAppearance can restyle a cell by the index it had when it was added. Each cell reports that
 * same index to the one registered listener when tapped. Overriding removeAllViews keeps m_items
 * in step with the rows.
 */
package ru.ixvivik.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A table of cells, each a number drawn in a given colour over an image, in rows of COLUMNS
 * cells. A cell's index is the order in which it was added since the last removeAllViews().
 */
public class DynamicTable extends TableLayout {
    /**
     * Cells per row; for example, the ninth cell (index 8) opens the second row, and index 10 is
     * that row's third cell.
     */
    private static final int COLUMNS = 8;

    public interface OnClickItemListener {
        void onClickItem(int index);
    }

    /**
     * Holds cells in the order they were added, so a list position equals the index the cell's
     * click listener reports.
     */
    private final ArrayList<TextView> m_items = new ArrayList<>();
    private OnClickItemListener m_listener = null;

    public DynamicTable(Context context) {
        super(context);
        setStretchAllColumns(true);
        setShrinkAllColumns(true);
    }

    public DynamicTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStretchAllColumns(true);
        setShrinkAllColumns(true);
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        m_listener = listener;
    }

    public void addItem(Drawable image, String text, int text_color) {
        // The index is fixed here and captured by the click listener, so a cell keeps reporting it
        // after more cells are added.
        final int index = m_items.size();
        TableRow row;
        if (index % COLUMNS == 0) {
            row = new TableRow(getContext());
            addView(row);
        } else
            row = (TableRow) getChildAt(getChildCount() - 1);

        // Eight density-independent pixels; at density 2.0 this is 16 px, giving 8 px side
        // padding, 16 px top and bottom padding and 4 px margins.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(pad / 2, pad, pad / 2, pad);
        cell.setText(text);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the cell was added still gets
                // the tap.
                if (m_listener != null)
                    m_listener.onClickItem(index);
            }
        });
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.setMargins(pad / 4, pad / 4, pad / 4, pad / 4);
        row.addView(cell, lp);
        m_items.add(cell);
        // The cell is already in m_items, so the range check in setAppearance passes for the new
        // index.
        setAppearance(index, image, text_color);
    }

    public void setAppearance(int index, Drawable image, int text_color) {
        // An index that is not in the table is ignored.
        if (index < 0 || index >= m_items.size())
            return;
        TextView cell = m_items.get(index);
        cell.setBackgroundDrawable(image);
        cell.setTextColor(text_color);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Clearing the list as well lets indices restart at zero in step with the now-empty rows.
        m_items.clear();
    }
}
