/*
 * Wraps a Google Drive service to keep files in the appDataFolder space. createFile uploads a
 * string, listFiles downloads the text of every stored file keyed by file ID, and deleteFile
 * removes one file by ID. Each call blocks on a network request through execute(). The single-file
 * methods log failures and turn them into false. listFiles lets a failed listing request propagate
 * but skips files that fail one by one.
 */
package ru.lorravel.app.utils;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import logging.LoggerDefaults;

import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.v5.utils.SdkError;

public class DriveServiceUtils implements Logger {
    private final Drive mDriveService;

    public DriveServiceUtils(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Returns true only when Drive answers with a created file that has an ID. The metadata MIME
     * type is always application/json, while contentType only labels the uploaded bytes, which
     * fromString encodes as UTF-8.
     */
    public boolean createFile(String name, String data, String contentType) {
        try {
            File metadata = new File()
                    .setName(name)
                    .setMimeType("application/json")
                    .setParents(Collections.singletonList("appDataFolder"));

            ByteArrayContent content = ByteArrayContent.fromString(contentType, data);
            i("Creating file of size: " + content.getLength());
            File createdFile =
                    mDriveService.files().create(metadata, content).execute();

            if (createdFile == null) {
                e("File is not created");
                return false;
            }

            i("Created file with id " + createdFile.getId() + "; size = " + createdFile.getSize());

            return createdFile.getId() != null;
        }

        catch (Exception e) {
            e("Cannot create file in drive", e);
            return false;
        }
    }

    /**
     * True only when the delete request completes without throwing.
     */
    public boolean deleteFile(String fileId) {
        try {
            mDriveService.files().delete(fileId).execute();
        }

        catch (Exception e) {
            e("Caught exception while trying to delete file with ID " + fileId, e);
            return false;
        }

        return true;
    }

    /**
     * Throws if the listing request fails; a null file list yields an empty map.
     */
    public HashMap<String, String> listFiles() throws Exception {
        HashMap<String, String> filesContentById = new HashMap<>();

        // Only id, name and size are requested, which is enough for the empty-file check and the
        // download by ID.
        FileList fileList = mDriveService.files().list().setFields("files(id,name,size)")
                .setSpaces("appDataFolder")
                .execute();

        List<File> files = fileList.getFiles();
        if (files == null) {
            w("Files list is null");
            return filesContentById;
        }

        for (File file : files) {
            try {
                i("Found file named " + file.getName() + "; id = " + file.getId() + "; size = " + file.getSize());

                // A size of 0 leaves nothing to read, so the file is deleted and skipped. If the
                // size is absent, unboxing throws and the catch below skips the file.
                if (file.getSize() == 0) {
                    w("File is empty and obviously cannot be used, deleting");
                    mDriveService.files().delete(file.getId()).execute();
                    continue;
                }

                ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
                mDriveService.files().get(file.getId())
                        .executeMediaAndDownloadTo(contentStream);

                String content = contentStream.toString("UTF-8");
                i("File has content of length: " + content.length());
                filesContentById.put(file.getId(), content);
            }

            catch (Exception e) {
                // A failure on one file, including the delete above, drops only that file, so the
                // map may hold fewer entries than Drive listed.
                e("Caught exception while trying to get file content", e);
            }
        }

        return filesContentById;
    }

    /**
     * Each Logger method forwards to LoggerDefaults with this instance.
     */
    @Override
    public void d(String s) {
        LoggerDefaults.d(this, s);
    }

    @Override
    public void e(String s) {
        LoggerDefaults.e(this, s);
    }

    @Override
    public void i(String s) {
        LoggerDefaults.i(this, s);
    }

    @Override
    public void mf(String s) {
        LoggerDefaults.mf(this, s);
    }

    @Override
    public void ms(String s) {
        LoggerDefaults.ms(this, s);
    }

    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    @Override
    public void v(String s) {
        LoggerDefaults.v(this, s);
    }

    @Override
    public void w(String s) {
        LoggerDefaults.w(this, s);
    }

    @Override
    public void e(String s, Throwable e) {
        LoggerDefaults.e(this, s, e);
    }

    @Override
    public void w(String s, Throwable e) {
        LoggerDefaults.w(this, s, e);
    }

    @Override
    public void e(SdkError error) {
        LoggerDefaults.e(this, error);
    }
}
