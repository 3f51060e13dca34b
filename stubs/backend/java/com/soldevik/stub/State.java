// Stub backend (stubs/, not the app's code): the data the stand-in API server keeps, loaded from
// stubs/backend/seed.json. Seed times are offsets from start-up ("-3d", "+12h", "30m", "1w", "+30s").
package com.soldevik.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class State {

    public static final class User {
        public String alias, email, firstName, lastName, gender, country, city, address1, address2, address3,
                stateProvince, zipPostalCode, userWebsite, avatar, secretQuestion, secretAnswer;
        /** yyyy-MM-dd, or null. */
        public String birthday;
        public double careerWinnings, ytdWinnings;
        /** Plain password in the seed only; kept as {@link #passwordHash}. */
        public String password, passwordHash;
        /** "service:accessToken" of a social sign-in, or null. */
        public String social;
        public int passwordResetsByEmail;
        public Set<String> tokens = new LinkedHashSet<>(), subscriptions = new LinkedHashSet<>(),
                ndaAccepted = new LinkedHashSet<>(), muted = new LinkedHashSet<>();
        /** Push device id -> enabled. */
        public Map<String, Boolean> devices = new LinkedHashMap<>();

        public String fullName() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }
    }

    public static final class Project {
        public String alias, name, projectType, subType, geoRestriction, description, objectives, details,
                requirements, synopsis, slide, squareSlide, ndaDocument, customPrize, leftFieldText, sponsorLogo;
        public int ageRestriction;
        public boolean bumperRequired;
        public List<String> participationCodes = new ArrayList<>();
        public List<Asset> assets = new ArrayList<>();
        public List<Phase> phases = new ArrayList<>();

        /** The first phase not yet complete, else the last one. */
        public Phase currentPhase(long now) {
            for (Phase ph : phases) {
                if (!"COMPLETE".equals(ph.stage(now))) {
                    return ph;
                }
            }
            return phases.isEmpty() ? null : phases.get(phases.size() - 1);
        }
    }

    public static final class Asset {
        public String description, url, type;
        public boolean forMobile;
    }

    public static final class Phase {
        public String code, name, displayName, phaseCategory, basePhaseCode, submissionUploadComponent;
        /** Stage between the submission deadline and the winners' announcement. */
        public String reviewStage = "JUDGING";
        public boolean communityActive = true, submissionsVisible = true, wildcardsEnabled;
        public int submissionLimit, maxTextLength;
        public List<Integer> prizes = new ArrayList<>();
        public List<Attribute> attributes = new ArrayList<>();
        public String opens, deadline, announced;
        public long opensAt, deadlineAt, announcedAt;
        public transient Project project;

        public String stage(long now) {
            return now < opensAt ? "UPCOMING" : now < deadlineAt ? "SUBMISSION"
                    : now < announcedAt ? reviewStage : "COMPLETE";
        }
    }

    public static final class Attribute {
        public String key, name, type;
        public String[] controlValues;
        public int lengthLimit;
        public boolean required;
    }

    public static final class Submission {
        public String code, phaseCode, author, title, text, videoUrl, baseSubmissionCode, status = "SUBMITTED";
        /** Comma-separated prize amounts won ("500,50"), or null. */
        public String winnings;
        public Map<String, String> attributes = new LinkedHashMap<>();
        public boolean deleted;
        public double points;
        public String submitted;
        public long submitDate;

        public int award() {
            int sum = 0;
            for (String w : winnings == null ? new String[0] : winnings.split(",")) {
                sum += w.isBlank() ? 0 : Integer.parseInt(w.trim());
            }
            return sum;
        }
    }

    public static final class Notification {
        public String code, user, name, typeCode, text, phaseCode, item, image;
        public boolean fresh, read;
        public String created, expires;
        public long createDate, expireDate;
    }

    public static final class NotificationType {
        public String code, name, description;
        public boolean mutable;
    }

    public static final class CustomPage {
        public String name, menuText, url, parameters, iconUrl, iconActiveUrl, html;
    }

    /** A country, state/province (with country) or city (with state and country). */
    public static final class Place {
        public int id;
        public String name, state, country;
    }

    public static final class Stream {
        public String id, user, project, title, description, participationCode, rtmpUrl, streamKey;
        public long created, lastPing;
        public boolean closed;
    }

    public static final class Upload {
        public String key, contentType, uploader;
        public long size;
        public boolean isPublic;
        public transient Path file;
    }

    public List<Place> countries = new ArrayList<>(), states = new ArrayList<>(), cities = new ArrayList<>();
    public List<NotificationType> notificationTypes = new ArrayList<>();
    public List<CustomPage> customPages = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<Submission> submissions = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public transient List<Stream> streams = new ArrayList<>();
    public transient Map<String, Upload> uploads = new LinkedHashMap<>();
    public transient List<JsonObject> events = new ArrayList<>();

    private static final Pattern OFFSET = Pattern.compile("([+-]?\\d+)([smhdw])");

    static State load(Path seed, long now) throws IOException {
        State s;
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(in, State.class);
        }
        s.streams = new ArrayList<>();
        s.uploads = new LinkedHashMap<>();
        s.events = new ArrayList<>();
        for (User u : s.users) {
            u.passwordHash = hash(u.password);
            u.password = null;
        }
        for (Project p : s.projects) {
            for (Phase ph : p.phases) {
                ph.project = p;
                ph.opensAt = at(ph.opens, now);
                ph.deadlineAt = at(ph.deadline, now);
                ph.announcedAt = at(ph.announced, now);
            }
        }
        for (Submission sub : s.submissions) {
            sub.submitDate = at(sub.submitted, now);
        }
        for (Notification n : s.notifications) {
            n.createDate = at(n.created, now);
            n.expireDate = at(n.expires, now);
            n.typeCode = s.type(n.name).code;
        }
        return s;
    }

    /** An offset such as "-3d" from now, or now for null. */
    static long at(String offset, long now) {
        if (offset == null) {
            return now;
        }
        Matcher m = OFFSET.matcher(offset.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Seed time offset not understood: " + offset);
        }
        long unit = Map.of("s", 1_000L, "m", 60_000L, "h", 3_600_000L, "d", 86_400_000L, "w", 604_800_000L).get(m.group(2));
        return now + Long.parseLong(m.group(1)) * unit;
    }

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) {
            if (p.test(t)) {
                return t;
            }
        }
        return null;
    }

    public User user(String alias) {
        return find(users, u -> u.alias.equals(alias));
    }

    public User userByEmail(String email) {
        return email == null || email.isEmpty() ? null : find(users, u -> email.equalsIgnoreCase(u.email));
    }

    public Project project(String alias) {
        return find(projects, p -> p.alias.equals(alias));
    }

    public Phase phase(String code) {
        for (Project p : projects) {
            Phase ph = find(p.phases, x -> x.code.equals(code));
            if (ph != null) {
                return ph;
            }
        }
        return null;
    }

    public Submission submission(String code) {
        return find(submissions, x -> x.code.equals(code));
    }

    public NotificationType type(String codeOrName) {
        return find(notificationTypes, t -> t.code.equals(codeOrName) || t.name.equals(codeOrName));
    }

    static Path defaultSeed() {
        return Paths.get(System.getProperty("stub.dir", "stubs/backend"), "seed.json");
    }
}
