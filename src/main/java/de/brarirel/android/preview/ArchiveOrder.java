/*
 * Orders, labels and marks the watch state of JSON entries. sorted copies the object elements of
 * an array and orders them with a locale collator, using start date, season and label as keys.
 * status maps an entry's seen flag, announcement flag and date range against today to a state
 * number, and icon turns that number into a symbol.
 */
package de.brarirel.android.preview;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArchiveOrder {
    /**
     * Falls back to the plain title when the language-specific one is missing or empty.
     */
    static String title(JSONObject entry, boolean english) {
        String value = entry.optString(english ? "titleEN" : "titleDE");
        return value.isEmpty() ? entry.optString("title") : value;
    }

    /**
     * Only the first date counts, and only in yyyy-mm-dd form; anything else gives empty, which
     * sorts as undated.
     */
    static String start(JSONObject entry) {
        JSONArray dates = entry.optJSONArray("dates");
        String value = dates == null ? "" : dates.optString(0);
        return value.matches("\\d{4}-\\d{2}-\\d{2}") ? value : "";
    }

    /**
     * Keeps only the digits, so "Staffel 2" passes "2" to ArchiveCodec.number.
     */
    static int season(JSONObject entry) {
        return ArchiveCodec.number(entry.optString("seasonLabel")
            .replaceAll("\\D", ""));
    }

    static String label(JSONObject entry, boolean english) {
        return title(entry, english) + " (" + entry.optString("year") + ") ["
            + entry.optString("seasonLabel") + "]";
    }

    static List<JSONObject> sorted(JSONArray source, boolean newest, boolean english) {
        List<JSONObject> entries = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject entry = source.optJSONObject(index);
            if (entry != null) entries.add(entry);
        }
        Collator collator = Collator.getInstance(english ? Locale.ENGLISH : Locale.GERMAN);
        // PRIMARY strength ignores case and accent differences when labels are compared.
        collator.setStrength(Collator.PRIMARY);
        // Entries without a start date come first, then newest start and season, then by label
        Comparator<JSONObject> order = (left, right) -> {
            if (newest) {
                String leftStart = start(left);
                String rightStart = start(right);
                if (leftStart.isEmpty() != rightStart.isEmpty())
                    return leftStart.isEmpty() ? -1 : 1;
                // Reversed comparison puts later dates first; yyyy-mm-dd strings compare in date
                // order.
                int starts = rightStart.compareTo(leftStart);
                if (starts != 0) return starts;
                int seasons = Integer.compare(season(right), season(left));
                if (seasons != 0) return seasons;
            }
            // Without newest, the label alone decides the order.
            return collator.compare(label(left, english), label(right, english));
        };
        entries.sort(order);
        return entries;
    }

    /**
     * Checks run in priority order, so seen beats announcementOnly; dates are compared as strings
     * with today, giving 1 before the first date, 2 through the last, and 3 after it.
     */
    static int status(JSONObject entry, String today) {
        if (entry.optInt("seen") == 1) return 4;
        if (entry.optBoolean("announcementOnly")) return 1;
        JSONArray dates = entry.optJSONArray("dates");
        if (dates == null || dates.length() == 0) return 0;
        if (dates.optString(0).compareTo(today) > 0) return 1;
        return dates.optString(dates.length() - 1).compareTo(today) >= 0 ? 2 : 3;
    }

    /**
     * States 3 and 4 share the check mark, and 0 or any unknown state gets the hollow circle.
     */
    static String icon(int state) {
        if (state == 4 || state == 3) return "✓";
        if (state == 1) return "◷";
        if (state == 2) return "●";
        return "○";
    }
}
