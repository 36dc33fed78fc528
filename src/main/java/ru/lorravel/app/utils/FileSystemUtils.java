/*
 * Provides file helpers through one lazily created instance. It can extract a zip archive into a
 * folder with a canonical-path check, read asset or local text files line by line into a string,
 * and delete or list directory trees recursively. It can also pack the rotated log files from the
 * cache directory into a single zip entry. That export runs createTempLogsArchive,
 * addLogsToArchive and closeArchiveStream in that order, and the three share the zip stream, copy
 * buffer and archive Uri fields. Errors are caught inside each method and turned into a false,
 * partial-string or null result.
 */
package ru.lorravel.app.utils;

import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

public class FileSystemUtils implements Logger, ResourcesAccessor {
    /**
     * Size of the shared copy buffer and of the BufferedInputStream used when copying log files
     * into the archive, so each read is capped at this many bytes.
     */
    private static final int ZIP_ARCHIVE_BUFFER_SIZE = 2048;

    /**
     * Strips every character other than ASCII letters, digits, underscore and hyphen from brand
     * and model, then joins them with one space; e.g. brand "Acme!" and model "X 1" give "Acme
     * X1".
     */
    private static final String DEVICE_NAME_PREFIX = (Build.BRAND.replaceAll("[^A-Za-z0-9_-]", "")
            + " " + Build.MODEL.replaceAll("[^A-Za-z0-9_-]", ""));
    /**
     * Name of the single entry inside the log archive into which all log files are written one
     * after another.
     */
    private static final String TEMP_LOGS_FILE_NAME = DEVICE_NAME_PREFIX + "_device_logs.txt";

    /**
     * Export state shared across calls: opened by createTempLogsArchive, written by
     * addLogsToArchive, closed by closeArchiveStream.
     */
    private ZipOutputStream mZipOutputStream;
    /**
     * Copy buffer, allocated with ZIP_ARCHIVE_BUFFER_SIZE bytes each time an archive is created.
     */
    private byte[] mNextDataToArchive;
    /**
     * Content Uri of the current archive, null when creation failed; getDeviceLogs returns it.
     */
    private Uri mArchiveFileUri;

    private FileSystemUtils() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static FileSystemUtils getInstance() {
        if (sInstance == null) {
            sInstance = new FileSystemUtils();
        }
        return sInstance;
    }

    private static FileSystemUtils sInstance;

