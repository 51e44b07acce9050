/*
 * Stand-in for Google's Drive v2 server: the REST API under drive/v2/, its upload endpoint under
 * upload/drive/v2/ and the files' download links, plus the connectivity check the app makes at
 * generate_204. It keeps each account's files, folders, contents and permissions in memory and
 * answers in the v2 JSON shapes, written and read with the served Drive model classes. Requests
 * must carry an OAuth bearer token; the account is the one the token was issued for.
 *
 * The app is pointed at it by the system property acernote.google.url (this server's root URL,
 * ending in "/"); unset, the app talks to Google. Started by the tests, or by hand (README):
 *   java -cp <classes and dependencies> standin.drive.DriveServer [port [account]]
 */
package standin.drive;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final String PROPERTY_URL = "acernote.google.url";
    private static final String MIMETYPE_FOLDER = "application/vnd.google-apps.folder";

    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();

    /** One account's Drive. */
    private static class Account {
        String email;
        String rootId;
        final Map<String, File> files = new LinkedHashMap<String, File>();
        final Map<String, byte[]> contents = new HashMap<String, byte[]>();
        final Map<String, List<Permission>> permissions = new HashMap<String, List<Permission>>();
    }

    /** A resumable upload session. */
    private static class Upload {
        Account account;
        File metadata;
        String contentType;
        long total = -1;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** An error answered in Google's JSON error shape. */
    private static class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Upload> mUploads = new HashMap<String, Upload>();
    private final Map<String, String> mPermissionIds = new HashMap<String, String>();
    private String mDefaultEmail;
    private long mNextId = 1;

    /** Binds the loopback address; port 0 picks a free port. */
    public DriveServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Throwable t) {
                t.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    /** Arguments: [port [account]]; the account is the one other tokens nobody registered are taken for. */
    public static void main(String[] args) throws IOException {
        DriveServer server = new DriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        server.mDefaultEmail = args.length > 1 ? args[1] : null;
        server.start();
        System.out.println("Drive stand-in at " + server.getUrl()
                + "  (run the app with -D" + PROPERTY_URL + "=" + server.getUrl() + ")");
    }

    public void start() {
        mServer.start();
    }

    /** Stops answering at once; later connections are refused. */
    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The root URL clients use, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        if (path.equals("/generate_204")) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        try {
            boolean upload = path.startsWith("/upload/drive/v2/");
            if (!upload && !path.startsWith("/drive/v2/")) {
                throw new DriveError(404, "notFound", "Not Found");
            }
            String[] parts = path.substring(upload ? "/upload/drive/v2/".length() : "/drive/v2/".length()).split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], "UTF-8");
            }
            // Only the files collection is served; Drive v2's other collections, such as about and
            // changes, answer 404 here.
            if (!parts[0].equals("files")) {
                throw new DriveError(404, "notFound", "Not Found");
            }
            Account account = authorize(ex);
            // The client sends request bodies gzip-encoded unless told not to.
            byte[] body = readAll("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
            synchronized (this) {
                if (upload) {
                    if (parts.length == 1 && method.equals("POST")) {
                        insertUpload(ex, account, query, body);
                    } else if (parts.length == 1 && method.equals("PUT") && query.containsKey("upload_id")) {
                        resumeUpload(ex, account, query.get("upload_id"), body);
                    } else {
                        throw new DriveError(404, "notFound", "Not Found");
                    }
                } else if (parts.length == 1) {
                    if (method.equals("GET")) {
                        sendJson(ex, 200, list(account, query.get("q")));
                    } else if (method.equals("POST")) {
                        // Query parameters that Drive v2 reads on files.insert, such as convert,
                        // ocr and pinned, are ignored here.
                        sendJson(ex, 200, view(account, insert(account, parseFile(body), null, null)));
                    } else {
                        throw new DriveError(405, "methodNotAllowed", "Method Not Allowed");
                    }
                } else if (parts.length == 2) {
                    File file = find(account, parts[1]);
                    if (method.equals("GET") && "media".equals(query.get("alt"))) {
                        download(ex, account, file);
                    } else if (method.equals("GET")) {
                        sendJson(ex, 200, view(account, file));
                    } else if (method.equals("PUT")) {
                        // Only the title is taken from the body. Drive v2 also applies other
                        // writable fields, such as description, mimeType and labels, and the
                        // addParents and removeParents parameters, none of which change anything
                        // here.
                        File changes = parseFile(body);
                        if (changes.getTitle() != null) {
                            file.setTitle(changes.getTitle());
                        }
                        file.setModifiedDate(now());
                        sendJson(ex, 200, view(account, file));
                    } else if (method.equals("DELETE")) {
                        if (file.getId().equals(account.rootId)) {
                            throw new DriveError(403, "cannotDeleteRoot", "The root folder cannot be deleted");
                        }
                        delete(account, file.getId());
                        ex.sendResponseHeaders(204, -1);
                    } else {
                        // PATCH, which Drive v2 serves as files.patch, ends here in 405 Method Not
                        // Allowed.
                        throw new DriveError(405, "methodNotAllowed", "Method Not Allowed");
                    }
                } else if (parts[2].equals("permissions") && parts.length <= 4) {
                    File file = find(account, parts[1]);
                    List<Permission> permissions = account.permissions.get(file.getId());
                    if (parts.length == 3 && method.equals("GET")) {
                        sendJson(ex, 200, new PermissionList().setKind("drive#permissionList")
                                .setItems(new ArrayList<Permission>(permissions)));
                    } else if (parts.length == 3 && method.equals("POST")) {
                        sendJson(ex, 200, addPermission(permissions, JSON.fromString(string(body), Permission.class)));
                    } else if (parts.length == 4 && method.equals("DELETE")) {
                        Permission target = null;
                        for (Permission p : permissions) {
                            if (p.getId().equals(parts[3])) {
                                target = p;
                            }
                        }
                        if (target == null) {
                            throw new DriveError(404, "notFound", "Permission not found: " + parts[3]);
                        }
                        if ("owner".equals(target.getRole())) {
                            throw new DriveError(403, "cannotRemoveOwner", "The owner of a file cannot be removed");
                        }
                        permissions.remove(target);
                        ex.sendResponseHeaders(204, -1);
                    } else {
                        // A single permission cannot be read or changed here; Drive v2's
                        // permissions.get, update and patch all end in 405.
                        throw new DriveError(405, "methodNotAllowed", "Method Not Allowed");
                    }
                } else {
                    // Other sub-resources that Drive v2 keeps under a file, such as trash,
                    // untrash, copy, children, parents and revisions, answer 404 here.
                    throw new DriveError(404, "notFound", "Not Found");
                }
            }
        } catch (DriveError e) {
            sendError(ex, e.code, e.reason, e.getMessage());
        }
    }

    private Account authorize(HttpExchange ex) throws DriveError {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ") || header.length() == "Bearer ".length()) {
            throw new DriveError(401, "required", "Login Required");
        }
        // Any non-empty bearer token is accepted and never expires, whereas Google checks each
        // token and answers 401 with reason authError to one it did not issue or that has expired.
        String token = header.substring("Bearer ".length()).trim();
        synchronized (this) {
            // A token is taken for the account it names ("<account>/<random>", as the sign-in
            // stand-in issues them), else for the account given to main, else it gets an account
            // of its own, named after it.
            int cut = token.lastIndexOf('/');
            String email = cut > 0 ? token.substring(0, cut) : mDefaultEmail != null ? mDefaultEmail : token;
            Account account = mAccounts.get(email);
            if (account == null) {
                account = new Account();
                account.email = email;
                File root = new File().setTitle("My Drive").setMimeType(MIMETYPE_FOLDER);
                account.rootId = newId();
                stamp(account, root, account.rootId, new ArrayList<ParentReference>());
                mAccounts.put(email, account);
            }
            return account;
        }
    }

    // ---------------------------------------------------------------- files

    private String newId() {
        // Ids count up from 1 across every account of this server, so they are ordered and
        // predictable, unlike Drive's opaque ids.
        return "0B" + String.format("%014d", mNextId++);
    }

    private static DateTime now() {
        return new DateTime(System.currentTimeMillis(), 0);
    }

    private File find(Account account, String id) throws DriveError {
        File file = account.files.get(id.equals("root") ? account.rootId : id);
        if (file == null) {
            throw new DriveError(404, "notFound", "File not found: " + id);
        }
        return file;
    }

    /** Fills in the server-kept fields of a new file and stores it. */
    private void stamp(Account account, File file, String id, List<ParentReference> parents) {
        DateTime now = now();
        file.setId(id);
        file.setKind("drive#file");
        file.setParents(parents);
        file.setLabels(new File.Labels().setTrashed(false).setStarred(false).setHidden(false)
                .setRestricted(false).setViewed(true));
        file.setCreatedDate(now);
        file.setModifiedDate(now);
        file.setOwnerNames(new ArrayList<String>(Arrays.asList(account.email)));
        file.setEditable(true);
        account.files.put(id, file);
        List<Permission> permissions = new ArrayList<Permission>();
        permissions.add(new Permission().setKind("drive#permission").setId(permissionId(account.email))
                .setType("user").setRole("owner").setName(account.email).setEmailAddress(account.email));
        account.permissions.put(id, permissions);
    }

    /** Inserts a file or folder from its metadata; content is null for a folder or empty file. */
    private File insert(Account account, File metadata, byte[] content, String contentType) throws DriveError {
        List<ParentReference> parents = new ArrayList<ParentReference>();
        if (metadata.getParents() == null || metadata.getParents().isEmpty()) {
            parents.add(new ParentReference().setKind("drive#parentReference").setId(account.rootId).setIsRoot(true));
        } else {
            for (ParentReference p : metadata.getParents()) {
                File parent = find(account, p.getId());
                if (!MIMETYPE_FOLDER.equals(parent.getMimeType())) {
                    throw new DriveError(400, "invalidParent", "Parent is not a folder: " + p.getId());
                }
                parents.add(new ParentReference().setKind("drive#parentReference").setId(parent.getId())
                        .setIsRoot(parent.getId().equals(account.rootId)));
            }
        }
        File file = new File();
        // Of the metadata only title, mimeType and parents are kept; description, labels and the
        // other fields Drive v2 would store are dropped.
        file.setTitle(metadata.getTitle() != null ? metadata.getTitle() : "Untitled");
        String mimeType = metadata.getMimeType() != null ? metadata.getMimeType() : contentType;
        file.setMimeType(mimeType != null ? mimeType : "application/octet-stream");
        stamp(account, file, newId(), parents);
        if (!MIMETYPE_FOLDER.equals(file.getMimeType())) {
            byte[] data = content != null ? content : new byte[0];
            account.contents.put(file.getId(), data);
            file.setFileSize((long) data.length);
            file.setOriginalFilename(file.getTitle());
            file.setMd5Checksum(md5(data));
            file.setDownloadUrl(getUrl() + "drive/v2/files/" + file.getId() + "?alt=media");
        }
        return file;
    }

    /** Removes a file, and a folder with everything below it. */
    private void delete(Account account, String id) {
        account.files.remove(id);
        account.contents.remove(id);
        account.permissions.remove(id);
        List<String> children = new ArrayList<String>();
        for (File f : account.files.values()) {
            for (ParentReference p : f.getParents()) {
                if (p.getId().equals(id)) {
                    children.add(f.getId());
                }
            }
        }
        for (String child : children) {
            delete(account, child);
        }
    }

    /** The file as answered: its stored metadata plus the links that depend on this server. */
    private File view(Account account, File file) {
        // No etag is set on the answer and If-Match is never checked, whereas Drive v2 gives each
        // file an etag and answers a stale If-Match with 412.
        File out = file.clone();
        out.setSelfLink(getUrl() + "drive/v2/files/" + file.getId());
        User owner = new User().setKind("drive#user").setDisplayName(account.email)
                .setEmailAddress(account.email).setIsAuthenticatedUser(true)
                .setPermissionId(permissionId(account.email));
        out.setOwners(Arrays.asList(owner));
        return out;
    }

    private FileList list(Account account, String q) throws DriveError {
        Query query = new Query(q == null ? "" : q, account);
        List<File> items = new ArrayList<File>();
        for (File f : account.files.values()) {
            if (!f.getId().equals(account.rootId) && query.matches(f)) {
                items.add(view(account, f));
            }
        }
        // Every match comes back in one answer without nextPageToken, and maxResults and pageToken
        // are ignored, whereas Drive v2 splits a long list into pages.
        return new FileList().setKind("drive#fileList").setItems(items);
    }

    private void download(HttpExchange ex, Account account, File file) throws IOException, DriveError {
        byte[] data = account.contents.get(file.getId());
        if (data == null) {
            throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded");
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", file.getMimeType());
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, data, 0, data.length);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        long first = Long.parseLong(bounds[0].trim());
        long last = bounds[1].trim().isEmpty() ? data.length - 1 : Math.min(Long.parseLong(bounds[1].trim()), data.length - 1);
        if (first >= data.length || first > last) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
        send(ex, 206, data, (int) first, (int) (last - first + 1));
    }

    // ---------------------------------------------------------------- uploads

    private void insertUpload(HttpExchange ex, Account account, Map<String, String> query, byte[] body)
            throws IOException, DriveError {
        String type = query.get("uploadType");
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if ("media".equals(type)) {
            sendJson(ex, 200, view(account, insert(account, new File(), body, contentType)));
        } else if ("multipart".equals(type)) {
            List<byte[]> parts = new ArrayList<byte[]>();
            List<String> types = new ArrayList<String>();
            splitMultipart(contentType, body, parts, types);
            if (parts.size() != 2) {
                throw new DriveError(400, "badContent", "A multipart upload needs metadata and media");
            }
            sendJson(ex, 200, view(account, insert(account, parseFile(parts.get(0)), parts.get(1), types.get(1))));
        } else if ("resumable".equals(type)) {
            Upload upload = new Upload();
            upload.account = account;
            upload.metadata = parseFile(body);
            for (ParentReference p : upload.metadata.getParents() != null
                    ? upload.metadata.getParents() : Collections.<ParentReference>emptyList()) {
                find(account, p.getId());
            }
            upload.contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String length = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
            if (length != null) {
                upload.total = Long.parseLong(length.trim());
            }
            String id = "u" + newId();
            // A session lasts until its upload completes or the server stops, whereas Drive lets a
            // resumable session URI expire after one week.
            mUploads.put(id, upload);
            ex.getResponseHeaders().set("Location", getUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
            ex.sendResponseHeaders(200, -1);
        } else {
            throw new DriveError(400, "invalidParameter", "Invalid uploadType: " + type);
        }
    }

    /**
     * A chunk of a resumable upload, placed by its Content-Range ("bytes a-b/total", "bytes
     * a-b/*", or "bytes * /total" to ask how far it got). Unfinished, it answers 308 with the
     * range kept so far; finished, the new file.
     */
    private void resumeUpload(HttpExchange ex, Account account, String id, byte[] body) throws IOException, DriveError {
        Upload upload = mUploads.get(id);
        if (upload == null || upload.account != account) {
            throw new DriveError(404, "notFound", "Upload session not found");
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range == null) {
            upload.data.reset();
            upload.data.write(body);
            upload.total = body.length;
        } else {
            String[] spec = range.trim().substring("bytes ".length()).split("/");
            if (!spec[1].equals("*")) {
                upload.total = Long.parseLong(spec[1]);
            }
            if (!spec[0].equals("*")) {
                int first = Integer.parseInt(spec[0].split("-")[0]);
                if (first > upload.data.size()) {
                    throw new DriveError(400, "badContent", "Chunk starts at " + first + ", " + upload.data.size() + " bytes kept");
                }
                byte[] kept = Arrays.copyOf(upload.data.toByteArray(), first);
                upload.data.reset();
                upload.data.write(kept);
                upload.data.write(body);
            }
        }
        if (upload.total >= 0 && upload.data.size() >= upload.total) {
            mUploads.remove(id);
            sendJson(ex, 200, view(account, insert(account, upload.metadata, upload.data.toByteArray(), upload.contentType)));
        } else {
            if (upload.data.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            ex.sendResponseHeaders(308, -1);
        }
    }

    private static void splitMultipart(String contentType, byte[] body, List<byte[]> parts, List<String> types)
            throws DriveError {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new DriveError(400, "badContent", "Missing multipart boundary");
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            String type = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            int end = next - 2; // the CRLF before the delimiter
            parts.add(Arrays.copyOfRange(body, headersEnd + 4, end));
            types.add(type);
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- permissions

    private String permissionId(String email) {
        String id = mPermissionIds.get(email);
        if (id == null) {
            id = String.format("%020d", 10000000000000000L + mPermissionIds.size());
            mPermissionIds.put(email, id);
        }
        return id;
    }

    /** Adds a permission, or changes the role of the one the same grantee already has. */
    private Permission addPermission(List<Permission> permissions, Permission request) throws DriveError {
        if (request.getType() == null || request.getRole() == null) {
            throw new DriveError(400, "required", "Permission type and role are required");
        }
        // Any role text is kept as sent, without the check Drive makes against the roles it knows.
        Permission p = new Permission().setKind("drive#permission").setType(request.getType())
                .setRole(request.getRole()).setWithLink(request.getWithLink());
        if (request.getType().equals("anyone")) {
            p.setId(Boolean.TRUE.equals(request.getWithLink()) ? "anyoneWithLink" : "anyone");
        } else if (request.getType().equals("user") || request.getType().equals("group")) {
            if (request.getValue() == null || !request.getValue().contains("@")) {
                throw new DriveError(400, "invalid", "Invalid email address: " + request.getValue());
            }
            // The grantee gets an id here but no view of the file, because every account finds and
            // lists only its own files, and no notification mail is sent. Drive shows the file to
            // the grantee and by default mails a user or group.
            p.setId(permissionId(request.getValue()));
            p.setEmailAddress(request.getValue());
            p.setName(request.getName() != null ? request.getName() : request.getValue());
        } else {
            // Drive also accepts the type domain, which is refused here with 400.
            throw new DriveError(400, "invalid", "Unsupported permission type: " + request.getType());
        }
        for (int i = 0; i < permissions.size(); i++) {
            if (permissions.get(i).getId().equals(p.getId())) {
                if ("owner".equals(permissions.get(i).getRole())) {
                    return permissions.get(i);
                }
                permissions.set(i, p);
                return p;
            }
        }
        permissions.add(p);
        return p;
    }

    // ---------------------------------------------------------------- queries

    /**
     * The q parameter of files.list: terms joined by "and", each one of
     * 'id' in parents, trashed = true|false, mimeType = 'x', title = 'x', title contains 'x'
     * (= may also be !=).
     */
    private class Query {
        private final String mText;
        private int mPos;
        private final List<Map<String, Object>> mTerms = new ArrayList<Map<String, Object>>();

        Query(String text, Account account) throws DriveError {
            mText = text;
            skipSpace();
            while (mPos < mText.length()) {
                Map<String, Object> term = new HashMap<String, Object>();
                if (mText.charAt(mPos) == '\'') {
                    String id = string();
                    expectWord("in");
                    // Of Drive's in-collection terms only parents is known; 'x' in owners, writers
                    // or readers fails here with 400.
                    expectWord("parents");
                    term.put("field", "parents");
                    term.put("op", "=");
                    term.put("value", id.equals("root") ? account.rootId : id);
                } else {
                    String field = word();
                    String op = operator();
                    term.put("field", field);
                    term.put("op", op);
                    if (field.equals("trashed")) {
                        String value = word();
                        if (!value.equals("true") && !value.equals("false") || op.equals("contains")) {
                            throw invalid();
                        }
                        term.put("value", Boolean.valueOf(value));
                    } else if (field.equals("title") || (field.equals("mimeType") && !op.equals("contains"))) {
                        term.put("value", string());
                    } else {
                        // Drive also lets q test fields such as modifiedDate, fullText, starred
                        // and sharedWithMe; here any field but trashed, title and mimeType is
                        // refused with 400.
                        throw invalid();
                    }
                }
                mTerms.add(term);
                skipSpace();
                if (mPos < mText.length()) {
                    // Only and may join terms; or, not and parentheses, which Drive accepts, fail
                    // here with 400 Invalid Value.
                    expectWord("and");
                }
            }
        }

        boolean matches(File f) {
            for (Map<String, Object> term : mTerms) {
                String field = (String) term.get("field");
                Object value = term.get("value");
                boolean match;
                if (field.equals("parents")) {
                    match = false;
                    for (ParentReference p : f.getParents()) {
                        match |= p.getId().equals(value);
                    }
                } else if (field.equals("trashed")) {
                    match = value.equals(f.getLabels().getTrashed());
                } else {
                    String actual = field.equals("title") ? f.getTitle() : f.getMimeType();
                    match = term.get("op").equals("contains")
                            ? actual.toLowerCase().contains(((String) value).toLowerCase())
                            : actual.equals(value);
                }
                if (term.get("op").equals("!=")) {
                    match = !match;
                }
                if (!match) {
                    return false;
                }
            }
            return true;
        }

        private DriveError invalid() {
            return new DriveError(400, "invalid", "Invalid Value");
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private String word() throws DriveError {
            skipSpace();
            int start = mPos;
            while (mPos < mText.length() && Character.isLetter(mText.charAt(mPos))) {
                mPos++;
            }
            if (start == mPos) {
                throw invalid();
            }
            return mText.substring(start, mPos);
        }

        private void expectWord(String expected) throws DriveError {
            if (!word().equals(expected)) {
                throw invalid();
            }
        }

        private String operator() throws DriveError {
            skipSpace();
            if (mText.startsWith("!=", mPos)) {
                mPos += 2;
                return "!=";
            } else if (mText.startsWith("=", mPos)) {
                mPos += 1;
                return "=";
            }
            String op = word();
            if (!op.equals("contains")) {
                throw invalid();
            }
            return op;
        }

        private String string() throws DriveError {
            skipSpace();
            if (mPos >= mText.length() || mText.charAt(mPos) != '\'') {
                throw invalid();
            }
            StringBuilder sb = new StringBuilder();
            mPos++;
            while (mPos < mText.length() && mText.charAt(mPos) != '\'') {
                if (mText.charAt(mPos) == '\\' && mPos + 1 < mText.length()) {
                    mPos++;
                }
                sb.append(mText.charAt(mPos++));
            }
            if (mPos >= mText.length()) {
                throw invalid();
            }
            mPos++;
            return sb.toString();
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static File parseFile(byte[] body) throws IOException {
        return body.length == 0 ? new File() : JSON.fromString(string(body), File.class);
    }

    private static String string(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int code, GenericJson json) throws IOException {
        byte[] data = JSON.toString(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, data, 0, data.length);
    }

    private static void send(HttpExchange ex, int code, byte[] data, int offset, int length) throws IOException {
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        if (length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data, offset, length);
            out.close();
        }
    }

    private static void sendError(HttpExchange ex, int code, String reason, String message) throws IOException {
        GenericJson detail = new GenericJson();
        detail.set("domain", "global");
        detail.set("reason", reason);
        detail.set("message", message);
        GenericJson error = new GenericJson();
        error.set("errors", Arrays.asList(detail));
        error.set("code", code);
        error.set("message", message);
        GenericJson json = new GenericJson();
        json.set("error", error);
        if (code == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        }
        sendJson(ex, code, json);
    }
}
