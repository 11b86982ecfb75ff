/*
 * Stand-in for the app's photo-competition backend, which cannot be had here. It answers the
 * app's requests over plain HTTP on 127.0.0.1 and holds all of its state in memory: competitions
 * come from a JSON data file; users, photos, votes, follows and marks come from use and are lost
 * when it stops. It uses only the JDK and Gson, so it also runs as a plain JVM program.
 *
 * It reads requests with its own small socket loop rather than com.sun.net.httpserver, because
 * the app sends paths with a doubled slash ("//newday.php"), which that server turns away before
 * any handler sees them. Every answer closes its connection.
 */
package com.ixtalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DayOBackend {

    private static final int PHOTO_PAGE = 20;
    private static final int WINNER_PAGE = 5;
    private static final int WINNER_COUNT = 10;
    private static final int USER_PAGE = 10;
    private static final int USERS_ABOVE = 4;
    private static final int THUMB_SIZE = 200;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern IMAGE_PATH = Pattern.compile("/(users/user_|photos/)(\\d{1,9})\\.jpeg");
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    static class Competition {
        int id;
        String name, host, prize, prizeImage, moreInfo, link, logo;
        long endMs;
    }

    static class User {
        int id, pictureNumber;
        String email, password, nick, memberSince, pictureThumb;
        byte[] picture;
        final Set<String> hashes = new HashSet<>();
        final Set<Integer> following = new TreeSet<>();
    }

    static class Photo {
        int id, userId, competitionId, day;
        double lat, lon;
        byte[] image;
        String thumb;
        final Set<Integer> voters = new HashSet<>();
    }

    static class Request {
        String method, path;
        final Map<String, String> params = new HashMap<>();
        boolean multipart;
        byte[] file;
    }

    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Best photo first: more votes, then the older (lower) id. */
    private static final Comparator<Photo> BY_POW = (a, b) -> a.voters.size() != b.voters.size()
            ? b.voters.size() - a.voters.size() : a.id - b.id;

    /** Latest ended competition first. */
    private static final Comparator<Competition> LATEST_END = (a, b) -> a.endMs != b.endMs
            ? Long.compare(b.endMs, a.endMs) : b.id - a.id;

    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final Thread acceptor;
    private final long startMs;
    private final List<Competition> competitions;
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final TreeMap<Integer, Photo> photos = new TreeMap<>();
    /** Announced uploads by otherDBId: photos that have no id or image yet. */
    private final Map<Integer, Photo> pendingUploads = new HashMap<>();
    private final Set<String> marks = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;
    private int nextPhotoId = 1;
    private int nextUploadId = 1;

    private DayOBackend(int port, long startMs, List<Competition> competitions) throws IOException {
        this.startMs = startMs;
        this.competitions = competitions;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        pool = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "dayo-backend");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(this::acceptLoop, "dayo-backend-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Binds 127.0.0.1:port (0 = any free port) and serves; dataFile null = stubs/competitions.json. */
    public static DayOBackend start(int port, File dataFile) throws IOException {
        long now = System.currentTimeMillis();
        File file = dataFile != null ? dataFile : new File("stubs/competitions.json");
        return new DayOBackend(port, now, loadCompetitions(file, now));
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        pool.shutdownNow();
        try {
            // The port is free only once the acceptor has left accept().
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DayOBackend backend = start(port, new File(args.length > 1 ? args[1] : "stubs/competitions.json"));
        System.out.println(backend.baseUrl());
        Thread.currentThread().join();
    }

    /**
     * Reads {"competitions": [...]} or a bare array. Each entry has name, host, prize, prizeImage
     * (null for none), moreInfo, link, an optional logo, and endsInSeconds after the start. Ids
     * follow the order of the file, from 1.
     */
    private static List<Competition> loadCompetitions(File file, long startMs) throws IOException {
        JsonElement root;
        try (InputStream in = new FileInputStream(file)) {
            root = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IOException("Bad competition file " + file + ": " + e.getMessage(), e);
        }
        JsonArray list = root.isJsonArray() ? root.getAsJsonArray()
                : root.getAsJsonObject().getAsJsonArray("competitions");
        List<Competition> result = new ArrayList<>();
        for (JsonElement element : list) {
            JsonObject o = element.getAsJsonObject();
            Competition c = new Competition();
            c.id = result.size() + 1;
            c.name = text(o, "name", "competitionName");
            c.host = text(o, "host", "host");
            c.prize = text(o, "prize", "prizeName");
            c.prizeImage = text(o, "prizeImage", "prizeImagePath");
            c.moreInfo = text(o, "moreInfo", "moreInfo");
            c.link = text(o, "link", "link");
            c.logo = text(o, "logo", "competitionLogoPath");
            String ends = text(o, "endsInSeconds", "endsIn");
            c.endMs = startMs + Math.round(Double.parseDouble(ends == null ? "0" : ends) * 1000);
            result.add(c);
        }
        return result;
    }

    private static String text(JsonObject o, String key, String otherKey) {
        JsonElement e = o.has(key) ? o.get(key) : o.get(otherKey);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException | RuntimeException e) {
                // Closed by stop(), or the pool refused the task while stopping.
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, headers);
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] answer;
            try {
                if (requestLine.length < 2) {
                    throw new HttpError(400, "bad request line");
                }
                Object result = handle(parseRequest(requestLine[0], requestLine[1], headers, body));
                if (result instanceof byte[]) {
                    type = "image/jpeg";
                    answer = (byte[]) result;
                } else {
                    answer = result.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (HttpError | NumberFormatException e) {
                status = e instanceof HttpError ? ((HttpError) e).status : 400;
                answer = json("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 500;
                answer = json("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
            }
            String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : status == 403 ? "Forbidden"
                    : status == 404 ? "Not Found" : "Internal Server Error";
            String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (IOException ignored) {
            // The client went away; there is no one to answer.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(readExactly(in, size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // Trailer lines are ignored.
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : readExactly(in, Integer.parseInt(length.trim()));
    }

    private static byte[] readExactly(InputStream in, int length) throws IOException {
        byte[] data = in.readNBytes(length);
        if (data.length != length) {
            throw new IOException("body cut short");
        }
        return data;
    }

    /** Merges the query string with the form or multipart body; "//x.php" becomes "/x.php". */
    private static Request parseRequest(String method, String target, Map<String, String> headers, byte[] body) {
        Request r = new Request();
        r.method = method.toUpperCase(Locale.ROOT);
        int question = target.indexOf('?');
        r.path = (question >= 0 ? target.substring(0, question) : target).replaceAll("/+", "/");
        if (question >= 0) {
            parseForm(target.substring(question + 1), r.params);
        }
        String type = headers.getOrDefault("content-type", "");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            r.multipart = true;
            parseMultipart(type, body, r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8),
                        eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "");
            }
        }
    }

    /** The part named "file" becomes the upload, byte for byte; parts without a file name become fields. */
    private static void parseMultipart(String contentType, byte[] body, Request r) {
        Matcher m = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(contentType);
        if (!m.find()) {
            throw new HttpError(400, "multipart without boundary");
        }
        byte[] delimiter = ("\r\n--" + (m.group(1) != null ? m.group(1) : m.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may open the body without a line break before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            pos = body[pos] == '\r' ? pos + delimiter.length : pos + delimiter.length - 2;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, pos);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                break;
            }
            String partHeaders = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(partHeaders);
            boolean named = name.find();
            if (named && name.group(1).equals("file")) {
                r.file = Arrays.copyOfRange(body, headersEnd + 4, end);
            } else if (named && !partHeaders.contains("filename=")) {
                r.params.put(name.group(1), new String(body, headersEnd + 4, end - headersEnd - 4, StandardCharsets.UTF_8));
            }
            pos = end;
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

    // ---------------------------------------------------------------- routing

    private Object handle(Request r) {
        byte[] image = r.method.equals("GET") ? image(r.path) : null;
        if (image != null) {
            return image;
        }
        switch (r.path) {
            case "/newday.php":
                return newDay(r);
            case "/newuser.php":
                return register(r.params);
            case "/newprofile.php":
                return storeProfilePicture(r, auth(r));
            case "/profileinfo.php":
                return profileInfo(r.params, auth(r));
            case "/follow.php":
                return follow(r.params, auth(r));
            case "/winners.php":
                auth(r);
                return winners(r.params.getOrDefault("competId", "").trim());
            case "/vote.php":
                return vote(intParam(r.params, "powcountlist"), auth(r));
            case "/history.php":
                auth(r);
                return history(intParam(r.params, "userId"), r.params.get("giveMeMore"));
            case "/listusers.php":
                return listUsers(r.params, auth(r));
            case "/mark.php":
                return mark(intParam(r.params, "picid"), auth(r));
            case "/removeimage.php":
                return removeImage(intParam(r.params, "picid"), auth(r));
            default:
                throw new HttpError(404, "not found: " + r.path);
        }
    }

    /** Returns meuserid when it comes with a hash that log-in gave that user, else answers 403. */
    private synchronized int auth(Request r) {
        String id = r.params.getOrDefault("meuserid", "").trim();
        User u = id.matches("\\d{1,9}") ? users.get(Integer.parseInt(id)) : null;
        if (u == null || !u.hashes.contains(r.params.get("hash"))) {
            throw new HttpError(403, "meuserid and hash do not match");
        }
        return u.id;
    }

    /** The one script behind log-in, competitions, competition photos and both photo upload steps. */
    private Object newDay(Request r) {
        Map<String, String> p = r.params;
        if (!p.containsKey("fetchNewPhotos") && p.containsKey("username") && p.containsKey("password")) {
            return login(p.get("username"), p.get("password"));
        }
        int me = auth(r);
        if (p.containsKey("fetchNewPhotos")) {
            return competitionPhotos(intParam(p, "competId"), p.get("giveMeMore"), me);
        } else if (r.multipart) {
            return storePhoto(r, me);
        } else if (p.containsKey("fetchCompetitions")) {
            return json("competitionList", competitionList(me));
        } else if (p.containsKey("photoData")) {
            return announceUpload(p, me);
        }
        throw new HttpError(400, "unknown newday.php request");
    }

    // ---------------------------------------------------------------- users

    private synchronized JsonObject login(String email, String password) {
        User u = findUser(email);
        if (u == null || !u.password.equals(password)) {
            return json("loginstatus", 0);
        }
        String hash = String.format("%032x", new BigInteger(128, random));
        u.hashes.add(hash);
        return json("dayNumber", dayNumber(), "userNick", u.nick, "userID", u.id, "loginstatus", 1,
                "userPicture", String.valueOf(u.pictureNumber), "competitionList", competitionList(u.id), "hash", hash);
    }

    private synchronized JsonObject register(Map<String, String> p) {
        String email = p.getOrDefault("username", "").trim();
        String nick = p.getOrDefault("nick", "").trim();
        if (email.isEmpty() || nick.isEmpty() || !p.containsKey("passw")) {
            throw new HttpError(400, "username, passw and nick are needed");
        }
        if (findUser(email) != null) {
            return json("registerStatus", "EXISTS");
        }
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = p.get("passw");
        u.nick = nick;
        u.memberSince = LocalDate.now().toString();
        users.put(u.id, u);
        return json("registerStatus", "OK");
    }

    private User findUser(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private User user(String id) {
        User u = id.trim().matches("\\d{1,9}") ? users.get(Integer.parseInt(id.trim())) : null;
        if (u == null) {
            throw new HttpError(404, "no such user: " + id);
        }
        return u;
    }

    private JsonObject storeProfilePicture(Request r, int me) {
        byte[] image = checkedUpload(r);
        String thumb = thumbnail(image);
        synchronized (this) {
            User u = users.get(me);
            u.picture = image;
            u.pictureThumb = thumb;
            u.pictureNumber++;
        }
        return new JsonObject();
    }

    private synchronized JsonObject profileInfo(Map<String, String> p, int me) {
        User u = user(p.getOrDefault("whom", ""));
        User asker = users.get(p.containsKey("who") ? Integer.parseInt(p.get("who").trim()) : me);
        List<int[]> ranking = ranking();
        int rank = position(ranking, u.id);
        int followers = 0;
        for (User other : users.values()) {
            followers += other.following.contains(u.id) ? 1 : 0;
        }
        int pictures = 0;
        for (Photo photo : photos.values()) {
            pictures += photo.userId == u.id ? 1 : 0;
        }
        return json("userNick", u.nick, "userPicture", String.valueOf(u.pictureNumber), "profilePicture", u.pictureThumb,
                "followersCount", String.valueOf(followers), "followingCount", String.valueOf(u.following.size()),
                "memberSince", u.memberSince, "powRank", rank + 1, "powPoints", String.valueOf(ranking.get(rank)[1]),
                "followInfo", asker != null && asker.following.contains(u.id) ? 1 : 0,
                "picturesCount", String.valueOf(pictures));
    }

    private synchronized JsonElement follow(Map<String, String> p, int me) {
        String action = p.getOrDefault("action", "");
        if (action.equals("follow") || action.equals("unfollow")) {
            User follower = user(p.getOrDefault("who", String.valueOf(me)));
            int whom = user(p.getOrDefault("whom", "")).id;
            if (action.equals("follow")) {
                follower.following.add(whom);
            } else {
                follower.following.remove(whom);
            }
            return new JsonObject();
        } else if (!action.equals("imfollowing") && !action.equals("isfollowingme")) {
            throw new HttpError(400, "unknown follow action: " + action);
        }
        int id = intParam(p, "userid");
        User x = users.get(id);
        JsonArray ids = new JsonArray();
        for (User u : users.values()) {
            if (action.equals("imfollowing") ? x != null && x.following.contains(u.id) : u.following.contains(id)) {
                ids.add(new JsonPrimitive(u.id));
            }
        }
        return ids;
    }

    /** [userId, powPoints] of every user, best first; ties go to the lower user id. */
    private List<int[]> ranking() {
        Map<Integer, Integer> points = new HashMap<>();
        for (Photo photo : photos.values()) {
            points.merge(photo.userId, photo.voters.size(), Integer::sum);
        }
        List<int[]> ranking = new ArrayList<>();
        for (User u : users.values()) {
            ranking.add(new int[] {u.id, points.getOrDefault(u.id, 0)});
        }
        ranking.sort((a, b) -> a[1] != b[1] ? b[1] - a[1] : a[0] - b[0]);
        return ranking;
    }

    private static int position(List<int[]> ranking, int userId) {
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i)[0] == userId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A page of the POW ranking: the given friends, or the nicks matching searchUsers, or the page
     * after (rotation=down) or before (rotation=up) the user startid, or else the page around
     * userIdToCheck (or meuserid).
     */
    private synchronized JsonArray listUsers(Map<String, String> p, int me) {
        List<int[]> ranking = ranking();
        List<Integer> rows = new ArrayList<>();
        if (p.containsKey("friends") || p.containsKey("searchUsers")) {
            Set<Integer> friends = idSet(p.get("friends"));
            String search = p.getOrDefault("searchUsers", "").toLowerCase(Locale.ROOT);
            for (int i = 0; i < ranking.size(); i++) {
                User u = users.get(ranking.get(i)[0]);
                if (p.containsKey("friends") ? friends.contains(u.id) : u.nick.toLowerCase(Locale.ROOT).contains(search)) {
                    rows.add(i);
                }
            }
        } else {
            String rotation = p.getOrDefault("rotation", "");
            String id = p.getOrDefault(rotation.isEmpty() ? "userIdToCheck" : "startid", "").trim();
            int index = position(ranking, id.matches("\\d{1,9}") ? Integer.parseInt(id) : rotation.isEmpty() ? me : 0);
            int from = Math.max(0, index - USERS_ABOVE);
            int to = Math.min(ranking.size(), from + USER_PAGE);
            if (index < 0 && !rotation.isEmpty()) {
                from = to = 0;
            } else if (rotation.equals("up")) {
                from = Math.max(0, index - USER_PAGE);
                to = index;
            } else if (!rotation.isEmpty()) {
                from = index + 1;
                to = Math.min(ranking.size(), from + USER_PAGE);
            } else {
                from = Math.max(0, to - USER_PAGE);
            }
            for (int i = from; i < to; i++) {
                rows.add(i);
            }
        }
        JsonArray list = new JsonArray();
        for (int i : rows) {
            User u = users.get(ranking.get(i)[0]);
            list.add(json("position", i + 1, "nick", u.nick, "id", u.id, "powpoints", ranking.get(i)[1],
                    "thumbnail", u.pictureThumb));
        }
        return list;
    }

    // ---------------------------------------------------------------- competitions

    private int dayNumber() {
        return (int) ((System.currentTimeMillis() - startMs) / DAY_MS) + 1;
    }

    private Competition competition(int id) {
        return id >= 1 && id <= competitions.size() ? competitions.get(id - 1) : null;
    }

    private List<Photo> ranked(Competition c) {
        List<Photo> list = new ArrayList<>();
        for (Photo photo : photos.values()) {
            if (photo.competitionId == c.id) {
                list.add(photo);
            }
        }
        list.sort(BY_POW);
        return list;
    }

    /** The running competitions, with me's best position in those it takes part in. */
    private synchronized JsonArray competitionList(int me) {
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Competition c : competitions) {
            if (c.endMs <= now) {
                continue;
            }
            List<Photo> ranked = ranked(c);
            Set<Integer> participants = new HashSet<>();
            JsonObject stats = null;
            for (int i = 0; i < ranked.size(); i++) {
                participants.add(ranked.get(i).userId);
                if (stats == null && ranked.get(i).userId == me) {
                    stats = json("currentPosition", i + 1, "picturePowCount", ranked.get(i).voters.size());
                }
            }
            JsonObject o = json("competitionId", c.id, "competitionName", c.name, "host", c.host,
                    "prizeName", c.prize, "prizeImagePath", c.prizeImage, "moreInfo", c.moreInfo, "link", c.link,
                    "competitionLogoPath", c.logo, "timeLeft", (int) ((c.endMs - now) / 1000),
                    "participants", participants.size(), "alreadyAttended", stats != null ? 1 : 0);
            if (stats != null) {
                o.add("playerStatistics", stats);
            }
            list.add(o);
        }
        return list;
    }

    private synchronized JsonObject competitionPhotos(int competitionId, String giveMeMore, int me) {
        JsonArray pictures = new JsonArray();
        for (Photo photo : newestPage(photo -> photo.competitionId == competitionId, giveMeMore)) {
            User owner = users.get(photo.userId);
            pictures.add(json("pictureId", photo.id, "photoThumb", photo.thumb, "photoPath", photoPath(photo),
                    "lat", photo.lat, "lon", photo.lon, "userId", photo.userId, "userNick", owner.nick,
                    "competitionId", String.valueOf(photo.competitionId),
                    "competitionName", competition(photo.competitionId).name,
                    "picturePowCount", String.valueOf(photo.voters.size()),
                    "liked", photo.voters.contains(me) ? 1 : 0, "userPictureId", owner.pictureNumber));
        }
        return json("day", dayNumber(), "data", json("pictures", pictures));
    }

    /** Ended competitions, latest first (after competId, when given), with their best photos. */
    private synchronized JsonArray winners(String competId) {
        Competition after = competId.isEmpty() ? null : competition(Integer.parseInt(competId));
        JsonArray list = new JsonArray();
        if (!competId.isEmpty() && after == null) {
            return list;
        }
        List<Competition> ended = new ArrayList<>();
        for (Competition c : competitions) {
            if (c.endMs <= System.currentTimeMillis() && (after == null || LATEST_END.compare(c, after) > 0)) {
                ended.add(c);
            }
        }
        ended.sort(LATEST_END);
        for (Competition c : ended.subList(0, Math.min(WINNER_PAGE, ended.size()))) {
            JsonArray winners = new JsonArray();
            List<Photo> ranked = ranked(c);
            for (int i = 0; i < ranked.size() && i < WINNER_COUNT; i++) {
                Photo photo = ranked.get(i);
                winners.add(json("orderNumber", i + 1, "picturePowCount", photo.voters.size(),
                        "photoPath", photoPath(photo), "userId", String.valueOf(photo.userId),
                        "userNick", users.get(photo.userId).nick, "photoThumb", photo.thumb));
            }
            list.add(json("competition", c.name, "competitionId", String.valueOf(c.id), "winners", winners));
        }
        return list;
    }

    // ---------------------------------------------------------------- photos

    private String photoPath(Photo photo) {
        return baseUrl() + "photos/" + photo.id + ".jpeg";
    }

    /** Up to a page of photos that pass the filter and are not in giveMeMore, newest first. */
    private List<Photo> newestPage(Predicate<Photo> filter, String giveMeMore) {
        Set<Integer> skip = idSet(giveMeMore);
        List<Photo> page = new ArrayList<>();
        for (Photo photo : photos.descendingMap().values()) {
            if (page.size() < PHOTO_PAGE && filter.test(photo) && !skip.contains(photo.id)) {
                page.add(photo);
            }
        }
        return page;
    }

    /** The first upload step: remembers the photo's fields until its image arrives. */
    private synchronized JsonObject announceUpload(Map<String, String> p, int me) {
        Photo upload = new Photo();
        upload.userId = me;
        upload.competitionId = intParam(p, "competId");
        if (competition(upload.competitionId) == null) {
            throw new HttpError(404, "no such competition: " + upload.competitionId);
        }
        upload.lat = doubleParam(p, "lat");
        upload.lon = doubleParam(p, "lon");
        int id = nextUploadId++;
        pendingUploads.put(id, upload);
        return json("otherDBId", id, "imgServer", "127.0.0.1:" + port());
    }

    /** The second upload step: the image for an announced upload; only now does the photo exist. */
    private JsonObject storePhoto(Request r, int me) {
        int uploadId = intParam(r.params, "otherDBId");
        byte[] image = checkedUpload(r);
        String thumb = thumbnail(image);
        synchronized (this) {
            Photo photo = pendingUploads.get(uploadId);
            if (photo == null || photo.userId != me) {
                throw new HttpError(400, "unknown otherDBId: " + uploadId);
            }
            pendingUploads.remove(uploadId);
            photo.id = nextPhotoId++;
            photo.day = dayNumber();
            photo.image = image;
            photo.thumb = thumb;
            photos.put(photo.id, photo);
        }
        return new JsonObject();
    }

    private synchronized JsonArray vote(int pictureId, int me) {
        Photo photo = photos.get(pictureId);
        if (photo == null) {
            throw new HttpError(404, "no such picture: " + pictureId);
        }
        photo.voters.add(me);
        JsonArray list = new JsonArray();
        list.add(json("id", photo.id, "powpoints", photo.voters.size()));
        return list;
    }

    private synchronized JsonObject history(int userId, String giveMeMore) {
        JsonArray pictures = new JsonArray();
        for (Photo photo : newestPage(photo -> photo.userId == userId, giveMeMore)) {
            Competition c = competition(photo.competitionId);
            pictures.add(json("pictureId", String.valueOf(photo.id), "photoThumb", photo.thumb,
                    "photoPath", photoPath(photo), "lat", photo.lat, "lon", photo.lon, "pictureDay", photo.day,
                    "picturePowCount", photo.voters.size(), "userId", photo.userId,
                    "userNick", users.get(photo.userId).nick, "competitionName", c.name, "competitionHost", c.host));
        }
        return json("data", json("pictures", pictures));
    }

    private synchronized JsonObject mark(int pictureId, int me) {
        return json("alreadyMarked", marks.add(me + ":" + pictureId) ? 0 : 1);
    }

    private synchronized JsonObject removeImage(int pictureId, int me) {
        Photo photo = photos.get(pictureId);
        boolean own = photo != null && photo.userId == me;
        if (own) {
            photos.remove(pictureId);
        }
        return json("success", own ? "ok" : "no");
    }

    /** The bytes behind /users/user_ID.jpeg or /photos/ID.jpeg, or null when there are none. */
    private synchronized byte[] image(String path) {
        Matcher m = IMAGE_PATH.matcher(path);
        if (!m.matches()) {
            return null;
        }
        int id = Integer.parseInt(m.group(2));
        if (m.group(1).startsWith("users")) {
            return users.containsKey(id) ? users.get(id).picture : null;
        }
        return photos.containsKey(id) ? photos.get(id).image : null;
    }

    // ---------------------------------------------------------------- helpers

    /** A JSON object from key/value pairs: numbers, text (null gives JSON null) or JSON elements. */
    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            o.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value
                    : value instanceof Number ? new JsonPrimitive((Number) value)
                    : value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString()));
        }
        return o;
    }

    /** The multipart file part, after checking it against the md5 parameter (lowercase hex). */
    private static byte[] checkedUpload(Request r) {
        if (r.file == null) {
            throw new HttpError(400, "no file part");
        }
        try {
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(r.file)));
            if (!md5.equalsIgnoreCase(r.params.getOrDefault("md5", "").trim())) {
                throw new HttpError(400, "md5 mismatch");
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return r.file;
    }

    /** Base64 JPEG of the image scaled to fit THUMB_SIZE x THUMB_SIZE; 400 when it is no image. */
    private static String thumbnail(byte[] image) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
            if (source == null) {
                throw new HttpError(400, "not an image");
            }
            double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(source.getWidth(), source.getHeight()));
            int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpeg", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new HttpError(400, "not an image: " + e.getMessage());
        }
    }

    private static int intParam(Map<String, String> p, String key) {
        if (!p.containsKey(key)) {
            throw new HttpError(400, "missing " + key);
        }
        return Integer.parseInt(p.get(key).trim());
    }

    private static double doubleParam(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(p.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Ids from a comma-separated list such as "3,7," or ""; anything not a number is skipped. */
    private static Set<Integer> idSet(String list) {
        Set<Integer> ids = new HashSet<>();
        for (String part : (list == null ? "" : list).split(",")) {
            if (part.trim().matches("\\d{1,9}")) {
                ids.add(Integer.parseInt(part.trim()));
            }
        }
        return ids;
    }
}
