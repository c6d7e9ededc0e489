/*
 * Keeps downloaded content releases in an app-private no-backup store, where active.json names the
 * current release. prepare checks the active manifest, resolves its release directory (later
 * exposed through assets) and records the game process's pid and release. presented clears the
 * pending-launch marker, then on a background thread holding update.lock deletes leftover chunk
 * files and prunes releases kept by neither the active nor the previous manifest. gameRunning uses
 * the recorded pid to find a live game process for a given release and kills one running a
 * different release. assets yields a path only after prepare has run.
 */
package org.dalsatra.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;

final class DistributionRuntime {
    static final boolean TELEMETRY_ENABLED = false;
    /**
     * Absolute path of the verified release directory, set only by prepare and empty until then.
     */
    private static String loadedRoot = "";
    /**
     * Captured by prepare; assets and presented do nothing useful while it is false.
     */
    private static boolean production;
    static File root(Context context) { return new File(context.getNoBackupFilesDir(), "distribution"); }
    static File releases(Context context) { return new File(root(context), "releases"); }
    static File active(Context context) { return new File(root(context), "active.json"); }
    static File pending(Context context) { return new File(root(context), "pending-launch.json"); }
    static File releaseRoot(Context context, String release) { return new File(releases(context), release); }
    /**
     * As written this always returns true, so the production branches of activeUnsupported and
     * prepare always run.
     */
    static boolean isProduction(Context context) { return true; }
    /**
     * The limit is passed to DistributionManifest.readBounded to cap how many bytes are taken from
     * the stream.
     */
    static byte[] read(File file, int limit) throws IOException { try (InputStream input=new AtomicFile(file).openRead()) { return DistributionManifest.readBounded(input, limit); } }
    /**
     * Parent directories are created first; on a write failure failWrite abandons the new data,
     * keeping the previous file, and the exception is rethrown.
     */
    static void atomic(File file, byte[] data) throws IOException { file.getParentFile().mkdirs(); AtomicFile atomic=new AtomicFile(file); FileOutputStream out=atomic.startWrite(); try { out.write(data); atomic.finishWrite(out); } catch (IOException e) { atomic.failWrite(out); throw e; } }
    /**
     * Example: a manifest with sequence 5 against a minimum of 7 is unsupported.
     */
    static boolean supported(DistributionManifest manifest) { return manifest.sequence>=ClientBuildConfig.MIN_CONTENT_SEQUENCE; }
    /**
     * A missing active.json and any read or parse error both return false, so only a readable but
     * too-old manifest counts as unsupported.
     */
    static boolean activeUnsupported(Context context) { if(!isProduction(context)) return false; try { DistributionManifest candidate=current(context); return candidate!=null&&!supported(candidate); } catch(Exception ignored) { return false; } }
    /**
     * Returns null when no active.json exists; the manifest read is capped at 2_097_152 bytes (2
     * MiB).
     */
    static DistributionManifest current(Context context) throws Exception { if(!active(context).exists()) return null; return new DistributionManifest(context, read(active(context),2_097_152)); }
    /**
     * The canonical prefix check includes a trailing separator, so the releases directory itself,
     * a sibling such as releases-x, or a path escaping through .. all fail. Any failure, including
     * a LinkageError, becomes an IllegalStateException.
     */
    static void prepare(Activity activity) { production=isProduction(activity); if(!production) return; try { DistributionManifest manifest=current(activity); if(manifest==null||!manifest.own()) throw new SecurityException("No verified runtime"); File entry=releaseRoot(activity,manifest.release); if(!entry.getCanonicalPath().startsWith(releases(activity).getCanonicalPath()+File.separator)) throw new SecurityException("Runtime path"); loadedRoot=entry.getAbsolutePath(); atomic(new File(root(activity),"game-process.json"),new JSONObject().put("pid",android.os.Process.myPid()).put("release",manifest.release).toString().getBytes("UTF-8")); } catch(Exception | LinkageError failed) { Log.e("Client.Update","Verified content release unavailable",failed); throw new IllegalStateException("Verified content unavailable",failed); } }
    /**
     * Returns an empty string outside production.
     */
    static String assets() { return production?new File(loadedRoot,"assets").getAbsolutePath():""; }
    /**
     * The pending marker is deleted on the caller's thread before cleanup starts. The worker uses
     * the application context so it does not hold the activity. Only regular files named with 64
     * hex characters, optionally ending in .part, are removed from chunks.
     */
    static void presented(Context context) { if(!production) return; new AtomicFile(pending(context)).delete(); Context app=context.getApplicationContext(); new Thread(new Runnable(){public void run(){ try(RandomAccessFile handle=new RandomAccessFile(new File(root(app),"update.lock"),"rw");FileLock lock=handle.getChannel().lock()){ File[] leftovers=new File(root(app),"chunks").listFiles(); if(leftovers!=null)for(File item:leftovers)if(item.getName().matches("[a-f0-9]{64}(\\.part)?")&&item.isFile())item.delete(); pruneReleases(app);}catch(Exception failed){Log.w("Client.Update","Deferred release cleanup",failed);}}},"release-cache-cleanup").start(); }
    // Removes release directories not referenced by the active or previous manifest, keeping files those manifests point into.
    private static void pruneReleases(Context context) throws Exception { Set<String> ownedReleases=new HashSet<>(); Set<String> ownedFiles=new HashSet<>(); List<DistributionManifest> retained=new ArrayList<>(); DistributionManifest active=current(context); if(active==null||!active.own()) return; retained.add(active); File previousFile=new File(root(context),"previous.json"); if(previousFile.exists()) retained.add(new DistributionManifest(context,read(previousFile,2_097_152))); String expectedRoot=releases(context).getCanonicalPath()+File.separator; for(DistributionManifest manifest:retained){ ownedReleases.add(manifest.release); for(JSONObject entry:manifest.files){ String owned=new File(releaseRoot(context,manifest.release),entry.getString("path")).getCanonicalPath(); if(!owned.startsWith(expectedRoot)) throw new SecurityException("Release alias outside private store"); ownedFiles.add(owned); } } File[] candidates=releases(context).getCanonicalFile().listFiles(); if(candidates==null) return; for(File candidate:candidates){ if(!candidate.isDirectory()||!candidate.getName().matches("[a-zA-Z0-9_-]{1,80}")||ownedReleases.contains(candidate.getName())) continue; List<Path> paths=new ArrayList<>(); try(Stream<Path> walk=Files.walk(candidate.toPath())){ for(Iterator<Path> iterator=walk.iterator();iterator.hasNext();)paths.add(iterator.next());} for(int index=paths.size()-1;index>=0;index--){ Path item=paths.get(index); if(!item.toAbsolutePath().toString().startsWith(expectedRoot)) throw new SecurityException("Cleanup boundary"); if(ownedFiles.contains(item.toAbsolutePath().toString())) continue; try{Files.deleteIfExists(item);}catch(DirectoryNotEmptyException ignored){} } } }
    /**
     * A process matches only when pid, uid and the package name plus ":game" all agree. A matching
     * process on another release is killed, followed by a 250 ms pause, and the method then
     * returns false; a null process list also gives false.
     */
    static boolean gameRunning(Context context, String expectedRelease) throws Exception { File state=new File(root(context),"game-process.json"); if(!state.exists()) return false; JSONObject value=new JSONObject(new String(read(state,4096),"UTF-8")); List<ActivityManager.RunningAppProcessInfo> processes=((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses(); if(processes==null) return false; for(ActivityManager.RunningAppProcessInfo process:processes) if(process.pid==value.getInt("pid")&&process.uid==android.os.Process.myUid()&&process.processName.equals(context.getPackageName()+":game")){ if(value.getString("release").equals(expectedRelease)) return true; android.os.Process.killProcess(process.pid); Thread.sleep(250); } return false; }
}
