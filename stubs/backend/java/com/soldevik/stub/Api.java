// Stub backend (stubs/, not the app's code): the endpoints that SoldevikMobileEndPoint calls, with
// replies in the JSON shapes of com.soldevik.model (dates as epoch millis, lists never null).
package com.soldevik.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

final class Api {
    static final String AUTH = "auth token is not valid";
    private static final Map<String, Set<String>> TYPES = Map.of("classic", Set.of("REGULAR", "GIG"),
            "instant", Set.of("SOLDEVIK_INSTANT"), "leftField", Set.of("TLF"), "soldevikX", Set.of("SOLDEVIK_X"));

    /** An application error: HTTP 200 with {"error":{"code","message"}}. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Req {
        final String verb, path;
        final Map<String, String> p = new HashMap<>();
        String json;

        Req(String verb, String path) {
            this.verb = verb;
            this.path = path;
        }

        String opt(String k) {
            return p.get(k);
        }

        String need(String k) {
            String v = p.get(k);
            if (v == null || v.isEmpty()) {
                throw new Fail("MISSING_PARAMETER", k + " is required");
            }
            return v;
        }

        int num(String k, int dflt) {
            try {
                return p.containsKey(k) ? Integer.parseInt(p.get(k)) : dflt;
            } catch (NumberFormatException e) {
                throw new Fail("INVALID_PARAMETER", k + " must be a number");
            }
        }
    }

    private final StubBackend b;
    private final State s;
    private long now;

    Api(StubBackend b) {
        this.b = b;
        this.s = b.state;
    }

    /** The reply for a request, or null if no endpoint has that verb and path. */
    Object handle(Req r) {
        now = System.currentTimeMillis();
        for (State.Stream st : s.streams) {
            if (!st.closed && now - st.lastPing > b.streamTimeout) {
                st.closed = true;
            }
        }
        try {
            return route(r);
        } catch (Fail f) {
            return obj("error", obj("code", f.code, "message", f.getMessage()));
        }
    }

