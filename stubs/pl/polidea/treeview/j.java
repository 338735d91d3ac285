/*
 * Stand-in for the tree-view list library (pl.polidea.treeview): the tree state that adapters
 * show.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface j<T> {
    /** The node with this id. */
    i<T> a(T id);

    /** Expands every node below the given one; null stands for the whole tree. */
    void e(T id);

    /** Collapses the children of the given node; null stands for the whole tree. */
    void f(T id);

    void clear();

    void add(T id, int level);

    void toggle(T id);

    List<i<T>> visibleNodes();

    void registerDataSetObserver(DataSetObserver observer);
}
