/*
 * Keeps a list of model objects that also acts as an Android Cursor, so list code and cursor code
 * can read the same rows. Columns are the public fields of the model class, found by reflection,
 * and each getter reads one field of the row last chosen by a move call. The add, remove, set and
 * clear methods overridden here, and both sorts, notify registered DataSetObservers, posting the
 * call to the UI thread when made from another thread. Rows can also be found or removed by key or
 * by name, and the whole list can be written to a ModelsStorage.
 */
package com.peldelio.framework;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;

import com.androidquery.util.AQUtility;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({ "unchecked" })
public class Models<ModelType extends Model> extends ArrayList<ModelType> implements Cursor {
    private static final long serialVersionUID = 1L;

    // Field i backs column i. It is transient, so a deserialized list has null here and rebuilds
    // its columns from its first element on the next column lookup.
    @SuppressWarnings("rawtypes")
    private transient Field[] objectFields;

    // Index of the first field annotated Model.Key, or -1 when there is none; the id aliases in
    // the lookups resolve to it.
    private int keyColumn = -1;
    // Index of the first field annotated Model.Name, or -1; the name aliases resolve to it.
    private int nameColumn = -1;

    // Element class used by sortBy. It is set from the generic argument of a direct subclass or by
    // initializeColumns, and is otherwise null.
    private Class<? extends Model> modelClass;

    public Models() {
        super();

        // Only a direct subclass such as class Items extends Models<Item> keeps its type argument
        // at runtime; a plain new Models<Item>() has ArrayList as its superclass and leaves
        // modelClass null.
        if (getClass().getSuperclass() == Models.class) {
            modelClass = (Class<? extends Model>) ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
        }
    }

    public Models(int capacity) {
        this();
        ensureCapacity(capacity);
    }

    public Models(Class<? extends Model> cls) {
        this();
        // Sets the columns up front, so an empty list can still answer column lookups.
        initializeColumns(cls);
    }

    // Current cursor row. -1 means before the first row, so the first moveToNext lands on 0.
    private transient int position = -1;
    // Row cached by moveToPosition and read by every getter. Later list changes do not refresh it
    // until the next move.
    private ModelType object;
    private List<String> columns;

    // Nothing is ever released, so the cursor never reports being closed. Closing only moves back
    // to row 0, and on an empty list the position stays as it was.
    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void close() {
        moveToFirst();
    }

    @Override
    public boolean requery() {
        close();
        return true;
    }

    @Override
    public void deactivate() {
    }

    // Columns are taken from the runtime class of element 0. While the list is empty, columns
    // stays null unless initializeColumns was called. The column lookups call this.
    private void updateColumns() {
        // Runs only once: after the first success objectFields is non-null, so later elements of
        // other classes do not change the columns.
        if (objectFields == null && getCount() != 0) {
            initializeColumns(get(0).getClass());
        }
    }

    // Rebuilds the column table from the public fields of cls, inherited ones included, in the
    // order getFields returns them, which is not sorted in any particular way. For fields id
    // (@Key), title (@Name) and count returned in that order, columns is [id, title, count],
    // keyColumn is 0 and nameColumn is 1.
    public void initializeColumns(Class<? extends Model> cls) {
        modelClass = cls;
        // Reset here so that indices left over from a previously used class cannot survive.
        keyColumn = -1;
        nameColumn = -1;
        objectFields = cls.getFields();
        columns = new ArrayList<String>(objectFields.length);

        for (Field objectField : objectFields) {
            columns.add(objectField.getName());

            // Only the first annotated field counts; later Key or Name annotations are ignored.
            if (keyColumn == -1) {
                Model.Key keyField = objectField.getAnnotation(Model.Key.class);

                if (keyField != null) {
                    keyColumn = columns.indexOf(objectField.getName());
                }
            }

            if (nameColumn == -1) {
                Model.Name nameField = objectField.getAnnotation(Model.Name.class);

                if (nameField != null) {
                    nameColumn = columns.indexOf(objectField.getName());
                }
            }
        }
    }

    @Override
    public int getColumnCount() {
        // Requires a non-empty list or an earlier initializeColumns call, since columns stays null
        // until then.
        updateColumns();
        return columns.size();
    }

