/*
 * Stand-in for the tree-view list library (pl.polidea.treeview): a list that hands clicks on its
 * rows to its tree adapter.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TreeViewList extends ListView {
    private boolean collapsible;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (collapsible) {
                    ((a_2<?>) getAdapter()).a(((android.view.ViewGroup) view).getChildAt(0), getAdapter().getItem(position));
                }
            }
        });
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }
}
