/*
 * Stores and reads JSON copies as revision files in the Drive app-data folder over HTTP, and every
 * call carries the bearer token. Most calls go through request; owner, list, load and upload build
 * Drive URLs on top of it, while archiveActiveRevisions opens its own PATCH connections. The
 * methods chain as owner for the owner id, list for file metadata, head to pick the single chain
 * head, and load to fetch and cross-check its content. head rewrites "root" parents in the listed
 * objects, and load later compares against that field. Subclasses can change the read timeout and
 * add a deadline check through the two protected hooks.
 */
package de.brarirel.android.preview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class ArchiveCopyClient {
    final String token;

    ArchiveCopyClient(String token) {
        this.token = token;
    }

    /**
     * Returns the parsed JSON body of a 2xx reply, or an empty object for 204; any other status
     * throws whatever GoogleHttpFailure.read builds from the connection.
     */
    JSONObject request(String address, String method, String input, String type) throws Exception {
        HttpURLConnection connection=(HttpURLConnection)new URL(address).openConnection();
        // The connect timeout is the smaller of ten seconds and the hook: the default 45000 gives
        // 10000, and a hook returning 3000 gives 3000.
        connection.setConnectTimeout(Math.min(10000,timeoutMillis()));
        connection.setReadTimeout(timeoutMillis());
        // PATCH is sent as POST with a method override header
        connection.setRequestMethod(method.equals("PATCH")?"POST":method);
        if(method.equals("PATCH"))connection.setRequestProperty("X-HTTP-Method-Override","PATCH");
        connection.setRequestProperty("Authorization","Bearer "+token);
        // Redirects are not followed, so a 3xx reply reaches the non-2xx branch and throws.
        connection.setInstanceFollowRedirects(false);
        try {
            if(input!=null){
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",type);
                byte[] body=input.getBytes(StandardCharsets.UTF_8);
                // The declared length is the UTF-8 byte count, not the character count, so
                // multi-byte text still matches the bytes written.
                connection.setFixedLengthStreamingMode(body.length);
                try(OutputStream output=connection.getOutputStream())
                {output.write(body);}
            }
            int code=connection.getResponseCode();
            if(code==204)return new JSONObject();
            if(code<200||code>299)
                throw GoogleHttpFailure.read(connection,code,token);
            try(InputStream stream=connection.getInputStream();
                ByteArrayOutputStream output=new ByteArrayOutputStream()){
                byte[] buffer=new byte[8192];
                int read;
                while((read=stream.read(buffer))!=-1){
                    // The deadline is checked once per chunk of up to 8192 bytes.
                    checkDeadline();
                    output.write(buffer,0,read);
                    // The size is checked after each write, so up to LIMIT plus one chunk can sit
                    // in memory before COPY_TOO_LARGE.
                    if(output.size()>ArchiveCodec.LIMIT)throw new Exception("COPY_TOO_LARGE");
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on every thrown failure.
            connection.disconnect();
        }
    }

    JSONObject get(String address) throws Exception {
        return request(address,"GET",null,null);
    }

    /**
     * Form-encodes with UTF-8 for the query values and the file-id paths built below.
     */
    static String esc(String value) throws Exception {
        return URLEncoder.encode(value,"UTF-8");
    }

    /**
     * Returns the account's sub as the owner id, and fails with COPY_ACCOUNT_CHANGED when
     * email_verified is not true or sub is missing or empty.
     */
    String owner() throws Exception {
        JSONObject account=get("https://www.googleapis.com/oauth2/v3/userinfo");
        if(!account.optBoolean("email_verified")||account.optString("sub").isEmpty())
            throw new Exception("COPY_ACCOUNT_CHANGED");
        return account.getString("sub");
    }

    /**
     * Collects metadata for every non-trashed app-data file whose name contains the prefix, page
     * by page.
     */
    List<JSONObject> list(String prefix) throws Exception {
        List<JSONObject> files=new ArrayList<>();
        // An empty token asks for the first page; optString yields empty when a reply has no
        // nextPageToken, which ends the loop.
        String page="";
        do {
            JSONObject response=get("https://www.googleapis.com/drive/v3/files?"
                +"spaces=appDataFolder&pageSize=1000&fields="+esc("nextPageToken,files(id,name,appProperties,md5Checksum,modifiedTime)")
                +"&q="+esc("name contains '"+prefix+"' and trashed = false")+"&pageToken="+esc(page));
            JSONArray pageFiles=response.getJSONArray("files");
            for(int index=0;index<pageFiles.length();index++) files.add(pageFiles.getJSONObject(index));
            // Checked after each whole page, so up to 21,000 files can be held before
            // COPY_TOO_LARGE.
            if(files.size()>20_000) throw new Exception("COPY_TOO_LARGE");
            page=response.optString("nextPageToken");
        } while(!page.isEmpty());
        return files;
    }

    // Validates the revision files and returns the single head of one unbroken chain back to the root.
    static JSONObject head(List<JSONObject> files,String owner) throws Exception {
        // revisions maps each revision id to its file; parents collects ids that some revision
        // names as its parent.
        Map<String,JSONObject> revisions=new HashMap<>();
        Set<String> parents=new HashSet<>();
        Set<String> authorities=new HashSet<>();
        int withoutAuthority=0;
        for(JSONObject file:files){
            JSONObject properties=file.getJSONObject("appProperties");
            // A stored "root" becomes empty in the caller's object, mirroring upload, so the
            // checks here and in load see an empty parent for the root.
            if(properties.optString("parent").equals("root"))properties.put("parent","");
            String revision=properties.getString("revision");
            String parent=properties.getString("parent");
            // Each file must belong to the owner, carry a revision matching UUID and a parent that
            // is empty or matches it, and be named PREFIX plus revision plus .json.
            if(!properties.getString("owner").equals(owner)||
                !revision.matches(ArchiveCodec.UUID)||
                !(parent.isEmpty()||parent.matches(ArchiveCodec.UUID))||
                !file.getString("name").equals(ArchiveCodec.PREFIX+revision+".json"))
                throw new Exception("COPY_INVALID");
            // authorityId is optional per file, but when present it must match the UUID pattern.
            if(properties.optString("authorityId").isEmpty())withoutAuthority++;
            else if(!properties.optString("authorityId").matches(ArchiveCodec.UUID))
                throw new Exception("COPY_INVALID");
            else authorities.add(properties.getString("authorityId"));
            // A revision listed twice is accepted only if checksum, parent and authorityId agree;
            // the later file then replaces the earlier one in the map.
            JSONObject existing=revisions.get(revision);
            if(existing!=null&&(!existing.optString("md5Checksum").equals(file.optString("md5Checksum"))||
                !existing.getJSONObject("appProperties").getString("parent").equals(parent)||
                !existing.getJSONObject("appProperties").optString("authorityId")
                    .equals(properties.optString("authorityId"))))throw new Exception("COPY_CONFLICT");
            revisions.put(revision,file);
        }
        // All files must share one authorityId or all lack one; two distinct ids, or one id plus
        // one file without any, give COPY_CONFLICT.
        if(authorities.size()>1||authorities.size()==1&&withoutAuthority>0)
            throw new Exception("COPY_CONFLICT");
        // No files means no head, and the caller receives null.
        if(revisions.isEmpty()) return null;
        int roots=0;
        for(JSONObject file:revisions.values()){
            String parent=file.getJSONObject("appProperties").getString("parent");
            if(parent.isEmpty()) roots++;
            else if(!revisions.containsKey(parent)) throw new Exception("COPY_HISTORY_MISSING");
            else parents.add(parent);
        }
        // A head is a revision that no other revision names as its parent.
        List<JSONObject> heads=new ArrayList<>();
        for(Map.Entry<String,JSONObject> revision:revisions.entrySet())
            if(!parents.contains(revision.getKey()))heads.add(revision.getValue());
        // A fork, such as B and C both with parent A, yields two heads and COPY_CONFLICT.
        if(roots!=1||heads.size()!=1)throw new Exception("COPY_CONFLICT");
        // Walks from the head through the parents to the root; revisiting an id means a loop.
        Set<String> seen=new HashSet<>();
        for(JSONObject current=heads.get(0);current!=null;current=revisions.get(
            current.getJSONObject("appProperties").getString("parent")))
            if(!seen.add(current.getJSONObject("appProperties").getString("revision")))
                throw new Exception("COPY_INVALID");
        // The walk must cover every revision; a separate ring of revisions adds no root and no
        // head, so only this check catches it.
        if(seen.size()!=revisions.size())throw new Exception("COPY_INVALID");
        ArchiveCodec.assertReadableRelease(heads.get(0).getJSONObject("appProperties").opt("releaseNumber"));
        return heads.get(0);
    }

    /**
     * Downloads the content with alt=media, validates it for the owner, and requires its revision,
     * parent and authorityId to equal the listed metadata, which head has already rewritten from
     * "root" to empty.
     */
    JSONObject load(JSONObject file,String owner) throws Exception {
        JSONObject copy=ArchiveCodec.validate(get("https://www.googleapis.com/drive/v3/files/"
            +esc(file.getString("id"))+"?alt=media"),owner);
        if(!copy.getString("revision").equals(file.getJSONObject("appProperties").getString("revision"))||
            !copy.getString("parent").equals(file.getJSONObject("appProperties").getString("parent"))||
            !copy.optString("authorityId").equals(file.getJSONObject("appProperties").optString("authorityId")))
            throw new Exception("COPY_INVALID");
        return copy;
    }

    /**
     * Sends one copy as a new app-data file in a single multipart/related request and returns the
     * id Drive assigns.
     */
    String upload(JSONObject copy) throws Exception {
        ArchiveCodec.validate(copy,copy.getString("owner"));
        // optInt yields 0 for a missing releaseNumber, so only copies stamped with this build's
        // BRARIREL_RELEASE pass.
        if(copy.optInt("releaseNumber")!=BuildConfig.BRARIREL_RELEASE)
            throw new Exception("COPY_VERSION_MISMATCH");
        String revision=copy.getString("revision");
        String boundary="brarirel-"+revision;
        // An empty parent is written as "root", which head maps back to empty; releaseNumber is
        // stored as a string.
        JSONObject metadata=new JSONObject()
            .put("name",ArchiveCodec.PREFIX+revision+".json").put("mimeType","application/json")
            .put("parents",new JSONArray().put("appDataFolder"))
            .put("appProperties",new JSONObject().put("releaseNumber",String.valueOf(BuildConfig.BRARIREL_RELEASE))
                .put("owner",copy.getString("owner"))
                .put("revision",revision).put("parent",
                    copy.getString("parent").isEmpty()?"root":copy.getString("parent")));
        // authorityId is left out when empty, so head counts the file as having none.
        if(!copy.optString("authorityId").isEmpty())
            metadata.getJSONObject("appProperties").put("authorityId",copy.getString("authorityId"));
        // The metadata part comes first and the content second, each opened by the boundary, with
        // CRLF line ends and a closing --boundary--.
        String body="--"+boundary+"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
            +metadata+"\r\n--"+boundary+"\r\nContent-Type: application/json\r\n\r\n"+copy+"\r\n--"+boundary+"--\r\n";
        return request("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id","POST",
            body,"multipart/related; boundary="+boundary).getString("id");
    }

    void archiveActiveRevisions(List<JSONObject> active) throws Exception {
        // Every release is checked before the first rename, so an unreadable release aborts with
        // nothing renamed.
        for(JSONObject file:active) ArchiveCodec.assertReadableRelease(
            file.getJSONObject("appProperties").opt("releaseNumber"));
        for(JSONObject file:active){
            // The new name no longer matches the brarirel-copy-v2- pattern that head requires.
            JSONObject metadata=new JSONObject().put("name","brarirel-backup-v2-"+file.getString("id")+".json");
            HttpURLConnection connection=(HttpURLConnection)new URL("https://www.googleapis.com/drive/v3/files/"
                +esc(file.getString("id"))+"?fields=id,name").openConnection();
            // These timeouts are fixed and do not use timeoutMillis, and no deadline check runs in
            // this loop.
            connection.setConnectTimeout(10000);connection.setReadTimeout(45000);
            connection.setRequestMethod("POST");connection.setRequestProperty("X-HTTP-Method-Override","PATCH");
            connection.setRequestProperty("Authorization","Bearer "+token);
            connection.setRequestProperty("Content-Type","application/json");connection.setDoOutput(true);
            byte[] body=metadata.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try(OutputStream output=connection.getOutputStream()){output.write(body);}
            // Only the status is read; a failure on one file leaves the files handled before it
            // already renamed.
            try{
                int code=connection.getResponseCode();
                if(code<200||code>299) throw GoogleHttpFailure.read(connection,code,token);
            }finally{connection.disconnect();}
        }
    }

    /**
     * Read timeout used by request; the connect timeout there is capped at 10000.
     */
    protected int timeoutMillis() throws Exception {
        return 45000;
    }
    /**
     * Called for each read chunk in request; the default does nothing, and an override can throw
     * to abort the read.
     */
    protected void checkDeadline() throws Exception { }
}
