/* Stand-in for Realm's RealmList (see Realm.java): a plain list held by its object. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
