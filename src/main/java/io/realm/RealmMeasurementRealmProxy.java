/*
 * Maps the Observation2 model onto a Realm table named "class_RealmMeasurement" with seven
 * columns. Once an instance is managed, every getter and setter reads or writes one native row
 * held by its ProxyState. Static helpers move data in and out of the Realm: the JSON helpers build
 * a new managed row and fill it, copy and copyOrUpdate clone objects into a Realm, and
 * createDetachedCopy copies rows back out as plain objects down to a depth limit. insert and
 * insertOrUpdate write straight through native table pointers, and the copy, detach and insert
 * helpers share a cache keyed by source object so shared MeasurementItem links are written once.
 * initTable creates the schema, and validateTable checks an existing file against it and returns
 * the column indices the constructor needs.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.talnoria.ahd.material.model.MeasurementItem;
import com.talnoria.ahd.material.model.Observation2;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the model class so callers see an Observation2. Every field accessor is overridden to go
 * through the Realm row instead of Java fields, and accessors that take part in storage always
 * check that the Realm is still usable first.
 */
public class RealmMeasurementRealmProxy extends Observation2
    implements RealmObjectProxy, RealmMeasurementRealmProxyInterface {

    /**
     * Holds the column index of each of the seven fields. The indices are resolved once by name
     * against the table, so each accessor can use a plain long index instead of a name lookup on
     * every call.
     */
    static final class RealmMeasurementColumnInfo extends ColumnInfo {

        public final long typeIndex;
        public final long measurementsIndex;
        public final long timeTakenIndex;
        public final long timeReceivedIndex;
        public final long stringIndex;
        public final long patientUidIndex;
        public final long manualEntryIndex;

        RealmMeasurementColumnInfo(String path, Table table) {
            // Capacity 7 matches the seven fields registered below, so the map is not resized
            // while it is filled.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(7);
            this.typeIndex = getValidColumnIndex(path, table, "RealmMeasurement", "type");
            indicesMap.put("type", this.typeIndex);
            this.measurementsIndex = getValidColumnIndex(path, table, "RealmMeasurement", "measurements");
            indicesMap.put("measurements", this.measurementsIndex);
            this.timeTakenIndex = getValidColumnIndex(path, table, "RealmMeasurement", "timeTaken");
            indicesMap.put("timeTaken", this.timeTakenIndex);
            this.timeReceivedIndex = getValidColumnIndex(path, table, "RealmMeasurement", "timeReceived");
            indicesMap.put("timeReceived", this.timeReceivedIndex);
            this.stringIndex = getValidColumnIndex(path, table, "RealmMeasurement", "string");
            indicesMap.put("string", this.stringIndex);
            this.patientUidIndex = getValidColumnIndex(path, table, "RealmMeasurement", "patientUid");
            indicesMap.put("patientUid", this.patientUidIndex);
            this.manualEntryIndex = getValidColumnIndex(path, table, "RealmMeasurement", "manualEntry");
            indicesMap.put("manualEntry", this.manualEntryIndex);

            // Hands the name-to-index map to the ColumnInfo base, so lookups by field name resolve
            // to the same indices that are stored in the fields above.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Shared per table rather than per row. It is cast in the constructor, so whatever ColumnInfo
     * is passed in must be a RealmMeasurementColumnInfo, such as the one validateTable returns.
     */
    private final RealmMeasurementColumnInfo columnInfo;
    /**
     * Holds the Realm and the row this proxy reads from. Other proxies reach it through
     * realmGet$proxyState to check which Realm an object belongs to.
     */
    private final ProxyState proxyState;
    /**
     * Lazily built wrapper around the row's link list. realmGet$measurements creates it on the
     * first call and returns the same instance afterwards.
     */
    private RealmList<MeasurementItem> measurementsRealmList;
    /**
     * Kept in the same order as the columns that initTable adds: type, measurements, timeTaken,
     * timeReceived, string, patientUid, manualEntry.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("type");
        fieldNames.add("measurements");
        fieldNames.add("timeTaken");
        fieldNames.add("timeReceived");
        fieldNames.add("string");
        fieldNames.add("patientUid");
        fieldNames.add("manualEntry");
        // Wrapped as unmodifiable so callers of getFieldNames cannot change the shared list.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Only the column info and a fresh ProxyState are set here. Every accessor dereferences the
     * Realm and row held by proxyState, so those must be in place before any getter or setter is
     * called.
     */
    RealmMeasurementRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (RealmMeasurementColumnInfo) columnInfo;
        this.proxyState = new ProxyState(Observation2.class, this);
    }

    @SuppressWarnings("cast")
    @Override
    public int realmGet$type() {
        // Each accessor first validates the Realm, so use on an unusable instance fails here
        // before the native row is touched.
        proxyState.getRealm$realm().checkIfValid();
        // The column stores a 64-bit long, and narrowing to int keeps only the low 32 bits. For
        // example, a stored 4294967297 reads back as 1.
        return (int) proxyState.getRow$realm().getLong(columnInfo.typeIndex);
    }

    @Override
    public void realmSet$type(int value) {
        proxyState.getRealm$realm().checkIfValid();
        // Widened to long because INTEGER columns are 64-bit, so every int value round-trips
        // through the getter unchanged.
        proxyState.getRow$realm().setLong(columnInfo.typeIndex, (long) value);
    }

    @SuppressWarnings("cast")
    @Override
    public RealmList<MeasurementItem> realmGet$measurements() {
        // The Realm is checked even when the cached list is returned, so a stale cache cannot be
        // read from an unusable Realm.
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (measurementsRealmList != null) {
            return measurementsRealmList;
        } else {
            // Fetches the native link list for this row's measurements column. Only this first
            // call pays for that lookup.
            LinkView linkView = proxyState.getRow$realm().getLinkList(columnInfo.measurementsIndex);
            // Passing the Realm lets the list resolve its elements as managed MeasurementItem
            // proxies from the same instance.
            measurementsRealmList = new RealmList<MeasurementItem>(MeasurementItem.class, linkView, proxyState.getRealm$realm());
            return measurementsRealmList;
        }
    }

    @Override
    public void realmSet$measurements(RealmList<MeasurementItem> value) {
        // Replaces the whole list: existing links are always cleared first, so passing null leaves
        // an empty list rather than a null one.
        proxyState.getRealm$realm().checkIfValid();
        LinkView links = proxyState.getRow$realm().getLinkList(columnInfo.measurementsIndex);
        links.clear();
        if (value == null) {
            return;
        }
        // Iterated as RealmModel so each element can be checked for validity and cast to its proxy
        // to reach its row.
        for (RealmModel linkedObject : (RealmList<? extends RealmModel>) value) {
            // Rejects unmanaged or deleted elements. Because the links were already cleared, a
            // failure part way through leaves only the elements added before the bad one.
            if (!(RealmObject.isValid(linkedObject))) {
                throw new IllegalArgumentException
                    ("Each element of 'value' must be a valid managed object.");
            }
            // Compares Realm instances by reference, so an element managed by another instance
            // fails even if it points at the same file.
            if (((RealmObjectProxy) linkedObject)
                .realmGet$proxyState().getRealm$realm() != proxyState.getRealm$realm()) {
                throw new IllegalArgumentException
                    ("Each element of 'value' must belong to the same Realm.");
            }
            // A link stores only the target's row index in the MeasurementItem table, not the
            // object itself.
            links.add(((RealmObjectProxy) linkedObject)
                .realmGet$proxyState().getRow$realm().getIndex());
        }
    }

    @SuppressWarnings("cast")
    @Override
    public long realmGet$timeTaken() {
        proxyState.getRealm$realm().checkIfValid();
        // Read and written as a raw 64-bit INTEGER column with no conversion, so any long
        // round-trips exactly.
        return (long) proxyState.getRow$realm().getLong(columnInfo.timeTakenIndex);
    }

    @Override
    public void realmSet$timeTaken(long value) {
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.timeTakenIndex, (long) value);
    }

    @SuppressWarnings("cast")
    @Override
    public long realmGet$timeReceived() {
        proxyState.getRealm$realm().checkIfValid();
        // Same plain long storage as timeTaken, in its own column.
        return (long) proxyState.getRow$realm().getLong(columnInfo.timeReceivedIndex);
    }

    @Override
    public void realmSet$timeReceived(long value) {
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.timeReceivedIndex, (long) value);
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$string() {
        proxyState.getRealm$realm().checkIfValid();
        // May return null, because initTable creates this STRING column as nullable.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.stringIndex);
    }

    @Override
    public void realmSet$string(String value) {
        proxyState.getRealm$realm().checkIfValid();
        // Null is stored with setNull because the column allows it. The early return skips
        // setString, which is only reached with a non-null value.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.stringIndex);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.stringIndex, (String) value);
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$patientUid() {
        proxyState.getRealm$realm().checkIfValid();
        // Nullable like string, so a row created without a value can read back null.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.patientUidIndex);
    }

    @Override
    public void realmSet$patientUid(String value) {
        proxyState.getRealm$realm().checkIfValid();
        // Same null handling as realmSet$string, applied to the patientUid column.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.patientUidIndex);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.patientUidIndex, (String) value);
    }

    @SuppressWarnings("cast")
    @Override
    public boolean realmGet$manualEntry() {
        proxyState.getRealm$realm().checkIfValid();
        // Reads the non-nullable BOOLEAN column, so a value is always present.
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.manualEntryIndex);
    }

    @Override
    public void realmSet$manualEntry(boolean value) {
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.manualEntryIndex, (boolean) value);
    }

    @Override
    public ProxyState realmGet$proxyState() {
        // Returns the state without checking the Realm, so identity and ownership checks can still
        // read it after the Realm has been closed.
        return proxyState;
    }

    /**
     * The "class_" prefixed name that initTable and validateTable look up in the transaction.
     */
    public static String getTableName() {
        return "class_RealmMeasurement";
    }

    /**
     * Returns the shared unmodifiable list, in column order.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Always creates a new managed row with realm.createObject, so it must run inside a write
     * transaction. The update flag only reaches the nested MeasurementItem calls. A key that is
     * absent leaves the new row's default value, while an explicit null on a primitive field
     * throws after the row already exists, leaving a partly filled row in the transaction.
     */
    public static Observation2 createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Observation2 obj = realm.createObject(Observation2.class);
        // has and isNull together separate a missing key, which is ignored, from an explicit JSON
        // null, which primitive fields reject.
        if (json.has("type")) {
            if (json.isNull("type")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'type' to null.");
            } else {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$type((int) json.getInt("type"));
            }
        }
        // An explicit null goes through the setter, which clears the links and leaves the list
        // empty.
        if (json.has("measurements")) {
            if (json.isNull("measurements")) {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$measurements(null);
            } else {
                ((RealmMeasurementRealmProxyInterface) obj).realmGet$measurements().clear();
                // getJSONArray throws JSONException if the value is present but is not an array.
                JSONArray array = json.getJSONArray("measurements");
                // Each element becomes a MeasurementItem row and is appended in array order. For
                // example, a two-element array yields two links with the first element at position
                // 0.
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject requires every array element to be a JSON object, so a bare
                    // number in the array raises JSONException.
                    MeasurementItem item = MeasurementItemRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((RealmMeasurementRealmProxyInterface) obj).realmGet$measurements().add(item);
                }
            }
        }
        // Same rule as type: timeTaken may be omitted but not set to null.
        if (json.has("timeTaken")) {
            if (json.isNull("timeTaken")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'timeTaken' to null.");
            } else {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$timeTaken((long) json.getLong("timeTaken"));
            }
        }
        // Same non-null rule for timeReceived.
        if (json.has("timeReceived")) {
            if (json.isNull("timeReceived")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'timeReceived' to null.");
            } else {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$timeReceived((long) json.getLong("timeReceived"));
            }
        }
        // Nullable string fields accept an explicit null and store it through setNull.
        if (json.has("string")) {
            if (json.isNull("string")) {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$string(null);
            } else {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$string((String) json.getString("string"));
            }
        }
        // patientUid follows the same nullable handling as string.
        if (json.has("patientUid")) {
            if (json.isNull("patientUid")) {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$patientUid(null);
            } else {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$patientUid((String) json.getString("patientUid"));
            }
        }
        // manualEntry is a primitive boolean, so null is rejected the same way as the numeric
        // fields.
        if (json.has("manualEntry")) {
            if (json.isNull("manualEntry")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'manualEntry' to null.");
            } else {
                ((RealmMeasurementRealmProxyInterface) obj).realmSet$manualEntry((boolean) json.getBoolean("manualEntry"));
            }
        }
        // Returns the managed proxy created at the start, not a plain Observation2.
        return obj;
    }

    /**
     * Reads exactly one JSON object from the stream into a new managed row, so like the JSONObject
     * variant it needs a write transaction. Keys are handled in stream order. For a repeated
     * scalar key the last value wins, so {"type":1,"type":2} stores 2, while a repeated
     * "measurements" key appends its items to those already added.
     */
    public static Observation2 createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Observation2 obj = realm.createObject(Observation2.class);
        // Consumes the opening brace, so the reader must be positioned at an object, not inside
        // one.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("type")) {
                // peek looks at the next token without consuming it, which lets null be told apart
                // from a value before choosing a read method.
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before throwing, so the reader is left positioned
                    // after the value.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'type' to null.");
                } else {
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$type((int) reader.nextInt());
                }
            } else if (name.equals("measurements")) {
                // Null measurements clear the list through the setter, after the null token has
                // been skipped.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$measurements(null);
                } else {
                    // Items are appended without clearing first. The row was just created, so only
                    // an earlier "measurements" key in the same object can have added any.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each nested call reads one whole object from the array and returns its
                        // managed row.
                        MeasurementItem item = MeasurementItemRealmProxy.createUsingJsonStream(realm, reader);
                        ((RealmMeasurementRealmProxyInterface) obj).realmGet$measurements().add(item);
                    }
                    // Must match beginArray, otherwise the following nextName call fails on the
                    // unconsumed end-of-array token.
                    reader.endArray();
                }
            } else if (name.equals("timeTaken")) {
                // timeTaken rejects null in the same way as type.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'timeTaken' to null.");
                } else {
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$timeTaken((long) reader.nextLong());
                }
            } else if (name.equals("timeReceived")) {
                // Same non-null handling for timeReceived.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'timeReceived' to null.");
                } else {
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$timeReceived((long) reader.nextLong());
                }
            } else if (name.equals("string")) {
                // A null string is consumed, then stored as null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$string(null);
                } else {
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$string((String) reader.nextString());
                }
            } else if (name.equals("patientUid")) {
                // patientUid uses the same nullable path as string.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$patientUid(null);
                } else {
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$patientUid((String) reader.nextString());
                }
            } else if (name.equals("manualEntry")) {
                // manualEntry rejects null like the other primitives.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'manualEntry' to null.");
                } else {
                    ((RealmMeasurementRealmProxyInterface) obj).realmSet$manualEntry((boolean) reader.nextBoolean());
                }
            } else {
                // Keys that match no field are skipped along with their whole value, including
                // nested objects or arrays.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, so a caller reading an array of these objects can continue
        // with the next element.
        reader.endObject();
        // The returned object is the managed proxy created before parsing began.
        return obj;
    }

    /**
     * Chooses between reusing and copying. An object managed on another thread is rejected, an
     * object already managed by a Realm at the same path is returned unchanged, and anything else
     * comes from the cache or from a fresh copy. The update flag is only passed on to copy.
     */
    public static Observation2 copyOrUpdate(Realm realm, Observation2 object, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // Compares thread ids, because a managed row may not be read from a Realm instance that
        // belongs to another thread.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                " threads cannot be copied into this Realm instance.");
        }
        // Matching paths mean the object already lives in this file, so no new row is needed.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return object;
        }
        // The cache maps source objects to the rows already made for them during this operation,
        // so one source copied twice yields one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        return (cachedRealmObject != null) ? (Observation2) cachedRealmObject : copy(realm, object, update, cache);
    }

    /**
     * Builds a new managed row from a source object and copies every field. It is registered in
     * the cache before the links are copied, so any later lookup of the same source during this
     * operation returns this row instead of creating another one.
     */
    public static Observation2 copy(Realm realm, Observation2 newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (Observation2) cachedRealmObject;
        } else {
            Observation2 realmObject = realm.createObject(Observation2.class);
            // Caching comes before field copying, so nested copies that reach this source again
            // find the row being filled.
            cache.put(newObject, (RealmObjectProxy) realmObject);
            ((RealmMeasurementRealmProxyInterface) realmObject).realmSet$type(((RealmMeasurementRealmProxyInterface) newObject).realmGet$type());
            // A null source list is skipped, leaving the new row's list empty.
            RealmList<MeasurementItem> manometersList = ((RealmMeasurementRealmProxyInterface) newObject).realmGet$measurements();
            if (manometersList != null) {
                // Target list of the new row. Items are appended in the source order.
                RealmList<MeasurementItem> manometersRealmList = ((RealmMeasurementRealmProxyInterface) realmObject).realmGet$measurements();
                for (int i = 0; i < manometersList.size(); i++) {
                    MeasurementItem item = manometersList.get(i);
                    // Items already copied in this operation are reused, so a MeasurementItem
                    // shared by two observations ends up as a single row.
                    MeasurementItem cacheitem = (MeasurementItem) cache.get(item);
                    if (cacheitem != null) {
                        manometersRealmList.add(cacheitem);
                    } else {
                        // copyOrUpdate may return the item unchanged if it is already managed by
                        // this Realm. Otherwise it copies the item and adds it to the cache.
                        manometersRealmList.add(MeasurementItemRealmProxy.copyOrUpdate(realm, manometersList.get(i), update, cache));
                    }
                }
            }
            ((RealmMeasurementRealmProxyInterface) realmObject).realmSet$timeTaken(((RealmMeasurementRealmProxyInterface) newObject).realmGet$timeTaken());
            ((RealmMeasurementRealmProxyInterface) realmObject).realmSet$timeReceived(((RealmMeasurementRealmProxyInterface) newObject).realmGet$timeReceived());
            ((RealmMeasurementRealmProxyInterface) realmObject).realmSet$string(((RealmMeasurementRealmProxyInterface) newObject).realmGet$string());
            ((RealmMeasurementRealmProxyInterface) realmObject).realmSet$patientUid(((RealmMeasurementRealmProxyInterface) newObject).realmGet$patientUid());
            ((RealmMeasurementRealmProxyInterface) realmObject).realmSet$manualEntry(((RealmMeasurementRealmProxyInterface) newObject).realmGet$manualEntry());
            // The returned object is the managed proxy, already present in the cache under the
            // source object.
            return realmObject;
        }
    }

    /**
     * Copies a managed row into a plain Observation2. It returns null for null input or when
     * currentDepth exceeds maxDepth. The cache records the smallest depth at which each object was
     * copied. A hit at the same or a deeper level is reused as it is, while reaching an object
     * again at a shallower level refills the same instance so its links can reach further.
     */
    public static Observation2 createDetachedCopy(Observation2 realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        Observation2 unmanagedObject;
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Example: an object first copied at depth 2 is reused at depth 3. If it is reached
            // later at depth 1, the code falls through instead of returning.
            if (currentDepth >= cachedObject.minDepth) {
                return (Observation2) cachedObject.object;
            } else {
                // Reuses the same unmanaged instance so earlier references to it stay valid, and
                // lowers minDepth before its fields are overwritten.
                unmanagedObject = (Observation2) cachedObject.object;
                cachedObject.minDepth = currentDepth;
            }
        } else {
            // A new plain object is cached with the current depth as its minDepth before any links
            // are followed.
            unmanagedObject = new Observation2();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel> (currentDepth, unmanagedObject));
        }
        ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$type(((RealmMeasurementRealmProxyInterface) realmObject).realmGet$type());
        // At the depth limit the list is set to null, not to an empty list, so no MeasurementItem
        // is copied. For example, with maxDepth 0 the top object has only scalar fields.
        if (currentDepth == maxDepth) {
            ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$measurements(null);
        } else {
            RealmList<MeasurementItem> manometers = ((RealmMeasurementRealmProxyInterface) realmObject).realmGet$measurements();
            // The new list is attached before it is filled, so the object already holds it during
            // the nested copies.
            RealmList<MeasurementItem> manometersUnmanagedList = new RealmList<MeasurementItem>();
            ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$measurements(manometersUnmanagedList);
            // Since currentDepth is below maxDepth here, nextDepth never exceeds maxDepth, so
            // nested copies are never cut off by the depth check.
            int nextDepth = currentDepth + 1;
            int size = manometers.size();
            for (int i = 0; i < size; i++) {
                // Items share the same cache, so an item met twice becomes one unmanaged instance.
                MeasurementItem item = MeasurementItemRealmProxy.createDetachedCopy(manometers.get(i), nextDepth, maxDepth, cache);
                manometersUnmanagedList.add(item);
            }
        }
        ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$timeTaken(((RealmMeasurementRealmProxyInterface) realmObject).realmGet$timeTaken());
        ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$timeReceived(((RealmMeasurementRealmProxyInterface) realmObject).realmGet$timeReceived());
        ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$string(((RealmMeasurementRealmProxyInterface) realmObject).realmGet$string());
        ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$patientUid(((RealmMeasurementRealmProxyInterface) realmObject).realmGet$patientUid());
        ((RealmMeasurementRealmProxyInterface) unmanagedObject).realmSet$manualEntry(((RealmMeasurementRealmProxyInterface) realmObject).realmGet$manualEntry());
        // Scalar fields are always copied, even when the list was cut at the depth limit.
        return unmanagedObject;
    }

    /**
     * Writes one object into a new row directly through native calls, without creating a proxy for
     * it, and returns the row index. The index is cached before the links are written, so nested
     * inserts that meet this object again reuse the row.
     */
    public static long insert(Realm realm, Observation2 object, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Observation2.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmMeasurementColumnInfo columnInfo = (RealmMeasurementColumnInfo) realm.schema.getColumnInfo(Observation2.class);
        // Appends one empty row and returns its index. Columns not written below keep the new
        // row's defaults.
        long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.typeIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$type());
        RealmList<MeasurementItem> manometersList = ((RealmMeasurementRealmProxyInterface) object).realmGet$measurements();
        // With a null list the link column is never opened, so the new row has no links.
        if (manometersList != null) {
            long manometersNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.measurementsIndex, rowIndex);
            for (MeasurementItem manometersItem : manometersList) {
                // An item already in the cache reuses its row index, so shared items are inserted
                // once.
                Long cacheItemIndexManometers = cache.get(manometersItem);
                if (cacheItemIndexManometers == null) {
                    cacheItemIndexManometers = MeasurementItemRealmProxy.insert(realm, manometersItem, cache);
                }
                LinkView.nativeAdd(manometersNativeLinkViewPtr, cacheItemIndexManometers);
            }
            // The native link view is released only after all links are added. It is fetched only
            // when there is a list.
            LinkView.nativeClose(manometersNativeLinkViewPtr);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.timeTakenIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeTaken());
        Table.nativeSetLong(tableNativePtr, columnInfo.timeReceivedIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeReceived());
        String realmGet$string = ((RealmMeasurementRealmProxyInterface) object).realmGet$string();
        // A null string is simply not written, leaving the column at the new row's default.
        if (realmGet$string != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.stringIndex, rowIndex, realmGet$string);
        }
        String realmGet$patientUid = ((RealmMeasurementRealmProxyInterface) object).realmGet$patientUid();
        if (realmGet$patientUid != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.patientUidIndex, rowIndex, realmGet$patientUid);
        }
        // The boolean is written last, and the method returns right after it.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.manualEntryIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$manualEntry());
        // Callers such as a parent's link loop use this index to link to the row.
        return rowIndex;
    }

    /**
     * Bulk form of insert. The table pointer and column info are fetched once for the whole
     * iterator, and objects already in the cache are skipped. For example, [a, b, a] produces two
     * rows, because the second a is found in the cache.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Observation2.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmMeasurementColumnInfo columnInfo = (RealmMeasurementColumnInfo) realm.schema.getColumnInfo(Observation2.class);
        Observation2 object = null;
        while (objects.hasNext()) {
            object = (Observation2) objects.next();
            // A cached object was already written during this operation, possibly as a nested
            // item, so it gets no new row.
            if(!cache.containsKey(object)) {
                long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
                cache.put(object, rowIndex);
                Table.nativeSetLong(tableNativePtr, columnInfo.typeIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$type());
                RealmList<MeasurementItem> manometersList = ((RealmMeasurementRealmProxyInterface) object).realmGet$measurements();
                if (manometersList != null) {
                    // Opened per object and closed after its items, the same as in the
                    // single-object insert.
                    long manometersNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.measurementsIndex, rowIndex);
                    for (MeasurementItem manometersItem : manometersList) {
                        Long cacheItemIndexManometers = cache.get(manometersItem);
                        if (cacheItemIndexManometers == null) {
                            // Nested items go through the single-object MeasurementItem insert,
                            // which adds them to the shared cache.
                            cacheItemIndexManometers = MeasurementItemRealmProxy.insert(realm, manometersItem, cache);
                        }
                        LinkView.nativeAdd(manometersNativeLinkViewPtr, cacheItemIndexManometers);
                    }
                    // Released for each object before moving to the next one.
                    LinkView.nativeClose(manometersNativeLinkViewPtr);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.timeTakenIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeTaken());
                Table.nativeSetLong(tableNativePtr, columnInfo.timeReceivedIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeReceived());
                String realmGet$string = ((RealmMeasurementRealmProxyInterface) object).realmGet$string();
                // Null strings are left unwritten, as in the single-object insert.
                if (realmGet$string != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.stringIndex, rowIndex, realmGet$string);
                }
                String realmGet$patientUid = ((RealmMeasurementRealmProxyInterface) object).realmGet$patientUid();
                if (realmGet$patientUid != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.patientUidIndex, rowIndex, realmGet$patientUid);
                }
                // Last column written for this object.
                Table.nativeSetBoolean(tableNativePtr, columnInfo.manualEntryIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$manualEntry());
            }
        }
    }

    /**
     * Works like insert, except that the link view is always fetched and cleared, even when the
     * list is null, and null strings are written as explicit nulls rather than skipped. As written
     * it appends a new row for each call and does not look up an existing one.
     */
    public static long insertOrUpdate(Realm realm, Observation2 object, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Observation2.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmMeasurementColumnInfo columnInfo = (RealmMeasurementColumnInfo) realm.schema.getColumnInfo(Observation2.class);
        long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.typeIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$type());
        // Fetched unconditionally, so the closing call below always has a view to release.
        long manometersNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.measurementsIndex, rowIndex);
        // Clearing leaves an empty list when the source list is null.
        LinkView.nativeClear(manometersNativeLinkViewPtr);
        RealmList<MeasurementItem> manometersList = ((RealmMeasurementRealmProxyInterface) object).realmGet$measurements();
        if (manometersList != null) {
            for (MeasurementItem manometersItem : manometersList) {
                Long cacheItemIndexManometers = cache.get(manometersItem);
                if (cacheItemIndexManometers == null) {
                    // Nested items go through insertOrUpdate, matching this method.
                    cacheItemIndexManometers = MeasurementItemRealmProxy.insertOrUpdate(realm, manometersItem, cache);
                }
                LinkView.nativeAdd(manometersNativeLinkViewPtr, cacheItemIndexManometers);
            }
        }
        // Closed outside the null check because the view is always opened.
        LinkView.nativeClose(manometersNativeLinkViewPtr);
        Table.nativeSetLong(tableNativePtr, columnInfo.timeTakenIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeTaken());
        Table.nativeSetLong(tableNativePtr, columnInfo.timeReceivedIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeReceived());
        String realmGet$string = ((RealmMeasurementRealmProxyInterface) object).realmGet$string();
        if (realmGet$string != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.stringIndex, rowIndex, realmGet$string);
        } else {
            // Writes an explicit null rather than leaving the default untouched.
            Table.nativeSetNull(tableNativePtr, columnInfo.stringIndex, rowIndex);
        }
        String realmGet$patientUid = ((RealmMeasurementRealmProxyInterface) object).realmGet$patientUid();
        if (realmGet$patientUid != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.patientUidIndex, rowIndex, realmGet$patientUid);
        } else {
            // Same explicit-null handling for patientUid.
            Table.nativeSetNull(tableNativePtr, columnInfo.patientUidIndex, rowIndex);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.manualEntryIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$manualEntry());
        // Returns the index of the row just added.
        return rowIndex;
    }

    /**
     * Bulk form of insertOrUpdate, with the same skip-if-cached rule as the bulk insert, so each
     * distinct object gets one row.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Observation2.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmMeasurementColumnInfo columnInfo = (RealmMeasurementColumnInfo) realm.schema.getColumnInfo(Observation2.class);
        Observation2 object = null;
        while (objects.hasNext()) {
            object = (Observation2) objects.next();
            if(!cache.containsKey(object)) {
                long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
                cache.put(object, rowIndex);
                Table.nativeSetLong(tableNativePtr, columnInfo.typeIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$type());
                // As in the single-object form, the link view is opened and cleared whether or not
                // there is a list.
                long manometersNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.measurementsIndex, rowIndex);
                LinkView.nativeClear(manometersNativeLinkViewPtr);
                RealmList<MeasurementItem> manometersList = ((RealmMeasurementRealmProxyInterface) object).realmGet$measurements();
                if (manometersList != null) {
                    for (MeasurementItem manometersItem : manometersList) {
                        Long cacheItemIndexManometers = cache.get(manometersItem);
                        if (cacheItemIndexManometers == null) {
                            // Nested items use the MeasurementItem insertOrUpdate and share this
                            // cache.
                            cacheItemIndexManometers = MeasurementItemRealmProxy.insertOrUpdate(realm, manometersItem, cache);
                        }
                        LinkView.nativeAdd(manometersNativeLinkViewPtr, cacheItemIndexManometers);
                    }
                }
                // Released for each object, outside the null check.
                LinkView.nativeClose(manometersNativeLinkViewPtr);
                Table.nativeSetLong(tableNativePtr, columnInfo.timeTakenIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeTaken());
                Table.nativeSetLong(tableNativePtr, columnInfo.timeReceivedIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$timeReceived());
                String realmGet$string = ((RealmMeasurementRealmProxyInterface) object).realmGet$string();
                if (realmGet$string != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.stringIndex, rowIndex, realmGet$string);
                } else {
                    // Null strings become explicit nulls.
                    Table.nativeSetNull(tableNativePtr, columnInfo.stringIndex, rowIndex);
                }
                String realmGet$patientUid = ((RealmMeasurementRealmProxyInterface) object).realmGet$patientUid();
                if (realmGet$patientUid != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.patientUidIndex, rowIndex, realmGet$patientUid);
                } else {
                    // Same for patientUid.
                    Table.nativeSetNull(tableNativePtr, columnInfo.patientUidIndex, rowIndex);
                }
                // Final column for this object.
                Table.nativeSetBoolean(tableNativePtr, columnInfo.manualEntryIndex, rowIndex, ((RealmMeasurementRealmProxyInterface) object).realmGet$manualEntry());
            }
        }
    }

    /**
     * Creates the table only if it is absent and returns the existing table unchanged otherwise.
     * The schema of an existing table is checked by validateTable, not here.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RealmMeasurement")) {
            Table table = transaction.getTable("class_RealmMeasurement");
            // The false flag makes the column non-nullable, matching the primitive int field.
            table.addColumn(RealmFieldType.INTEGER, "type", false);
            // The link column needs its target table, so the MeasurementItem table is created
            // first if it does not exist yet.
            if (!transaction.hasTable("class_MeasurementItem")) {
                MeasurementItemRealmProxy.initTable(transaction);
            }
            // A LIST link to the MeasurementItem table backs the measurements list.
            table.addColumnLink(RealmFieldType.LIST, "measurements", transaction.getTable("class_MeasurementItem"));
            // timeTaken and timeReceived are non-nullable INTEGER columns, matching primitive
            // longs.
            table.addColumn(RealmFieldType.INTEGER, "timeTaken", false);
            table.addColumn(RealmFieldType.INTEGER, "timeReceived", false);
            // The true flag makes both string columns nullable, which the setters rely on when
            // they store null.
            table.addColumn(RealmFieldType.STRING, "string", true);
            table.addColumn(RealmFieldType.STRING, "patientUid", true);
            // manualEntry is a non-nullable BOOLEAN, added last so the columns keep the
            // FIELD_NAMES order.
            table.addColumn(RealmFieldType.BOOLEAN, "manualEntry", false);
            table.setPrimaryKey("");
            return table;
        }
        // Existing table path: no columns are added or checked.
        return transaction.getTable("class_RealmMeasurement");
    }

    /**
     * Checks an existing file against this model and returns the resolved column indices used to
     * build proxies. Each mismatch throws RealmMigrationNeededException carrying the file path.
     * The table must exist, have exactly seven columns, and each field must match by name, type
     * and nullability, with the link column pointing at a MeasurementItem table of the same
     * schema.
     */
    public static RealmMeasurementColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RealmMeasurement")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The 'RealmMeasurement' class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RealmMeasurement");
        // The count must match exactly, so an extra column also fails. For example, eight columns
        // gives "expected 7 but was 8".
        if (table.getColumnCount() != 7) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 7 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Builds a name-to-type map over the seven columns so the checks below are independent of
        // column order.
        for (long i = 0; i < 7; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks because the nullability checks need the column
        // indices.
        final RealmMeasurementColumnInfo columnInfo = new RealmMeasurementColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("type")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'type' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("type") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'type' in existing Realm file.");
        }
        // Primitive fields need non-nullable columns, otherwise a stored null could not be read
        // into an int.
        if (table.isColumnNullable(columnInfo.typeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'type' does support null values in the existing Realm file. Use corresponding boxed type for field 'type' or migrate using RealmObjectSchema.setNullable().");
        }

        if (!columnTypes.containsKey("measurements")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'measurements'");
        }
        // Only the column kind is checked here. The target table is compared below.
        if (columnTypes.get("measurements") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'MeasurementItem' for field 'measurements'");
        }
        if (!transaction.hasTable("class_MeasurementItem")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_MeasurementItem' for field 'measurements'");
        }
        Table measurementItemTable = transaction.getTable("class_MeasurementItem");
        // The link target must have the same schema as the MeasurementItem table, so a list
        // linking to another class is rejected.
        if (!table.getLinkTarget(columnInfo.measurementsIndex).hasSameSchema(measurementItemTable)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'measurements': '" + table.getLinkTarget(columnInfo.measurementsIndex).getName() + "' expected - was '" + measurementItemTable.getName() + "'");
        }

        if (!columnTypes.containsKey("timeTaken")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timeTaken' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("timeTaken") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'timeTaken' in existing Realm file.");
        }
        // timeTaken must be non-nullable like the other primitive columns.
        if (table.isColumnNullable(columnInfo.timeTakenIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'timeTaken' does support null values in the existing Realm file. Use corresponding boxed type for field 'timeTaken' or migrate using RealmObjectSchema.setNullable().");
        }

        if (!columnTypes.containsKey("timeReceived")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timeReceived' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("timeReceived") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'timeReceived' in existing Realm file.");
        }
        // Same nullability rule for timeReceived.
        if (table.isColumnNullable(columnInfo.timeReceivedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'timeReceived' does support null values in the existing Realm file. Use corresponding boxed type for field 'timeReceived' or migrate using RealmObjectSchema.setNullable().");
        }

        if (!columnTypes.containsKey("string")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'string' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("string") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'string' in existing Realm file.");
        }
        // The reverse rule for strings: the column must be nullable, matching the setters that
        // store null.
        if (!table.isColumnNullable(columnInfo.stringIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'string' is required. Either set @Required to field 'string' or migrate using RealmObjectSchema.setNullable().");
        }

        if (!columnTypes.containsKey("patientUid")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'patientUid' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("patientUid") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'patientUid' in existing Realm file.");
        }
        // patientUid must be nullable as well.
        if (!table.isColumnNullable(columnInfo.patientUidIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'patientUid' is required. Either set @Required to field 'patientUid' or migrate using RealmObjectSchema.setNullable().");
        }

        if (!columnTypes.containsKey("manualEntry")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'manualEntry' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("manualEntry") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'manualEntry' in existing Realm file.");
        }
        // manualEntry is a primitive boolean, so its column must not be nullable.
        if (table.isColumnNullable(columnInfo.manualEntryIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'manualEntry' does support null values in the existing Realm file. Use corresponding boxed type for field 'manualEntry' or migrate using RealmObjectSchema.setNullable().");
        }

        // Reached only when all seven fields have passed their checks.
        return columnInfo;
    }

    /**
     * Hashes the row's identity rather than its field values: the Realm path, the table name and
     * the row index. Two proxies for the same row in the same file therefore hash alike. Start
     * value 17 and multiplier 31 combine the three parts.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR of its high and low halves. For example, index
        // 4294967299 gives 1 XOR 4294967299 = 4294967298, which narrows to 2. Small indices such
        // as 5 stay 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they share the Realm path, the table name and the row index.
     * Field values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a plain Observation2 is never equal to a proxy,
        // even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;

        RealmMeasurementRealmProxy aRealmMeasurement = (RealmMeasurementRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aRealmMeasurement.proxyState.getRealm$realm().getPath();
        // Null-safe path comparison: two null paths count as equal, and a single null does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aRealmMeasurement.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The row index is compared last, after path and table have matched.
        if (proxyState.getRow$realm().getIndex() != aRealmMeasurement.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }
}
