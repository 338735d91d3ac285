/*
 * Stand-in for the tree-view list library (pl.polidea.treeview): builds a tree node by node, in
 * display order.
 */
package pl.polidea.treeview;

public class g<T> {
    private final j<T> manager;

    public g(j<T> manager) {
        this.manager = manager;
    }

    /** Removes every node. */
    public void a() {
        manager.clear();
    }

    /** Adds the next node at the given level; a deeper level makes it a child of the last one. */
    public void a(T id, int level) {
        manager.add(id, level);
    }
}
