package yo.lib.mp.model.location;

/**
 * What changed about the locations: the manager's home, selection and recents, or one location
 * (id) of LocationInfoCollection.
 */
public final class LocationDelta {
    /**
     * Null for changes to the whole manager, made by the no-argument constructor.
     */
    public String id;
    /**
     * Set when the screen switched to another place: everything it shows of the place changed.
     */
    public boolean all;
    public boolean home;
    public boolean homeInfoChanged;
    public boolean recentsChanged;
    public boolean recentRemoved;

    /**
     * The location's landscapes that the server added or changed.
     */
    public final java.util.List<Change> changes = new java.util.ArrayList<>();

    public String getId() {
        return id;
    }

    /**
     * This is the live list, not a copy; LocationInfoCollection adds the landscape changes
     * straight into it.
     */
    public java.util.List<Change> getChanges() {
        return changes;
    }

    /**
     * A landscape of the location: new to the user, or to be downloaded again.
     */
    public static final class Change {
        private final String id;
        private boolean isNew;
        private boolean reloadPending;

        public Change(String id, boolean isNew, boolean reloadPending) {
            this.id = id;
            this.isNew = isNew;
            this.reloadPending = reloadPending;
        }

        public String getId() {
            return id;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean value) {
            isNew = value;
        }

        public boolean isReloadPending() {
            return reloadPending;
        }

        public void setReloadPending(boolean value) {
            reloadPending = value;
        }
    }

    public LocationDelta() {
    }

    public LocationDelta(String id) {
        this.id = id;
    }

    public void setAll(boolean value) {
        all = value;
    }

    public void setHomeInfoChanged(boolean value) {
        homeInfoChanged = value;
    }

    public void setRecentsChanged(boolean value) {
        recentsChanged = value;
    }

    public void setRecentRemoved(boolean value) {
        recentRemoved = value;
    }

    @Override
    public String toString() {
        // The landscape changes are left out of the text.
        return "id=" + id + ", all=" + all + ", home=" + home + ", homeInfoChanged=" + homeInfoChanged
                + ", recentsChanged=" + recentsChanged + ", recentRemoved=" + recentRemoved;
    }
}
