/*
 * Stand-in backend, support area: refer a friend, doubt and support tickets with this month's doubt-ticket usage
 * per subject, and the S3 settings. S3 cannot be had either, so this server is the S3 too: the AWS SDK's
 * path-style PutObject (body possibly aws-chunked, SigV4 not checked) is kept in Store.s3 and answered with the
 * content's MD5 as ETag, and the public URL (publicPath + key) serves the object back.
 */
package standin;

import com.jalrerel.student.dto.AWSS3Config;
import com.jalrerel.student.dto.Referral;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.Ticket;
import com.jalrerel.student.dto.TicketSummary;
import com.jalrerel.student.dto.TicketUsageData;
import com.jalrerel.student.dto.TicketUsageItem;
import com.jalrerel.student.dto.Topic;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static standin.Backend.idInfo;
import static standin.Backend.ok;
import static standin.Backend.reply;

final class Support {
    static final String BUCKET = "student-attachments";

    static void register(Backend b) {
        Store st = b.store;
        String secured = Accounts.SECURED;

        // The referral's id is the referring student's; the answer names the referral kept.
        b.post(secured + "refer-friend", r -> {
            st.referrals.add(r.body(Referral.class));
            return ok(idInfo(st.nextId()));
        });

        // Doubt tickets ("D") name a topic; support tickets ("S") a category.
        b.post(secured + "save-ticket", r -> {
            Ticket ticket = r.body(Ticket.class);
            ticket.id = st.nextId();
            if (ticket.studentId <= 0)
                ticket.studentId = r.session.studentId;
            ticket.createdDate = Store.dateTime(System.currentTimeMillis());
            Topic topic = st.topic(ticket.topicId);
            ticket.topic = topic != null ? topic.name : ticket.category;
            st.tickets.add(ticket);
            return ok(idInfo(ticket.id));
        });

        b.get(secured + "get-doubt-tickets/{studentId}", r -> {
            long studentId = r.student("studentId").id;
            List<TicketSummary> list = new ArrayList<>();
            for (int i = st.tickets.size() - 1; i >= 0; i--) {
                Ticket ticket = st.tickets.get(i);
                if (ticket.studentId == studentId && "D".equals(ticket.type)) {
                    TicketSummary summary = new TicketSummary();
                    summary.id = ticket.id;
                    summary.createdDate = ticket.createdDate;
                    summary.text = ticket.text;
                    summary.isClosed = ticket.isClosed;
                    list.add(summary);
                }
            }
            return ok(list);
        });

        b.get(secured + "get-doubt-tickets-usage/{studentId}", r -> {
            long studentId = r.student("studentId").id;
            String month = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(new Date());
            Map<Long, TicketUsageItem> usage = new LinkedHashMap<>();
            for (Ticket ticket : st.tickets) {
                Subject subject = st.subjectOf(ticket.topicId);
                if (ticket.studentId == studentId && "D".equals(ticket.type) && subject != null && ticket.createdDate.substring(3).startsWith(month)) {
                    TicketUsageItem item = usage.computeIfAbsent(subject.id, id -> new TicketUsageItem());
                    item.subjectId = (int) subject.id;
                    item.usedCount++;
                }
            }
            TicketUsageData data = new TicketUsageData();
            data.usage = new ArrayList<>(usage.values());
            data.maxTickets = st.maxTickets;
            return ok(data);
        });

        b.get(secured + "get-doubt-ticket-details/{ticketId}", r -> {
            for (Ticket ticket : st.tickets)
                if (ticket.id == r.id("ticketId"))
                    return ok(ticket);
            return reply(null, "ERROR", "No such ticket.");
        });

        // bucketAccessPoint is the S3 endpoint (path style); publicPath + "uploads/<name>" the public URL.
        b.get(secured + "get-s3-details", r -> {
            AWSS3Config config = new AWSS3Config();
            config.accessKey = "STANDINACCESSKEY";
            config.secretKey = "standin-secret-key";
            config.bucketName = BUCKET;
            config.bucketAccessPoint = r.base() + "s3/";
            config.publicPath = r.base() + "s3/" + BUCKET + "/";
            return ok(config);
        });

        b.get("s3/{*key}", r -> {
            byte[] data = st.s3.get(r.param("key"));
            if (data == null) {
                r.send(404, "text/plain", "NoSuchKey".getBytes(US_ASCII));
                return null;
            }
            String type = URLConnection.guessContentTypeFromName(r.param("key"));
            r.send(200, type != null ? type : "application/octet-stream", data);
            return null;
        });

        // Any PUT is an S3 PutObject: /s3/<bucket>/<key>, or /<bucket>/<key> when the client drops the endpoint path.
        b.put("{*key}", r -> {
            String key = r.param("key").replaceFirst("^s3/", "");
            String sha = r.header("x-amz-content-sha256");
            byte[] data = sha != null && sha.startsWith("STREAMING-") ? unchunk(r.body) : r.body;
            st.s3.put(key, data);
            StringBuilder md5 = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data))
                md5.append(String.format("%02x", x));
            r.header("ETag", "\"" + md5 + "\"");
            r.send(200, null, new byte[0]);
            return null;
        });
    }

    /**
     * The payload of an aws-chunked body: chunks of "<hex size>;chunk-signature=...\r\n<data>\r\n", ending
     * with a 0-size chunk.
     */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (in[eol] != '\r' || in[eol + 1] != '\n')
                eol++;
            int size = Integer.parseInt(new String(in, pos, eol - pos, US_ASCII).split(";")[0].trim(), 16);
            if (size == 0)
                break;
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }
}
