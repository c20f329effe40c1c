/*
 * Keeps one owner's archive record in memory as JSON. A single background worker loads it from
 * Google and, on exit, uploads changes and pushes calendar updates through a SessionArchiveClient
 * built from the current token. Three owner-keyed files in app storage back it: the last confirmed
 * archive, a marker of calendar scopes still owed to Google, and an append-only JSON-lines log.
 * schedule must run load before edits are accepted, and finish later pushes the result. busy
 * blocks edits while either runs, and the epoch counter rejects maintenance based on a stale
 * snapshot.
 */
package de.brarirel.android.preview;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidArchiveSession {
    interface Listener { void changed(); }
    interface Factory { SessionArchiveClient create(String token); }
    interface PhaseTask { void run() throws Exception; }
    /**
     * When error is set, status() returns it instead of status. baseline is the digest of the last
     * loaded or saved record and is what hasChanges compares against. calendarProjection is the
     * last loaded or synced calendar state, diffed against new payloads to find changed scopes.
     */
    final String owner; private final Factory factory; private final AtomicFile disk, pendingCalendar; private final File logFile; private JSONObject confirmed, record; private volatile String token; private String status="loading", error="", baseline="", calendarBaseline="", message="", phase=""; private boolean dirty, loaded, started, busy, closed, forceSave, calendarPending; private int current, total; private long epoch, phaseStart, closeStart; private CalendarScope.Projection calendarProjection; private Set<String> pendingScopes=new TreeSet<>(); private Listener listener; private final ExecutorService worker=Executors.newSingleThreadExecutor();

    AndroidArchiveSession(Context context, String owner, String token, Listener listener) throws Exception { this(context, owner, token, listener, SessionArchiveClient::new); }
    /**
     * Every file name embeds ArchiveCodec.hash(owner), so each owner gets separate cache,
     * pending-marker and log files; a missing file is simply skipped.
     */
    AndroidArchiveSession(Context context, String owner, String token, Listener listener, Factory factory) throws Exception { this.owner=owner; this.token=token; this.listener=listener; this.factory=factory; disk=new AtomicFile(new File(context.getFilesDir(), "session-confirmed-"+ArchiveCodec.hash(owner)+".json"));
        pendingCalendar=new AtomicFile(new File(context.getFilesDir(),"session-calendar-pending-"+ArchiveCodec.hash(owner)+".json"));
        try(InputStream stream=pendingCalendar.openRead()){JSONObject pending=read(stream);calendarPending=pending.optBoolean("pending");pendingScopes=CalendarScope.read(pending.optJSONArray("scopes"));}catch(FileNotFoundException missing){}
        logFile=new File(context.getFilesDir(),"brarirel-session-log-"+ArchiveCodec.hash(owner)+".jsonl");
        // An invalid confirmed cache is logged and ignored rather than failing construction.
        try(InputStream stream=disk.openRead()) { confirmed=ArchiveCodec.validate(read(stream), owner); } catch(FileNotFoundException missing) {} catch(Exception invalid) { log("CACHE_INVALID", invalid); }
        // Falls back to an older layout that wraps the archive under "record", and only when the
        // current cache yielded nothing.
        if(confirmed==null) { File legacy=new File(context.getFilesDir(),"archive-copy-"+ArchiveCodec.hash(owner)+".json"); if(legacy.exists()) try(InputStream stream=new FileInputStream(legacy)) { JSONObject document=read(stream); if(document.has("record")) confirmed=ArchiveCodec.validate(document.getJSONObject("record"),owner); } catch(Exception invalid) { log("LEGACY_CACHE_INVALID", invalid); } }
        // The working record starts empty even when a confirmed copy was read; confirmed replaces
        // it only when loading fails or the offline cache is chosen.
        record=empty(owner); baseline=digest(record); calendarBaseline=calendarKey(record); calendarProjection=new CalendarScope.Projection(record); }
    static String now(){SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("UTC"));return f.format(new Date());}
    /**
     * Each call yields a fresh random revision and timestamp, but two empty records still share a
     * digest, since digest reads only files and calendar.
     */
    static JSONObject empty(String owner) throws Exception{return new JSONObject().put("schema",2).put("releaseNumber",BuildConfig.BRARIREL_RELEASE).put("owner",owner).put("revision",UUID.randomUUID().toString()).put("parent","").put("generatedAt",now()).put("files",new JSONArray()).put("calendar",new JSONObject().put("mode","google").put("id",""));}
    /**
     * Size is checked after each chunk, so reading stops with COPY_TOO_LARGE once more than
     * ArchiveCodec.LIMIT bytes have arrived, before any parsing.
     */
    private static JSONObject read(InputStream stream) throws Exception{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int count;while((count=stream.read(buffer))!=-1){out.write(buffer,0,count);if(out.size()>ArchiveCodec.LIMIT)throw new Exception("COPY_TOO_LARGE");}return new JSONObject(out.toString("UTF-8"));}
    /**
     * confirmed is replaced with a parsed copy only after finishWrite succeeds; on a failed write
     * failWrite discards the partial file, the error propagates, and the previous confirmed copy
     * stays.
     */
    private void saveConfirmed() throws Exception{FileOutputStream stream=null;try{stream=disk.startWrite();stream.write(record.toString().getBytes(StandardCharsets.UTF_8));disk.finishWrite(stream);confirmed=new JSONObject(record.toString());}catch(Exception e){if(stream!=null)disk.failWrite(stream);throw e;}}
    private synchronized void markCalendarPending(boolean pending)throws Exception{markCalendarPending(pending,pendingScopes);}
    /**
     * Clearing deletes the marker file; setting writes {"pending":true,"scopes":...}, with a null
     * scope set stored as JSON null.
     */
    private synchronized void markCalendarPending(boolean pending,Set<String>scopes)throws Exception{calendarPending=pending;pendingScopes=pending?scopes:new TreeSet<>();if(!pending){pendingCalendar.delete();return;}FileOutputStream stream=null;try{stream=pendingCalendar.startWrite();stream.write(new JSONObject().put("pending",true).put("scopes",scopes==null?JSONObject.NULL:new JSONArray(scopes)).toString().getBytes(StandardCharsets.UTF_8));pendingCalendar.finishWrite(stream);}catch(Exception e){if(stream!=null)pendingCalendar.failWrite(stream);throw e;}}
    /**
     * All errors are swallowed, so logging never breaks the caller. The message passes through
     * GoogleHttpFailure.clean together with the current token, and HTTP failures also record
     * endpoint, method and response text.
     */
    private void log(String event, Exception exception){try(FileOutputStream stream=new FileOutputStream(logFile,true)){JSONObject line=new JSONObject().put("time",now()).put("event",event);if(exception!=null)line.put("code",GoogleHttpFailure.code(exception)).put("message",GoogleHttpFailure.clean(String.valueOf(exception.getMessage()),token));if(exception instanceof GoogleHttpFailure){GoogleHttpFailure failure=(GoogleHttpFailure)exception;line.put("endpoint",failure.endpoint).put("method",failure.method).put("responseText",failure.responseText);}stream.write((line+"\n").getBytes(StandardCharsets.UTF_8));}catch(Exception ignored){}}
    synchronized void recordFailure(Exception failure){log("GOOGLE_CONNECTION_FAILED",failure);}
    synchronized String readLog()throws Exception{if(!logFile.exists())return "";try(InputStream stream=new FileInputStream(logFile);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];for(int count;(count=stream.read(buffer))!=-1;)out.write(buffer,0,count);return out.toString("UTF-8");}}
    private synchronized void changed(){if(listener!=null&&!closed)listener.changed();}
    synchronized boolean writable(){return loaded&&!busy&&!closed;}
    /**
     * Files are keyed by name in a TreeMap, so array order is irrelevant: files b/h2 and a/h1 with
     * calendar google/x hash "{a=h1, b=h2}|google|x". Revision, generatedAt and other fields never
     * affect it.
     */
    static String digest(JSONObject object)throws Exception{TreeMap<String,String>files=new TreeMap<>();JSONArray array=object.getJSONArray("files");for(int i=0;i<array.length();i++){JSONObject file=array.getJSONObject(i);files.put(file.getString("name"),file.getString("sha256"));}JSONObject calendar=object.getJSONObject("calendar");return ArchiveCodec.hash(files.toString()+"|"+calendar.optString("mode")+"|"+calendar.optString("id"));}
    /**
     * Non-Google modes return the plain "mode|id" string. In Google mode, desired events and
     * season announcements are copied without "id", sorted and hashed, so reassigned event ids or
     * reordered entries leave the key unchanged.
     */
    static String calendarKey(JSONObject archive)throws Exception{JSONObject calendar=archive.getJSONObject("calendar");if(!calendar.optString("mode").equals("google"))return calendar.optString("mode")+"|"+calendar.optString("id");List<String>items=new ArrayList<>();for(JSONObject event:CalendarCopy.desired(archive)){JSONObject comparable=new JSONObject(event.toString());comparable.remove("id");items.add(comparable.toString());}for(JSONObject season:SeasonAnnouncements.desired(ArchiveCodec.entries(archive))){JSONObject comparable=new JSONObject(season.toString());comparable.remove("id");items.add(comparable.toString());}Collections.sort(items);return ArchiveCodec.hash(calendar.optString("mode")+"|"+calendar.optString("id")+items.toString());}
    /**
     * If digesting fails, the stored dirty flag is the answer; forceSave keeps an imported record
     * counted as changed even when its digest equals the baseline.
     */
    synchronized boolean hasChanges(){try{return loaded&&(forceSave||!baseline.equals(digest(record)));}catch(Exception failure){return dirty;}}
    /**
     * Calendar work left over from an earlier exit also requires finishing, even with no edits.
     */
    synchronized boolean requiresFinish(){return hasChanges()||calendarPending;}
    synchronized void report(String value, int completed, int overall){if(!value.equals(phase)){phase=value;phaseStart=System.nanoTime();}current=completed;total=overall;changed();}
    /**
     * Seconds count from when the phase name last changed, not from the last report. Example:
     * phase "calendar-read", 1 of 3 done, 12 s in gives "Updating Calendar · 1/3 · 12 s"; with
     * total 0 the count is omitted.
     */
    synchronized String progress(boolean english){if(!busy)return "";long seconds=Math.max(0,(System.nanoTime()-phaseStart)/1_000_000_000L);String label=phase.equals("calendar-wait")?(english?"Google Calendar request limit · waiting before retry":"Google-Kalender begrenzt Anfragen · Wiederholung nach Pause"):phase.startsWith("calendar")?(english?"Updating Calendar":"Kalender aktualisieren"):phase.equals("archive-upload")?(english?"Saving archive to Google":"Archiv bei Google speichern"):phase.equals("archive-connect")?(english?"Connecting to Google":"Google-Verbindung herstellen"):(english?"Loading archive":"Archiv laden");return label+(total>0?" · "+current+"/"+total:"")+" · "+seconds+" s";}
    synchronized int progressCurrent(){return current;} synchronized int progressTotal(){return total;}
    synchronized void time(String name,long started,boolean ok){try(FileOutputStream stream=new FileOutputStream(logFile,true)){stream.write((new JSONObject().put("time",now()).put("event","PHASE_END").put("phase",name).put("elapsedMs",Math.max(0,(System.nanoTime()-started)/1_000_000L)).put("ok",ok)+"\n").getBytes(StandardCharsets.UTF_8));}catch(Exception ignored){}}
    /**
     * Resets progress for the phase and always writes a PHASE_END timing line, with ok false when
     * the task threw.
     */
    private void runPhase(String name,PhaseTask task)throws Exception{report(name,0,0);long started=System.nanoTime();boolean complete=false;try{task.run();complete=true;}finally{time(name,started,complete);}}
    synchronized void authorizationTime(long started,boolean ok){time("authorization",started,ok);}
    private void detail(String event,JSONObject data){try(FileOutputStream stream=new FileOutputStream(logFile,true)){stream.write((new JSONObject().put("time",now()).put("event",event).put("details",data)+"\n").getBytes(StandardCharsets.UTF_8));}catch(Exception ignored){}}
    /**
     * Routes the client's request tracing, progress and calendar-plan callbacks into this
     * session's log and progress state; plan entries carrying "method" are logged as single
     * operations.
     */
    private SessionArchiveClient client(){SessionArchiveClient client=factory.create(token);client.trace=(name,started,ok,failure)->{time(name,started,ok);if(failure!=null)log("GOOGLE_REQUEST_FAILED",failure);};client.progress=(name,completed,overall)->report(name,completed,overall);client.calendarPlan=data->detail(data.has("method")?"CALENDAR_OPERATION":"CALENDAR_PLAN",data);return client;}
    synchronized boolean busy(){return busy;} synchronized String status(){return error.isEmpty()?status:error;} synchronized String message(){return message;} synchronized String calendarId(){return record.optJSONObject("calendar")==null?"":record.optJSONObject("calendar").optString("id");}
    synchronized JSONObject snapshot()throws Exception{return new JSONObject().put("owner",owner).put("epoch",epoch).put("generatedAt",record.getString("generatedAt")).put("entries",ArchiveCodec.entries(record));}
    /**
     * dirty is recomputed by digest, so an edit that restores the baseline content returns status
     * to "saved"; epoch advances on every edit.
     */
    synchronized void edit(String command, JSONObject attributes)throws Exception{if(!writable())throw new Exception("SESSION_BUSY");record=ArchiveCodec.edit(record,command,attributes);dirty=hasChanges();epoch++;status=dirty?"pending":"saved";changed();}
    /**
     * An observedEpoch that no longer matches means the caller worked from an outdated snapshot,
     * so the operations are refused.
     */
    synchronized void maintenance(long observedEpoch,JSONArray operations)throws Exception{if(!writable())throw new Exception("SESSION_BUSY");if(observedEpoch!=epoch)throw new Exception("COPY_LOCAL_CHANGED");record=ArchiveCodec.maintenance(record,operations);dirty=hasChanges();epoch++;status=dirty?"pending":"saved";changed();}
    /**
     * Uses a copy of the confirmed archive when one exists, otherwise keeps the current record,
     * and resets baselines from it so the restored content counts as unchanged.
     */
    synchronized boolean useOfflineCache(){if(confirmed!=null)try{record=new JSONObject(confirmed.toString());}catch(Exception ignored){}try{baseline=digest(record);calendarBaseline=calendarKey(record);calendarProjection=new CalendarScope.Projection(record);}catch(Exception ignored){}loaded=true;status="offline";error="COPY_CONNECT";message="Google unavailable; working locally with the last confirmed archive.";return true;}
    synchronized boolean canMakeAuthoritative(){return false;}
    void makeAuthoritative(){}
    synchronized void updateToken(String value){token=value;}
    synchronized void setListener(Listener value){listener=value;}
    /**
     * started and busy are checked and set under the lock, so repeated calls start at most one
     * load; a failed load clears started so a later call can retry.
     */
    void schedule(int generation){synchronized(this){if(closed||busy||started)return;started=true;busy=true;status="loading";}changed();worker.execute(this::load);}
    /**
     * The owner check keeps another account's token from loading into this session. An imported
     * record sets dirty and forceSave so finish uploads it despite a matching digest. On failure
     * the confirmed copy, if any, becomes the working record and loaded is still set, so editing
     * continues offline; a close during the load discards the result.
     */
    private void load(){try{if(token==null||token.isEmpty())throw new Exception("COPY_CONNECT");SessionArchiveClient client=client();if(!owner.equals(client.owner()))throw new Exception("COPY_ACCOUNT_CHANGED");JSONObject loadedRecord=client.loadSession(owner);synchronized(this){if(closed){return;}record=loadedRecord==null?empty(owner):loadedRecord;dirty=forceSave=client.imported;baseline=digest(record);calendarBaseline=calendarKey(record);calendarProjection=new CalendarScope.Projection(record);epoch++;loaded=true;error="";message="";status=dirty?"pending":"saved";saveConfirmed();log("SESSION_LOADED",null);}}catch(Exception failure){synchronized(this){if(closed)return;if(confirmed!=null)try{record=new JSONObject(confirmed.toString());}catch(Exception ignored){}try{baseline=digest(record);calendarBaseline=calendarKey(record);calendarProjection=new CalendarScope.Projection(record);}catch(Exception ignored){}loaded=true;error=GoogleHttpFailure.code(failure);message=String.valueOf(failure.getMessage());status="error";started=false;log("SESSION_LOAD_FAILED",failure);}}finally{synchronized(this){busy=false;}changed();}}

    /**
     * Only a closed session skips afterSave; otherwise it runs once, immediately when nothing is
     * owed or work is running, else after the worker finishes. The payload copy gets a new
     * revision under the lock; edits are blocked while busy, so it safely replaces record. Scopes
     * are recomputed after prepareCalendar, which may alter the payload's calendar, and the
     * pending marker is written before uploading so an interrupted run retries them. Upload
     * happens only with changes or an altered calendar object; a calendar failure still saves the
     * archive and keeps the marker.
     */
    void finish(Runnable afterSave){synchronized(this){if(closed)return;if(!requiresFinish()){time("close-unchanged",System.nanoTime(),true);if(afterSave!=null)afterSave.run();return;}if(busy){message="An archive operation is still running.";error="SESSION_BUSY";if(afterSave!=null)afterSave.run();return;}busy=true;status="syncing";closeStart=System.nanoTime();phase="archive-connect";phaseStart=closeStart;}changed();worker.execute(()->{try{final boolean first;JSONObject payload;synchronized(this){first=hasChanges();payload=new JSONObject(record.toString()).put("releaseNumber",BuildConfig.BRARIREL_RELEASE).put("revision",UUID.randomUUID().toString()).put("parent","").put("generatedAt",now());}if(!loaded)return;if(token==null||token.isEmpty())throw new Exception("COPY_CONNECT");final SessionArchiveClient client=client();client.deadline=System.currentTimeMillis()+45_000;runPhase("archive-connect",()->{if(!owner.equals(client.owner()))throw new Exception("COPY_ACCOUNT_CHANGED");});Set<String>changedScopes=CalendarScope.changes(calendarProjection,new CalendarScope.Projection(payload));if(calendarPending)changedScopes=CalendarScope.union(pendingScopes,changedScopes);final boolean calendar=changedScopes==null||!changedScopes.isEmpty();final String before=payload.getJSONObject("calendar").toString();Exception calendarWarning=null;if(calendar)try{runPhase("calendar-prepare",()->client.prepareCalendar(payload));}catch(Exception failure){calendarWarning=failure;log("CALENDAR_PREPARE_FAILED",failure);}Set<String>scopes=CalendarScope.changes(calendarProjection,new CalendarScope.Projection(payload));if(calendarPending)scopes=CalendarScope.union(pendingScopes,scopes);if(calendar)markCalendarPending(true,scopes);final CalendarScope.Projection queuedProjection=new CalendarScope.Projection(payload);client.calendarScopes=scopes;client.remainingScopes=remaining->{synchronized(this){markCalendarPending(!remaining.isEmpty(),remaining);calendarProjection=queuedProjection;}detail("CALENDAR_REMAINING",new JSONObject().put("scopes",remaining.size()));};if(first||!before.equals(payload.getJSONObject("calendar").toString()))runPhase("archive-upload",()->client.saveSession(payload));if(calendar&&calendarWarning==null)try{runPhase("calendar-read",()->client.updateCalendar(payload));calendarBaseline=calendarKey(payload);calendarProjection=queuedProjection;}catch(Exception warning){calendarWarning=warning;log("CALENDAR_SAVE_FAILED",warning);}synchronized(this){record=payload;dirty=false;forceSave=false;baseline=digest(payload);markCalendarPending(calendarWarning!=null&&calendar);saveConfirmed();error=calendarWarning==null?"":GoogleHttpFailure.code(calendarWarning);message=calendarWarning==null?"":"Archive saved to Google. Only the Calendar update is incomplete. It will be retried the next time you exit normally.\n"+calendarWarning.getMessage();status=calendarWarning==null?"saved":"calendar-warning";log("SESSION_FINISHED",null);}}catch(Exception failure){synchronized(this){error=GoogleHttpFailure.code(failure);message=String.valueOf(failure.getMessage());status="error";log("SESSION_SAVE_FAILED",failure);}}finally{synchronized(this){busy=false;}changed();if(afterSave!=null)afterSave.run();}});}
    /**
     * calendarIncomplete reports leftover calendar work with no archive edits; close stops
     * notifications and interrupts the worker, and load checks closed to drop its result.
     */
    synchronized boolean calendarIncomplete(){return calendarPending&&!hasChanges();} synchronized boolean needsExitWarning(){return !error.isEmpty()||hasChanges()||calendarPending;} synchronized void close(){closed=true;listener=null;worker.shutdownNow();}
}
