/*
 * Holds API keys decoded from remote config in groups added by Builder.addKeys, and steps through
 * those groups on demand. getApiKey returns a randomly picked key from the current group and keeps
 * returning that same key. getApiKeyOrCreate can first drop that key from its group, then moves to
 * the next group and forces a fresh pick; it returns null once the last group is reached. The
 * public methods are synchronized on the instance, so currentIndex changes consistently across
 * threads.
 */
package org.lansaza.lib.firebase;

import java.util.ArrayList;
import java.util.Random;

import org.lansaza.lib.KLog;

/**
 * This class allows to store a list of API keys and cycle through them
 * as needed.
 */
public class RemoteAPIKeys implements APIKeys {
    private static final String TAG = KLog.tagFor(RemoteAPIKeys.class);

    private final KeyList[] keyLists;
    /**
     * Never exceeds keyLists.length - 1, because getApiKeyOrCreate only advances below that bound.
     */
    private int currentIndex = 0;

    @Override
    public synchronized String getApiKey() {
        if (currentIndex < keyLists.length) {
            return keyLists[currentIndex].pickKey(false);
        }
        return null;
    }

    @Override
    public synchronized String getGroupId() {
        // Needs at least one group; if every addKeys call was skipped, indexing throws
        // ArrayIndexOutOfBoundsException.
        return keyLists[currentIndex].getGroupId();
    }

    @Override
    public synchronized void reset() {
        // Only rewinds the index: removed keys stay removed, and each group keeps its current key.
        currentIndex = 0;
    }

    private RemoteAPIKeys(Builder builder) {
        keyLists = builder.keyLists.toArray(new KeyList[0]);
    }

    @Override
    public synchronized String getApiKeyOrCreate(boolean next) {
        if (next) {
            // Drop the current key from its list
            keyLists[currentIndex].removeCurrent();
        }

        // Moves forward only. With three groups, successive calls move the index from 0 to 1 to 2,
        // and after that they return null without moving.
        if (currentIndex < keyLists.length - 1) {
            currentIndex++;
            return keyLists[currentIndex].pickKey(true);
        }
        return null;
    }

    private static class KeyList {
        private final String groupId;
        private final ArrayList<String> keys = new ArrayList<>();
        private final Random random = new Random();
        private String currentKey;

        /**
         * Takes every (numGroupRows + 1)-th value from startIndex. With 7 values, numGroupRows 2
         * and startIndex 1, indices 1 and 4 are kept.
         */
        private KeyList(String groupId, String[] values, int numGroupRows, int startIndex) {
            this.groupId = groupId;
            for (int i = startIndex; i < values.length; i += numGroupRows + 1) {
                keys.add(values[i]);
            }
        }

        public synchronized String pickKey(boolean force) {
            // Without force, a key is picked once and then reused. An empty list keeps returning
            // currentKey, which is null after removeCurrent.
            if ((force || currentKey == null) && keys.size() > 0) {
                currentKey = keys.get(random.nextInt(keys.size()));
            }
            return currentKey;
        }

        public synchronized void removeCurrent() {
            if (currentKey != null) {
                // Removes the first equal entry, so a key listed twice keeps its other copy in the
                // list.
                keys.remove(currentKey);
            }
            currentKey = null;
        }

        public String getGroupId() {
            return groupId;
        }

        public int getKeyCount() {
            return keys.size();
        }
    }

    public static class Builder {
        private final ArrayList<KeyList> keyLists = new ArrayList<>();

        public Builder addKeys(String remoteConfigKey, String groupId, int numGroupRows, int startIndex) {
            String[] values = RemoteConfigHelper.splitValues(remoteConfigKey);
            // A group is skipped when its split values have no index startIndex, so keyLists can
            // hold fewer lists than addKeys calls.
            if (values.length > startIndex) {
                KeyList keyList = new KeyList(groupId, values, numGroupRows, startIndex);
                KLog.debug(TAG, "Added %d keys from %s group %s", keyList.getKeyCount(), remoteConfigKey, groupId);
                this.keyLists.add(keyList);
            }
            return this;
        }

        public RemoteAPIKeys build() {
            return new RemoteAPIKeys(this);
        }

    }
}
