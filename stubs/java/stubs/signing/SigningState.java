package stubs.signing;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in signing server (stubs/, not the real server): its state in a folder on disk, so that
 * a key or transaction that one command adds is known to a server that another process runs.
 * server.json holds the port and the systems; keys/&lt;userId&gt;.json holds one issued key with
 * its material, registration, transactions, operations and login sessions; files/ holds
 * attachments. Every change runs under a lock file.
 */
final class SigningState {
    final File dir;

    SigningState(File dir) {
        this.dir = dir;
        new File(dir, "keys").mkdirs();
        new File(dir, "files").mkdirs();
    }

    /** The folder named by -Dsigning.state or $SIGNING_STATE, else target/signing-server. */
    static SigningState fromSettings() {
        String d = System.getProperty("signing.state", System.getenv("SIGNING_STATE"));
        return new SigningState(new File(d != null ? d : "target/signing-server"));
    }

    JSONObject server() throws Exception {
        JSONObject s = read(new File(dir, "server.json"));
        return s != null ? s : new JSONObject();
    }

    JSONObject key(String userId) throws Exception {
        return userId == null || !userId.matches("[\\w-]+") ? null : read(new File(dir, "keys/" + userId + ".json"));
    }

    List<String> keyIds() {
        List<String> ids = new ArrayList<>();
        String[] names = new File(dir, "keys").list();
        if (names != null) {
            for (String n : names) if (n.endsWith(".json")) ids.add(n.substring(0, n.length() - 5));
        }
        ids.sort(null);
        return ids;
    }

    /** Runs a change of server.json (userId null) or of one key's file under the lock and saves it. */
    interface Change<T> {
        T apply(JSONObject json) throws Exception;
    }

    synchronized <T> T update(String userId, Change<T> change) {
        File f = userId == null ? new File(dir, "server.json") : new File(dir, "keys/" + userId + ".json");
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, ".lock"), "rw");
             FileLock ignored = lockFile.getChannel().lock()) {
            JSONObject json = read(f);
            if (json == null) json = new JSONObject();
            T result = change.apply(json);
            File tmp = new File(f.getPath() + ".tmp");
            Files.write(tmp.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save " + f, e);
        }
    }

    File attachment(String transactionId) {
        return new File(dir, "files/" + transactionId + ".bin");
    }

    private static JSONObject read(File f) throws Exception {
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }
}