    // The aliases match without regard to case and return the key or name column, which is -1 when
    // no field carries the annotation. Any other name must match a field name exactly, case
    // included. An empty list with no initializeColumns call gives -1.
    @Override
    public int getColumnIndex(String columnName) {
        updateColumns();
        int columnIndex = -1;

        if (columns != null) {
            if (columnName.equalsIgnoreCase("_id")) {
                return keyColumn;
            }

            if (columnName.equalsIgnoreCase("_name")) {
                return nameColumn;
            }

            if (columnName.equalsIgnoreCase(LiveFolders._ID)) {
                return keyColumn;
            }

            if (columnName.equalsIgnoreCase(LiveFolders.NAME)) {
                return nameColumn;
            }

            columnIndex = columns.indexOf(columnName);
        }

        return columnIndex;
    }

    // Throws for an unknown name and for an alias whose annotation is missing, but returns -1
    // without throwing while columns is still null.
    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        updateColumns();
        int columnIndex = -1;

        if (columns != null) {
            if (columnName.equalsIgnoreCase("_id")) {
                columnIndex = keyColumn;
            } else if (columnName.equalsIgnoreCase("_name")) {
                columnIndex = nameColumn;
            } else if (columnName.equalsIgnoreCase(LiveFolders._ID)) {
                columnIndex = keyColumn;
            } else if (columnName.equalsIgnoreCase(LiveFolders.NAME)) {
                columnIndex = nameColumn;
            } else {
                columnIndex = columns.indexOf(columnName);
            }

            if (columnIndex == -1) {
                throw new IllegalArgumentException("Column '" + columnName + "' not found!");
            }
        }