    /**
     * Extracts every entry of zipFile under targetFolder, overwriting existing files. Returns true
     * only if the whole archive was read without an exception. Entries that escape the folder, or
     * whose directory cannot be made, are skipped rather than failing the call.
     */
    public boolean unpackArchive(File zipFile, File targetFolder) {
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(
                    new BufferedInputStream(is));
            // The trailing separator matters: without it a sibling such as "/data/out2" would pass
            // a prefix test against "/data/out".
            String targetPath = targetFolder.getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();
                // entries must not resolve outside of the target folder
                if (!new File(targetFolder, fileName).getCanonicalPath().startsWith(targetPath)) {
                    // An entry such as "../x.txt" resolves to the folder's parent, fails the
                    // prefix test and is skipped without its data being read.
                    e("Skipping archive entry outside of target folder: " + fileName);
                    continue;
                }
                // A directory entry only creates the folder; a failed mkdirs moves on to the next
                // entry.
                if (ze.isDirectory()) {
                    File dir = new File(targetFolder, fileName);
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            d("Cannot create directory: " + dir.getAbsolutePath());
                            continue;
                        }
                    }
                    d("Directory exists: " + dir.getAbsolutePath());
                } else {
                    File targetFile = new File(targetFolder, fileName);
                    String path = targetFile.getAbsolutePath();
                    d("Checking file: " + path);
                    // Parent folders are created on demand because zip files can list a file
                    // without a separate entry for its directory; the result is only reported, not
                    // checked.
                    File parentFile = new File(targetFile.getParent());
                    d("Parent directory available: " + (parentFile.exists() || parentFile.mkdirs()));
                    if (!targetFile.exists()) {
                        if (!targetFile.createNewFile()) {
                            String message = "Cannot create a file " + targetFile.getAbsolutePath();
                            e(message);
                        }
                    }
                    // Append is false, so an existing file is truncated and replaced by the
                    // entry's content.
                    FileOutputStream fout =
                            new FileOutputStream(targetFile, false);
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one file.
                        while ((length = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, length);
                        }
                    } finally {
                        fout.close();
                    }
                    // Ends the current entry before getNextEntry moves on to the following one.
                    zis.closeEntry();
                }
            }
            // Closed here on success; the finally block closes both streams again.
            zis.close();
            return true;
        } catch (Exception ex) {
            e("Caught exception trying to unpack zip archive", ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (zis != null) {
                    zis.close();
                }
            } catch (Exception ex) {
                e(
                        "Caught exception trying to close streams",
                        ex);
            }
        }
        // Reached only after an exception was caught.
        return false;
    }

    /**
     * Reads an asset as UTF-8 text. Every line gets a trailing "\n", so text without a final
     * newline gains one. On failure the text read so far, possibly empty, is returned.
     */
    public String readFileFromAssets(String fileName) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            reader =
                    new BufferedReader(
                            new InputStreamReader(
                                    getContext().getAssets().open(fileName), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception ex) {
            e("Caught exception while reading file from assets",
                    ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.fillInStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same line-by-line UTF-8 read as readFileFromAssets, but from a file on disk.
     */
    public String readFileFromPath(File localFile) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader =
                    new BufferedReader(
                            new InputStreamReader(
                                    new FileInputStream(localFile), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception ex) {
            e("Caught exception while reading file from assets",
                    ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.fillInStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Deletes a directory tree depth first and returns true only if every child and the directory
     * itself were removed. An argument that is not a directory returns false without being
     * deleted.
     */
    public boolean deleteDirectory(File file) {
        try {
            if (file.isDirectory()) {
                String[] children = file.list();
                boolean success = true;
                for (String child : children) {
                    File childFile = new File(file, child);
                    if (childFile.isDirectory()) {
                        // The delete call is placed before the && so that one failed child does
                        // not stop the remaining siblings from being deleted.
                        success = deleteDirectory(childFile) && success;
                    } else {
                        success = childFile.delete() && success;
                    }
                }
                // The directory itself is attempted only when all of its children went, since
                // File.delete fails on a non-empty directory.
                if (success) {
                    return file.delete();
                }
                return false;
            }
        } catch (Exception ex) {
            e("Caught exception trying to delete a directory", ex);
        }
        return false;
    }

    /**
     * Walks the tree under folder and reports each path; an exception ends the walk at that point.
     */
    public void logDirectoryContent(File folder) {
        try {
            logDirectoryContent(folder, 0);
        } catch (Exception ex) {
            e("Caught exception logging directory content", ex);
        }
    }

    /**
     * Each level of depth adds "--" to the prefix, so a file two levels below the root is shown as
     * "---- /path".
     */
    private void logDirectoryContent(File file, int depth) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            prefix.append("--");
        }
        d(prefix + " " + file.getAbsolutePath());
        if (file.isDirectory()) {
            String[] children = file.list();
            for (String child : children) {
                logDirectoryContent(new File(file, child), depth + 1);
            }
        }
    }

    /**
     * Removes the zip left by an earlier export from the "logs" subfolder of the cache directory,
     * if present.
     */
    public void deleteTempLogsArchiveIfAny() {
        try {
            ms("deleteTempLogsArchiveIfAny()");
            File logsFolder = new File(PayControlApplication.getInstance().getCacheDir(), "logs");
            File alreadyExistingArchive = new File(logsFolder, getLogsArchiveName());
            if (alreadyExistingArchive.exists()) {
                String message =
                        "Deleting existing archive " + alreadyExistingArchive.getAbsolutePath()
                                + ": " + alreadyExistingArchive.delete();
                i(message);
            }
        } catch (Exception ex) {
            e("Caught exception trying to delete archive", ex);
        }
    }

    /**
     * Collects the current log and up to four numbered older logs from the cache directory,
     * archives them and returns the archive's content Uri. Returns null when the current log is
     * missing, when archive creation fails or when an exception escapes.
     */
    public Uri getDeviceLogs() {
        try {
            File logsFolder = PayControlApplication.getInstance().getCacheDir();
            ArrayList<File> logs = new ArrayList<>();
            File infoLogs = new File(logsFolder, "pc_logs.txt");
            if (infoLogs.exists()) {
                logs.add(infoLogs);
                // Rotated files "pc_logs.txt.1" to "pc_logs.txt.4" are added only if they exist
                // and are non-empty. Without the current file, the older ones are not exported
                // either.
                for (int i = 1; i <= 4; i++) {
                    File oldLogs = new File(logsFolder, "pc_logs.txt." + i);
                    if (oldLogs.exists() && oldLogs.length() > 0) {
                        logs.add(oldLogs);
                    }
                }
            } else {
                e("No logs found on the device");
                return null;
            }
            // The stream must exist before logs are written, and it must be closed so the zip is
            // complete before its Uri is returned.
            createTempLogsArchive();
            addLogsToArchive(logs);
            closeArchiveStream();
            return mArchiveFileUri;
        } catch (Exception ex) {
            e("Caught exception", ex);
            return null;
        }
    }

    /**
     * Deletes the current log and the four rotated ones; the results of delete are ignored.
     */
    public void deleteLogFiles() {
        try {
            File logsFolder = PayControlApplication.getInstance().getCacheDir();
            File infoLogs = new File(logsFolder, "pc_logs.txt");
            if (infoLogs.exists()) {
                infoLogs.delete();
            }
            for (int i = 1; i <= 4; i++) {
                File oldLogs = new File(logsFolder, "pc_logs.txt." + i);
                if (oldLogs.exists()) {
                    oldLogs.delete();
                }
            }
        } catch (Exception ex) {
            e("Cannot delete logs", ex);
        }
    }

    /**
     * Closing the zip stream writes the archive's end records and also closes the file stream
     * beneath it; the field itself stays set.
     */
    private void closeArchiveStream() {
        try {
            if (mZipOutputStream != null) {
                mZipOutputStream.close();
            }
        } catch (Exception ex) {
            e("Cannot close archive stream", ex);
        }
    }

    /**
     * Writes all given files into one zip entry, oldest modification first, so the entry reads as
     * one continuous log. A file that cannot be read is skipped and the rest are still added.
     */
    private void addLogsToArchive(ArrayList<File> logs) {
        try {
            if (mZipOutputStream == null) {
                w("No output stream created, cancelling adding logs to archive");
                return;
            }
            ZipEntry mLogsEntry = new ZipEntry(TEMP_LOGS_FILE_NAME);
            mZipOutputStream.putNextEntry(mLogsEntry);
            // Ascending order by lastModified: e.g. files with times 200 and 100 end up with the
            // one modified at 100 first.
            Collections.sort(logs,
                    (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

            for (File file : logs) {
                try {
                    FileInputStream fi = new FileInputStream(file);
                    BufferedInputStream origin =
                            new BufferedInputStream(fi, ZIP_ARCHIVE_BUFFER_SIZE);
                    try {
                        int count;
                        while ((count =
                                origin.read(mNextDataToArchive, 0, ZIP_ARCHIVE_BUFFER_SIZE)) != -1) {
                            mZipOutputStream.write(mNextDataToArchive, 0, count);
                        }
                    } finally {
                        origin.close();
                    }
                } catch (Exception ex) {
                    e(
                            "Cannot add file " + file.getAbsolutePath() + " to archive",
                            ex);
                }
            }
        } catch (Exception ex) {
            e("Caught exception while writing data to archive", ex);
        }
    }

    /**
     * Both fields are reset first, so a failure anywhere below leaves them null and getDeviceLogs
     * then returns null.
     */
    private void createTempLogsArchive() {
        mZipOutputStream = null;
        mArchiveFileUri = null;
        try {
            // Removes the previous export so the new archive starts as an empty file.
            deleteTempLogsArchiveIfAny();
            File logsFolder = new File(PayControlApplication.getInstance().getCacheDir(), "logs");
            if (!logsFolder.exists()) {
                if (!logsFolder.mkdir()) {
                    e("Cannot access directory with logs");
                    return;
                }
            }
            File archiveFile = new File(logsFolder, getLogsArchiveName());
            boolean deleted = archiveFile.createNewFile();
            i("Created temp archive " + archiveFile.getAbsolutePath() + ": " + deleted);
            // The Uri comes from the FileProvider whose authority is held in a string resource.
            // The file has to lie under a path that provider exposes, or this call throws.
            mArchiveFileUri =
                    FileProvider.getUriForFile(PayControlApplication.getInstance(),
                            getString(R.string.common_config_file_provider), archiveFile);
            FileOutputStream fos = new FileOutputStream(archiveFile, false);
            i("Created archive for logs at: " + mArchiveFileUri.getPath());
            mZipOutputStream = new ZipOutputStream(fos);
            mNextDataToArchive = new byte[ZIP_ARCHIVE_BUFFER_SIZE];
        } catch (Exception ex) {
            mArchiveFileUri = null;
            e("Cannot create zip archive", ex);
        }
    }

    /**
     * Builds the name from the app name, manufacturer and model, stripping characters other than
     * word characters, whitespace and hyphen; e.g. model "X/1" becomes "X1". Creation and deletion
     * both call this, so they target the same file.
     */
    private String getLogsArchiveName() {
        return getString(R.string.app_name) + " app logs "
                + (Build.MANUFACTURER + " " + Build.MODEL).replaceAll("[^\\d\\w\\s-]", "")
                + ".zip";
    }

}
