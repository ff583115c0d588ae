/*
 * Handles the on-disk side of recording. Screenshots are compressed to WebP and appended to a
 * per-stream binary file, and JSON metadata lines are appended to a text file. Stream folders
 * under the stream root are listed oldest first, measured, aged out, grouped into an UploadPlan
 * and deleted. writeFileTo and copyStream pipe files into an upload connection's stream. All
 * members are static, and every path comes from StreamRecorder or SdkInitializer.
 */
package app.capture;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import pro.userx.SdkInitializer;

public abstract class StreamFileUtils {

    /**
     * Sums every file under the data directory; -1 means the size could not be read and is not a
     * size.
     */
    public static long getStreamsSize() {
        try {
            return getFolderSize(new File(SdkInitializer.getDataDir()));
        } catch (Exception anErr) {
            return -1;
        }
    }

    /**
     * Walks the tree breadth first with a work list instead of recursion, queuing directories and
     * summing file lengths. A missing folder gives 0 and a plain file gives its own length.
     * Example: a folder holding a.txt of 100 bytes and sub/b.txt of 50 bytes returns 150.
     */
    public static long getFolderSize(File folder) {
        long folderSize = 0;
        File file = null;
        File children[] = null;
        if (folder == null || !folder.exists()) {
            return folderSize;
        }
        if (!folder.isDirectory()) {
            return folder.length();
        }
        List<File> folders = new LinkedList<File>();
        folders.add(folder);
        do {
            file = folders.remove(0);
            // A queued directory may have been removed since it was listed; it is skipped instead
            // of failing.
            if (!file.exists()) {
                continue;
            }
            // listFiles returns null on an I/O error, hence the null check.
            children = file.listFiles();
            if (children != null && children.length != 0) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        folders.add(child);
                    } else {
                        folderSize += child.length();
                    }
                }
            }
        } while (!folders.isEmpty());
        return folderSize;
    }

    /**
     * Copies in 8 KB chunks until read returns a non-positive count and returns the bytes copied;
     * neither stream is closed here.
     */
    public static long copyStream(final InputStream inputStream, OutputStream outputStream) throws IOException {
        final byte[] buf = new byte[8 * 1024];
        int size;
        long total = 0;
        while ((size = inputStream.read(buf)) > 0) {
            outputStream.write(buf, 0, size);
            total += size;
        }
        return total;
    }

    /**
     * Compresses at WebP quality 30 and hashes the bytes, so a frame identical to the previous one
     * (same hash as prevSID) writes nothing. Returns the new TimedValue, or null for a duplicate
     * frame or when any step throws; errors are logged, not rethrown.
     */
    public static TimedValue saveScreenshot(Bitmap bitmap, String prevSID) {
        String sDir = StreamRecorder.getCurrentStreamDir();
        File streamsDir = new File(sDir);
        if (!streamsDir.exists()) {
            // The mkdirs result is not checked; if creation fails, the FileOutputStream below
            // throws and the method returns null.
            streamsDir.mkdirs();
        }
        TimedValue storedValues = null;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP, 30, baos);
            byte[] bytes = baos.toByteArray();
            String sID = CommonUtils.hashBytes(bytes);
            // prevSID may be null; equals then returns false and the frame is stored.
            if (!sID.equals(prevSID)) {
                // each record is appended as timestamp, image length, image bytes
                File binFile = new File(sDir, "screens.bin");
                long ts = Clock.now();
                // Append mode keeps earlier records in the file, which is closed also after a
                // failed write.
                try (FileOutputStream os = new FileOutputStream(binFile, true)) {
                    os.write(CommonUtils.longToBytes(ts));
                    os.write(CommonUtils.intToBytes(bytes.length));
                    baos.writeTo(os);
                    os.flush();
                }
                // The value is built and recorded only after the append succeeded, so a failed
                // write records nothing.
                storedValues = new TimedValue(ts, sDir, bytes.length, sID);
                StreamRecorder.recordTimedValue(storedValues);
            }
            baos.flush();
            baos.close();
        } catch (Exception err) {
            UserXLog.logErrorDetailed("FileUtils", err.getMessage(), err);
        }
        return storedValues;
    }


    /**
     * A stream's meta folder and image folder each count only if they exist, and a stream with
     * neither appears in no list. Image folders are packed in order: one joins the last group
     * while that group is at most 3 MB, else it opens a new group. A group can therefore pass 3 MB
     * by one folder. Example: sizes 2 MB, 2 MB and 1 MB give groups of 4 MB and 1 MB. Returns null
     * on any exception.
     */
    public static UploadPlan buildUploadGroups(List<TimedTag> streamsToUpload) {
        try {
            List<String> metaFolders = new ArrayList<String>();
            List<SessionLog> streamsGroups = new ArrayList<SessionLog>();
            List<String> uploadingStreams = new ArrayList<String>();
            // Holds each stream whose image folder exists, with or without meta; the plan later
            // exposes it as the streams whose folders are deleted after upload.
            List<String> imgOnlyStreams = new ArrayList<String>();
            long metaSize = 0;
            long imagesSize = 0;
            for (TimedTag stream : streamsToUpload) {
                boolean addStream = false;
                String streamID = stream.getTag();

                String metaPath = StreamRecorder.getStreamMetaPath(streamID);
                File metaDir = new File(metaPath);
                if (metaDir.exists()) {
                    addStream = true;
                    metaFolders.add(metaPath);
                    metaSize += getFolderSize(metaDir);
                }

                String imgPath = StreamRecorder.getStreamImagesPath(streamID);
                File imgDir = new File(imgPath);
                if (imgDir.exists()) {
                    addStream = true;
                    imgOnlyStreams.add(streamID);
                    long imgFolderSize = getFolderSize(imgDir);
                    imagesSize += imgFolderSize;
                    SessionLog currentSessionLog;
                    if (streamsGroups.isEmpty()) {
                        currentSessionLog = new SessionLog(CommonUtils.toStringList(new String[]{imgPath}), imgFolderSize);
                        streamsGroups.add(currentSessionLog);
                    } else {
                        currentSessionLog = streamsGroups.get(streamsGroups.size() - 1);
                        // a new group is started once the last one holds more than 3 MB
                        if (currentSessionLog.getSize() <= 3145728L) {
                            currentSessionLog.addItem(imgPath);
                            currentSessionLog.addSize(imgFolderSize);
                        } else {
                            currentSessionLog = new SessionLog(CommonUtils.toStringList(new String[]{imgPath}), imgFolderSize);
                            streamsGroups.add(currentSessionLog);
                        }
                    }
                }
                if (addStream) {
                    uploadingStreams.add(streamID);
                }
            }
            return new UploadPlan(uploadingStreams, imgOnlyStreams, metaFolders,
                    streamsGroups, metaSize, imagesSize);
        } catch (Exception e) {
            UserXLog.logErrorDetailed("FileUtils", "getStreamsGroups err!", e);
            return null;
        }
    }

    public static InputStream openInputStream(String filePath) throws FileNotFoundException {
        return new FileInputStream(filePath);
    }


    /**
     * outputStream stays open, so several files can be written to it in sequence; the file is
     * closed also after a failed copy.
     */
    public static void writeFileTo(String filePath, OutputStream outputStream) throws IOException {
        try (InputStream inputStream = openInputStream(filePath)) {
            copyStream(inputStream, outputStream);
        }
    }

    /**
     * Each entry under the root is parsed as a timestamp from its name; Long.parseLong throws
     * NumberFormatException for any other name, and that exception leaves this method. Entries of
     * 3 MB or more get the flag set. The result is sorted oldest first.
     */
    public static List<TimedTag> listStreams() {
        File streamsDir = new File(StreamRecorder.getStreamsRoot());
        if (!streamsDir.exists()) {
            // A missing root gives an empty list, not null.
            return new ArrayList<TimedTag>();
        }
        List<TimedTag> streamNames = new LinkedList<TimedTag>();
        File files[] = streamsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String streamName = file.getName();
                long streamSize = getFolderSize(file);
                long timestamp = Long.parseLong(streamName);
                streamNames.add(new TimedTag(streamName,
                        (streamSize >= 3145728L), timestamp));
            }
        }
        Collections.sort(streamNames, new Comparator<TimedTag>() {
            @Override
            public int compare(TimedTag lhs, TimedTag rhs) {
                return CommonUtils.compareLongs(lhs.getTimestamp(), rhs.getTimestamp());
            }
        });
        return streamNames;
    }

    /**
     * Compares the folder's last-modified time with the wall clock; a missing folder or an
     * exception counts as not old.
     */
    public static boolean isOldStream(String streamName) {
        boolean isOldStream = false;
        try {
            File sDir = new File(StreamRecorder.getStreamFolder(streamName));
            // older than seven days
            if (sDir.exists() && ((Clock.wallClock() - sDir.lastModified()) > 604800000L))
                isOldStream = true;
        } catch (Exception e2) {
            UserXLog.logWarningTagged("FileUtils", "Error in " + "isOldStreamFolder!" + " Msg: " + e2.getMessage());
        }
        return isOldStream;
    }

    /**
     * Removes children before their directory, since File.delete does not remove a non-empty
     * directory; failed deletes are ignored.
     */
    public static void deleteRecursively(String filePath) {
        File fileOrDirectory = new File(filePath);
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files) {
                deleteRecursively(child.getPath());
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Appends the JSON as one newline-terminated line, so the meta file holds one record per line.
     * Returns false, after logging, if opening or writing fails.
     */
    public static boolean appendMeta(String jsonString) {
        String metaDirPath = StreamRecorder.getMetaDir();
        File metaDir = new File(metaDirPath);
        if (!metaDir.exists()) {
            metaDir.mkdirs();
        }
        boolean appendResult = false;
        try {
            File metaFile = new File(metaDirPath, "meta.stream");
            try (FileWriter writeMeta = new FileWriter(metaFile, true)) {
                writeMeta.write(jsonString);
                writeMeta.write("\n");
                writeMeta.flush();
            }
            appendResult = true;
        } catch (Exception e2) {
            appendResult = false;
            UserXLog.logErrorDetailed("FileUtils", e2.getMessage(), e2);
        }
        return appendResult;
    }
}
