package com.brirelio.pro.collections.backup;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Decides which local automatic snapshots are retained. Deleting the files is left to the caller. */
public final class RetentionPolicy {
    /** Newest automatic snapshots retained unconditionally. */
    public static final int KEEP_RECENT = 10;
    /** One newest snapshot is retained for each recent UTC month. */
    public static final int KEEP_MONTHS = 6;
    private RetentionPolicy() {}
    /**
     * Each map entry is {@code file name -> creation instant}. Returns the names
     * that are not retained, newest first.
     */
    public static Set<String> toDelete(Map<String, Instant> snapshots, Instant now) {
        List<Map.Entry<String, Instant>> newestFirst = new ArrayList<>(snapshots.entrySet());
        Collections.sort(newestFirst, new Comparator<Map.Entry<String, Instant>>() {
            @Override public int compare(Map.Entry<String, Instant> a, Map.Entry<String, Instant> b) {
                int byTime = b.getValue().compareTo(a.getValue());
                // Equal times are broken by name, which makes the order and the result
                // deterministic.
                return byTime != 0 ? byTime : b.getKey().compareTo(a.getKey());
            }
        });

        Set<String> keep = new HashSet<>();
        // Fewer than KEEP_RECENT snapshots means all of them are kept.
        for (int i = 0; i < newestFirst.size() && i < KEEP_RECENT; i++)
            keep.add(newestFirst.get(i).getKey());

        YearMonth current = YearMonth.from(now.atZone(ZoneOffset.UTC));
        // The current month counts as one of the six. In June the months from January to June
        // qualify, and May of the previous year does not.
        YearMonth oldestKept = current.minusMonths(KEEP_MONTHS - 1L);
        Map<YearMonth, String> newestPerMonth = new HashMap<>();
        for (Map.Entry<String, Instant> snapshot : newestFirst) {
            YearMonth month = YearMonth.from(snapshot.getValue().atZone(ZoneOffset.UTC));
            // Because the list is newest first, the first snapshot seen for a month is that
            // month's newest.
            if (!month.isBefore(oldestKept) && !newestPerMonth.containsKey(month))
                newestPerMonth.put(month, snapshot.getKey());
        }
        // A snapshot may be kept for both reasons. The set collapses the duplicate.
        keep.addAll(newestPerMonth.values());

        Set<String> delete = new LinkedHashSet<>();
        // Iterating newestFirst gives the promised newest-first order of the result.
        for (Map.Entry<String, Instant> snapshot : newestFirst)
            if (!keep.contains(snapshot.getKey())) delete.add(snapshot.getKey());
        return delete;
    }
}
