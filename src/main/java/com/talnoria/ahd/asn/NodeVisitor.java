/*
 * Declares callbacks that take a Connection with an ItemList, an ElementSupplier or two
 * AssociationState values; the first two callbacks return an int.
 */
package com.talnoria.ahd.asn;

import com.talnoria.ahd.association.AssociationState;
import com.talnoria.ahd.transport.Connection;

public interface NodeVisitor {
    public abstract int visitFlags  (
        Connection connection, ItemList children);

    public abstract int visitElement(
        Connection connection, ElementSupplier element);

    public abstract void visitOrdering(Connection connection,
        AssociationState left, AssociationState right);
}
