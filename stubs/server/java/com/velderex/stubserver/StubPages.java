/*
 * Stand-in for the conference API server, which cannot be had here: the HTML pages and files of StubServer (the
 * detail pages the app's web views load, the settings page, the modal enrolment page, the forms that post back, and
 * the generated PDF and PNG files), in Dutch, computed from the server's data and the request. Started with
 * StubServer; see there.
 */
package com.velderex.stubserver;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class StubPages {
    private final StubServer server;
    private final StubServer.Req req;
    private final String scheme;

    StubPages(StubServer server, StubServer.Req req) {
        this.server = server;
        this.req = req;
        String header = req.headers.get("X-App-URL-Scheme");
        this.scheme = header == null || header.isEmpty() ? "conferenceapp" : header;
    }

    /** The page or file of the request's path, or null when there is none. */
    StubServer.Answer answer() throws Exception {
        List<String> s = req.segments;
        int n = s.size();
        boolean get = req.method.equals("GET");
        boolean post = req.method.equals("POST");
        String first = n == 0 ? "" : s.get(0);
        if (first.equals("api") && n > 1) {
            String kind = s.get(1);
            if (get && n == 3 && kind.equals("2.1.0") && s.get(2).equals("settings.html")) {
                return settings();
            }
            if (get && n == 3 && kind.equals("news")) {
                return textPage("news_items", StubServer.parseId(s.get(2)));
            }
            if (get && n == 3 && kind.equals("notifications")) {
                return textPage("push_notifications", StubServer.parseId(s.get(2)));
            }
            if (get && n == 5 && kind.equals("programs") && s.get(3).equals("schedule")) {
                return programItem(StubServer.parseId(s.get(2)), StubServer.parseId(s.get(4)));
            }
            if ((get || post) && n == 4 && kind.equals("schedule") && s.get(3).equals("evaluate.html")) {
                return evaluate(StubServer.parseId(s.get(2)));
            }
            if (get && n == 3 && kind.equals("contacts")) {
                return contact(StubServer.parseId(s.get(2)));
            }
            if ((get || post) && n == 4 && kind.equals("contacts") && s.get(3).equals("edit.html")) {
                return editContact(StubServer.parseId(s.get(2)));
            }
            return null;
        }
        if (get && n == 2 && first.equals("events")) {
            return event(StubServer.parseId(s.get(1)));
        }
        if ((get || post) && n == 3 && first.equals("events") && s.get(2).equals("enroll.html")) {
            return enroll(StubServer.parseId(s.get(1)));
        }
        if (get && n == 2 && first.equals("newsletters")) {
            return textPage("newsletter_issues", StubServer.parseId(s.get(1)));
        }
        if (get && n == 2 && first.equals("organizations")) {
            return organization(StubServer.parseId(s.get(1)));
        }
        if (get && n == 2 && first.equals("locations")) {
            return location(StubServer.parseId(s.get(1)));
        }
        if (post && n == 3 && first.equals("locations") && s.get(2).equals("beds.html")) {
            return updateBeds(StubServer.parseId(s.get(1)));
        }
        if (get && n == 2 && first.equals("documents")) {
            JSONObject document = server.find("documents", StubServer.parseId(s.get(1)));
            if (document == null || document.has("file")) {
                return null;
            }
            return ok(document.getString("title"), categories(document, "title") + paragraph(document.optString("text")));
        }
        if (get && n == 2 && first.equals("files")) {
            return file(s.get(1));
        }
        if (get && n == 2 && first.equals("conversations")) {
            return conversation(StubServer.parseId(s.get(1)), -1);
        }
        if (get && n == 4 && first.equals("conversations") && s.get(2).equals("attachments")) {
            return conversation(StubServer.parseId(s.get(1)), StubServer.parseId(s.get(3)));
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------------------
    // HTML helpers

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"nl\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px;line-height:1.4}"
                + "a.knop{display:inline-block;margin:4px 0;padding:6px 12px;background:#1565c0;color:#fff;"
                + "text-decoration:none;border-radius:4px}</style></head>\n<body><h1>" + esc(title) + "</h1>\n"
                + body + "\n</body></html>\n";
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String paragraph(String text) {
        return text == null || text.isEmpty() ? "" : "<p>" + esc(text) + "</p>";
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private String link(String command, String title) {
        return "<p><a class=\"knop\" href=\"" + esc(scheme + "://" + command) + "\">" + esc(title) + "</a></p>";
    }

    /** Script code run only inside the app (which offers the "android" object), safe inside a script element. */
    private static String script(String code) {
        return "<script>if (window.android) { " + code.replace("</", "<\\/") + " }</script>";
    }

    private static StubServer.Answer ok(String title, String body) {
        return StubServer.html(200, title, body);
    }

    /** 403 with the ErrorCode header the web view turns into an authentication error. */
    private StubServer.Answer notAuthenticated() {
        StubServer.Answer answer = StubServer.html(403, "Niet ingelogd", "<p>Log in om deze pagina te bekijken.</p>");
        answer.headers.put("ErrorCode", req.authError);
        return answer;
    }

    private static StubServer.Answer forbidden(String message) {
        return StubServer.html(403, "Geen toegang", paragraph(message));
    }

    private static String date(String date) {
        return date == null ? "" : date.substring(0, 10) + " " + date.substring(11, 16);
    }

    private static String categories(JSONObject object, String titleKey) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JSONObject category : StubServer.objects(object, "categories")) {
            names.append(names.length() == 0 ? "" : ", ").append(category.getString(titleKey));
        }
        return names.length() == 0 ? "" : "<p>Categorie: " + esc(names.toString()) + "</p>";
    }

    // ---------------------------------------------------------------------------------------------------------
    // Pages

    private StubServer.Answer settings() throws Exception {
        StringBuilder body = new StringBuilder();
        if (req.authError == null) {
            JSONObject user = server.user(req.userId());
            body.append("<p>Ingelogd als <b>").append(esc(user.getString("name"))).append("</b> (")
                    .append(esc(user.getString("email"))).append(").</p>")
                    .append(link("logout", "Uitloggen"))
                    .append(link("changepassword", "Wachtwoord wijzigen"))
                    .append(link("changepin", "Pincode wijzigen"))
                    .append(script("android.processHeaders(JSON.stringify({\"X-MDL-UserID\": " + req.userId() + "}));"));
        } else {
            body.append("<p>Niet ingelogd.</p>").append(link("login", "Inloggen"));
        }
        return ok("Instellingen", body.toString());
    }

    /** A news item, push notification or newsletter issue. */
    private StubServer.Answer textPage(String list, int id) throws Exception {
        JSONObject item = server.find(list, id);
        if (item == null) {
            return null;
        }
        String categories = "";
        if (item.has("categories")) {
            categories = "<p>Categorie: " + esc(String.join(", ", StubServer.strings(item.getJSONArray("categories")))) + "</p>";
        }
        StringBuilder links = new StringBuilder();
        for (JSONObject link : StubServer.objects(item, "links")) {
            links.append("<p><a href=\"").append(esc(req.baseURL() + link.getString("url"))).append("\">").append(esc(link.getString("title"))).append("</a></p>");
        }
        return ok(item.getString("title"), "<p>" + date(item.getString("date")) + "</p>" + categories + paragraph(item.optString("text")) + links);
    }

    private StubServer.Answer programItem(int programId, int itemId) throws Exception {
        JSONObject program = server.find("programs", programId);
        if (program == null) {
            return null;
        }
        for (JSONObject section : StubServer.objects(program, "sections")) {
            for (JSONObject item : StubServer.objects(section, "items")) {
                if (item.getInt("id") == itemId) {
                    String body = "<p>" + esc(program.getString("title")) + " &ndash; " + esc(section.getString("title")) + "</p>"
                            + "<p>" + date(item.getString("date")) + " &middot; " + esc(item.getString("type")) + "</p>"
                            + (item.has("speaker") ? "<p>Spreker: " + esc(item.getString("speaker")) + "</p>" : "")
                            + "<p><a href=\"" + esc(req.baseURL() + "api/schedule/" + itemId + "/evaluate.html") + "\">Evalueren</a></p>";
                    return ok(item.getString("title"), body);
                }
            }
        }
        return null;
    }

    private JSONObject findProgramItem(int itemId) throws Exception {
        for (JSONObject program : StubServer.objects(server.data, "programs")) {
            for (JSONObject section : StubServer.objects(program, "sections")) {
                for (JSONObject item : StubServer.objects(section, "items")) {
                    if (item.getInt("id") == itemId) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /** The evaluation form of a program item; a posted score 1-5 is stored. */
    private StubServer.Answer evaluate(int itemId) throws Exception {
        JSONObject item = findProgramItem(itemId);
        if (item == null) {
            return null;
        }
        String message = "";
        if (req.method.equals("POST")) {
            int score = StubServer.parseId(req.param("score") == null ? "" : req.param("score"));
            if (score >= 1 && score <= 5) {
                JSONObject row = new JSONObject().put("item_id", itemId).put("user", req.formUserId()).put("score", score)
                        .put("remark", req.param("remark") == null ? "" : req.param("remark"));
                server.evaluations.put(row);
                StubServer.log("evaluation stored: " + row);
                return ok("Bedankt", "<p>Bedankt voor uw evaluatie van &lsquo;" + esc(item.getString("title")) + "&rsquo;.</p>");
            }
            message = "<p><b>Kies een cijfer van 1 tot en met 5.</b></p>";
        }
        StringBuilder form = new StringBuilder(message).append("<form method=\"post\"><p>Uw oordeel:</p><p>");
        for (int score = 1; score <= 5; score++) {
            form.append("<label><input type=\"radio\" name=\"score\" value=\"").append(score).append("\"> ").append(score).append("</label> ");
        }
        form.append("</p><p><textarea name=\"remark\" rows=\"3\" cols=\"30\" placeholder=\"Opmerking\"></textarea></p>")
                .append("<p><button type=\"submit\">Versturen</button></p></form>");
        return ok("Evaluatie: " + item.getString("title"), form.toString());
    }

    private StubServer.Answer contact(int id) throws Exception {
        JSONObject contact = server.find("contacts", id);
        if (contact == null) {
            return null;
        }
        StringBuilder body = new StringBuilder("<p>").append(esc(contact.optString("function"))).append("</p>")
                .append(categories(contact, "name"))
                .append("<p>Regio: ").append(esc(server.filterTitle("contact_filters", "regio", contact.optString("regio"))))
                .append("<br>Expertise: ").append(esc(server.filterTitle("contact_filters", "expertise", contact.optString("expertise"))))
                .append("</p><p><a href=\"mailto:").append(esc(contact.optString("email"))).append("\">").append(esc(contact.optString("email")))
                .append("</a><br><a href=\"tel:").append(esc(contact.optString("phone"))).append("\">").append(esc(contact.optString("phone")))
                .append("</a></p>");
        if (contact.has("photo")) {
            body.append("<p>Foto: ").append(esc(contact.getJSONObject("photo").getString("filename"))).append("</p>");
        }
        int userId = req.userId();
        boolean mayStart = userId == 0 || server.contactJSON(contact, userId).getBoolean("can_start_conversation");
        if (mayStart && contact.getInt("user_id") != 0) {
            body.append(link("start-conversation", "Gesprek starten"));
        }
        if (userId == 0) {
            body.append(link("login", "Inloggen"));
        }
        body.append(mapLink());
        return ok(contact.getString("title"), body.toString());
    }

    /** The user's own contact entry: a form (with a photo upload) whose post saves it and tells the app. */
    private StubServer.Answer editContact(int id) throws Exception {
        JSONObject contact = server.find("contacts", id);
        if (contact == null) {
            return null;
        }
        int userId = req.method.equals("POST") ? req.formUserId() : req.userId();
        if (userId == 0) {
            return notAuthenticated();
        }
        if (contact.getInt("user_id") != userId) {
            return forbidden("U mag alleen uw eigen gegevens wijzigen.");
        }
        if (req.method.equals("POST")) {
            if (req.param("function") != null) {
                contact.put("function", req.param("function"));
            }
            if (req.param("phone") != null) {
                contact.put("phone", req.param("phone"));
            }
            for (StubServer.Part part : req.files) {
                if (part.name.equals("photo") && !part.filename.isEmpty()) {
                    contact.put("photo", new JSONObject().put("filename", part.filename).put("size", part.bytes.length));
                }
            }
            StubServer.log("contact " + id + " edited by user " + userId + ": " + contact);
            JSONObject objects = new JSONObject().put("contacts", new JSONArray().put(server.contactJSON(contact, userId)));
            String json = new JSONObject().put("base_url", req.baseURL()).put("objects", objects).toString();
            return ok("Opgeslagen", "<p>Uw gegevens zijn opgeslagen.</p>" + script("android.objectsModified(JSON.stringify(" + json + "));"));
        }
        String form = "<form method=\"post\" enctype=\"multipart/form-data\">"
                + "<p><label>Functie<br><input name=\"function\" value=\"" + esc(contact.optString("function")) + "\"></label></p>"
                + "<p><label>Telefoon<br><input name=\"phone\" value=\"" + esc(contact.optString("phone")) + "\"></label></p>"
                + "<p><label>Foto<br><input type=\"file\" name=\"photo\" accept=\"image/*\"></label></p>"
                + "<p><button type=\"submit\">Opslaan</button></p></form>";
        return ok("Gegevens wijzigen", form);
    }

    private StubServer.Answer event(int id) throws Exception {
        JSONObject event = server.find("events", id);
        if (event == null) {
            return null;
        }
        JSONObject json = server.eventJSON(event, req.userId());
        String when;
        if (!json.getBoolean("is_scheduled")) {
            when = "Datum volgt";
        } else if (json.isNull("end_date")) {
            when = date(json.getString("start_date"));
        } else if (json.getBoolean("is_single_day")) {
            when = date(json.getString("start_date")) + " tot " + json.getString("end_date").substring(11, 16);
        } else {
            when = date(json.getString("start_date")) + " tot " + date(json.getString("end_date"));
        }
        StringBuilder body = new StringBuilder("<p>").append(esc(when)).append(" &middot; ").append(esc(event.optString("place"))).append("</p>")
                .append("<p>Voor: ").append(esc(String.join(", ", StubServer.strings(json.getJSONArray("target_groups"))))).append("</p>")
                .append(paragraph(event.optString("text")));
        if (json.getBoolean("enrolled")) {
            body.append("<p><b>U bent ingeschreven.</b></p>");
        } else if (!json.getBoolean("orderable")) {
            body.append("<p><b>Dit evenement is vol.</b></p>");
        } else {
            body.append(link("modal?url=" + encode(req.baseURL() + "events/" + id + "/enroll.html"), "Inschrijven"));
        }
        return ok(event.getString("title"), body.toString());
    }

    /** The modal enrolment page: a form; the post enrols the user, and the page asks the app to close it. */
    private StubServer.Answer enroll(int id) throws Exception {
        JSONObject event = server.find("events", id);
        if (event == null) {
            return null;
        }
        String close = "<script>function sluit(bericht) { if (window.android) { android.processHeaders(JSON.stringify("
                + "{\"X-MDL-App-Action\": \"close\", \"X-MDL-App-Message\": bericht})); } }</script>";
        String title = "Inschrijven: " + event.getString("title");
        int userId = req.formUserId();
        if (userId == 0) {
            return ok(title, "<p>Log eerst in om u in te schrijven.</p>");
        }
        if (StubServer.isEnrolled(event, userId)) {
            return ok(title, close + "<p>U bent ingeschreven.</p>" + (req.method.equals("POST") ? "<script>sluit(\"U bent ingeschreven\");</script>" : ""));
        }
        if (!StubServer.isOrderable(event)) {
            return ok(title, close + "<p>Dit evenement is vol.</p>" + (req.method.equals("POST") ? "<script>sluit(\"Dit evenement is vol\");</script>" : ""));
        }
        if (req.method.equals("POST")) {
            event.getJSONArray("enrolled_user_ids").put(userId);
            StubServer.log("enrolment: user " + userId + " for event " + id);
            return ok(title, close + "<p>U bent ingeschreven.</p><script>sluit(\"U bent ingeschreven\");</script>");
        }
        return ok(title, close + "<form method=\"post\"><p>Wilt u zich inschrijven voor dit evenement?</p>"
                + "<p><button type=\"submit\">Inschrijven</button></p></form>");
    }

    private StubServer.Answer organization(int id) throws Exception {
        JSONObject organization = server.find("organizations", id);
        if (organization == null) {
            return null;
        }
        String body = "<p>" + esc(organization.optString("address")) + "</p>" + categories(organization, "name")
                + "<p>Regio: " + esc(server.filterTitle("contact_filters", "regio", organization.optString("regio"))) + "</p>";
        return ok(organization.getString("title"), body);
    }

    /** A link asking the app for a map of the locations and of the free beds, leaving out full locations. */
    private String mapLink() throws Exception {
        JSONObject map = new JSONObject().put("base_url", req.baseURL()).put("display_modes", new JSONArray()
                .put(new JSONObject().put("title", "Locaties").put("location_type", "locations")
                        .put("hide_filters", false).put("hide_unavailable", false))
                .put(new JSONObject().put("title", "Vrije bedden").put("location_type", "bed_groups")
                        .put("hide_filters", false).put("hide_unavailable", true)));
        return link("map?" + encode(map.toString()), "Werkgebied op de kaart");
    }

    private StubServer.Answer location(int id) throws Exception {
        JSONObject location = server.find("locations", id);
        if (location == null) {
            return null;
        }
        StringBuilder body = new StringBuilder("<p>").append(esc(location.optString("address"))).append("</p><p>");
        for (JSONObject attribute : StubServer.objects(server.locationJSON(location), "attributes")) {
            for (JSONObject definition : StubServer.objects(server.data, "location_filters")) {
                if (definition.getString("key").equals(attribute.getString("key"))) {
                    body.append(esc(definition.getString("title"))).append(": ");
                }
            }
            body.append(esc(attribute.getString("title"))).append("<br>");
        }
        body.append("</p>");
        JSONObject bedGroup = server.bedGroup(id);
        if (bedGroup != null) {
            body.append("<p>Vrije bedden: ").append(bedGroup.isNull("current_capacity") ? "onbekend" : bedGroup.getInt("current_capacity")).append("</p>");
            if (req.formUserId() != 0) {
                body.append("<form method=\"post\" action=\"").append(esc(req.baseURL() + "locations/" + id + "/beds.html")).append("\">")
                        .append("<p><label>Aantal vrije bedden <input type=\"number\" min=\"0\" name=\"current_capacity\"></label> ")
                        .append("<button type=\"submit\">Bijwerken</button></p></form>");
            }
        }
        return ok(location.getString("name"), body.toString());
    }

    /** Stores a location's free beds and tells the app, whose map and location page then update. */
    private StubServer.Answer updateBeds(int id) throws Exception {
        JSONObject location = server.find("locations", id);
        JSONObject bedGroup = server.bedGroup(id);
        if (location == null || bedGroup == null) {
            return null;
        }
        if (req.formUserId() == 0) {
            return notAuthenticated();
        }
        int capacity = StubServer.parseId(req.param("current_capacity") == null ? "" : req.param("current_capacity"));
        if (capacity < 0) {
            return ok(location.getString("name"), "<p>Vul een aantal van 0 of meer in.</p>");
        }
        bedGroup.put("current_capacity", capacity);
        StubServer.log("free beds of location " + id + " set to " + capacity + " by user " + req.formUserId());
        JSONObject objects = new JSONObject().put("locations", new JSONArray().put(server.locationJSON(location)))
                .put("bed_groups", new JSONArray().put(bedGroup));
        String json = new JSONObject().put("base_url", req.baseURL()).put("objects", objects).toString();
        return ok(location.getString("name"), "<p>Het aantal vrije bedden is bijgewerkt.</p>"
                + "<p><a href=\"" + esc(req.baseURL() + "locations/" + id + ".html") + "\">Terug naar de locatie</a></p>"
                + script("android.objectsModified(JSON.stringify(" + json + "));"));
    }

    /** A conversation page (attachmentId -1) or one of its attachments; for its participants only. */
    private StubServer.Answer conversation(int id, int attachmentId) throws Exception {
        JSONObject conversation = server.find("conversations", id);
        if (conversation == null) {
            return null;
        }
        if (req.authError != null) {
            return notAuthenticated();
        }
        if (!StubServer.strings(conversation.getJSONArray("user_ids")).contains(String.valueOf(req.userId()))) {
            return forbidden("U neemt niet deel aan dit gesprek.");
        }
        StringBuilder body = new StringBuilder();
        for (JSONObject message : StubServer.objects(conversation, "messages")) {
            body.append("<p><b>").append(esc(server.user(message.getInt("author_id")).getString("name"))).append(":</b> ")
                    .append(esc(message.getString("text")));
            for (JSONObject attachment : StubServer.objects(message, "attachments")) {
                if (attachment.getInt("id") == attachmentId) {
                    return new StubServer.Answer(200, "application/octet-stream", server.attachmentBytes.get(attachmentId));
                }
                body.append("<br><a href=\"").append(esc(req.baseURL() + "conversations/" + id + "/attachments/" + attachment.getInt("id")))
                        .append("\">").append(esc(attachment.getString("filename"))).append("</a> (").append(attachment.getInt("size")).append(" bytes)");
            }
            body.append("</p>");
        }
        if (attachmentId != -1) {
            return null;
        }
        return ok("Gesprek met " + server.conversationJSON(conversation, req.userId()).getString("title"), body.toString());
    }

    // ---------------------------------------------------------------------------------------------------------
    // Files

    private static final Pattern THUMBNAIL = Pattern.compile("evenement-(\\d+)(?:@([23])x)?\\.png");

    /** The document's PDF or an event's thumbnail, generated. */
    private StubServer.Answer file(String name) throws Exception {
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        for (JSONObject document : StubServer.objects(server.data, "documents")) {
            if (name.equals(document.optString("file"))) {
                return new StubServer.Answer(200, type, pdf(document.getString("title")));
            }
        }
        Matcher thumbnail = THUMBNAIL.matcher(name);
        if (thumbnail.matches() && server.find("events", Integer.parseInt(thumbnail.group(1))) != null) {
            int density = thumbnail.group(2) == null ? 1 : Integer.parseInt(thumbnail.group(2));
            return new StubServer.Answer(200, type, png(Integer.parseInt(thumbnail.group(1)), 48 * density));
        }
        return null;
    }

    /** A one-page PDF showing the title. */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 20 Tf 72 760 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A square PNG in a colour of its own per event, written by hand (signature, IHDR, IDAT, IEND). */
    static byte[] png(int eventId, int size) throws Exception {
        byte[] rgb = {(byte) (40 + eventId * 47 % 180), (byte) (90 + eventId * 29 % 140), (byte) (160 + eventId * 13 % 90)};
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(pixels.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer header = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
