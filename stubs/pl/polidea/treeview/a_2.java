/*
 * Stand-in for the tree-view list library (pl.polidea.treeview): the adapter that shows the
 * visible nodes of a tree, each indented by its level.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

public abstract class a_2<T> extends BaseAdapter {
    private final Activity activity;
    private final j<T> manager;
    private int indentWidth;

    public a_2(Activity activity, j<T> manager, int numberOfLevels) {
        this.activity = activity;
        this.manager = manager;
        manager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** Makes the view for a node. */
    public abstract View a(i<T> node);

    /** Fills a recycled view for a node. */
    public abstract View b(View view, i<T> node);

    /** A click on a node shows or hides its children. */
    public void a(View view, Object id) {
        @SuppressWarnings("unchecked")
        T nodeId = (T) id;
        if (manager.a(nodeId).b()) {
            manager.toggle(nodeId);
        }
    }

    public Activity a() {
        return activity;
    }

    public j<T> b() {
        return manager;
    }

    /** The id of the node shown at this position. */
    public T a(int position) {
        return manager.visibleNodes().get(position).a();
    }

    public void c(int indentWidth) {
        this.indentWidth = indentWidth;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return manager.visibleNodes().size();
    }

    @Override
    public Object getItem(int position) {
        return a(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        i<T> node = manager.visibleNodes().get(position);
        FrameLayout wrapper = convertView instanceof FrameLayout ? (FrameLayout) convertView : null;
        View child = wrapper == null ? a(node) : b(wrapper.getChildAt(0), node);
        if (wrapper == null) {
            wrapper = new FrameLayout(activity);
            wrapper.addView(child);
        }
        wrapper.setPadding(indentWidth * node.level, 0, 0, 0);
        return wrapper;
    }
}
