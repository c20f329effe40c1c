/*
 * Keeps a per-account copy of an archive record in an atomic JSON file and lets callers read and
 * edit it. It reconciles that copy with remote storage through ArchiveCopyClient on one background
 * thread. The constructor loads the stored document, and edit and maintenance raise its epoch,
 * mark it dirty and schedule synchronize. synchronize compares the remote head revision with the
 * stored base to choose a path: resume an authority publish, install a remote authority, upload in
 * two phases (pending, then pendingFileId), create a fresh record, or pull a newer remote record.
 * The whole document is one JSONObject that only save replaces, and public methods lock on the
 * instance while network calls run mostly outside the lock. Status and error strings plus a
 * size-capped JSON-lines log report progress, and a Listener is notified after changes.
 */
package de.brarirel.android.preview;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidArchiveCopy {
  /**
   * Called from the caller's thread or from the worker thread, so implementations must not assume
   * the UI thread.
   */
  interface Listener { void changed(); }

  final String owner;
  /**
   * One thread runs every synchronize and makeAuthoritative task, so two of them never overlap.
   */
  private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor();
  private final AtomicFile disk;
  private final File directory;
  /**
   * Volatile because updateToken may run on another thread while the worker reads the token at the
   * start of a run.
   */
  private volatile String token;
  private Listener listener;
  /**
   * The persisted document, holding keys such as owner, base, dirty, epoch, record, pending,
   * pendingFileId, pendingEpoch and the authority flags; save assigns it only after a successful
   * write.
   */
  private volatile JSONObject state;
  /**
   * A remote record kept only in memory when the disk lacked room to store it; snapshot and
   * calendarId prefer it, and a later successful pull clears it.
   */
  private JSONObject readOnlyRecord;
  /**
   * Becomes true once a usable record exists; writable requires it.
   */
  private boolean loaded;
  private volatile boolean closed;
  /**
   * True while a sync or authority publish runs; writable and canMakeAuthoritative refuse while it
   * is set.
   */
  private volatile boolean busy;
  private String status="loading";
  private String error="";
  /**
   * Latest scheduled sync, cancelled whenever a new one is scheduled.
   */
  private ScheduledFuture<?> scheduled;
  private File logFile;

  AndroidArchiveCopy(Context context,String account,String accessToken,Listener listener)throws Exception{
    owner=account;
    token=accessToken;
    this.listener=listener;
    directory=context.getFilesDir();
    // The log and archive file names include the account hash, so each account gets its own files
    // in the app's files directory.
    logFile=new File(directory,"brarirel-log-"+ArchiveCodec.hash(account)+".jsonl");
    disk=new AtomicFile(new File(directory,"archive-copy-"+ArchiveCodec.hash(account)+".json"));
    // Defaults used when no file exists yet: empty base, clean, epoch 0 and no record.
    state=new JSONObject().put("owner",account).put("base","").put("dirty",false).put("epoch",0);
    // Reads in 8 KiB chunks and aborts once more than 128 MiB has been read.
    try(InputStream in=disk.openRead();ByteArrayOutputStream out=new ByteArrayOutputStream()){
      byte[] buffer=new byte[8192];
      for(int read;(read=in.read(buffer))!=-1;){
        out.write(buffer,0,read);
        if(out.size()>128*1024*1024)throw new Exception("COPY_TOO_LARGE");
      }
      state=new JSONObject(out.toString("UTF-8"));
      // The catch below maps this exception to COPY_LOCAL_STATE_INVALID, like every failure other
      // than a version mismatch.
      if(!account.equals(state.getString("owner")))throw new Exception(COPY_ACCOUNT_CHANGED);
      // A persisted releaseMismatch flag restores the sticky version-mismatch error after a
      // restart.
      if(state.optBoolean("releaseMismatch"))error=COPY_VERSION_MISMATCH;
      if(state.has("record"))ArchiveCodec.validate(state.getJSONObject("record"),account);
      if(state.has("pending"))ArchiveCodec.validate(state.getJSONObject("pending"),account);
    }catch(FileNotFoundException ignored){
    }catch(Exception failure){
      // Any other failure, including the size limit, becomes COPY_LOCAL_STATE_INVALID, which
      // fatal() treats as blocking.
      error=COPY_VERSION_MISMATCH.equals(failure.getMessage())?
          COPY_VERSION_MISMATCH:COPY_LOCAL_STATE_INVALID;
    }
  }

  /**
   * Writes the whole document through AtomicFile, and assigns state only after finishWrite, so a
   * failed write leaves both disk and memory on the previous version.
   */
  private synchronized void save(JSONObject next)throws Exception{
    if(closed)throw new Exception("COPY_CLOSED");
    // Refuses the write before opening the file when free space is short.
    if(!spaceFor(next))throw new Exception(COPY_LOW_SPACE);
    FileOutputStream out=null;
    try{
      out=disk.startWrite();
      out.write(next.toString().getBytes(StandardCharsets.UTF_8));
      disk.finishWrite(out);
      state=next;
    }catch(Exception error){
      // failWrite discards the partly written new file.
      if(out!=null)disk.failWrite(out);
      throw error;
    }
  }

  /**
   * Builds a new formatter on each call because SimpleDateFormat is not thread-safe; the result is
   * UTC with millisecond precision and a literal Z.
   */
  private static String now(){
    SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  /**
   * Appends one JSON line per event and swallows every failure, so logging never breaks a sync.
   */
  private synchronized void log(String event,String code){
    try{
      // Above 256 KiB the file is renamed to .old, replacing any older .old, so at most two
      // generations exist.
      if(logFile.length()>256*1024){
        File old=new File(logFile.getPath()+".old");
        if(old.exists())old.delete();
        logFile.renameTo(old);
      }
      try(FileOutputStream out=new FileOutputStream(logFile,true)){
        String item=new JSONObject().put("time",now()).put("event",event)
            .put("code",code.matches("[A-Z0-9_]*")?code:"COPY_NETWORK_FAILED").toString();
        out.write((item+"\n").getBytes(StandardCharsets.UTF_8));
      }
    }catch(Exception ignored){
    }
  }

  /**
   * Returns only the tail of the current log file; the .old file is not read, and a missing file
   * yields an empty string.
   */
  synchronized String readLog()throws Exception{
    StringBuilder log=new StringBuilder();
    try(BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(logFile),StandardCharsets.UTF_8))){
      for(String line;(line=reader.readLine())!=null;){
        log.append(line).append('\n');
        // Once the buffer passes 20000 characters it is cut to its last 15000. For example, a line
        // that brings it to 20100 removes the first 5100.
        if(log.length()>20000)log.delete(0,log.length()-15000);
      }
    }catch(FileNotFoundException ignored){
    }
    return log.toString();
  }

  /**
   * Requires free space of at least the larger of 10 MiB and three times the serialized size plus
   * 1 MiB. A 4 MiB document needs 13 MiB, while a 1 MiB document hits the 10 MiB floor.
   */
  private boolean spaceFor(JSONObject value){
    long bytes=value.toString().getBytes(StandardCharsets.UTF_8).length;
    return directory.getUsableSpace()>=Math.max(10L*1024*1024,bytes*3+1024*1024);
  }
  private synchronized boolean space(){return spaceFor(state);}
  /**
   * Errors in this list block writes and the 30-second retry until something clears them;
   * COPY_CONNECT, COPY_LOW_SPACE and network messages are not listed.
   */
  private boolean fatal(){return error.matches("COPY_(VERSION_MISMATCH|CONFLICT|ACCOUNT_CHANGED|LOCAL_STATE_INVALID|INVALID|HISTORY_MISSING|NEEDS_SOURCE|LEGACY_PENDING)");}
  synchronized boolean writable(){return loaded&&state.has("record")&&space()&&!fatal()&&!closed&&!busy;}
  /**
   * Precedence is low space, then authority-pending unless one of three hard errors is set, then
   * any error, then the plain status.
   */
  synchronized String status(){return !space()?COPY_LOW_SPACE:state.optBoolean("authorityPending")&&!error.matches("COPY_(VERSION_MISMATCH|ACCOUNT_CHANGED|LOCAL_STATE_INVALID)")?"authority-pending":error.isEmpty()?status:error;}
  boolean busy(){return busy;}
  /**
   * Returns an empty string when there is no record, no calendar object or no id.
   */
  synchronized String calendarId(){JSONObject record=readOnlyRecord!=null?readOnlyRecord:state.optJSONObject("record");JSONObject calendar=record==null?null:record.optJSONObject("calendar");return calendar==null?"":calendar.optString("id");}
  /**
   * Returns null when no record is available; the epoch it reports is the value callers pass back
   * to maintenance as expectedEpoch.
   */
  synchronized JSONObject snapshot()throws Exception{
    JSONObject recordObject=readOnlyRecord!=null?readOnlyRecord:state.has("record")?state.getJSONObject("record"):null;
    return recordObject==null?null:new JSONObject().put("epoch",state.optLong("epoch")).put("owner",owner)
        .put("generatedAt",recordObject.getString("generatedAt"))
        .put("entries",ArchiveCodec.entries(recordObject));
  }
  /**
   * Optimistic update. If a snapshot was taken at epoch 5 and an edit then moved the copy to epoch
   * 6, maintenance(5, ...) throws COPY_LOCAL_CHANGED.
   */
  synchronized void maintenance(long expectedEpoch,JSONArray maintenance)throws Exception{
    // Reports low space first; otherwise it reports the current error, or COPY_LOADING when none
    // is set, for example before any record has loaded.
    if(!writable())throw new Exception(space()?(error.isEmpty()?"COPY_LOADING":error):COPY_LOW_SPACE);
    if(state.optLong("epoch")!=expectedEpoch)throw new Exception("COPY_LOCAL_CHANGED");
    // Works on a deep copy made by serializing, so state is untouched unless save succeeds.
    JSONObject next=new JSONObject(state.toString());
    next.put("record",ArchiveCodec.maintenance(next.getJSONObject("record"),maintenance));
    // Returns without saving, logging or scheduling when the codec leaves the record textually
    // identical.
    if(next.getJSONObject("record").toString().equals(state.getJSONObject("record").toString()))return;
    next.put("dirty",true).put("epoch",expectedEpoch+1);
    save(next);
    status="pending";
    error="";
    log("MAINTENANCE_SAVED","");
    notifyChange();
    // Each save re-arms a one-second timer, so a burst of changes produces one sync.
    schedule(1);
  }
  /**
   * Unlike maintenance, this has no epoch check and always raises the epoch by one.
   */
  synchronized void edit(String command,JSONObject patch)throws Exception{
    if(!writable())throw new Exception(space()?(error.isEmpty()?"COPY_LOADING":error):COPY_LOW_SPACE);
    JSONObject next=new JSONObject(state.toString());
    next.put("record",ArchiveCodec.edit(next.getJSONObject("record"),command,patch));
    next.put("dirty",true).put("epoch",next.getLong("epoch")+1);
    save(next);
    status="pending";
    error="";
    log("LOCAL_SAVED","");
    notifyChange();
    schedule(1);
  }
  synchronized boolean useOfflineCache(){
    loaded=state.has("record")&&!fatal();
    // COPY_CONNECT is not fatal, so the stored record stays writable while offline and the status
    // shows pending or offline.
    if(loaded){status=state.optBoolean("dirty")?"pending":"offline";error=COPY_CONNECT;}
    return loaded;
  }
  synchronized boolean canMakeAuthoritative(){
    // Offered only after a conflict, missing history or an interrupted authority publish, and
    // never while a run is in progress.
    return state.has("record")&&!closed&&!busy&&(error.equals(COPY_CONFLICT)||error.equals(COPY_HISTORY_MISSING)||state.optBoolean("authorityPending"));
  }
  void makeAuthoritative(){
    synchronized(this){
      if(!canMakeAuthoritative())return;
      // busy is set under the lock before queuing, so a second call or a sync starting meanwhile
      // backs off.
      busy=true;
      status="syncing";
    }
    notifyChange();
    worker.execute(()->{
      try{
        JSONObject authority;
        synchronized(this){
          String revision=state.optString("authorityRevision");
          String generated=state.optString("authorityGeneratedAt");
          // A previous attempt's stored revision and time are reused, so a retry publishes the
          // same revision.
          if(state.optBoolean("authorityPending")&&!revision.isEmpty()&&!generated.isEmpty())
            authority=ArchiveAuthority.select(state.getJSONObject("record"),owner,generated,revision);
          else{
            generated=now();
            authority=ArchiveAuthority.select(state.getJSONObject("record"),owner,generated);
            JSONObject next=new JSONObject(state.toString());
            // authorityPending is persisted before any network call, so if the app stops here the
            // next synchronize resumes the publish.
            next.put("authorityPending",true).put("authorityRevision",authority.getString("revision"))
                .put("authorityGeneratedAt",generated);
            save(next);
          }
        }
        if(token==null||token.isEmpty())throw new Exception(COPY_CONNECT);
        ArchiveCopyClient client=new ArchiveCopyClient(token);
        if(!owner.equals(client.owner()))throw new Exception(COPY_ACCOUNT_CHANGED);
        publishAuthority(client,authority,client.list(COPY_PREFIX));
      }catch(Exception failure){
        synchronized(this){
          // authorityPending stays stored after a failure, so status() can keep reporting
          // authority-pending.
          error=String.valueOf(failure.getMessage());
          status="error";
          log("LOCAL_AUTHORITY_FAILED",error);
        }
      }finally{
        synchronized(this){busy=false;}
        notifyChange();
      }
    });
  }
  /**
   * Archives every listed active revision and requires the listing to be empty afterwards;
   * anything left means another writer, so COPY_CONFLICT. It then uploads and checks that the head
   * carries the authority's revision.
   */
  private void publishAuthority(ArchiveCopyClient client,JSONObject authority,List<JSONObject> archives)throws Exception{
    client.archiveActiveRevisions(archives);
    List<JSONObject> afterArchive=client.list(COPY_PREFIX);
    if(!afterArchive.isEmpty())throw new Exception(COPY_CONFLICT);
    client.upload(authority);
    JSONObject head=ArchiveCopyClient.head(client.list(COPY_PREFIX),owner);
    if(head==null||!head.getJSONObject("appProperties").getString("revision").equals(authority.getString("revision")))
      throw new Exception(COPY_CONFLICT);
    synchronized(this){
      JSONObject next=new JSONObject(state.toString());
      // The authority becomes the synced base, and every authority and pending marker is dropped
      // so no later run resumes them.
      next.put("record",authority).put("base",authority.getString("revision")).put("dirty",false).put("lastSynced",now());
      next.remove("authorityPending");
      next.remove("authorityRevision");
      next.remove("authorityGeneratedAt");
      next.remove("pending");
      next.remove("pendingFileId");
      next.remove("pendingEpoch");
      save(next);
      error="";
      status="saved";
      loaded=true;
      log("LOCAL_AUTHORITY_PUBLISHED","");
    }
  }
  /**
   * Takes effect on the next run, because each run builds its client from the token once.
   */
  void updateToken(String nextToken){token=nextToken;}
  void setListener(Listener nextListener){listener=nextListener;}

  synchronized void schedule(int seconds){
    // Ignored after close, so nothing is queued on the stopped executor.
    if(closed)return;
    // cancel(false) does not interrupt a run already in progress; a run scheduled from inside
    // synchronize executes after the current one on the single thread.
    if(scheduled!=null)scheduled.cancel(false);
    scheduled=worker.schedule(this::synchronize,seconds,TimeUnit.SECONDS);
  }
  private void notifyChange(){
    // Reads the listener once, so a concurrent close or setListener cannot null it between the
    // check and the call.
    Listener current=listener;
    if(!closed&&current!=null)current.changed();
  }
  /**
   * shutdownNow interrupts the running task, and save then fails with COPY_CLOSED, so nothing more
   * is written.
   */
  void close(){closed=true;listener=null;worker.shutdownNow();}

  private void ensureCalendar(ArchiveCopyClient client,JSONObject source)throws Exception{
    JSONObject calendar=source.getJSONObject("calendar");
    // Acts only for google mode with no calendar id yet and when calendar events or season
    // announcements are wanted.
    if(!calendar.getString("mode").equals("google")||!calendar.getString("id").isEmpty()||
        (CalendarCopy.desired(source).isEmpty()&&SeasonAnnouncements.desired(ArchiveCodec.entries(source)).isEmpty()))return;
    // The marker ties the remote calendar to this revision; every page of the calendar list,
    // hidden calendars included, is searched for it, and two matches are a conflict.
    String marker="BrariRel archive "+source.getString("revision");
    String pageToken="";
    String existing="";
    do{
      JSONObject page=client.get("https://www.googleapis.com/calendar/v3/users/me/calendarList?maxResults=250&showHidden=true&pageToken="+ArchiveCopyClient.esc(pageToken));
      JSONArray items=page.optJSONArray("items");
      if(items!=null)for(int i=0;i<items.length();i++){
        JSONObject item=items.getJSONObject(i);
        if(marker.equals(item.optString("description"))){
          if(!existing.isEmpty())throw new Exception(COPY_CONFLICT);
          existing=item.getString("id");
        }
      }
      pageToken=page.optString("nextPageToken");
    }while(!pageToken.isEmpty());
    if(existing.isEmpty()){
      synchronized(this){
        // The flag set before the POST, but no calendar found, means an earlier create may have
        // succeeded unseen, so this stops rather than risk a duplicate.
        if(state.optBoolean("calendarCreating"))throw new Exception("COPY_CALENDAR_CREATE_UNCERTAIN");
        JSONObject next=new JSONObject(state.toString());
        next.put("calendarCreating",true);
        save(next);
      }
      JSONObject response=client.request("https://www.googleapis.com/calendar/v3/calendars","POST",
          new JSONObject().put("summary","BrariRel").put("description",marker).toString(),"application/json");
      existing=response.getString("id");
    }
    // The id goes into the caller's candidate, into the stored pending and into the stored record,
    // so later uploads and CalendarCopy use it.
    calendar.put("id",existing);
    synchronized(this){
      JSONObject next=new JSONObject(state.toString());
      next.put("pending",source);
      next.getJSONObject("record").getJSONObject("calendar").put("id",existing);
      next.remove("calendarCreating");
      save(next);
    }
  }

  private void synchronize(){
    // Captured before this run changes error, so a mismatch from an earlier run stays sticky in
    // the catch.
    final String recoveryError=error;
    synchronized(this){if(closed||busy)return;busy=true;status="syncing";log("SYNC_START","");}
    notifyChange();
    try{
      // An invalid local file is never repaired here; each run fails again with the same error.
      if(error.equals(COPY_LOCAL_STATE_INVALID))throw new Exception(error);
      if(token==null||token.isEmpty())throw new Exception(COPY_CONNECT);
      ArchiveCopyClient client=new ArchiveCopyClient(token);
      if(!owner.equals(client.owner()))throw new Exception(COPY_ACCOUNT_CHANGED);
      List<JSONObject> archives=client.list(COPY_PREFIX);
      JSONObject head=ArchiveCopyClient.head(archives,owner);
      String remote=head==null?"":head.getJSONObject("appProperties").getString("revision");
      synchronized(this){
        // The stored mismatch flag is cleared before trying, and the catch sets it again if the
        // mismatch persists.
        if(state.optBoolean("releaseMismatch")){
          JSONObject next=new JSONObject(state.toString());
          next.remove("releaseMismatch");
          save(next);
        }
      }
      boolean dirty;
      String base;
      JSONObject pending;
      // Working values are copied under the lock, and pending is deep-copied, so the network steps
      // below use a consistent view.
      synchronized(this){
        dirty=state.optBoolean("dirty");
        base=state.optString("base");
        pending=state.has("pending")?new JSONObject(state.getJSONObject("pending").toString()):null;
      }
      boolean authorityPending;
      String pendingAuthority;
      String pendingAuthorityTime;
      synchronized(this){
        authorityPending=state.optBoolean("authorityPending");
        pendingAuthority=state.optString("authorityRevision");
        pendingAuthorityTime=state.optString("authorityGeneratedAt");
      }
      String remoteAuthority=head==null?"":head.getJSONObject("appProperties").optString("authorityId");
      // Branch order: resume an authority publish; install a new remote authority; confirm or
      // start an upload; create a first record; pull a moved remote; otherwise nothing changed.
      if(authorityPending){
        if(pendingAuthority.isEmpty()||pendingAuthorityTime.isEmpty())throw new Exception(COPY_LOCAL_STATE_INVALID);
        JSONObject next;
        synchronized(this){next=ArchiveAuthority.select(state.getJSONObject("record"),owner,pendingAuthorityTime,pendingAuthority);}
        publishAuthority(client,next,archives);
      }else if(head!=null&&shouldInstallAuthority(state.optString("authorityId"),remoteAuthority)){
        JSONObject remoteRecord=client.load(head,owner);
        // The remote record replaces local work, including dirty edits and any pending upload; the
        // status is authority-applied only if the local copy was dirty or on another base.
        boolean authorityUpdate=dirty||!remote.equals(base);
        synchronized(this){
          JSONObject next=new JSONObject(state.toString());
          next.put("record",remoteRecord).put("base",remote).put("dirty",false).put("epoch",next.optLong("epoch")+1).put("lastSynced",now());
          next.remove("pending");next.remove("pendingFileId");next.remove("pendingEpoch");next.remove("authorityPending");
          next.put("authorityId",remoteAuthority);
          if(!spaceFor(next))throw new Exception(COPY_LOW_SPACE);
          save(next);readOnlyRecord=null;loaded=true;
          status=authorityUpdate?"authority-applied":"saved";error="";
        }
      }else if(dirty){
        // Confirm phase: the head already shows the pending revision, or an earlier upload stored
        // its file id.
        if(pending!=null&&(remote.equals(pending.getString("revision"))||state.has("pendingFileId"))){
          if(!remote.isEmpty()&&!remote.equals(base)&&!remote.equals(pending.getString("revision")))
            throw new Exception(COPY_CONFLICT);
          // Without a matching head, the file is loaded by the stored id using metadata built from
          // the pending revision.
          JSONObject metadata=remote.equals(pending.getString("revision"))?head:new JSONObject()
              .put("id",state.getString("pendingFileId"))
              .put("appProperties",new JSONObject().put("revision",pending.getString("revision")).put("parent",pending.getString("parent")));
          JSONObject confirmed=client.load(metadata,owner);
          // The loaded files must match the pending files textually, otherwise the upload is not
          // trusted.
          if(!confirmed.getJSONArray("files").toString().equals(pending.getJSONArray("files").toString()))
            throw new Exception(COPY_CONFLICT);
          synchronized(this){
            JSONObject next=new JSONObject(state.toString());
            // Unchanged means no edit since pending was made. If pending was taken at epoch 7 and
            // an edit moved the copy to 8, dirty stays true and another round uploads on the new
            // base.
            boolean unchanged=next.getLong("epoch")==next.getLong("pendingEpoch");
            next.put("base",confirmed.getString("revision")).put("dirty",!unchanged);
            // The record adopts the confirmed revision, parent and time, so the next pending names
            // it as parent.
            next.getJSONObject("record").put("releaseNumber",RELEASE_NUMBER)
                .put("revision",confirmed.getString("revision")).put("parent",confirmed.getString("parent"))
                .put("generatedAt",confirmed.getString("generatedAt"));
            next.remove("pending");next.remove("pendingFileId");next.remove("pendingEpoch");
            next.put("lastSynced",now());save(next);
            status=unchanged?"saved":"pending";error="";
            if(!unchanged)schedule(1);
          }
        }else{
          // Upload phase: the remote head must still be the base.
          if(!remote.equals(base))throw new Exception(COPY_CONFLICT);
          // The pending copy gets a fresh random revision whose parent is base, and pendingEpoch
          // records the current epoch. It is saved before any network call, so a retry reuses the
          // same revision.
          if(pending==null){
            synchronized(this){
              JSONObject next=new JSONObject(state.toString());
              pending=new JSONObject(next.getJSONObject("record").toString());
              pending.put("releaseNumber",RELEASE_NUMBER).put("revision",UUID.randomUUID().toString()).put("parent",base).put("generatedAt",now());
              next.put("pending",pending).put("pendingEpoch",next.getLong("epoch"));
              save(next);
            }
          }
          JSONObject candidate=new JSONObject(pending.toString());
          // Rejects a pending copy whose release this build cannot read, then stamps the current
          // release.
          ArchiveCodec.assertReadableRelease(candidate.opt("releaseNumber"));
          candidate.put("releaseNumber",RELEASE_NUMBER);
          synchronized(this){JSONObject next=new JSONObject(state.toString());next.put("pending",candidate);save(next);}
          ArchiveCopyClient.head(client.list(COPY_PREFIX),owner);
          ensureCalendar(client,candidate);
          CalendarCopy.synchronize(client,candidate);
          // The head is re-read just before uploading, so a publish by another writer during
          // calendar work is caught as a conflict.
          JSONObject latest=ArchiveCopyClient.head(client.list(COPY_PREFIX),owner);
          String currentRemote=latest==null?"":latest.getJSONObject("appProperties").getString("revision");
          if(!currentRemote.equals(base))throw new Exception(COPY_CONFLICT);
          String fileId=client.upload(candidate);
          // The stored file id makes the next run take the confirm phase.
          synchronized(this){JSONObject next=new JSONObject(state.toString());next.put("pendingFileId",fileId);save(next);}
          schedule(1);
        }
      }else if(head==null&&!state.has("record")){
        // A legacy archive without a current one needs a source choice, so COPY_NEEDS_SOURCE is
        // raised and it is fatal.
        if(!client.list(LEGACY_ARCHIVE).isEmpty())throw new Exception(COPY_NEEDS_SOURCE);
        synchronized(this){
          JSONObject next=new JSONObject(state.toString());
          // First record: schema 2, no files, google calendar without id, saved dirty at epoch 1
          // so the next run uploads it.
          next.put("record",new JSONObject().put("schema",2).put("releaseNumber",RELEASE_NUMBER).put("owner",owner)
              .put("revision",UUID.randomUUID().toString()).put("parent","").put("generatedAt",now())
              .put("calendar",new JSONObject().put("mode","google").put("id",""))
              .put("files",new JSONArray())).put("dirty",true).put("epoch",1);
          if(!space())throw new Exception(COPY_LOW_SPACE);save(next);status="pending";schedule(1);
        }
      }else if(!remote.equals(base)){
        // With a non-empty base, base must still be among the listed revisions; otherwise
        // COPY_HISTORY_MISSING, which makeAuthoritative can resolve. If the remote is empty while
        // base is set, this always fails.
        if(!base.isEmpty()){
          boolean historyAvailable=false;
          for(JSONObject archive:archives)if(base.equals(archive.getJSONObject("appProperties").getString("revision")))historyAvailable=true;
          if(!historyAvailable)throw new Exception(COPY_HISTORY_MISSING);
        }
        JSONObject remoteRecord=client.load(head,owner);
        synchronized(this){
          // Dirty is rechecked under the lock before the remote record overwrites the local one.
          if(state.optBoolean("dirty"))throw new Exception(COPY_CONFLICT);
          JSONObject next=new JSONObject(state.toString());next.put("record",remoteRecord).put("base",remote).put("epoch",next.optLong("epoch")+1).put("lastSynced",now());
          // Without room to store it, the remote record is still shown read-only through
          // readOnlyRecord.
          if(!spaceFor(next)){readOnlyRecord=remoteRecord;throw new Exception(COPY_LOW_SPACE);}save(next);readOnlyRecord=null;status="saved";error="";
        }
      }else synchronized(this){status="saved";error="";}
      // A remote head from an older release, with the local copy clean and on that head, is marked
      // dirty so the next round re-uploads it stamped with the current release.
      if(head!=null&&head.getJSONObject("appProperties").has("releaseNumber")&&
          head.getJSONObject("appProperties").optInt("releaseNumber")<RELEASE_NUMBER)
        synchronized(this){
          if(!state.optBoolean("dirty")&&remote.equals(state.optString("base"))){
            JSONObject next=new JSONObject(state.toString());
            next.getJSONObject("record").put("releaseNumber",RELEASE_NUMBER);
            next.put("dirty",true).put("epoch",next.optLong("epoch")+1);save(next);status="pending";schedule(1);
          }
        }
    }catch(Exception failure){
      synchronized(this){
        if(!closed){
          error=String.valueOf(failure.getMessage());
          // A version mismatch from before this run stays sticky.
          if(error.equals(COPY_VERSION_MISMATCH)||recoveryError.equals(COPY_VERSION_MISMATCH)){
          error=COPY_VERSION_MISMATCH;
          try{
            JSONObject next=new JSONObject(state.toString());next.put("releaseMismatch",true);save(next);
          }catch(Exception ignored){}}
          status="error";
          // Retries after 30 seconds only when local changes wait and the error is not fatal.
          if(state.optBoolean("dirty")&&!fatal())schedule(30);
        }
      }
    }finally{
      // A stored record with a non-fatal error, such as a network failure, still counts as loaded,
      // so edits keep working.
      synchronized(this){busy=false;if(state.has("record")&&!fatal())loaded=true;log("SYNC_END",error);}
      notifyChange();
    }
  }

  private static final String COPY_ACCOUNT_CHANGED="COPY_ACCOUNT_CHANGED";
  private static final String COPY_VERSION_MISMATCH="COPY_VERSION_MISMATCH";
  private static final String COPY_CONFLICT="COPY_CONFLICT";
  private static final String COPY_HISTORY_MISSING="COPY_HISTORY_MISSING";
  private static final String COPY_CONNECT="COPY_CONNECT";
  private static final String COPY_NEEDS_SOURCE="COPY_NEEDS_SOURCE";
  private static final String COPY_LOCAL_STATE_INVALID="COPY_LOCAL_STATE_INVALID";
  private static final String COPY_LOW_SPACE="COPY_LOW_SPACE";
  private static final String COPY_PREFIX=ArchiveCodec.PREFIX;
  private static final String LEGACY_ARCHIVE="brarirel-archive-v1.json";
  private static final int RELEASE_NUMBER=BuildConfig.BRARIREL_RELEASE;
  /**
   * True only for a non-empty remote id that differs from the local one: local "" and remote "a"
   * gives true, while "a" and "a", or any value with remote "", gives false.
   */
  static boolean shouldInstallAuthority(String localAuthority,String remoteAuthority){
    return remoteAuthority!=null&&!remoteAuthority.isEmpty()&&!remoteAuthority.equals(localAuthority);
  }
}
