/*
 * Tracks one model object's realm, row, load flags and change listeners. While no OsObject exists,
 * listeners wait in observerPairs. When onRowChanged brings a valid row and the realm's shared
 * handle is open, ensureOsObject builds the OsObject, hands it the pending list and drops the
 * local reference. From then on, add and remove calls go to the OsObject.
 */
package unnamed;

import io.realm.internal.ObserverPairList;
import io.realm.internal.OsObject;
import io.realm.internal.UncheckedRow;

import java.util.List;

import javax.annotation.Nullable;

/**
 * This class holds the state for a single model object: its row, realm and change listeners.
 * Whenever this object's row gets a {@link #onRowChanged(RealmRow)} call, the object state will
 * create the corresponding {@link OsObject} once the row is valid and hand the pending
 * observerPairs over to it. Until then, listeners are held in observerPairs.
 */
public final class RealmObjectState<E extends RealmModel> implements ManagedRow.RowListener {
    public E model;
    public boolean listening = true;
    public io.realm.BaseRealm realm;
    public boolean loaded;
    public RealmRow row;
    public List<String> pendingFields;
    public OsObject osObject;
    public ObserverPairList<OsObject.ObserverPair> observerPairs = new ObserverPairList<>();

    public static class ObserverPairNotifier implements ObserverPairList.Callback<OsObject.ObserverPair> {
        @Override
        public void onCalled(OsObject.ObserverPair object, Object arg) {
            // Each pending pair is told of a change with a null change set.
            object.onChange((RealmModel) arg, null);
        }
    }

    public static ObserverPairNotifier observerPairNotifier = new ObserverPairNotifier();

    public RealmObjectState(E model) {
        this.model = model;
    }

    @Override
    public void onRowChanged(RealmRow row) {
        this.setRow(row);
        // Pending pairs are notified before ensureOsObject, because that call moves the list to
        // the OsObject and nulls this field.
        initializeObserverPairs();
        if (row.isValid()) {
            ensureOsObject();
        }
    }

    /**
     * Behavior depends on the row type. A ManagedRow queues the pair locally. An UncheckedRow
     * first tries to create the OsObject and registers only if that worked. Any other row type
     * adds nothing.
     */
    public void addListener(RealmChangeListener<E> listener) {
        RealmRow row = this.getRow();
        if (row instanceof ManagedRow) {
            observerPairs.add(new OsObject.ObserverPair<>(model, listener));
        } else if (row instanceof UncheckedRow) {
            ensureOsObject();
            if (osObject != null) {
                osObject.addListener(model, listener);
            }
        }
    }

    public void refresh() {
        // Only a ManagedRow is flushed; for any other row this does nothing.
        if (row instanceof ManagedRow) {
            ((ManagedRow) row).flush();
        }
    }

    public final void ensureOsObject() {
        // Creation happens at most once, because of the osObject == null check. It also needs an
        // open shared realm and a valid row. The cast below requires the row to be an
        // UncheckedRow.
        if (realm.sharedRealm != null && !realm.sharedRealm.isClosed() && row.isValid() && osObject == null) {
            osObject = new OsObject(realm.sharedRealm, (UncheckedRow) row);
            osObject.setObserverPairs(this.observerPairs);
            // Ownership of the pending pairs passes to the OsObject here.
            observerPairs = null;
        }
    }

    public void removeAllListeners() {
        // Before the OsObject exists, listeners live only in observerPairs, so removal targets
        // that list.
        if (osObject != null) {
            osObject.removeListener(model);
        } else {
            observerPairs.clear();
        }
    }

    public void removeListener(RealmChangeListener<E> listener) {
        if (osObject != null) {
            osObject.removeListener(model, listener);
        } else {
            observerPairs.remove(model, listener);
        }
    }

    /**
     * Clears only listening and pendingFields; row, realm, loaded and listeners are left as they
     * are.
     */
    public void reset() {
        this.listening = false;
        this.pendingFields = null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public io.realm.BaseRealm getRealm() {
        return realm;
    }

    public RealmRow getRow() {
        return row;
    }

    public boolean isRowLoaded() {
        // Delegates to the row, so a row must already be set.
        return row.isLoaded();
    }

    public boolean isListening() {
        return listening;
    }

    public final void initializeObserverPairs() {
        observerPairs.foreach(observerPairNotifier);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setPendingFields(List<String> pendingFields) {
        this.pendingFields = pendingFields;
    }

    public void setRealm(io.realm.BaseRealm realm) {
        this.realm = realm;
    }

    public void setRow(RealmRow row) {
        this.row = row;
    }

    public static class ListenerAdapter<T extends RealmModel> implements RealmChangeListener<T> {
        public final ModelListener<T> listener;

        public ListenerAdapter(ModelListener<T> listener) {
            // Null is rejected because equals and hashCode both use the wrapped listener.
            if (listener == null) {
                throw new IllegalArgumentException("Listener should not be null");
            }
            this.listener = listener;
        }

        @Override
        public void onChange(T element, @Nullable ChangeSet changeSet) {
            // The change set is dropped; the wrapped listener only receives the element.
            this.listener.onChange(element);
        }

        @Override
        public boolean equals(Object object) {
            // Equality is by identity of the wrapped listener, so a fresh adapter around the same
            // listener equals one registered earlier.
            return object instanceof ListenerAdapter && this.listener == ((ListenerAdapter) object).listener;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }

}
