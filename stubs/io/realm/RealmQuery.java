/* Stand-in for Realm's RealmQuery (see Realm.java): field conditions read the realmGet$ accessors. */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RealmQuery<E extends RealmObject> {
    private final Class<E> type;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Class<E> type) {
        this.type = type;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(new String[] {field, value});
        return this;
    }

    List<E> matches() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.objects(type)) {
            boolean match = true;
            for (String[] condition : conditions) {
                // Unlike Realm, equalTo(field, null) matches nothing here, and a non-string field
                // matches its text form where Realm throws.
                match &= Objects.equals(String.valueOf(field(object, condition[0])), condition[1]);
            }
            if (match) found.add(object);
        }
        return found;
    }

    private static Object field(Object object, String name) {
        try {
            return object.getClass().getMethod("realmGet$" + name).invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass(), e);
        }
    }

    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public long count() {
        return matches().size();
    }
}
