/*
 * Supplies the row views for the tree, showing for each node the text stored by setLabel under its
 * Long id. It also mirrors checkbox changes into a selection set owned by the caller. Labels live
 * in a map that can be filled before or while the tree is shown; a node without a label shows an
 * empty string.
 */
package com.talnoria.oilbath;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.devicefire.R;

import java.util.HashMap;
import java.util.Set;

import pl.polidea.treeview.a_2;
import pl.polidea.treeview.i;
import pl.polidea.treeview.j;

/**
 * Tree data to display.
 */
class TreeNodeAdapter extends a_2<Long> {
    private HashMap<Long, String> labels;

    /**
     * Shared with whoever constructed the adapter; updateSelection adds and removes ids in place.
     */
    private final Set<Long> selected;

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each checkbox is expected to carry its node's Long id as its tag.
            final Long id = (Long) buttonView.getTag();
            updateSelection(isChecked, id);
        }
    };

    public TreeNodeAdapter(final Activity context, final Set<Long> selected,
                           final j<Long> treeStateProvider, int layoutId) {
        super(context, treeStateProvider, layoutId);
        this.selected = selected;
        this.labels = new HashMap<>();
    }

    private String getLabel(long id) {
        // A missing id gives "" rather than null, so setText never receives null.
        return labels.get(id) == null ? "" : labels.get(id);
    }

    private void updateSelection(boolean isChecked, Long id) {
        if (isChecked) {
            selected.add(id);
        } else {
            selected.remove(id);
        }
    }

    @Override
    public View a(i<Long> node) {
        // Inflates a new row on every call and fills it through bindLayout, the same path b takes
        // with its convertView.
        final LinearLayout viewLayout = (LinearLayout) a().getLayoutInflater().inflate(R.layout.tree_list_item, null);
        return bindLayout(viewLayout, node);
    }

    public LinearLayout bindLayout(View view, final i<Long> node) {
        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView description = (TextView) viewLayout.findViewById(R.id.tree_list_item_description);
        final TextView levelText = (TextView) viewLayout.findViewById(R.id.tree_list_item_level);
        description.setText(getLabel(node.a()));
        // The level text is always blanked, so only the description shows.
        levelText.setText("");
        return viewLayout;
    }

    /**
     * A later call with the same id replaces the earlier label.
     */
    public void setLabel(long column, String label) {
        this.labels.put(column, label);
    }

    @Override
    public void a(final View view, final Object treeId) {
        if (b().a((Long) treeId).b()) {
            super.a(view, treeId);
        } else {
            ViewGroup group = (ViewGroup) view;
        }
    }

    @Override
    public View b(View convertView, i node) {
        return bindLayout(convertView, node);
    }

    @Override
    public long getItemId(int position) {
        return a(position);
    }
}
