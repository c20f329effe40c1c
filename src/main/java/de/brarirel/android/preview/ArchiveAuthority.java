/*
 * Produces a new authoritative copy of an archive: same contents under the current release, a
 * fresh revision that also becomes authorityId, no parent and a new timestamp, validated for the
 * owner.
 */
package de.brarirel.android.preview;

import java.util.UUID;

import org.json.JSONObject;

final class ArchiveAuthority {
    private ArchiveAuthority() {}

    static JSONObject select(JSONObject current, String owner, String now) throws Exception {
        return select(current, owner, now, UUID.randomUUID().toString());
    }

    static JSONObject select(JSONObject current, String owner, String now, String revision) throws Exception {
        ArchiveCodec.assertReadableRelease(current.opt("releaseNumber"));
        JSONObject selected = new JSONObject(current.toString()).put("releaseNumber", BuildConfig.BRARIREL_RELEASE);
        selected.put("revision", revision).put("parent", "").put("generatedAt", now);
        selected.put("authorityId", selected.getString("revision"));
        ArchiveCodec.validate(selected, owner);
        // The files array must match the input's text exactly, so the copy differs only in
        // metadata.
        if (!selected.getJSONArray("files").toString().equals(current.getJSONArray("files").toString())) throw new Exception("COPY_INVALID");
        return selected;
    }
}