    private Object route(Req r) {
        if (r.verb.equals("GET") && r.path.startsWith("/project/")) {
            return projectByAlias(r, r.path.substring(9));
        }
        if (r.verb.equals("GET") && r.path.startsWith("/phase/")) {
            auth(r, true);
            return phase(phaseOf(r.path.substring(7)));
        }
        switch (r.verb + " " + r.path) {
            case "POST /signin": return signin(r);
            case "POST /register": return register(r);
            case "POST /socialSignin": return socialSignin(r);
            case "POST /user": return postUser(r);
            case "GET /user": return user(auth(r, true));
            case "POST /address": return address(r);
            case "GET /autocompleteCountry": return places(r, s.countries, this::country);
            case "GET /autocompleteStateProvince": return places(r, s.states, this::state);
            case "GET /autocompleteCity": return places(r, s.cities, this::city);
            case "POST /passwordRecovery": return passwordRecovery(r);
            case "POST /passwordRecoveryAnswer": return passwordRecoveryAnswer(r);
            case "POST /pushNotificationsRegistration": return pushRegistration(r);
            case "GET /projects": return projects(r);
            case "GET /projectdetails": return projectDetails(r);
            case "POST /projectNda": auth(r, true).ndaAccepted.add(projectOf(r.need("projectAlias")).alias); return ok();
            case "GET /projectNda": return obj("result", auth(r, true).ndaAccepted.contains(projectOf(r.need("projectAlias")).alias));
            case "GET /s3UploadAuthorization": return s3Authorization(r);
            case "GET /customWebCommand": return customPages(r);
            case "GET /phaseSubmissions": return phaseSubmissions(r);
            case "GET /allSubmissions": return allSubmissions(r);
            case "GET /submissions": return userSubmissions(r);
            case "POST /submission": return postSubmission(r);
            case "DELETE /submission": ownSubmission(r).deleted = true; return ok();
            case "POST /restoreSubmission": ownSubmission(r).deleted = false; return ok();
            case "POST /subscription": auth(r, true).subscriptions.add(projectOf(r.need("projectAlias")).alias); return ok();
            case "DELETE /subscription": auth(r, true).subscriptions.remove(projectOf(r.need("projectAlias")).alias); return ok();
            case "GET /notifications": return notifications(r);
            case "POST /notificationType": return notificationType(r);
            case "GET /notificationTypes": return notificationTypes(r);
            case "GET /notificationSubscriptions": return notificationSubscriptions(r);
            case "POST /notification": return markNotification(r);
            case "DELETE /notification": s.notifications.remove(ownNotification(r)); return ok();
            case "POST /makeUploadFilePublic": return makePublic(r);
            case "POST /logEvents": return logEvents(r);
            case "GET /liveStream": return liveStream(r);
            case "DELETE /liveStream": ownStream(r, false).closed = true; return ok();
            case "GET /liveStreamPing": ownStream(r, true).lastPing = now; return ok();
            default: return null;
        }
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : StubBackend.GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject ok() {
        return new JsonObject();
    }

    private static <T> JsonArray array(List<T> items, Function<T, JsonElement> view) {
        JsonArray a = new JsonArray();
        for (T t : items) {
            a.add(view.apply(t));
        }
        return a;
    }

    /** Items [page*pageSize, (page+1)*pageSize); pageSize -1 (or absent) gives all. */
    private static <T> List<T> page(List<T> items, Req r) {
        int page = r.num("page", 0), size = r.num("pageSize", -1);
        if (size < 0) {
            return items;
        }
        int from = Math.min(items.size(), Math.max(0, page) * size);
        return items.subList(from, Math.min(items.size(), from + size));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static <T> List<T> where(List<T> list, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : list) {
            if (p.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- users ----

    private State.User auth(Req r, boolean mandatory) {
        String alias = r.opt("userAlias"), token = r.opt("token");
        if (!mandatory && alias == null && token == null) {
            return null;
        }
        State.User u = alias == null ? null : s.user(alias);
        if (u == null || token == null || !u.tokens.contains(token) || b.expired(token)) {
            throw new Fail("INVALID_TOKEN", AUTH);
        }
        return u;
    }

    private JsonObject login(State.User u) {
        String token = StubBackend.randomHex(16);
        u.tokens.add(token);
        b.issued.put(token, System.currentTimeMillis());
        return obj("token", token, "alias", u.alias, "user", user(u));
    }

    private JsonObject user(State.User u) {
        return obj("firstName", u.firstName, "lastName", u.lastName, "email", u.email, "gender", u.gender,
                "country", u.country, "city", u.city, "address1", u.address1, "address2", u.address2,
                "address3", u.address3, "stateProvince", u.stateProvince, "userWebsite", u.userWebsite,
                "fullName", u.fullName(), "avatarPath", b.url(u.avatar != null ? u.avatar : "/media/avatar-" + u.alias + ".png"),
                "careerWinnings", winnings(u, 0), "ytdWinnings", winnings(u, year(now)),
                "birthday", u.birthday == null ? null : LocalDate.parse(u.birthday).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
    }

    /** Prize money of the user's announced winning submissions (of one year, or all for 0). */
    private double winnings(State.User u, int year) {
        double sum = 0;
        for (State.Submission x : s.submissions) {
            State.Phase ph = s.phase(x.phaseCode);
            if (x.author.equals(u.alias) && ph.announcedAt <= now && (year == 0 || year == year(ph.announcedAt))) {
                sum += x.award();
            }
        }
        return sum;
    }

    private static int year(long millis) {
        return java.time.Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).getYear();
    }

    private State.User newUser(String firstName, String lastName) {
        String stem = (firstName + "-" + lastName).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String alias = stem.isEmpty() ? "user" : stem;
        for (int i = 2; s.user(alias) != null; i++) {
            alias = stem + "-" + i;
        }
        State.User u = new State.User();
        u.alias = alias;
        u.firstName = firstName;
        u.lastName = lastName;
        s.users.add(u);
        return u;
    }

    /** yyyy-MM-dd from birthYear/birthMonth/birthDay, or null if none is given. */
    private static String birthday(Req r) {
        if (r.opt("birthYear") == null && r.opt("birthMonth") == null && r.opt("birthDay") == null) {
            return null;
        }
        try {
            return LocalDate.of(r.num("birthYear", 0), r.num("birthMonth", 0), r.num("birthDay", 0)).toString();
        } catch (java.time.DateTimeException e) {
            throw new Fail("INVALID_PARAMETER", "Invalid birth date");
        }
    }

    private String email(String email, State.User self) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail("INVALID_EMAIL", "Invalid email address");
        }
        State.User other = s.userByEmail(email);
        if (other != null && other != self) {
            throw new Fail("ALREADY_REGISTERED", "already registered");
        }
        return email;
    }

    private Object signin(Req r) {
        State.User u = s.userByEmail(r.need("email"));
        if (u == null || u.passwordHash == null || !u.passwordHash.equals(State.hash(r.need("password")))) {
            throw new Fail("INVALID_CREDENTIALS", "Invalid email or password");
        }
        return login(u);
    }

    private Object register(Req r) {
        String email = email(r.need("email"), null), password = r.need("password");
        String birthday = birthday(r);
        if (birthday == null) {
            throw new Fail("MISSING_PARAMETER", "birthYear, birthMonth and birthDay are required");
        }
        State.User u = newUser(r.need("firstName"), r.need("lastName"));
        u.email = email;
        u.passwordHash = State.hash(password);
        u.birthday = birthday;
        u.gender = r.opt("gender");
        return login(u);
    }

    private Object socialSignin(Req r) {
        String service = r.need("service");
        if (!service.equals("facebook") && !service.equals("twitter")) {
            throw new Fail("INVALID_PARAMETER", "Unknown service " + service);
        }
        String key = service + ":" + r.need("accessToken");
        State.User u = State.find(s.users, x -> key.equals(x.social));
        if (u == null) {
            u = newUser(Character.toUpperCase(service.charAt(0)) + service.substring(1), "User");
            u.social = key;
        }
        return login(u);
    }

    private Object postUser(Req r) {
        State.User u = auth(r, true);
        if (r.opt("email") != null) {
            u.email = email(r.need("email"), u);
        }
        String birthday = birthday(r);
        if (birthday != null) {
            u.birthday = birthday;
        }
        return obj("token", r.opt("token"), "alias", u.alias, "user", user(u));
    }

    private Object address(Req r) {
        State.User u = auth(r, true);
        Map<String, String> p = r.p;
        u.address1 = p.getOrDefault("address1", u.address1);
        u.address2 = p.getOrDefault("address2", u.address2);
        u.address3 = p.getOrDefault("address3", u.address3);
        u.zipPostalCode = p.getOrDefault("zipPostalCode", u.zipPostalCode);
        u.city = p.get("city");
        u.stateProvince = p.get("stateProvince");
        u.country = p.get("country");
        return user(u);
    }

    private Object passwordRecovery(Req r) {
        State.User u = s.userByEmail(r.need("email"));
        if (u == null) {
            throw new Fail("UNKNOWN_EMAIL", "No account uses this email address");
        }
        if ("email".equals(r.need("resetType"))) {
            u.passwordResetsByEmail++;
            return obj("email", u.email);
        }
        if (u.secretQuestion == null) {
            throw new Fail("NO_SECRET_QUESTION", "No secret question is set for this account");
        }
        return obj("question", u.secretQuestion, "email", u.email);
    }

    private Object passwordRecoveryAnswer(Req r) {
        State.User u = s.userByEmail(r.need("email"));
        if (u == null || u.secretAnswer == null || !u.secretAnswer.trim().equalsIgnoreCase(r.need("answer").trim())) {
            throw new Fail("WRONG_ANSWER", "The answer is not correct");
        }
        String password = StubBackend.randomHex(5);
        u.passwordHash = State.hash(password);
        return obj("password", password, "email", u.email);
    }

    private Object pushRegistration(Req r) {
        auth(r, true).devices.put(r.need("deviceId"), "true".equals(r.need("enabled")));
        return ok();
    }

    private JsonObject country(State.Place c) {
        return obj("id", c.id, "name", c.name);
    }

    private JsonObject state(State.Place st) {
        return obj("id", st.id, "name", st.name, "country", country(State.find(s.countries, c -> c.name.equals(st.country))));
    }

    private JsonObject city(State.Place c) {
        State.Place st = c.state == null ? null : State.find(s.states, x -> x.name.equals(c.state));
        return obj("id", c.id, "name", c.name, "stateProvince", st == null ? null : state(st),
                "country", country(State.find(s.countries, x -> x.name.equals(c.country))));
    }

    /** {"result":[...]}: places whose name starts with text (any case), at most limit (10). */
    private Object places(Req r, List<State.Place> list, Function<State.Place, JsonElement> view) {
        String text = r.opt("text") == null ? "" : r.opt("text").toLowerCase();
        List<State.Place> found = where(list, p -> p.name.toLowerCase().startsWith(text));
        return obj("result", array(found.subList(0, Math.min(found.size(), Math.max(0, r.num("limit", 10)))), view));
    }

    // ---- projects ----

    private State.Project projectOf(String alias) {
        State.Project p = s.project(alias);
        if (p == null) {
            throw new Fail("NOT_FOUND", "Project not found");
        }
        return p;
    }

    private State.Phase phaseOf(String code) {
        State.Phase ph = s.phase(code);
        if (ph == null) {
            throw new Fail("NOT_FOUND", "Phase not found");
        }
        return ph;
    }

    private boolean open(State.Phase ph) {
        return "SUBMISSION".equals(ph.stage(now));
    }

    private Object projects(Req r) {
        State.User u = auth(r, false);
        String group = r.need("group");
        Set<String> types = TYPES.get(r.need("projectType"));
        if (types == null) {
            throw new Fail("INVALID_PARAMETER", "Unknown projectType");
        }
        return array(page(where(s.projects, p -> types.contains(p.projectType)
                && ("all".equals(group) || group.equals(p.currentPhase(now).phaseCategory))), r), p -> project(p, u));
    }

    private Object projectByAlias(Req r, String alias) {
        return project(projectOf(alias), auth(r, false));
    }

    private Object projectDetails(Req r) {
        State.User u = auth(r, false);
        List<State.Project> found = new ArrayList<>();
        for (String alias : r.need("projectCodes").split(",")) {
            State.Project p = s.project(alias.trim());
            if (p != null) {
                found.add(p);
            }
        }
        return array(found, p -> project(p, u));
    }

    private JsonObject project(State.Project p, State.User u) {
        State.Phase cur = p.currentPhase(now), first = p.phases.get(0), last = p.phases.get(p.phases.size() - 1);
        int purse = 0;
        for (State.Phase ph : p.phases) {
            for (int prize : ph.prizes) {
                purse += prize;
            }
        }
        JsonObject o = obj("alias", p.alias, "name", p.name, "geoRestriction", p.geoRestriction, "prizePurse", purse,
                "ageRestriction", p.ageRestriction, "description", p.description, "objectives", p.objectives,
                "details", p.details, "requirements", p.requirements, "synopsis", p.synopsis,
                "slideUrl", b.url(p.slide), "squareSlideUrl", b.url(p.squareSlide), "projectType", p.projectType,
                "subType", p.subType, "leftFieldText", p.leftFieldText, "ndaDocument", p.ndaDocument,
                "customPrize", p.customPrize, "upcoming", first.opensAt > now,
                "subscribed", u != null && u.subscriptions.contains(p.alias), "gig", "GIG".equals(p.projectType),
                "leftField", "TLF".equals(p.projectType),
                "participationCodeUsed", !p.participationCodes.isEmpty(),
                "ndaAccepted", u != null && u.ndaAccepted.contains(p.alias), "bumperRequired", p.bumperRequired,
                "startDate", first.opensAt, "endDateTime", last.announcedAt,
                "phases", array(p.phases, this::phase), "currentPhase", currentPhase(cur),
                "projectAssetData", array(p.assets, a -> obj("description", a.description, "url", b.url(a.url),
                        "type", a.type, "forMobile", a.forMobile)));
        o.addProperty("hash", sha1(o.toString()));
        return o;
    }

    private static String sha1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return String.format("%040x", new java.math.BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject currentPhase(State.Phase ph) {
        String stage = ph.stage(now);
        return obj("name", ph.name, "code", ph.code, "phaseCategory", ph.phaseCategory, "phaseStage", stage,
                "phaseCompleted", "COMPLETE".equals(stage), "submissionsVisible", ph.submissionsVisible,
                "submissionActive", open(ph), "canSubmit", open(ph), "submissionLimit", ph.submissionLimit,
                "startDateTime", ph.opensAt, "plannedStartDateTime", ph.opensAt, "endDateTime", ph.announcedAt,
                "submissionOpens", ph.opensAt, "submissionDeadline", ph.deadlineAt,
                "winnersAnnouncedDateTime", ph.announcedAt);
    }

    private JsonObject phase(State.Phase ph) {
        String stage = ph.stage(now);
        int total = 0;
        String[] amounts = new String[ph.prizes.size()];
        for (int i = 0; i < amounts.length; i++) {
            total += ph.prizes.get(i);
            amounts[i] = String.valueOf(ph.prizes.get(i));
        }
        List<State.Submission> winners = where(s.submissions, x -> x.phaseCode.equals(ph.code) && !x.deleted
                && x.winnings != null && "COMPLETE".equals(stage));
        winners.sort(Comparator.comparingInt(State.Submission::award).reversed());
        return obj("code", ph.code, "name", ph.name, "projectAlias", ph.project.alias, "phaseStage", stage,
                "displayName", ph.displayName, "submissionUploadComponent", ph.submissionUploadComponent,
                "basePhaseCode", ph.basePhaseCode, "phaseCategory", ph.phaseCategory,
                "communityActive", ph.communityActive, "canSubmit", open(ph), "wildcardsEnabled", ph.wildcardsEnabled,
                "submissionLimit", ph.submissionLimit, "maxTextLength", ph.maxTextLength,
                "award", obj("prizeAmountsString", String.join(",", amounts), "totalAmountString", String.valueOf(total),
                        "numberOfPrizes", amounts.length, "totalAmount", total, "prizeAmounts", amounts),
                "winningSubmissions", array(winners, x -> winner(x, ph)),
                "submissionAttributes", StubBackend.GSON.toJsonTree(ph.attributes));
    }

    private JsonObject winner(State.Submission x, State.Phase ph) {
        State.User a = s.user(x.author);
        JsonArray attrs = new JsonArray();
        for (State.Attribute def : ph.attributes) {
            String v = x.attributes.get(def.key);
            if (v != null) {
                boolean file = !def.type.equals("TEXT") && !def.type.equals("COMBO");
                attrs.add(obj("name", def.name, "controlType", def.type, "value", v,
                        "htmlValue", file ? "<a href=\"" + esc(b.url(v)) + "\">" + esc(def.name) + "</a>" : esc(v),
                        "valueUrl", file ? b.url(v) : null, "thumbUrl", def.type.equals("IMAGE") ? b.url(v) : null));
            }
        }
        return obj("title", x.title, "winnings", x.winnings, "authorName", a.fullName(), "authorAlias", a.alias,
                "authorAvatarUrl", user(a).get("avatarPath"), "status", x.status, "code", x.code, "textContent", x.text,
                "basedOn", where(s.submissions, y -> x.code.equals(y.baseSubmissionCode) && !y.deleted).size(),
                "submitDate", x.submitDate, "submissionAttributes", attrs);
    }

    // ---- submissions ----

    private JsonObject submission(State.Submission x) {
        State.Phase ph = s.phase(x.phaseCode);
        JsonArray attrs = new JsonArray();
        String thumbnail = x.videoUrl == null || x.videoUrl.isEmpty() ? null : b.url("/thumbs/frame.png?video=" + StubBackend.enc(b.url(x.videoUrl)));
        for (State.Attribute def : ph.attributes) {
            String v = x.attributes.get(def.key);
            if (v != null) {
                boolean file = !def.type.equals("TEXT") && !def.type.equals("COMBO");
                attrs.add(obj("name", def.name, "key", def.key, "type", def.type, "value", file ? b.url(v) : v));
                if (def.type.equals("IMAGE") && thumbnail == null) {
                    thumbnail = b.url(v);
                }
            }
        }
        return obj("code", x.code, "phaseCode", ph.code, "phaseCategory", ph.phaseCategory, "phaseName", ph.name,
                "projectAlias", ph.project.alias, "text", x.text, "title", x.title, "thumbnail", thumbnail,
                "baseSubmissionCode", x.baseSubmissionCode, "contestType", ph.project.projectType,
                "videoUrl", b.url(x.videoUrl), "status", x.status, "sponsorLogoUrl", b.url(ph.project.sponsorLogo),
                "deleted", x.deleted, "active", open(ph), "award", x.award(), "points", x.points,
                "phaseSubmissionEndDate", ph.deadlineAt, "submitDate", x.submitDate, "author", user(s.user(x.author)),
                "attributes", attrs);
    }

    /** Newest first. */
    private JsonArray submissions(List<State.Submission> list, Req r) {
        list.sort(Comparator.comparingLong((State.Submission x) -> x.submitDate).reversed());
        return array(page(list, r), this::submission);
    }

    private Object phaseSubmissions(Req r) {
        State.User u = auth(r, true);
        State.Phase ph = phaseOf(r.need("phaseCode"));
        return submissions(where(s.submissions, x -> x.phaseCode.equals(ph.code) && x.author.equals(u.alias) && !x.deleted), r);
    }

    private Object allSubmissions(Req r) {
        auth(r, false);
        State.Phase ph = phaseOf(r.need("phaseCode"));
        return submissions(where(s.submissions, x -> x.phaseCode.equals(ph.code) && !x.deleted && ph.submissionsVisible), r);
    }

    private Object userSubmissions(Req r) {
        State.User u = auth(r, true);
        String group = r.opt("group") == null ? "all" : r.opt("group");
        boolean active = "active".equals(r.need("mode"));
        return submissions(where(s.submissions, x -> {
            State.Phase ph = s.phase(x.phaseCode);
            return x.author.equals(u.alias) && open(ph) == active && ("all".equals(group) || group.equals(ph.phaseCategory));
        }), r);
    }

    private State.Submission ownSubmission(Req r) {
        State.User u = auth(r, true);
        State.Submission x = s.submission(r.need("submissionCode"));
        if (x == null || !x.author.equals(u.alias)) {
            throw new Fail("NOT_FOUND", "Submission not found");
        }
        return x;
    }

    private Object postSubmission(Req r) {
        State.User u = auth(r, true);
        State.Submission x = r.opt("submissionCode") == null ? null : ownSubmission(r);
        State.Phase ph = x != null ? s.phase(x.phaseCode) : phaseOf(r.need("phaseCode"));
        if (!open(ph)) {
            throw new Fail("PHASE_CLOSED", "Submissions to this phase are closed");
        }
        if (x == null && ph.submissionLimit > 0 && where(s.submissions,
                y -> y.phaseCode.equals(ph.code) && y.author.equals(u.alias) && !y.deleted).size() >= ph.submissionLimit) {
            throw new Fail("LIMIT_REACHED", "You have reached the submission limit of this phase");
        }
        String title = r.need("title"), text = r.opt("text"), basedOn = r.opt("basedOn");
        if (ph.maxTextLength > 0 && text != null && text.length() > ph.maxTextLength) {
            throw new Fail("TEXT_TOO_LONG", "The text is longer than " + ph.maxTextLength + " characters");
        }
        Map<String, String> attrs = new java.util.LinkedHashMap<>();
        for (State.Attribute def : ph.attributes) {
            String v = r.opt(def.key);
            if (v != null && "COMBO".equals(def.type) && !Arrays.asList(def.controlValues).contains(v)) {
                v = null;
            }
            if (v != null && !v.trim().isEmpty()) {
                attrs.put(def.key, v.trim());
            } else if (def.required) {
                throw new Fail("MISSING_PARAMETER", def.name + " is required");
            }
        }
        if (basedOn != null) {
            State.Phase basePhase = ph.basePhaseCode == null ? null : s.phase(ph.basePhaseCode);
            State.Submission base = s.submission(basedOn);
            if (basePhase == null || base == null || !base.phaseCode.equals(basePhase.code) || base.winnings == null) {
                throw new Fail("INVALID_PARAMETER", "basedOn is not a winner of the base phase");
            }
        } else if (ph.basePhaseCode != null && !ph.wildcardsEnabled) {
            throw new Fail("MISSING_PARAMETER", "basedOn is required");
        }
        if (x == null) {
            x = new State.Submission();
            x.code = "S-" + StubBackend.randomHex(5).toUpperCase();
            x.phaseCode = ph.code;
            x.author = u.alias;
            x.submitDate = now;
            s.submissions.add(x);
        }
        x.title = title;
        x.text = text;
        x.videoUrl = r.opt("videoUrl");
        x.baseSubmissionCode = basedOn;
        x.attributes = attrs;
        State.Upload video = x.videoUrl == null ? null : s.uploads.get(x.videoUrl);
        if (video != null) {
            video.isPublic = true;
        }
        return submission(x);
    }

    private Object s3Authorization(Req r) {
        State.User u = auth(r, false);
        String date = StubBackend.rfc1123(now), key = r.need("filename");
        String contentType = r.opt("content-type") == null ? "application/octet-stream" : r.opt("content-type");
        String signature = b.sign(key, contentType, date);
        b.grants.put(signature, u == null ? "" : u.alias);
        return obj("accessKeyID", b.accessKeyId, "dateString", date, "signature", signature);
    }

    private Object makePublic(Req r) {
        auth(r, false);
        State.Upload up = s.uploads.get(r.need("filename"));
        if (up == null) {
            throw new Fail("NOT_FOUND", "No such file");
        }
        up.isPublic = true;
        return ok();
    }

    private Object customPages(Req r) {
        auth(r, true);
        return array(s.customPages, c -> obj("name", c.name, "menuText", c.menuText, "url", b.url(c.url),
                "parameters", c.parameters, "iconUrl", b.url(c.iconUrl), "iconActiveUrl", b.url(c.iconActiveUrl)));
    }

    // ---- notifications ----

    private Object notifications(Req r) {
        State.User u = auth(r, true);
        List<State.Notification> list = where(s.notifications, n -> n.user.equals(u.alias));
        list.sort(Comparator.comparingLong((State.Notification n) -> n.createDate).reversed());
        return array(page(list, r), n -> obj("code", n.code, "name", n.name, "text", n.text, "typeCode", n.typeCode,
                "phaseCode", n.phaseCode, "item", n.item, "image", b.url(n.image), "createDate", n.createDate,
                "expireDate", n.expireDate, "fresh", n.fresh, "read", n.read));
    }

    private State.Notification ownNotification(Req r) {
        State.User u = auth(r, true);
        String code = r.need("notificationCode");
        State.Notification n = State.find(s.notifications, x -> x.code.equals(code) && x.user.equals(u.alias));
        if (n == null) {
            throw new Fail("NOT_FOUND", "Notification not found");
        }
        return n;
    }

    private Object markNotification(Req r) {
        State.Notification n = ownNotification(r);
        String action = r.need("action");
        if (action.equals("markAsRead")) {
            n.read = true;
        } else if (action.equals("clearFreshFlag")) {
            for (State.Notification x : s.notifications) {
                if (x.user.equals(n.user)) {
                    x.fresh = false;
                }
            }
        } else {
            throw new Fail("INVALID_PARAMETER", "Unknown action " + action);
        }
        return ok();
    }

    private Object notificationType(Req r) {
        State.User u = auth(r, true);
        State.NotificationType t = State.find(s.notificationTypes, x -> x.code.equals(r.need("notificationTypeCode")));
        String action = r.need("action");
        if (t == null) {
            throw new Fail("NOT_FOUND", "Notification type not found");
        } else if (!t.mutable) {
            throw new Fail("NOT_MUTABLE", "This notification type cannot be muted");
        } else if (action.equals("mute")) {
            u.muted.add(t.code);
        } else if (action.equals("unmute")) {
            u.muted.remove(t.code);
        } else {
            throw new Fail("INVALID_PARAMETER", "Unknown action " + action);
        }
        return ok();
    }

    private Object notificationTypes(Req r) {
        auth(r, true);
        return array(s.notificationTypes, t -> obj("code", t.code, "name", t.name, "description", t.description, "mutable", t.mutable));
    }

    private Object notificationSubscriptions(Req r) {
        State.User u = auth(r, true);
        return array(s.notificationTypes, t -> obj("notificationTypeCode", t.code, "muted", u.muted.contains(t.code)));
    }

    // ---- events, live streams ----

    private Object logEvents(Req r) {
        JsonArray events;
        try {
            events = JsonParser.parseString(String.valueOf(r.json)).getAsJsonArray();
            for (JsonElement e : events) {
                e.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            throw new Fail("INVALID_PARAMETER", "The body must be a JSON array of events");
        }
        for (JsonElement e : events) {
            s.events.add(e.getAsJsonObject());
            // A server log line per event: time, page type, event type, element, data, user alias.
            StringBuilder line = new StringBuilder("(backend) event");
            for (String k : new String[] {"time", "pageType", "eventType", "element", "eventData", "userAlias"}) {
                JsonElement v = e.getAsJsonObject().get(k);
                line.append(" | ").append(v == null || v.isJsonNull() ? "-"
                        : k.equals("time") ? Instant.ofEpochMilli(v.getAsLong()).toString() : v.getAsString());
            }
            System.out.println(line);
        }
        // Kept in the order they happened: the app stores and sends them in no set order.
        s.events.sort(Comparator.comparingLong(e -> e.has("time") ? e.get("time").getAsLong() : 0));
        return ok();
    }

    private Object liveStream(Req r) {
        State.User u = auth(r, true);
        State.Project p = projectOf(r.need("projectAlias"));
        String title = r.need("title"), code = r.opt("participationCode");
        if (!"streaming".equalsIgnoreCase(p.subType)) {
            throw new Fail("NOT_STREAMING", "This project takes no live streams");
        }
        if (!open(p.currentPhase(now))) {
            throw new Fail("PHASE_CLOSED", "Submissions to this phase are closed");
        }
        if (code != null) {
            if (!p.participationCodes.contains(code)) {
                throw new Fail("INVALID_PARTICIPATION_CODE", "The participation code is not valid");
            }
        }
        State.Stream st = new State.Stream();
        st.id = StubBackend.randomHex(8);
        st.user = u.alias;
        st.project = p.alias;
        st.title = title;
        st.description = r.opt("description");
        st.participationCode = code;
        st.rtmpUrl = "rtmp://127.0.0.1:" + b.rtmpPort + "/live";
        st.streamKey = StubBackend.randomHex(6);
        st.created = st.lastPing = now;
        s.streams.add(st);
        return obj("data", obj("id", st.id, "rtmpUrl", st.rtmpUrl, "streamKey", st.streamKey));
    }

    private State.Stream ownStream(Req r, boolean mustBeOpen) {
        State.User u = auth(r, true);
        String id = r.need("streamId");
        State.Stream st = State.find(s.streams, x -> x.id.equals(id) && x.user.equals(u.alias));
        if (st == null || mustBeOpen && st.closed) {
            throw new Fail("STREAM_CLOSED", "The stream has been closed.");
        }
        return st;
    }
}
