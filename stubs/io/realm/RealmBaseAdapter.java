/* Stand-in for Realm's RealmBaseAdapter (see Realm.java): a list adapter over live results. */
package io.realm;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T> extends BaseAdapter {
    protected final LayoutInflater inflater;
    protected final Context context;
    protected OrderedRealmCollection<T> adapterData;

    public RealmBaseAdapter(Context context, OrderedRealmCollection<T> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.adapterData = data;
        // Unlike Realm, which listens on this data alone, this adapter hears every commit, even
        // with null data.
        Realm.addChangeListener(this::notifyDataSetChanged);
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
