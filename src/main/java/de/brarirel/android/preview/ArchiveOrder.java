package de.brarirel.android.preview;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArchiveOrder {
    static String title(JSONObject game, boolean english) {
        // Falls back to the plain title when the localized one is missing or empty.
        String value = game.optString(english ? "titleEN" : "titleDE");
        return value.isEmpty() ? game.optString("title") : value;
    }

    static String start(JSONObject game) {
        JSONArray offer = game.optJSONArray("dates");
        String value = offer == null ? "" : offer.optString(0);
        // Only yyyy-mm-dd is accepted, so plain string comparison orders dates chronologically.
        return value.matches("\\d{4}-\\d{2}-\\d{2}") ? value : "";
    }

    static int season(JSONObject game) {
        // Keeps digits only, so "Staffel 3" yields "3".
        return ArchiveCodec.number(game.optString("seasonLabel")
            .replaceAll("\\D", ""));
    }

    static String label(JSONObject game, boolean english) {
        return title(game, english) + " (" + game.optString("year") + ") ["
            + game.optString("seasonLabel") + "]";
    }

    static List<JSONObject> sorted(JSONArray source, boolean newest, boolean english) {
        List<JSONObject> games = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject game = source.optJSONObject(index);
            if (game != null) games.add(game);
        }
        Collator collator = Collator.getInstance(english ? Locale.ENGLISH : Locale.GERMAN);
        // Primary strength ignores case and accents. Equal labels keep their input order because
        // List.sort is stable.
        collator.setStrength(Collator.PRIMARY);
        // Entries without a start date come first, then newest start and season, then by label
        Comparator<JSONObject> order = (left, right) -> {
            if (newest) {
                String leftStart = start(left);
                String rightStart = start(right);
                if (leftStart.isEmpty() != rightStart.isEmpty())
                    return leftStart.isEmpty() ? -1 : 1;
                // Arguments are reversed so the later date sorts first.
                int starts = rightStart.compareTo(leftStart);
                if (starts != 0) return starts;
                int seasons = Integer.compare(season(right), season(left));
                if (seasons != 0) return seasons;
            }
            return collator.compare(label(left, english), label(right, english));
        };
        games.sort(order);
        return games;
    }

    /**
     * Codes are 4 seen, 1 announced or upcoming, 0 undated, 2 running, 3 over. today must be
     * yyyy-mm-dd to compare correctly.
     */
    static int status(JSONObject game, String today) {
        if (game.optInt("seen") == 1) return 4;
        if (game.optBoolean("announcementOnly")) return 1;
        JSONArray offer = game.optJSONArray("dates");
        if (offer == null || offer.length() == 0) return 0;
        if (offer.optString(0).compareTo(today) > 0) return 1;
        // The first date is taken as the start and the last as the end, so a run ending today
        // still counts as running.
        return offer.optString(offer.length() - 1).compareTo(today) >= 0 ? 2 : 3;
    }

    static String icon(int state) {
        // Seen and finished entries share the check mark.
        if (state == 4 || state == 3) return "✓";
        if (state == 1) return "◷";
        if (state == 2) return "●";
        return "○";
    }
}
