/*
 * Turns a TMDB watch-provider response into a compact record for one country, and renders that
 * record, or a manual override taken from free text, as a localized one-line summary. normalize
 * builds the object with country, checkedAt, source, link and offers fields, and text reads those
 * same fields back. text also accepts null providers, in which case only a manual line produces
 * output.
 */
package de.brarirel.android.preview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchProviders {
    /** Reduces a TMDB watch provider response to the offers of one country. */
    static JSONObject normalize(JSONObject response, String country, String checked) throws Exception {
        // The country must be exactly two uppercase letters, such as "DE"; "de" or "DEU" throws
        // before the response is read.
        if (!country.matches("[A-Z]{2}")) throw new Exception("PROVIDER_COUNTRY_INVALID");
        JSONObject results = response.optJSONObject("results");
        JSONObject region = results == null ? null : results.optJSONObject(country);
        JSONArray offers = new JSONArray();
        // Offers come out in this group order, so every subscription offer precedes free, ads,
        // rent and buy ones, and a provider listed in two groups appears twice.
        String[] groups = new String[]{"flatrate", "free", "ads", "rent", "buy"};
        for (String type : groups) {
            JSONArray list = region == null ? null : region.optJSONArray(type);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Entries without a positive provider_id or with a blank name are skipped;
                // getJSONObject still throws on a non-object entry.
                if (item.optInt("provider_id") <= 0 || item.optString("provider_name").trim().isEmpty()) continue;
                offers.put(new JSONObject().put("id", item.getInt("provider_id")).put("name", item.getString("provider_name")).put("type", type));
            }
        }
        String link = region == null ? "" : region.optString("link");
        // Nur Links auf themoviedb.org werden übernommen.
        if (!link.startsWith("https://www.themoviedb.org/")) link = "";
        return new JSONObject().put("country", country).put("checkedAt", checked).put("source", "JustWatch via TMDB").put("link", link).put("offers", offers);
    }

    static String text(JSONObject providers, String manualText, boolean english) {
        // A manual provider line in the text overrides the imported data.
        Matcher manual = Pattern.compile("(?im)^(?:Anbieter|Provider)\\s*:\\s*(.*)$").matcher(manualText);
        // The first matching line wins, case-insensitively, so "provider: X" yields "Provider
        // (manual): X"; a blank value falls through to the imported data.
        if (manual.find() && !manual.group(1).trim().isEmpty()) return (english ? "Provider (manual): " : "Anbieter (manuell): ") + manual.group(1).trim();
        if (providers == null) return "";
        StringBuilder value = new StringBuilder(english ? "Providers" : "Anbieter").append(" [").append(providers.optString("country")).append("]: ");
        JSONArray offers = providers.optJSONArray("offers");
        // Even with no offers, the header, date and source are still appended below.
        if (offers == null || offers.length() == 0) value.append(english ? "No offers reported" : "Keine Angebote gemeldet");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i); if (i > 0) value.append(", ");
            String type = o.optString("type");
            // Any unrecognised type text is shown unchanged.
            if (type.equals("flatrate")) type = english ? "subscription" : "Abo"; if (type.equals("free")) type = english ? "free" : "kostenlos"; if (type.equals("ads")) type = english ? "ads" : "Werbung"; if (type.equals("rent")) type = english ? "rent" : "Leihe"; if (type.equals("buy")) type = english ? "buy" : "Kauf";
            value.append(o.optString("name")).append(" (").append(type).append(")");
        }
        // Keeps at most the first ten characters of checkedAt; shorter values are used whole.
        String day = providers.optString("checkedAt"); if (day.length()>=10) day=day.substring(0,10);
        value.append(" · ").append(day).append(" · JustWatch via TMDB");
        if (!providers.optString("link").isEmpty()) value.append('\n').append(providers.optString("link"));
        return value.toString();
    }
}
