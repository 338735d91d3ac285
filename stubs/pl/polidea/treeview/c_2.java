/*
 * Stand-in for the tree-view list library (pl.polidea.treeview): tree state held in memory, as a
 * list of nodes in display order, each with its level.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

public class c_2<T> implements j<T> {
    private final List<i<T>> nodes = new ArrayList<>();
    private final List<DataSetObserver> observers = new ArrayList<>();

    @Override
    public i<T> a(T id) {
        for (i<T> node : nodes) {
            if (node.id.equals(id)) {
                return node;
            }
        }
        throw new IllegalArgumentException("No node " + id);
    }

    @Override
    public void e(T id) {
        setExpanded(id, true);
    }

    @Override
    public void f(T id) {
        setExpanded(id, false);
    }

    private void setExpanded(T id, boolean expanded) {
        int start = id == null ? 0 : nodes.indexOf(a(id));
        int level = id == null ? -1 : nodes.get(start).level;
        for (int n = id == null ? 0 : start + 1; n < nodes.size() && nodes.get(n).level > level; n++) {
            nodes.get(n).expanded = expanded;
        }
        if (id != null) {
            a(id).expanded = expanded || a(id).expanded;
        }
        changed();
    }

    @Override
    public void clear() {
        nodes.clear();
        changed();
    }

    @Override
    public void add(T id, int level) {
        if (!nodes.isEmpty() && nodes.get(nodes.size() - 1).level < level) {
            nodes.get(nodes.size() - 1).withChildren = true;
        }
        // Unlike the library, which rejects an id already in the tree, this keeps duplicates, and
        // lookups by id find the first.
        nodes.add(new i<>(id, level));
        changed();
    }

    @Override
    public void toggle(T id) {
        i<T> node = a(id);
        node.expanded = !node.expanded;
        changed();
    }

    @Override
    public List<i<T>> visibleNodes() {
        List<i<T>> visible = new ArrayList<>();
        int hiddenBelow = Integer.MAX_VALUE;
        for (i<T> node : nodes) {
            if (node.level > hiddenBelow) {
                continue;
            }
            hiddenBelow = node.expanded ? Integer.MAX_VALUE : node.level;
            visible.add(node);
        }
        return visible;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    private void changed() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }
}
