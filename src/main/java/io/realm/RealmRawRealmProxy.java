/*
 * Maps the MdsSystem model onto rows of the class_RealmRaw table and moves its data between Java
 * objects, JSON and the database. Each instance is bound through its ProxyState to one Realm and
 * one row, and its getters and setters read and write that row by the column indices held in
 * RealmRawColumnInfo. The static methods work on the table as a whole: they create or check its
 * schema, build objects from JSON, copy or bulk-insert unmanaged objects, and make detached
 * copies. The two list fields store row indices into class_RealmString, whose records are created,
 * copied and inserted through RealmStringRealmProxy. Every copy and insert path shares a cache
 * map, so one source object becomes exactly one target row or copy.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.talnoria.ahd.material.model.MdsSystem;
import com.talnoria.ahd.material.boilerplate.StringRecord;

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

public class RealmRawRealmProxy extends MdsSystem
        implements RealmObjectProxy, RealmRawRealmProxyInterface {

    /**
     * Looks up the column index of each of the four fields once, so the accessors address row
     * cells by number instead of by name. The map passed to setIndicesMap holds the same four
     * name-to-index pairs as the final fields.
     */
    static final class RealmRawColumnInfo extends ColumnInfo {

        public final long systemIdIndex;
        public final long clearMdsIndex;
        public final long fhirBundlesIndex;
        public final long pcdDocumentsIndex;

        RealmRawColumnInfo(String path, Table table) {
            // The capacity of 4 matches the four fields put into the map below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(4);
            final String className = "RealmRaw";
            this.systemIdIndex = getValidColumnIndex(path, table, className, "systemId");
            indicesMap.put("systemId", this.systemIdIndex);
            this.clearMdsIndex = getValidColumnIndex(path, table, className, "clearMds");
            indicesMap.put("clearMds", this.clearMdsIndex);
            this.fhirBundlesIndex = getValidColumnIndex(path, table, className, "fhirBundles");
            indicesMap.put("fhirBundles", this.fhirBundlesIndex);
            this.pcdDocumentsIndex = getValidColumnIndex(path, table, className, "pcdDocuments");
            indicesMap.put("pcdDocuments", this.pcdDocumentsIndex);

            setIndicesMap(indicesMap);
        }
    }

    /**
     * Holds the column indices that every accessor uses. The constructor casts its argument to
     * this type, so passing any other ColumnInfo subtype fails there with a ClassCastException.
     */
    private final RealmRawColumnInfo columnInfo;
    /**
     * Holds the Realm and the row this proxy is bound to. Every accessor, along with toString,
     * hashCode and equals, reads both from here.
     */
    private final ProxyState proxyState;
    /**
     * Created on the first call to realmGet$fhirBundles and reused afterwards, so repeated calls
     * return the same RealmList instance.
     */
    private RealmList<StringRecord> fhirBundlesRealmList;
    /**
     * Created on the first call to realmGet$pcdDocuments and reused in the same way as
     * fhirBundlesRealmList.
     */
    private RealmList<StringRecord> pcdDocumentsRealmList;
    /**
     * Lists the fields in the order initTable adds their columns. It is wrapped as unmodifiable,
     * so callers of getFieldNames cannot change the shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("systemId");
        fieldNames.add("clearMds");
        fieldNames.add("fhirBundles");
        fieldNames.add("pcdDocuments");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The ColumnInfo must be a RealmRawColumnInfo, the type validateTable returns. The new
     * ProxyState is given only the model class and this instance; this constructor sets neither
     * its Realm nor its row.
     */
    RealmRawRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (RealmRawColumnInfo) columnInfo;
        this.proxyState = new ProxyState(MdsSystem.class, this);
    }

    @Override
    @SuppressWarnings("cast")
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public void realmSet$systemId(long value) {
        // Checks the Realm before the row is touched. Every accessor begins with this same call.
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.systemIdIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public long realmGet$systemId() {
        proxyState.getRealm$realm().checkIfValid();
        // The cast changes nothing, because getLong already returns a long.
        return (long) proxyState.getRow$realm().getLong(columnInfo.systemIdIndex);
    }

    @Override
    public void realmSet$clearMds(boolean value) {
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.clearMdsIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$clearMds() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.clearMdsIndex);
    }

    /**
     * Replaces the whole link list rather than merging into it. The list is cleared first, so
     * passing null leaves it empty. If an element fails either check, the exception comes after
     * the clear and after any earlier elements were linked, so the list is left partly filled.
     */
    @Override
    public void realmSet$fhirBundles(RealmList<StringRecord> value) {
        proxyState.getRealm$realm().checkIfValid();
        LinkView linkView = proxyState.getRow$realm().getLinkList(columnInfo.fhirBundlesIndex);
        linkView.clear();
        if (value == null) {
            return;
        }
        for (RealmModel linkedObject : (RealmList<? extends RealmModel>) value) {
            if (!RealmObject.isValid(linkedObject))
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            // The Realm instances are compared by reference. An object from a different instance
            // is therefore rejected even when that instance opens the same file.
            if (((RealmObjectProxy)linkedObject).realmGet$proxyState().getRealm$realm() != proxyState.getRealm$realm())
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            // Only the target row's index is stored. It is resolved in the table that this link
            // column points to.
            linkView.add(((RealmObjectProxy)linkedObject).realmGet$proxyState().getRow$realm().getIndex());
        }
    }

    @Override
    public RealmList<StringRecord> realmGet$fhirBundles() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (fhirBundlesRealmList != null) {
            return fhirBundlesRealmList;
        } else {
            Class<StringRecord> linkedModelClass = StringRecord.class;
            // The RealmList wraps the row's live LinkView. Later changes to the stored links show
            // through the cached list without rebuilding it.
            LinkView linkView = proxyState.getRow$realm().getLinkList(columnInfo.fhirBundlesIndex);
            fhirBundlesRealmList = new RealmList<StringRecord>(linkedModelClass, linkView, proxyState.getRealm$realm());
            return fhirBundlesRealmList;
        }
    }

    /**
     * Works the same way as realmSet$fhirBundles, with the same clear-first order and the same two
     * checks on each element.
     */
    @Override
    public void realmSet$pcdDocuments(RealmList<StringRecord> value) {
        proxyState.getRealm$realm().checkIfValid();
        LinkView linkView = proxyState.getRow$realm().getLinkList(columnInfo.pcdDocumentsIndex);
        linkView.clear();
        if (value == null) {
            return;
        }
        for (RealmModel linkedObject : (RealmList<? extends RealmModel>) value) {
            if (!RealmObject.isValid(linkedObject))
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            if (((RealmObjectProxy)linkedObject).realmGet$proxyState().getRealm$realm() != proxyState.getRealm$realm())
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            linkView.add(((RealmObjectProxy)linkedObject).realmGet$proxyState().getRow$realm().getIndex());
        }
    }

    @Override
    public RealmList<StringRecord> realmGet$pcdDocuments() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (pcdDocumentsRealmList != null) {
            return pcdDocumentsRealmList;
        } else {
            Class<StringRecord> linkedModelClass = StringRecord.class;
            // Wraps the live link list of the pcdDocuments column; the result is cached in
            // pcdDocumentsRealmList for later calls.
            LinkView linkView = proxyState.getRow$realm().getLinkList(columnInfo.pcdDocumentsIndex);
            pcdDocumentsRealmList = new RealmList<StringRecord>(linkedModelClass, linkView, proxyState.getRealm$realm());
            return pcdDocumentsRealmList;
        }
    }

    /**
     * Creates class_RealmRaw with its four columns when the table is absent. If it already exists,
     * the table is returned as it is, without checking its columns. The two link columns need
     * their target table, so class_RealmString is created through RealmStringRealmProxy.initTable
     * first if it is missing.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RealmRaw")) {
            // hasTable has just reported this table as absent, so the table returned here gets all
            // of its columns added below.
            Table table = transaction.getTable("class_RealmRaw");
            // The false argument makes the column non-nullable, which validateTable later requires
            // for both systemId and clearMds.
            table.addColumn(RealmFieldType.INTEGER, "systemId", false);
            table.addColumn(RealmFieldType.BOOLEAN, "clearMds", false);
            if (!transaction.hasTable("class_RealmString")) {
                RealmStringRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "fhirBundles", transaction.getTable("class_RealmString"));
            // By now the first check has created class_RealmString if it was needed, so
            // RealmStringRealmProxy.initTable runs at most once within this method.
            if (!transaction.hasTable("class_RealmString")) {
                RealmStringRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "pcdDocuments", transaction.getTable("class_RealmString"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_RealmRaw");
    }

    /**
     * Checks that an existing class_RealmRaw table matches this model and returns its column
     * indices. Any mismatch throws RealmMigrationNeededException with the Realm path. The checks
     * run in order: the table exists, it has exactly four columns, and then for each field its
     * presence, its type, and either non-nullability (for the scalar fields) or the link target
     * (for the list fields).
     */
    public static RealmRawColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RealmRaw")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The 'RealmRaw' class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RealmRaw");
        final long columnCount = table.getColumnCount();
        // The column count is checked before any names. An extra column fails here even when all
        // four expected columns exist; for example, five columns give "expected 4 but was 5".
        if (columnCount != 4) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 4 but was " + columnCount);
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Builds a map from column name to type for columns 0 to 3. The count check above
        // guarantees these are all the columns.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks because the nullability and link-target tests below
        // need its column indices.
        final RealmRawColumnInfo columnInfo = new RealmRawColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("systemId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'systemId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("systemId") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'systemId' in existing Realm file.");
        }
        // A nullable column is rejected because the model field is a primitive long, which cannot
        // hold null.
        if (table.isColumnNullable(columnInfo.systemIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'systemId' does support null values in the existing Realm file. Use corresponding boxed type for field 'systemId' or migrate using RealmObjectSchema.setNullable().");
        }

        if (!columnTypes.containsKey("clearMds")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'clearMds' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("clearMds") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'clearMds' in existing Realm file.");
        }
        // The same rule applies here, because clearMds is a primitive boolean.
        if (table.isColumnNullable(columnInfo.clearMdsIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'clearMds' does support null values in the existing Realm file. Use corresponding boxed type for field 'clearMds' or migrate using RealmObjectSchema.setNullable().");
        }

        if (!columnTypes.containsKey("fhirBundles")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'fhirBundles'");
        }
        if (columnTypes.get("fhirBundles") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'RealmString' for field 'fhirBundles'");
        }
        // The target table must exist before its schema can be compared with the link column's
        // target below.
        if (!transaction.hasTable("class_RealmString")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_RealmString' for field 'fhirBundles'");
        }
        Table fhirBundlesTable = transaction.getTable("class_RealmString");
        // Compares the link column's actual target with class_RealmString by schema rather than by
        // table name.
        if (!table.getLinkTarget(columnInfo.fhirBundlesIndex).hasSameSchema(fhirBundlesTable)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'fhirBundles': '" + table.getLinkTarget(columnInfo.fhirBundlesIndex).getName() + "' expected - was '" + fhirBundlesTable.getName() + "'");
        }
        if (!columnTypes.containsKey("pcdDocuments")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pcdDocuments'");
        }
        if (columnTypes.get("pcdDocuments") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'RealmString' for field 'pcdDocuments'");
        }
        // The same target table is checked again, this time on behalf of pcdDocuments.
        if (!transaction.hasTable("class_RealmString")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_RealmString' for field 'pcdDocuments'");
        }
        Table pcdDocumentsTable = transaction.getTable("class_RealmString");
        if (!table.getLinkTarget(columnInfo.pcdDocumentsIndex).hasSameSchema(pcdDocumentsTable)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'pcdDocuments': '" + table.getLinkTarget(columnInfo.pcdDocumentsIndex).getName() + "' expected - was '" + pcdDocumentsTable.getName() + "'");
        }
        return columnInfo;
    }

    /**
     * Returns the name of the backing table, the same constant that initTable and validateTable
     * use.
     */
    public static String getTableName() {
        return "class_RealmRaw";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Always creates a new object in the Realm and then copies the recognised keys from the JSON
     * into it. Keys that are absent keep the new row's defaults, and any other keys are ignored. A
     * null systemId or clearMds throws, while a null list value empties that list. The update flag
     * is only passed on to the creation of nested records. Realm's createObject needs an open
     * write transaction.
     */
    @SuppressWarnings("cast")
    public static MdsSystem createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The object exists before any key is read. If a later key throws, the object stays in the
        // Realm with the fields set so far, unless the transaction is cancelled.
        MdsSystem obj = realm.createObject(MdsSystem.class);        final RealmRawRealmProxyInterface objProxy = (RealmRawRealmProxyInterface) obj;
        if (json.has("systemId")) {
            if (json.isNull("systemId")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'systemId' to null.");
            } else {
                // getLong throws JSONException when the value cannot be read as a number.
                objProxy.realmSet$systemId((long) json.getLong("systemId"));
            }
        }
        if (json.has("clearMds")) {
            if (json.isNull("clearMds")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'clearMds' to null.");
            } else {
                objProxy.realmSet$clearMds((boolean) json.getBoolean("clearMds"));
            }
        }
        if (json.has("fhirBundles")) {
            if (json.isNull("fhirBundles")) {
                objProxy.realmSet$fhirBundles(null);
            } else {
                // Clears the current list and then appends one newly built record for each array
                // element. getJSONObject throws if an element is not a JSON object. For example,
                // an array of two objects yields two linked records.
                objProxy.realmGet$fhirBundles().clear();
                JSONArray array = json.getJSONArray("fhirBundles");
                for (int i = 0; i < array.length(); i++) {
                    StringRecord item = RealmStringRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$fhirBundles().add(item);
                }
            }
        }
        if (json.has("pcdDocuments")) {
            if (json.isNull("pcdDocuments")) {
                objProxy.realmSet$pcdDocuments(null);
            } else {
                // Works the same way for pcdDocuments: the old links are cleared and then one
                // record is appended per array element.
                objProxy.realmGet$pcdDocuments().clear();
                JSONArray array = json.getJSONArray("pcdDocuments");
                for (int i = 0; i < array.length(); i++) {
                    StringRecord item = RealmStringRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$pcdDocuments().add(item);
                }
            }
        }
        return obj;
    }

    /**
     * Reads a single JSON object token by token and branches on each name. Unlike the JSONObject
     * variant, the arrays are appended to without clearing first; the object is newly created, so
     * both lists start empty. As with that variant, the object stays in the Realm if a later token
     * throws.
     */
    @SuppressWarnings("cast")
    public static MdsSystem createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        MdsSystem obj = realm.createObject(MdsSystem.class);
        final RealmRawRealmProxyInterface objProxy = (RealmRawRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("systemId")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null value is consumed before the exception is thrown.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'systemId' to null.");
                } else {
                    objProxy.realmSet$systemId((long) reader.nextLong());
                }
            } else if (name.equals("clearMds")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'clearMds' to null.");
                } else {
                    objProxy.realmSet$clearMds((boolean) reader.nextBoolean());
                }
            } else if (name.equals("fhirBundles")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$fhirBundles(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each call reads one array element as a nested object from the same
                        // reader. It leaves the reader at the next element or at the end of the
                        // array, which is what the hasNext loop relies on.
                        StringRecord item = RealmStringRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$fhirBundles().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("pcdDocuments")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$pcdDocuments(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        StringRecord item = RealmStringRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$pcdDocuments().add(item);
                    }
                    reader.endArray();
                }
            } else {
                // skipValue consumes an entire value, including nested arrays or objects. This
                // keeps the reader aligned on the next name after an unknown key.
                reader.skipValue();
            }
        }
        // The loop has consumed every name, so the reader is now at the object's closing token.
        reader.endObject();
        return obj;
    }

    /**
     * The thread check comes first, so an object managed by a Realm on another thread throws even
     * when that Realm has the same path. An object already managed by a Realm with this path is
     * returned as it is. Otherwise the copy recorded in cache is returned, or a new copy is made.
     */
    public static MdsSystem copyOrUpdate(Realm realm, MdsSystem object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        // already managed by this Realm
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return object;
        }
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (MdsSystem) cachedRealmObject;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Always creates a new row and copies both scalar fields and both lists from newObject into
     * it. update is only passed on to RealmStringRealmProxy.copyOrUpdate for list elements.
     */
    public static MdsSystem copy(Realm realm, MdsSystem newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (MdsSystem) cachedRealmObject;
        }
        MdsSystem realmObject = realm.createObject(MdsSystem.class);
        // Registered before the lists are copied, so any later lookup of newObject in the shared
        // cache returns this copy instead of making another.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((RealmRawRealmProxyInterface) realmObject).realmSet$systemId(((RealmRawRealmProxyInterface) newObject).realmGet$systemId());
        ((RealmRawRealmProxyInterface) realmObject).realmSet$clearMds(((RealmRawRealmProxyInterface) newObject).realmGet$clearMds());

        RealmList<StringRecord> fhirBundlesList = ((RealmRawRealmProxyInterface) newObject).realmGet$fhirBundles();
        if (fhirBundlesList != null) {
            RealmList<StringRecord> fhirBundlesRealmList = ((RealmRawRealmProxyInterface) realmObject).realmGet$fhirBundles();
            for (int i = 0; i < fhirBundlesList.size(); i++) {
                // Reuses an element that was already copied in this call chain. For example, one
                // StringRecord at index 0 of fhirBundles and at index 2 of pcdDocuments becomes a
                // single record linked from both lists.
                StringRecord cachefhirBundles = (StringRecord) cache.get(fhirBundlesList.get(i));
                if (cachefhirBundles != null) {
                    fhirBundlesRealmList.add(cachefhirBundles);
                } else {
                    fhirBundlesRealmList.add(RealmStringRealmProxy.copyOrUpdate(realm, fhirBundlesList.get(i), update, cache));
                }
            }
        }

        RealmList<StringRecord> pcdDocumentsList = ((RealmRawRealmProxyInterface) newObject).realmGet$pcdDocuments();
        if (pcdDocumentsList != null) {
            RealmList<StringRecord> pcdDocumentsRealmList = ((RealmRawRealmProxyInterface) realmObject).realmGet$pcdDocuments();
            for (int i = 0; i < pcdDocumentsList.size(); i++) {
                // The same cache lookup as for fhirBundles lets elements shared between the two
                // lists, or with other objects, be copied only once.
                StringRecord cachepcdDocuments = (StringRecord) cache.get(pcdDocumentsList.get(i));
                if (cachepcdDocuments != null) {
                    pcdDocumentsRealmList.add(cachepcdDocuments);
                } else {
                    pcdDocumentsRealmList.add(RealmStringRealmProxy.copyOrUpdate(realm, pcdDocumentsList.get(i), update, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * Writes object as a new row through native table calls and returns its row index. cache maps
     * each written model to its row index. A list element already in the cache is linked by its
     * stored index; any other element is written through RealmStringRealmProxy.insert with the
     * same cache.
     */
    public static long insert(Realm realm, MdsSystem object, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(MdsSystem.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmRawColumnInfo columnInfo = (RealmRawColumnInfo) realm.schema.getColumnInfo(MdsSystem.class);
        // Adds one empty row. Its index is recorded in the cache before the lists are filled.
        long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.systemIdIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$systemId());
        Table.nativeSetBoolean(tableNativePtr, columnInfo.clearMdsIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$clearMds());
        RealmList<StringRecord> fhirBundlesList = ((RealmRawRealmProxyInterface) object).realmGet$fhirBundles();
        if (fhirBundlesList != null) {
            // A native link-list handle for this row, opened for each non-null list and closed
            // once all its elements are added.
            long fhirBundlesNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.fhirBundlesIndex, rowIndex);
            for (StringRecord fhirBundlesItem : fhirBundlesList) {
                Long cacheItemIndexfhirBundles = cache.get(fhirBundlesItem);
                if (cacheItemIndexfhirBundles == null) {
                    cacheItemIndexfhirBundles = RealmStringRealmProxy.insert(realm, fhirBundlesItem, cache);
                }
                // Links by row index, so an element that appears twice in the source list produces
                // two links to the same row.
                LinkView.nativeAdd(fhirBundlesNativeLinkViewPtr, cacheItemIndexfhirBundles);
            }
            LinkView.nativeClose(fhirBundlesNativeLinkViewPtr);
        }
        RealmList<StringRecord> pcdDocumentsList = ((RealmRawRealmProxyInterface) object).realmGet$pcdDocuments();
        if (pcdDocumentsList != null) {
            long pcdDocumentsNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pcdDocumentsIndex, rowIndex);
            for (StringRecord pcdDocumentsItem : pcdDocumentsList) {
                Long cacheItemIndexpcdDocuments = cache.get(pcdDocumentsItem);
                if (cacheItemIndexpcdDocuments == null) {
                    cacheItemIndexpcdDocuments = RealmStringRealmProxy.insert(realm, pcdDocumentsItem, cache);
                }
                LinkView.nativeAdd(pcdDocumentsNativeLinkViewPtr, cacheItemIndexpcdDocuments);
            }
            LinkView.nativeClose(pcdDocumentsNativeLinkViewPtr);
        }
        return rowIndex;
    }

    /**
     * Handles a batch the same way as the single insert, skipping any object already in the cache
     * so that each object gets only one row even if the iterator repeats it. The table, native
     * pointer and column info are looked up once for the whole batch. Each element is cast to
     * MdsSystem, so any other model type throws ClassCastException.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(MdsSystem.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmRawColumnInfo columnInfo = (RealmRawColumnInfo) realm.schema.getColumnInfo(MdsSystem.class);
        MdsSystem object = null;
        while (objects.hasNext()) {
            object = (MdsSystem) objects.next();
            if(!cache.containsKey(object)) {
                long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
                cache.put(object, rowIndex);
                Table.nativeSetLong(tableNativePtr, columnInfo.systemIdIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$systemId());
                Table.nativeSetBoolean(tableNativePtr, columnInfo.clearMdsIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$clearMds());
                RealmList<StringRecord> fhirBundlesList = ((RealmRawRealmProxyInterface) object).realmGet$fhirBundles();
                if (fhirBundlesList != null) {
                    long fhirBundlesNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.fhirBundlesIndex, rowIndex);
                    for (StringRecord fhirBundlesItem : fhirBundlesList) {
                        Long cacheItemIndexfhirBundles = cache.get(fhirBundlesItem);
                        if (cacheItemIndexfhirBundles == null) {
                            cacheItemIndexfhirBundles = RealmStringRealmProxy.insert(realm, fhirBundlesItem, cache);
                        }
                        LinkView.nativeAdd(fhirBundlesNativeLinkViewPtr, cacheItemIndexfhirBundles);
                    }
                    LinkView.nativeClose(fhirBundlesNativeLinkViewPtr);
                }
                RealmList<StringRecord> pcdDocumentsList = ((RealmRawRealmProxyInterface) object).realmGet$pcdDocuments();
                if (pcdDocumentsList != null) {
                    long pcdDocumentsNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pcdDocumentsIndex, rowIndex);
                    for (StringRecord pcdDocumentsItem : pcdDocumentsList) {
                        Long cacheItemIndexpcdDocuments = cache.get(pcdDocumentsItem);
                        if (cacheItemIndexpcdDocuments == null) {
                            cacheItemIndexpcdDocuments = RealmStringRealmProxy.insert(realm, pcdDocumentsItem, cache);
                        }
                        LinkView.nativeAdd(pcdDocumentsNativeLinkViewPtr, cacheItemIndexpcdDocuments);
                    }
                    LinkView.nativeClose(pcdDocumentsNativeLinkViewPtr);
                }
            }
        }
    }

    /**
     * Like insert, this adds a new row on every call. The differences are that both link lists are
     * opened and cleared even when the source list is null, and that uncached elements are written
     * through RealmStringRealmProxy.insertOrUpdate.
     */
    public static long insertOrUpdate(Realm realm, MdsSystem object, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(MdsSystem.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmRawColumnInfo columnInfo = (RealmRawColumnInfo) realm.schema.getColumnInfo(MdsSystem.class);
        long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.systemIdIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$systemId());
        Table.nativeSetBoolean(tableNativePtr, columnInfo.clearMdsIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$clearMds());
        long fhirBundlesNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.fhirBundlesIndex, rowIndex);
        LinkView.nativeClear(fhirBundlesNativeLinkViewPtr);
        RealmList<StringRecord> fhirBundlesList = ((RealmRawRealmProxyInterface) object).realmGet$fhirBundles();
        if (fhirBundlesList != null) {
            for (StringRecord fhirBundlesItem : fhirBundlesList) {
                Long cacheItemIndexfhirBundles = cache.get(fhirBundlesItem);
                if (cacheItemIndexfhirBundles == null) {
                    cacheItemIndexfhirBundles = RealmStringRealmProxy.insertOrUpdate(realm, fhirBundlesItem, cache);
                }
                LinkView.nativeAdd(fhirBundlesNativeLinkViewPtr, cacheItemIndexfhirBundles);
            }
        }
        // The handle is closed outside the null check, because it was opened for every row.
        LinkView.nativeClose(fhirBundlesNativeLinkViewPtr);
        long pcdDocumentsNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pcdDocumentsIndex, rowIndex);
        LinkView.nativeClear(pcdDocumentsNativeLinkViewPtr);
        RealmList<StringRecord> pcdDocumentsList = ((RealmRawRealmProxyInterface) object).realmGet$pcdDocuments();
        if (pcdDocumentsList != null) {
            for (StringRecord pcdDocumentsItem : pcdDocumentsList) {
                Long cacheItemIndexpcdDocuments = cache.get(pcdDocumentsItem);
                if (cacheItemIndexpcdDocuments == null) {
                    cacheItemIndexpcdDocuments = RealmStringRealmProxy.insertOrUpdate(realm, pcdDocumentsItem, cache);
                }
                LinkView.nativeAdd(pcdDocumentsNativeLinkViewPtr, cacheItemIndexpcdDocuments);
            }
        }
        LinkView.nativeClose(pcdDocumentsNativeLinkViewPtr);
        return rowIndex;
    }

    /**
     * Handles a batch the same way as the single insertOrUpdate, skipping objects already in the
     * cache. The table and its column indices are looked up once for all objects.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(MdsSystem.class);
        long tableNativePtr = table.getNativeTablePointer();
        RealmRawColumnInfo columnInfo = (RealmRawColumnInfo) realm.schema.getColumnInfo(MdsSystem.class);
        MdsSystem object = null;
        while (objects.hasNext()) {
            object = (MdsSystem) objects.next();
            if(!cache.containsKey(object)) {
                long rowIndex = Table.nativeAddEmptyRow(tableNativePtr, 1);
                cache.put(object, rowIndex);
                Table.nativeSetLong(tableNativePtr, columnInfo.systemIdIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$systemId());
                Table.nativeSetBoolean(tableNativePtr, columnInfo.clearMdsIndex, rowIndex, ((RealmRawRealmProxyInterface)object).realmGet$clearMds());
                long fhirBundlesNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.fhirBundlesIndex, rowIndex);
                LinkView.nativeClear(fhirBundlesNativeLinkViewPtr);
                RealmList<StringRecord> fhirBundlesList = ((RealmRawRealmProxyInterface) object).realmGet$fhirBundles();
                if (fhirBundlesList != null) {
                    for (StringRecord fhirBundlesItem : fhirBundlesList) {
                        Long cacheItemIndexfhirBundles = cache.get(fhirBundlesItem);
                        if (cacheItemIndexfhirBundles == null) {
                            cacheItemIndexfhirBundles = RealmStringRealmProxy.insertOrUpdate(realm, fhirBundlesItem, cache);
                        }
                        LinkView.nativeAdd(fhirBundlesNativeLinkViewPtr, cacheItemIndexfhirBundles);
                    }
                }
                LinkView.nativeClose(fhirBundlesNativeLinkViewPtr);
                long pcdDocumentsNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pcdDocumentsIndex, rowIndex);
                LinkView.nativeClear(pcdDocumentsNativeLinkViewPtr);
                RealmList<StringRecord> pcdDocumentsList = ((RealmRawRealmProxyInterface) object).realmGet$pcdDocuments();
                if (pcdDocumentsList != null) {
                    for (StringRecord pcdDocumentsItem : pcdDocumentsList) {
                        Long cacheItemIndexpcdDocuments = cache.get(pcdDocumentsItem);
                        if (cacheItemIndexpcdDocuments == null) {
                            cacheItemIndexpcdDocuments = RealmStringRealmProxy.insertOrUpdate(realm, pcdDocumentsItem, cache);
                        }
                        LinkView.nativeAdd(pcdDocumentsNativeLinkViewPtr, cacheItemIndexpcdDocuments);
                    }
                }
                LinkView.nativeClose(pcdDocumentsNativeLinkViewPtr);
            }
        }
    }

    /**
     * Builds an unmanaged MdsSystem from realmObject, following the two lists down to maxDepth.
     * cache maps each managed object to its copy and to the shallowest depth at which it was
     * copied. For example, maxDepth 0 copies only the scalar fields and leaves both lists null,
     * while maxDepth 1 also fills both lists with records copied at depth 1.
     */
    public static MdsSystem createDetachedCopy(MdsSystem realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Returns null when the depth passes maxDepth or the input is null. This also ends
        // recursion coming from nested calls.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        MdsSystem unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new MdsSystem();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            unmanagedObject = (MdsSystem) cachedObject.object;
            // A visit at the same or a deeper depth reuses the existing copy. A shallower visit
            // refills it so it reaches further. For example, an object first copied at depth 2 and
            // then reached at depth 1 gets minDepth 1 and has its fields and lists rebuilt.
            if (currentDepth >= cachedObject.minDepth) {
                return unmanagedObject;
            }
            cachedObject.minDepth = currentDepth;
        }
        ((RealmRawRealmProxyInterface) unmanagedObject).realmSet$systemId(((RealmRawRealmProxyInterface) realmObject).realmGet$systemId());
        ((RealmRawRealmProxyInterface) unmanagedObject).realmSet$clearMds(((RealmRawRealmProxyInterface) realmObject).realmGet$clearMds());

        // Deep copy of fhirBundles
        if (currentDepth == maxDepth) {
            ((RealmRawRealmProxyInterface) unmanagedObject).realmSet$fhirBundles(null);
        } else {
            RealmList<StringRecord> managedfhirBundlesList = ((RealmRawRealmProxyInterface) realmObject).realmGet$fhirBundles();
            // A new unmanaged list is set on the copy before the loop and filled in place.
            RealmList<StringRecord> unmanagedfhirBundlesList = new RealmList<StringRecord>();
            ((RealmRawRealmProxyInterface) unmanagedObject).realmSet$fhirBundles(unmanagedfhirBundlesList);
            int nextDepth = currentDepth + 1;
            // The size is read once, since the managed list does not change during the loop.
            int size = managedfhirBundlesList.size();
            for (int i = 0; i < size; i++) {
                StringRecord item = RealmStringRealmProxy.createDetachedCopy(managedfhirBundlesList.get(i), nextDepth, maxDepth, cache);
                unmanagedfhirBundlesList.add(item);
            }
        }

        // Deep copy of pcdDocuments
        if (currentDepth == maxDepth) {
            ((RealmRawRealmProxyInterface) unmanagedObject).realmSet$pcdDocuments(null);
        } else {
            RealmList<StringRecord> managedpcdDocumentsList = ((RealmRawRealmProxyInterface) realmObject).realmGet$pcdDocuments();
            RealmList<StringRecord> unmanagedpcdDocumentsList = new RealmList<StringRecord>();
            ((RealmRawRealmProxyInterface) unmanagedObject).realmSet$pcdDocuments(unmanagedpcdDocumentsList);
            int nextDepth = currentDepth + 1;
            int size = managedpcdDocumentsList.size();
            for (int i = 0; i < size; i++) {
                StringRecord item = RealmStringRealmProxy.createDetachedCopy(managedpcdDocumentsList.get(i), nextDepth, maxDepth, cache);
                unmanagedpcdDocumentsList.add(item);
            }
        }
        return unmanagedObject;
    }

    /**
     * An invalid object gives "Invalid object" without any column being read. Lists are shown only
     * by their size, so a valid object gives, for example, "RealmRaw =
     * [{systemId:5},{clearMds:true},{fhirBundles:RealmList<RealmString>[2]},{pcdDocuments:RealmList<RealmString>[0]}]".
     */
    @Override
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RealmRaw = [");
        stringBuilder.append("{systemId:");
        stringBuilder.append(realmGet$systemId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{clearMds:");
        stringBuilder.append(realmGet$clearMds());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fhirBundles:");
        stringBuilder.append("RealmList<RealmString>[").append(realmGet$fhirBundles().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pcdDocuments:");
        stringBuilder.append("RealmList<RealmString>[").append(realmGet$pcdDocuments().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * The hash is based on where the object is stored, not on its values: the Realm path, the
     * table name and the row index, matching equals. Changing systemId therefore leaves the hash
     * unchanged. The 64-bit row index is folded by XOR of its two halves, so index 5 contributes
     * 5.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Equal only to another RealmRawRealmProxy bound to the same Realm path, the same table name
     * and the same row index. Field values are never compared, and a null path or table name
     * matches only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RealmRawRealmProxy aRealmRaw = (RealmRawRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aRealmRaw.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aRealmRaw.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().getIndex() != aRealmRaw.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
