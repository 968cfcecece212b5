/*
 * Stand-in backend, media area: the topic videos (the real ones cannot be had, so each is a few hundred KB of
 * deterministic bytes per topic, served encrypted with the topic's videoKey, or secondLanguageVideoKey for the
 * "-2" file, by the cipher MTAFileDownloader decrypts with: AES/CTR/NoPadding, key and IV the two halves of
 * SHA-256(key)), with Range support so a paused download resumes; and solid-colour PNG images for the image URLs.
 */
package standin;

import com.jalrerel.student.dto.Topic;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Media {

    static void register(Backend b) {
        b.get("media/video/{file}", r -> {
            String name = r.param("file").replace(".mp4", "");
            boolean second = name.endsWith("-2");
            long topicId = Long.parseLong(second ? name.substring(0, name.length() - 2) : name);
            String key;
            synchronized (b.store) {
                Topic topic = b.store.topic(topicId);
                key = topic == null ? null : second ? topic.secondLanguageVideoKey : topic.videoKey;
            }
            if (Backend.blank(key)) {
                r.send(404, "text/plain", "No such video".getBytes(UTF_8));
                return null;
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
            byte[] data = cipher.doFinal(source(topicId, second));
            r.header("Accept-Ranges", "bytes");
            String range = r.header("Range");
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            if (from >= data.length) {
                r.header("Content-Range", "bytes */" + data.length);
                r.send(416, null, new byte[0]);
            } else if (from > 0) {
                r.header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                r.send(206, "video/mp4", Arrays.copyOfRange(data, from, data.length));
            } else {
                r.send(200, "video/mp4", data);
            }
            return null;
        });

        b.get("media/img/{file}", r -> {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[320 * 180];
            Arrays.fill(pixels, 0x303030 | (r.param("file").hashCode() & 0xC0C0C0));
            image.setRGB(0, 0, 320, 180, pixels, 0, 320);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            r.send(200, "image/png", png.toByteArray());
            return null;
        });
    }

    /**
     * The plain video bytes of a topic: 256 to 319 KB from a Random seeded by the topic and language.
     */
    static byte[] source(long topicId, boolean secondLanguage) {
        byte[] data = new byte[(256 + (int) (topicId % 64)) * 1024];
        new Random(topicId * 2 + (secondLanguage ? 1 : 0)).nextBytes(data);
        return data;
    }
}
