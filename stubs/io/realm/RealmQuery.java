// Stand-in for Realm's RealmQuery (Realm cannot run on a JVM): a filter over the records of one
// class in the in-memory store of io.realm.Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {
    private final List<E> records;

    RealmQuery(List<E> records) {
        this.records = records;
    }

    /** Keeps the records whose field of that name holds value. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        try {
            // An unknown field name throws only if records exist, unlike Realm.
            for (E record : records) {
                Field field = record.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                if (value == null ? field.get(record) == null : value.equals(field.get(record))) kept.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName, e);
        }
        return new RealmQuery<>(kept);
    }

    /** The first record left, or null. */
    public E findFirst() {
        return records.isEmpty() ? null : records.get(0);
    }
}
