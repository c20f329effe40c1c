/*
 * Reads, checks and rewrites archive JSON whose "files" array holds text files with one line per
 * season: a season label followed by key=value fields separated by ";" or "|". validate checks the
 * header and every file's name, hash and total size, and entries turns each season line into a
 * JSON object with parsed date lists. edit and maintenance work on a copy of the input, parse
 * matching lines with fields, rebuild them with line and recompute the SHA-256 hex of each
 * rewritten file. maintenance ends by running edit's insert for any update carrying an
 * insertPayload. Dates are ISO yyyy-MM-dd strings in JSON but compact dd.MM. lists inside lines.
 */
package de.brarirel.android.preview;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArchiveCodec {
    /**
     * LIMIT is 64 * 1024 * 1024 = 67,108,864 bytes, compared in validate against the UTF-8 size of
     * all file contents added together.
     */
    static final int RELEASE = BuildConfig.BRARIREL_RELEASE, LIMIT = 64 * 1024 * 1024;
    /**
     * UUID accepts only lowercase hex in 8-4-4-4-12 groups, so an uppercase revision fails
     * validate.
     */
    static final String PREFIX = "brarirel-copy-v2-", UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    /**
     * An absent or JSON null value passes; otherwise its string form must equal RELEASE exactly,
     * so with RELEASE 3 both 3 and "3" pass but "03" fails.
     */
    static void assertRelease(Object value) throws Exception {
        if (value != null && value != JSONObject.NULL && !String.valueOf(RELEASE).equals(String.valueOf(value))) throw new Exception("COPY_VERSION_MISMATCH");
    }

    /**
     * Accepts any release from 1 up to RELEASE, so archives written by an older release stay
     * readable while newer ones are refused.
     */
    static void assertReadableRelease(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL)
            return;
        int release;
        try {
            release = Integer.parseInt(String.valueOf(value));
        } catch (Exception ignore) {
            throw new Exception("COPY_VERSION_MISMATCH");
        }
        // The round-trip comparison rejects forms parseInt accepts but does not write, such as
        // "+2" or "02"; a value like 2.0 already fails to parse.
        if (release < 1 || release > RELEASE || !String.valueOf(release).equals(String.valueOf(value)))
            throw new Exception("COPY_VERSION_MISMATCH");
    }

    /**
     * Separator goes only between values: join(",", "a", "b") gives "a,b", and no values give "".
     */
    static String join(String separator, String... values) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (!first) out.append(separator);
            out.append(value);
            first = false;
        }
        return out.toString();
    }

    static String join(String separator, List<String> values) {
        return join(separator, values.toArray(new String[0]));
    }

    static String hash(String content) throws Exception {
        return hash("SHA-256", content);
    }

    static String hash(String algorithm, String content) throws Exception {
        byte[] bytes = MessageDigest.getInstance(algorithm).digest(content.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // Masking with 255 turns each signed byte into 0..255, so every byte yields exactly two
        // lowercase hex digits; SHA-256 gives 64 characters.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    /**
     * Used both when reading an archive in validate and before edit creates a new file, so a name
     * failing here can neither come in nor be written.
     */
    static boolean safeName(String name) {
        // A name may have at most 240 characters, no path or reserved characters, no control
        // codes, and at least one character before a case-insensitive ".txt". Names starting with
        // a dot, "!!brarirel_log_", "fanal_" or a Windows device name plus dot are refused.
        return name.length() <= 240 && name.matches("[^\\\\/:*?\"<>|\\x00-\\x1f]+\\.[tT][xX][tT]") && !name.toLowerCase(Locale.ROOT).matches("^(!!brarirel_log_|fanal_|\\.|con\\.|prn\\.|aux\\.|nul\\.|com[1-9]\\.|lpt[1-9]\\.).*");
    }

    static JSONObject validate(JSONObject value, String owner) throws Exception {
        assertReadableRelease(value.opt("releaseNumber"));
        // optString yields "" for a missing key, so an absent parent or authorityId counts as
        // empty and is allowed, but parent may never equal revision; files must be an array with
        // at most 20000 entries.
        if (value.optInt("schema") != 2 || !owner.equals(value.optString("owner")) || !value.optString("revision").matches(UUID) || (!value.optString("parent").isEmpty() && !value.optString("parent").matches(UUID)) || value.optString("parent").equals(value.optString("revision")) || (!value.optString("authorityId").isEmpty() && !value.optString("authorityId").matches(UUID)) || !value.optString("generatedAt").matches("\\d{4}-\\d{2}-\\d{2}T.*Z") || value.optJSONArray("files") == null || value.getJSONArray("files").length() > 20000) throw new Exception("COPY_INVALID");
        // Names are stored lowercased, so "Show.txt" and "show.TXT" count as duplicates.
        Set<String> names = new HashSet<>();
        long size = 0;
        for (int i = 0; i < value.getJSONArray("files").length(); i++) {
            JSONObject item = value.getJSONArray("files").getJSONObject(i);
            // A file without name or content throws from getString instead of COPY_INVALID.
            String name = item.getString("name"), content = item.getString("content");
            // Each file must have no NUL character and a stored sha256 equal to the hash of its
            // content.
            if (!safeName(name) || content.indexOf(0) >= 0 || !hash(content).equals(item.optString("sha256")) || !names.add(name.toLowerCase(Locale.ROOT))) throw new Exception("COPY_INVALID");
            // Size counts UTF-8 bytes rather than characters, so "ä" adds 2; the limit is checked
            // after each file, so the first file crossing it throws.
            size += content.getBytes(StandardCharsets.UTF_8).length;
            if (size > LIMIT) throw new Exception("COPY_TOO_LARGE");
        }
        JSONObject cal = value.getJSONObject("calendar");
        // The calendar object is required; its mode must be one of three allowed strings and its
        // id at most 512 characters.
        if (!Arrays.asList("", "google", "ics").contains(cal.getString("mode")) || cal.getString("id").length() > 512) throw new Exception("COPY_INVALID");
        return value;
    }

    /**
     * Example: "S01; tmdb=42| eps=10" gives {season=S01, tmdb=42, eps=10}. Values split at the
     * first "=", so "note=a=b" keeps "a=b"; parts without "=" or starting with it are dropped, and
     * a repeated key overwrites the earlier value but keeps its position.
     */
    static LinkedHashMap<String, String> fields(String line) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        String[] parts = line.trim().split("[;|]");
        // The first part is always the season, even for a blank line, where it is "".
        out.put("season", parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            int split = parts[i].indexOf('=');
            if (split > 0) out.put(parts[i].substring(0, split).trim(), parts[i].substring(split + 1).trim());
        }
        return out;
    }

    static String decode(String value) {
        try {
            // "+" also decodes to a space; malformed percent escapes make this fall back to the
            // raw text.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignore) {
            return value;
        }
    }

    static String encode(String value) throws Exception {
        // URLEncoder also escapes ";", "|" and "=", so an encoded value cannot break the line
        // format; spaces become %20, and a literal plus was already %2B.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Inverse of fields: season first, then "; key=value" in map order, e.g. "S01; tmdb=42;
     * eps=10". Values are written raw, so free text must be encoded before it gets here.
     */
    static String line(Map<String, String> fields) {
        StringBuilder out = new StringBuilder(fields.getOrDefault("season", ""));
        for (Map.Entry<String, String> item : fields.entrySet()) {
            if (!item.getKey().equals("season")) out.append("; ").append(item.getKey()).append('=').append(item.getValue());
        }
        return out.toString();
    }

    static int number(String value) {
        try {
            // Empty, non-numeric or overflowing text gives 0, so a line without tmdb never matches
            // an id, since edit requires ids above 0.
            return Integer.parseInt(value);
        } catch (Exception ignore) {
            return 0;
        }
    }

    static String dateShift(String date, int amount) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Strict parsing rejects impossible dates like "2024-02-30" with ParseException, which is
        // why callers use amount 0 just to validate.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.setTime(format.parse(date));
        // Example: "2024-02-27" shifted by 3 gives "2024-03-01", because 2024 has a 29 February.
        calendar.add(Calendar.DATE, amount);
        return format.format(calendar.getTime());
    }

    static JSONArray dates(String raw, String fallbackStart) throws Exception {
        JSONArray out = new JSONArray();
        // The starting year comes from the first four characters of fallbackStart, or the current
        // year in the default time zone when that text is shorter.
        int year = fallbackStart.length() >= 4 ? number(fallbackStart.substring(0, 4)) : Calendar.getInstance().get(Calendar.YEAR);
        int previousMonth = 0;
        for (String value : raw.split(",")) {
            value = value.trim();
            if (value.isEmpty()) continue;
            // ISO dates are kept as written and set previousMonth, but leave the running year
            // unchanged.
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
                dateShift(value, 0);
                out.put(value);
                previousMonth = number(value.substring(5, 7));
            } else {
                // A full d.m.yyyy date, optionally ending in a dot, resets the year used by the
                // short dates after it.
                Matcher full = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})\\.?").matcher(value);
                if (full.matches()) {
                    year = number(full.group(3));
                    int month = number(full.group(2));
                    String date = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, number(full.group(1)));
                    dateShift(date, 0);
                    out.put(date);
                    previousMonth = month;
                    continue;
                }
                Matcher shortDate = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.?").matcher(value);
                if (shortDate.matches()) {
                    int month = number(shortDate.group(2));
                    // Month rollover: with start 2024, "20.12.,03.01." gives 2024-12-20 and then
                    // 2025-01-03 because month 1 is below 12.
                    if (previousMonth > 0 && month < previousMonth) year++;
                    String date = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, number(shortDate.group(1)));
                    // An impossible day such as "31.02." throws ParseException here, while text
                    // matching no pattern throws COPY_INVALID_DATE.
                    dateShift(date, 0);
                    out.put(date);
                    previousMonth = month;
                } else throw new Exception("COPY_INVALID_DATE");
            }
        }
        return out;
    }

    static JSONArray entries(JSONObject archive) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray files = archive.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            String file = item.getString("name");
            // Example: "Show (2019).txt" gives title "Show" and year "2019"; a name without that
            // suffix keeps its whole stem and an empty year.
            String title = file.replaceFirst("(?i)\\.txt$", "");
            String year = "";
            Matcher years = Pattern.compile("^(.*) \\((\\d{4})\\)$").matcher(title);
            if (years.matches()) {
                title = years.group(1);
                year = years.group(2);
            }
            String[] lines = item.getString("content").split("\\r?\\n");
            for (String line : lines) {
                // Only lines like "S01; ..." or "s2|..." count; "S1x" fails because no word
                // boundary follows the digits.
                if (!line.trim().matches("(?i)^S\\d{1,3}(\\b|;|\\|).*$")) continue;
                LinkedHashMap<String, String> fields = fields(line);
                // startOriginal wins over the older start key and supplies the year for short
                // original dates.
                String start = fields.getOrDefault("startOriginal", fields.getOrDefault("start", ""));
                JSONArray original = dates(fields.getOrDefault("dates", ""), start);
                JSONArray german = dates(fields.getOrDefault("datesDE", ""), fields.getOrDefault("startDE", start));
                // German dates take precedence; when neither list has dates, the start (startDE
                // first) becomes the single date.
                JSONArray dates = german.length() > 0 ? german : original;
                if (dates.length() == 0 && !fields.getOrDefault("startDE", start).isEmpty()) dates.put(fields.getOrDefault("startDE", start));
                // Older keys act as fallbacks: ov_de and ov_en for the descriptions, buttonPressed
                // for seen. A provider text that is missing or fails to parse gives null, and put
                // with null leaves watchProviders out of the object.
                result.put(new JSONObject().put("title", title).put("year", year).put("fileName", file).put("seasonLabel", fields.get("season").toUpperCase(Locale.ROOT)).put("tmdbId", number(fields.getOrDefault("tmdb", "0"))).put("eps", number(fields.getOrDefault("eps", "0"))).put("dates", dates).put("datesOriginal", original).put("datesDE", german).put("startOriginal", start).put("startDE", fields.getOrDefault("startDE", "")).put("descDE", decode(fields.getOrDefault("descDE", fields.getOrDefault("ov_de", "")))).put("descEN", decode(fields.getOrDefault("descEN", fields.getOrDefault("ov_en", "")))).put("announcements", announcements(fields.getOrDefault("announcements", ""))).put("announcementOnly", fields.getOrDefault("announcementOnly", "0").equals("1")).put("calendarLanguage", fields.getOrDefault("calendarLanguage", "de")).put("watchProviders", provider(fields.getOrDefault("watchProviders", ""))).put("titleDE", decode(fields.getOrDefault("titleDE", ""))).put("titleEN", decode(fields.getOrDefault("titleEN", ""))).put("note", decode(fields.getOrDefault("note", ""))).put("manualFlags", number(fields.getOrDefault("manualFlags", "0"))).put("seen", number(fields.getOrDefault("seen", fields.getOrDefault("buttonPressed", "0")))));
            }
        }
        return result;
    }

    /**
     * Example: ["2024-12-20", "2025-01-03"] gives "20.12.,03.01."; years are dropped and dates
     * rebuilds them from the start and month rollover.
     */
    static String compact(JSONArray dates) throws Exception {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < dates.length(); i++) {
            String d = dates.getString(i);
            // Each date is validated first, so malformed input throws before the substrings are
            // taken.
            dateShift(d, 0);
            parts.add(d.substring(8, 10) + "." + d.substring(5, 7) + ".");
        }
        return join(",", parts);
    }

    // German dates come from an explicit "Termine:" list in the note or from an offset applied to the original dates.
    static void note(LinkedHashMap<String, String> fields, String note) throws Exception {
        String start = fields.getOrDefault("startOriginal", fields.getOrDefault("start", ""));
        JSONArray original = dates(fields.getOrDefault("dates", ""), start);
        JSONArray german = new JSONArray();
        String offset = "", termine = "";
        // Every line of the note is scanned, so the last matching offset line and the last Termine
        // line win.
        for (String line : note.split("\\r?\\n")) {
            // Accepts forms such as "Offset: +7", "DE offset -3d" or "termin offset 14".
            Matcher off = Pattern.compile("(?i)^(?:offset(?:\\s*de)?|termin\\s*offset|de\\s*offset|offset\\s*deutsch)\\s*:?\\s*([+-]?\\d+)\\s*d?\\s*$").matcher(line.trim());
            if (off.matches()) offset = off.group(1);
            Matcher explicit = Pattern.compile("(?i)^termine(?:\\s*de)?\\s*:\\s*(.+)$").matcher(line.trim());
            if (explicit.matches()) termine = explicit.group(1);
        }
        // An explicit Termine list takes precedence over an offset; with offset "+7" and original
        // ["2024-03-01"] the German list is ["2024-03-08"].
        if (!termine.isEmpty()) german = dates(termine, start);
        else if (!offset.isEmpty()) for (int i = 0; i < original.length(); i++) german.put(dateShift(original.getString(i), number(offset)));
        int flags = number(fields.getOrDefault("manualFlags", "0"));
        // Bit 128 is set every time note runs, which includes the notes command, inserts into an
        // existing season and date updates in maintenance.
        flags |= 128;
        if (german.length() > 0) {
            fields.put("datesDE", compact(german));
            fields.put("startDE", german.getString(0));
            fields.put("offsetDE", offset);
            // Bits 8 and 16, together with 32, make up the mask 56 that edit's insert and
            // maintenance check before replacing dates.
            flags |= 16 | 8;
        } else if (!fields.getOrDefault("offsetDE", "").isEmpty()) {
            // The note no longer yields German dates but an earlier offset was stored, so the
            // derived German fields and bits 8 and 16 are cleared.
            fields.put("datesDE", "");
            fields.put("startDE", "");
            fields.put("offsetDE", "");
            flags &= ~(8 | 16);
        }
        // The note is stored encoded so its line breaks and separators stay inside one field.
        fields.put("note", encode(note));
        fields.put("manualFlags", String.valueOf(flags));
    }

    static JSONObject edit(JSONObject input, String command, JSONObject data) throws Exception {
        // The input is copied through its JSON text, so the caller's archive stays unchanged.
        JSONObject out = new JSONObject(input.toString());
        JSONArray files = out.getJSONArray("files");
        int id = data.getInt("tmdbId");
        if (id <= 0) throw new Exception("COPY_INVALID");
        // Insert builds the label from staffelNummer, 3 giving "S03"; other commands take
        // seasonLabel as given.
        String season = command.equals("insert") ? String.format(Locale.ROOT, "S%02d", data.getInt("staffelNummer")) : data.getString("seasonLabel");
        if (!Arrays.asList("insert", "notes", "delete", "seen").contains(command)) throw new Exception("COPY_INVALID");
        boolean future = command.equals("insert") && data.optBoolean("announcementOnly");
        if (command.equals("insert")) {
            for (int i = 0; i < files.length(); i++) for (String item : files.getJSONObject(i).getString("content").split("\\r?\\n")) {
                LinkedHashMap<String, String> fields = fields(item);
                if (number(fields.getOrDefault("tmdb", "0")) != id || !fields.getOrDefault("season", "").equalsIgnoreCase(season)) continue;
                // Insert leaves the archive unchanged when the season has any of bits 8, 16 or 32
                // set, when an announcement would hit a line that is not announcement-only, or
                // when fewer termindaten arrive than the stored eps, e.g. 8 dates against eps=10.
                if (((number(fields.getOrDefault("manualFlags", "0")) & 56) != 0) || (future && !fields.getOrDefault("announcementOnly", "0").equals("1")) || (!future && data.getJSONArray("termindaten").length() < number(fields.getOrDefault("eps", "0")))) return out;
            }
        }
        JSONArray announcements = new JSONArray();
        if (future) {
            // Announcements are merged over every line of this series, keeping the first entry
            // seen for each season number.
            for (int i = 0; i < files.length(); i++) for (String item : files.getJSONObject(i).getString("content").split("\\r?\\n")) {
                LinkedHashMap<String, String> fields = fields(item);
                if (number(fields.getOrDefault("tmdb", "0")) != id) continue;
                JSONArray values = announcements(fields.getOrDefault("announcements", ""));
                for (int j = 0; j < values.length(); j++) {
                    JSONObject value = values.getJSONObject(j);
                    boolean seen = false;
                    for (int k = 0; k < announcements.length(); k++) if (announcements.getJSONObject(k).optInt("season") == value.optInt("season")) seen = true;
                    if (!seen) announcements.put(value);
                }
            }
            // Today's date uses the default time zone of the device.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            SeasonAnnouncements.update(announcements, data.getInt("staffelNummer"), data.getString("announcedStart"), data.getString("titel"), data.optString("calendarLanguage").equals("en"), today);
            // The episode count of the announced season is never lowered.
            for (int i = 0; i < announcements.length(); i++) if (announcements.getJSONObject(i).optInt("season") == data.getInt("staffelNummer")) announcements.getJSONObject(i).put("episodeCount", Math.max(announcements.getJSONObject(i).optInt("episodeCount"), data.optInt("episoden")));
        }
        JSONArray nextFiles = new JSONArray();
        boolean changed = false;
        String targetFile = "";
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            StringBuilder content = new StringBuilder();
            // The -1 limit keeps trailing empty strings so blank lines survive; trailing ones are
            // collapsed further down.
            String[] lines = file.getString("content").split("\\r?\\n", -1);
            boolean fileSeen = false;
            for (String item : lines) {
                LinkedHashMap<String, String> fields = fields(item);
                boolean match = number(fields.getOrDefault("tmdb", "0")) == id;
                if (match) {
                    if (future) {
                        // An announcement insert writes the merged list into every line of the
                        // series, not only the target season.
                        fields.put("announcements", encode(announcements.toString()));
                        item = line(fields);
                    }
                    fileSeen = true;
                }
                // Delete drops every line of the series, whatever its season.
                if (match && command.equals("delete")) {
                    changed = true;
                    continue;
                }
                if (match && fields.getOrDefault("season", "").equalsIgnoreCase(season)) {
                    changed = true;
                    if (command.equals("seen")) {
                        fields.put("seen", data.optBoolean("seen") ? "1" : "0");
                        item = line(fields);
                    }
                    if (command.equals("notes")) {
                        note(fields, data.getString("note"));
                        item = line(fields);
                    }
                    if (command.equals("insert") && (!future || fields.getOrDefault("announcementOnly", "0").equals("1"))) {
                        fields.put("announcementOnly", future ? "1" : "0");
                        // An announcement keeps the larger of the new and stored episode counts; a
                        // real insert takes the new count.
                        fields.put("eps", String.valueOf(future ? Math.max(data.optInt("episoden"), number(fields.getOrDefault("eps", "0"))) : data.getInt("episoden")));
                        fields.put("dates", compact(data.getJSONArray("termindaten")));
                        fields.put("startOriginal", future ? (data.optString("announcedStart").isEmpty() ? fields.getOrDefault("startOriginal", "") : data.getString("announcedStart")) : data.getJSONArray("termindaten").getString(0));
                        fields.put("descDE", encode(data.optString("descDE")));
                        fields.put("descEN", encode(data.optString("descEN")));
                        // Titles are written only while bit 1 of manualFlags is clear.
                        for (String text : new String[]{"titleDE", "titleEN"}) if (data.has(text) && (number(fields.getOrDefault("manualFlags", "0")) & 1) == 0) fields.put(text, encode(data.optString(text)));
                        if (data.has("calendarLanguage")) fields.put("calendarLanguage", data.optString("calendarLanguage"));
                        // Re-applying the stored note makes offset-derived German dates follow the
                        // new original dates.
                        note(fields, decode(fields.getOrDefault("note", "")));
                        item = line(fields);
                    }
                }
                content.append(item).append('\n');
            }
            // The first file holding any line of this series becomes the target for a new season
            // line.
            if (fileSeen && targetFile.isEmpty()) targetFile = file.getString("name");
            // Files with a matching line end with exactly one newline; all other files keep their
            // content byte for byte.
            content = new StringBuilder(fileSeen ? content.toString().replaceFirst("\\n+$", "") + "\n" : file.getString("content"));
            // A file left blank, for example after deleting its only line, is removed from the
            // archive.
            if (!content.toString().trim().isEmpty()) nextFiles.put(new JSONObject().put("name", file.getString("name")).put("content", content.toString()).put("sha256", hash(content.toString())));
        }
        // Notes and seen on a missing season throw COPY_ENTRY_MISSING, while deleting an absent
        // series returns the copy as is.
        if (command.equals("insert") && !changed) {
            // Example: titel "Show: Part 2" and jahr 2021 give "Show Part 2 (2021).txt".
            String file = targetFile.isEmpty() ? data.getString("titel").replaceAll("[\\\\/:*?\"<>|]", "").trim() + " (" + data.getString("jahr") + ").txt" : targetFile;
            if (!safeName(file)) throw new Exception("COPY_INVALID");
            LinkedHashMap<String, String> fields = new LinkedHashMap<>();
            fields.put("season", season);
            fields.put("startOriginal", future ? data.getString("announcedStart") : data.getJSONArray("termindaten").getString(0));
            fields.put("announcementOnly", future ? "1" : "0");
            if (future) fields.put("announcements", encode(announcements.toString()));
            fields.put("eps", String.valueOf(data.getInt("episoden")));
            fields.put("tmdb", String.valueOf(id));
            fields.put("titleOriginal", encode(data.getString("titel")));
            fields.put("dates", compact(data.getJSONArray("termindaten")));
            fields.put("descDE", encode(data.optString("descDE")));
            fields.put("descEN", encode(data.optString("descEN")));
            // The new map has no manualFlags yet, so any given titles are always written.
            for (String text : new String[]{"titleDE", "titleEN"}) if (data.has(text) && (number(fields.getOrDefault("manualFlags", "0")) & 1) == 0) fields.put(text, encode(data.optString(text)));
            if (data.has("calendarLanguage")) fields.put("calendarLanguage", data.optString("calendarLanguage"));
            // Flag 32 keeps the inserted dates from being replaced by a later maintenance run. An
            // announcement has no dates yet, so it stays open for them.
            if (!future) fields.put("manualFlags", "32");
            for (int i = 0; i < nextFiles.length(); i++) {
                JSONObject candidate = nextFiles.getJSONObject(i);
                if (candidate.getString("name").equals(file)) {
                    // The target file had a matching line, so its content already ends with one
                    // newline.
                    String content = candidate.getString("content") + line(fields) + "\n";
                    candidate.put("content", content).put("sha256", hash(content));
                    out.put("files", nextFiles);
                    return out;
                }
            }
            String content = line(fields) + "\n";
            nextFiles.put(new JSONObject().put("name", file).put("content", content).put("sha256", hash(content)));
        } else if (!changed && !command.equals("delete")) throw new Exception("COPY_ENTRY_MISSING");
        out.put("files", nextFiles);
        return out;
    }

    static JSONArray announcements(String content) {
        try {
            // Empty or unparseable text gives an empty array.
            return new JSONArray(decode(content));
        } catch (Exception ignore) {
            return new JSONArray();
        }
    }

    static JSONObject provider(String content) {
        try {
            return new JSONObject(decode(content));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Each update names a tmdbId and seasonLabel; the label must match exactly, unlike edit's
     * case-insensitive match, and several updates can rewrite the same line in turn.
     */
    static JSONObject maintenance(JSONObject input, JSONArray updates) throws Exception {
        JSONObject out = new JSONObject(input.toString());
        JSONArray files = out.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // The -1 limit keeps trailing empty lines, so join restores the file's layout.
            String[] lines = file.getString("content").split("\\r?\\n", -1);
            boolean changed = false;
            for (int j = 0; j < lines.length; j++) {
                LinkedHashMap<String, String> fields = fields(lines[j]);
                for (int k = 0; k < updates.length(); k++) {
                    JSONObject value = updates.getJSONObject(k);
                    if (number(fields.getOrDefault("tmdb", "0")) != value.getInt("tmdbId") || !fields.getOrDefault("season", "").equals(value.getString("seasonLabel"))) continue;
                    if (value.has("watchProviders")) fields.put("watchProviders", encode(value.getJSONObject("watchProviders").toString()));
                    for (String text : new String[]{"titleDE", "titleEN"}) if (value.has(text) && (number(fields.getOrDefault("manualFlags", "0")) & 1) == 0) fields.put(text, encode(value.getString(text)));
                    if (value.has("announcements")) {
                        JSONArray list = value.getJSONArray("announcements");
                        fields.put("announcements", encode(list.toString()));
                        // For an announcement-only line, the start comes from the announcement
                        // whose season equals the label's digits, "S03" giving 3.
                        if (fields.getOrDefault("announcementOnly", "0").equals("1")) for (int item = 0; item < list.length(); item++) {
                            JSONObject announcement = list.getJSONObject(item);
                            if (announcement.optInt("season") == number(fields.getOrDefault("season", "").replaceAll("\\D", ""))) {
                                String announcedDate = SeasonAnnouncements.date(announcement, "date");
                                // The start is taken only when SeasonAnnouncements.date yields a
                                // nonempty value for the announcement.
                                if (!announcedDate.isEmpty()) fields.put("startOriginal", announcement.getString("date"));
                            }
                        }
                    }
                    if (value.has("calendarLanguage")) fields.put("calendarLanguage", value.getString("calendarLanguage"));
                    // Dates are replaced only while bits 8, 16 and 32 are all clear.
                    if (value.has("termindaten") && (number(fields.getOrDefault("manualFlags", "0")) & 56) == 0) {
                        // The snapshot lets a failed date update restore the line as it was.
                        LinkedHashMap<String, String> original = new LinkedHashMap<>(fields);
                        try {
                            JSONArray dates = value.getJSONArray("termindaten");
                            fields.put("announcementOnly", "0");
                            fields.put("dates", compact(dates));
                            fields.put("startOriginal", dates.getString(0));
                            fields.put("eps", String.valueOf(value.getInt("episoden")));
                            // Re-running the note recomputes offset-derived German dates and sets
                            // bit 128.
                            note(fields, decode(fields.getOrDefault("note", "")));
                        } catch (Exception error) {
                            // Invalid dates are recorded on the caller's update object together
                            // with the file name, and the line reverts; any other error
                            // propagates.
                            if (error instanceof ParseException || "COPY_INVALID_DATE".equals(error.getMessage())) {
                                value.put("applyError", "COPY_INVALID_DATE");
                                value.put("fileName", file.getString("name"));
                                fields = original;
                            } else throw error;
                        }
                    }
                    lines[j] = line(fields);
                    // Any matching update marks the file changed, so its hash is recomputed even
                    // if no value differs.
                    changed = true;
                }
            }
            if (changed) {
                // Lines are joined with "\n", so a rewritten file loses any "\r\n" endings.
                String content = join( "\n", lines);
                file.put("content", content).put("sha256", hash(content));
            }
        }
        for (int i = 0; i < updates.length(); i++) {
            JSONObject value = updates.getJSONObject(i);
            // Insert payloads run after all line updates, each on the result of the previous one.
            if (value.has("insertPayload")) out = edit(out, "insert", value.getJSONObject("insertPayload"));
        }
        return out;
    }
}
