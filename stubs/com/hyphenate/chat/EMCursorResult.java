// Stand-in for the Hyphenate SDK's EMCursorResult: one page of a list and the cursor of the next.
package com.hyphenate.chat;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EMCursorResult<T> {
    private final String cursor;
    private final List<T> data;

    EMCursorResult(String cursor, List<T> data) {
        this.cursor = cursor;
        this.data = data;
    }

    /** Where the next page starts; "" after the last page. */
    public String getCursor() {
        return cursor;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * The page of all starting at the index in cursor ("" or null: the first page) with up to
     * pageSize items (everything for 0 or less); its cursor is the index of the next page.
     */
    static <T> EMCursorResult<T> page(List<T> all, String cursor, int pageSize) {
        int from = TextUtils.isEmpty(cursor) ? 0 : Math.min(Integer.parseInt(cursor), all.size());
        int to = pageSize > 0 ? Math.min(from + pageSize, all.size()) : all.size();
        return new EMCursorResult<>(to < all.size() ? String.valueOf(to) : "", new ArrayList<>(all.subList(from, to)));
    }
}
