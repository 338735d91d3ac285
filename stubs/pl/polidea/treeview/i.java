/*
 * Stand-in for the tree-view list library (pl.polidea.treeview), which no registry serves. The
 * app's code is written against its shrunken names; only the members it calls are here.
 * i: what the tree knows about one node.
 */
package pl.polidea.treeview;

public class i<T> {
    final T id;
    final int level;
    boolean withChildren;
    boolean expanded = true;

    i(T id, int level) {
        this.id = id;
        this.level = level;
    }

    /** The node's id. */
    public T a() {
        return id;
    }

    /** Whether the node has children that a click can show or hide. */
    public boolean b() {
        return withChildren;
    }
}