        return columnIndex;
    }

    @Override
    public String getColumnName(int index) {
        updateColumns();
        return columns.get(index);
    }

    @Override
    public String[] getColumnNames() {
        updateColumns();
        return columns.toArray(new String[columns.size()]);
    }

    @Override
    public int getCount() {
        return size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    // The cursor never reports being past either end; loops rely on the move methods returning
    // false instead.
    @Override
    public boolean isAfterLast() {
        return false;
    }

    @Override
    public boolean isBeforeFirst() {
        return false;
    }

    @Override
    public boolean isFirst() {
        return position == 0;
    }

    @Override
    public boolean isLast() {
        // On an empty list this is true at the start, since -1 equals 0 - 1.
        return position == getCount() - 1;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        // With three rows and a start at -1, this yields rows 0, 1 and 2, then returns false and
        // stays on row 2.
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean result = false;

        // A target outside the list leaves both position and the cached row unchanged.
        if (position >= 0 && position < getCount()) {
            this.position = position;
            object = get(position);
            result = true;
        }

        return result;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public String getString(int index) {
        String result = null;

        try {
            // A column of -1 gives null. Any failure, such as a non-String field or reading an
            // instance field before any move, is printed and yields null.
            result = (index == -1) ? null : (String) objectFields[index].get(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int getInt(int index) {
        int result = 0;
        if (index != -1) {
            try {
                // Field.getInt widens byte, short and char fields but rejects long and
                // floating-point ones. Such failures, like a -1 column, give 0.
                result = objectFields[index].getInt(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public long getLong(int index) {
        long result = 0;

        if (index != -1) {
            try {
                // Widens smaller integer fields as well; failures give 0.
                result = objectFields[index].getLong(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public short getShort(int index) {
        short result = 0;

        if (index != -1) {
            try {
                // Only byte and short fields fit here; anything else is printed and gives 0.
                result = objectFields[index].getShort(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public double getDouble(int index) {
        double result = 0;

        if (index != -1) {
            try {
                // Accepts any numeric primitive field by widening.
                result = objectFields[index].getDouble(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public float getFloat(int index) {
        float result = 0f;

        if (index != -1) {
            try {
                result = objectFields[index].getFloat(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public byte[] getBlob(int index) {
        return null;
    }

    @Override
    public void copyStringToBuffer(int index, CharArrayBuffer charArrayBuffer) {
    }

    @Override
    public boolean isNull(int index) {
        return false;
    }

    @Override
    public int getType(int index) {
        return FIELD_TYPE_NULL;
    }

    public enum SortOrder {
        Asc,
        Desc
    }

    // Natural ordering, so ModelType must be Comparable. Desc sorts ascending and then reverses.
    // Collections.sort does not go through set(), so observers are notified here.
    public void sort(SortOrder sortOrder) {
        Collections.sort(this);

        if (sortOrder == SortOrder.Desc) {
            Collections.reverse(this);
        }
        notifyDataSetChanged();
    }

    // Compares by the named field through a ComparableComparator built from modelClass. Desc
    // reverses the stable ascending result, so elements that compare equal end up in the reverse
    // of their earlier order.
    public void sortBy(String fieldName, SortOrder sortOrder) {
        Collections.sort(this, new ComparableComparator(modelClass, fieldName));
        if (sortOrder == SortOrder.Desc) {
            Collections.reverse(this);
        }
        notifyDataSetChanged();
    }

    @Override
    public Bundle getExtras() {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    // Created on the first registration. It is transient, so a deserialized list starts with no
    // observers.
    private transient DataSetObservable dataSetObservable;

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (dataSetObservable == null) {
            dataSetObservable = new DataSetObservable();
        }

        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (dataSetObservable != null) {
            dataSetObservable.unregisterObserver(observer);
        }
    }

    // Does nothing until an observer registers. Off the UI thread the call is posted through
    // AQUtility, so observers run on the UI thread. On the UI thread they run at once, before the
    // mutating call returns.
    public void notifyDataSetChanged() {
        if (dataSetObservable != null) {
            if (!AQUtility.isUIThread()) {
                AQUtility.post(new Runnable() {

                    @Override
                    public void run() {
                        // The field is read when the runnable runs, so observers registered in the
                        // meantime are included.
                        dataSetObservable.notifyChanged();
                    }
                });
            } else {
                dataSetObservable.notifyChanged();
            }
        }
    }

    // Each mutator below notifies after every call, even when nothing changed, as with remove of
    // an absent object. ArrayList's bulk operations do not go through add or remove, which is why
    // each of them is overridden separately.
    public boolean add(ModelType object) {
        boolean result = super.add(object);
        notifyDataSetChanged();
        return result;
    }

    public void add(int index, ModelType object) {
        super.add(index, object);
        notifyDataSetChanged();
    }

    public boolean addAll(Collection<? extends ModelType> collection) {
        boolean result = super.addAll(collection);
        notifyDataSetChanged();
        return result;
    }

    public boolean addAll(int index, Collection<? extends ModelType> collection) {
        boolean result = super.addAll(index, collection);
        notifyDataSetChanged();
        return result;
    }

    public ModelType remove(int index) {
        ModelType result = super.remove(index);
        notifyDataSetChanged();
        return result;
    }

    public boolean remove(Object object) {
        boolean result = super.remove(object);
        notifyDataSetChanged();
        return result;
    }

    public void clear() {
        super.clear();
        notifyDataSetChanged();
    }

    public boolean removeAll(Collection<?> collection) {
        boolean result = super.removeAll(collection);
        notifyDataSetChanged();
        return result;
    }

    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        notifyDataSetChanged();
    }

    public ModelType set(int index, ModelType object) {
        ModelType result = super.set(index, object);
        notifyDataSetChanged();
        return result;
    }

    public boolean containsId(Object id) {
        for (ModelType object : this) {
            // Keys are compared with a null-safe equals. A null id therefore matches a model whose
            // key is null, and an Integer 5 does not match a Long 5 key.
            if (ObjectUtils.equals(object.getKey(), id)) {
                return true;
            }
        }

        return false;
    }

    // Returns the first match in list order, or null.
    public ModelType getById(Object id) {
        for (ModelType object : this) {
            if (ObjectUtils.equals(object.getKey(), id)) {
                return object;
            }
        }

        return null;
    }

    public boolean removeById(Object id) {
        for (ModelType object : this) {
            if (ObjectUtils.equals(object.getKey(), id)) {
                // Returns straight after removing, which avoids a ConcurrentModificationException
                // from the for-each iterator. Only the first match is removed, and observers are
                // notified.
                return remove(object);
            }
        }

        return false;
    }

    public boolean containsName(String name) {
        for (ModelType object : this) {
            // Names are compared ignoring case and null-safely, so "Alpha" matches "ALPHA" and a
            // null name matches null.
            if (StringUtils.equalsIgnoreCase(object.getName(), name)) {
                return true;
            }
        }

        return false;
    }

    public ModelType getByName(String name) {
        for (ModelType object : this) {
            if (StringUtils.equalsIgnoreCase(object.getName(), name)) {
                return object;
            }
        }

        return null;
    }

    public boolean removeByName(String name) {
        for (ModelType object : this) {
            if (StringUtils.equalsIgnoreCase(object.getName(), name)) {
                return remove(object);
            }
        }

        return false;
    }

    // Default target for saveToStorage(). It is transient, so it is not written along with the
    // list.
    private transient ModelsStorage storage;

    public void setStorage(ModelsStorage storage) {
        this.storage = storage;
    }

    public void saveToStorage(ModelsStorage storage) {
        // Failures, including a null storage, go to Exceptions.handle rather than to the caller.
        try {
            storage.write(this);
        } catch (Exception e) {
            Exceptions.handle(e);
        }
    }

    public void saveToStorage() {
        saveToStorage(storage);
    }
}
