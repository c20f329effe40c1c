package de.brarirel.android.preview;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class TmdbTitle {
    /**
     * Ermittelt den Anzeigetitel einer Serie. Für en wird ein englischer original_name direkt
     * übernommen; sonst gilt die Reihenfolge: Übersetzung in der Zielsprache (bevorzugtes Land
     * zuerst), name, alternative Titel der bevorzugten Länder, original_name, name, "—".
     */
    static String resolve(JSONObject tv, boolean en) {
        // Trimmed here so that a blank original_name counts as missing in every check below.
        String original = tv.optString("original_name").trim();
        String language = en ? "en" : "de";
        boolean englishOriginal = tv.optString("original_language").equals("en") && !original.isEmpty();
        // Only for English is an English original taken as is; German output still looks for a
        // translation first.
        if (en && englishOriginal) return original;
        String[] countries = en ? new String[] { "US", "GB", "AU", "CA" } : new String[] { "DE", "AT", "CH" };

        JSONObject tr = tv.optJSONObject("translations");
        JSONArray arr = tr == null ? null : tr.optJSONArray("translations");
        String best = "";
        // 999 is above every rank, including 998 for unlisted countries, so any non-blank
        // translation in the target language beats the start value.
        int bestRank = 999;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t == null || !language.equals(t.optString("iso_639_1"))) continue;
            JSONObject data = t.optJSONObject("data");
            String name = data == null ? "" : data.optString("name").trim();
            if (name.isEmpty()) continue;
            // Früher in der Länderliste stehende Übersetzungen gewinnen; unbekannte Länder zuletzt.
            int r = Arrays.asList(countries).indexOf(t.optString("iso_3166_1"));
            if (r < 0) r = 998;
            // Strict comparison keeps the first translation when ranks tie, e.g. two unlisted
            // countries.
            if (r < bestRank) {
                bestRank = r;
                best = name;
            }
        }
        if (!best.isEmpty()) return best;

        String name = tv.optString("name").trim();
        // name gilt nur, wenn er sich von original_name unterscheidet oder die Originalsprache
        // bereits die Zielsprache ist.
        if (!name.isEmpty() && (!name.equalsIgnoreCase(original) || language.equals(tv.optString("original_language")))) return name;
        JSONObject alternatives = tv.optJSONObject("alternative_titles");
        JSONArray altArr = alternatives == null ? null : alternatives.optJSONArray("results");
        if (altArr != null) {
            // Countries form the outer loop, so list order, not array order, decides which
            // alternative title wins.
            for (String c : countries) {
                for (int i = 0; i < altArr.length(); i++) {
                    JSONObject t = altArr.optJSONObject(i);
                    if (t != null && c.equals(t.optString("iso_3166_1")) && !t.optString("title").trim().isEmpty()) return t.optString("title").trim();
                }
            }
        }
        // Last resort: original_name, then a name equal to it, then a dash.
        return original.isEmpty() ? (name.isEmpty() ? "—" : name) : original;
    }
}
