/*
 * Serves keys from an ordered list of groups, each filled through the Builder from a decoded
 * comma-separated remote config value. Callers read the current group's key with peekNext; when
 * that key should be abandoned, consumeNext moves to the next group, optionally dropping the key
 * first, and clear returns to the first group. The group index is the shared state, guarded by
 * synchronizing on the rotator, while each group synchronizes on itself for its key list.
 */
package org.lansaza.lib.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.KLog;

import java.util.ArrayList;
import java.util.Random;

public class KeyRotator implements ConfigGroup {
    private final KeyGroup[] mGroups;
    private int mGroupIndex = 0;
    private static final String TAG = KLog.tagFor(KeyRotator.class);

    private KeyRotator(Builder builder) {
        // Groups keep the order they were added in, and consumeNext walks them by index.
        mGroups = builder.mGroups.toArray(new KeyGroup[0]);
    }

    public static class Builder {
        private final ArrayList<KeyGroup> mGroups = new ArrayList<>();

        public Builder addGroup(String decodeId, String groupId) {
            return addGroupWithOffsets(decodeId, groupId, 0, 0);
        }

        public Builder addGroupWithOffsets(String decodeId, String groupId, int step, int offset) {
            String[] codes = RemoteConfigHelper.getDecodedList(decodeId);
            // A missing or too-short list adds no group, so the rotator can end up with fewer
            // groups than add calls, or none at all.
            if (codes.length > offset) {
                KeyGroup group = new KeyGroup(groupId, codes, step, offset);
                mGroups.add(group);
            }
            return this;
        }

        public KeyRotator build() {
            return new KeyRotator(this);
        }
    }

    private static class KeyGroup {
        private final ArrayList<String> mAvailableKeys = new ArrayList<>();
        private final String mGroupId;
        private String mCurrentKey;
        private final Random random = new Random();

        private KeyGroup(String groupId, String[] codes, int step, int offset) {
            mGroupId = groupId;
            // Because i also advances by step inside the body, the stride is step + 1: offset 1
            // and step 1 over six codes keep indices 1, 3 and 5, and step 0 keeps every code from
            // offset on.
            for (int i = offset; i < codes.length; i++) {
                mAvailableKeys.add(codes[i]);
                i += step;
            }
        }

        public synchronized void removeCurrentKey() {
            if (mCurrentKey != null) {
                // Removes one matching entry, so a key listed twice can still be picked later.
                mAvailableKeys.remove(mCurrentKey);
            }
            mCurrentKey = null;
        }

        @Nullable
        public synchronized String pickKey(boolean refresh) {
            // Picks at random only on refresh or when nothing is chosen; with no keys left it
            // returns the previous choice, which is null after removeCurrentKey.
            if ((refresh || mCurrentKey == null) && mAvailableKeys.size() > 0) {
                mCurrentKey = mAvailableKeys.get(random.nextInt(mAvailableKeys.size()));
            }
            return mCurrentKey;
        }

        @NonNull
        public String getGroupId() {
            return mGroupId;
        }

        public int size() {
            return mAvailableKeys.size();
        }
    }

    @Override
    @Nullable
    public synchronized String consumeNext(boolean removeCurrent) {
        if (removeCurrent) {
            // Removal happens in the group being left, before moving on.
            mGroups[mGroupIndex].removeCurrentKey();
        }
        // On the last group nothing advances and null comes back: with three groups, calls
        // starting at index 0 yield a key from group 1, then group 2, then null.
        if (mGroupIndex < mGroups.length - 1) {
            mGroupIndex++;
            return mGroups[mGroupIndex].pickKey(true);
        }
        return null;
    }

    @Override
    @Nullable
    public synchronized String peekNext() {
        // With no groups, 0 < 0 fails and null is returned instead of indexing an empty array.
        if (mGroupIndex < mGroups.length) {
            return mGroups[mGroupIndex].pickKey(false);
        }
        return null;
    }

    @Override
    public synchronized void clear() {
        // Only the position resets; keys removed earlier stay removed.
        mGroupIndex = 0;
    }

    @NonNull
    @Override
    public synchronized String getGroupId() {
        return mGroups[mGroupIndex].getGroupId();
    }
}
