/*
 * Fetches an app catalog from a bridge server over HTTP. load normalises the address, downloads
 * the TSV listing with a size cap through get, and passes it to parse. parse turns an "ORBIT/1"
 * header plus one percent-encoded, tab-separated line per app into App objects. icon fetches a
 * small image and rescales it to 40x40. Failures throw an Exception with a user-facing message.
 */
package dev.fenleno.store;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class RemoteCatalog {
    public static String origin(String address) throws Exception {
        String value = address.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        if (!value.startsWith("http://") && !value.startsWith("https://")) throw new Exception("Use an http:// or https:// server address.");
        if (value.endsWith("/bridge")) value = value.substring(0, value.length() - 7);
        // start is the first host character. separator stays at the end unless a path, query,
        // fragment, userinfo or space delimiter is found.
        int start = value.indexOf("://") + 3, separator = value.length();
        for (int i = start; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == '@' || c == ' ') { separator = i; break; }
        }
        if (start == value.length() || separator != value.length())
            throw new Exception("Use the server origin or bridge address, for example http://192.168.1.20:3000/bridge");
        return value;
    }

    /**
     * Performs a GET and needs status 200. A declared length over max is rejected, while an
     * unknown length reports -1 and passes that check. The running total is checked as each 1 KB
     * chunk arrives, so bodies without a length are capped too. Errors from closing are ignored.
     */
    static byte[] get(String url, int max) throws Exception {
        HttpConnection c = null; InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url, Connector.READ, true);
            c.setRequestMethod(HttpConnection.GET);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception("Server returned HTTP " + c.getResponseCode());
            if (c.getLength() > max) throw new Exception("Server response is too large.");
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024]; int n;
            while ((n = in.read(chunk)) != -1) {
                if (out.size() + n > max) throw new Exception("Server response is too large.");
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (c != null) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Percent-decodes into bytes and reads them as UTF-8. Each %XX gives one byte, other ASCII
     * characters are copied, and non-ASCII is rejected. "caf%C3%A9" gives "café", and "+" stays a
     * plus sign.
     */
    static String decode(String v) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch == '%') {
                // Two hex digits must follow the '%'. In "a%4" i is 1 and 1+2 >= 3, so it fails.
                if (i + 2 >= v.length()) throw new Exception("Invalid catalog encoding.");
                int a = Character.digit(v.charAt(++i), 16), b = Character.digit(v.charAt(++i), 16);
                if (a < 0 || b < 0) throw new Exception("Invalid catalog encoding.");
                out.write(a * 16 + b);
            } else if (ch <= 127) out.write(ch);
            else throw new Exception("Invalid catalog encoding.");
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Keeps empty fields, so "a\t\tb" gives three parts and an empty string gives one empty part.
     */
    private static String[] split(String v, char s) {
        Vector parts = new Vector(); int start = 0;
        for (int i = 0; i < v.length(); i++) if (v.charAt(i) == s) { parts.addElement(v.substring(start, i)); start = i + 1; }
        parts.addElement(v.substring(start));
        String[] out = new String[parts.size()]; parts.copyInto(out); return out;
    }

    /**
     * After the "ORBIT/1" line, each non-blank line has twelve fields in this order: id, name,
     * category, tagline, description, size, url, letter, hex color, editor flag, icon URL and
     * version.
     */
    static App[] parse(String body) throws Exception {
        String[] lines = split(body, '\n');
        if (lines.length == 0 || !lines[0].trim().equals("ORBIT/1")) throw new Exception("Unsupported catalog format.");
        Vector apps = new Vector();
        for (int l = 1; l < lines.length; l++) {
            if (lines[l].trim().length() == 0) continue;
            // The count is checked before adding, so the 101st entry throws.
            if (apps.size() >= 100) throw new Exception("Catalog exceeds 100 apps.");
            // trim also removes the "\r" that CRLF line endings leave.
            String[] f = split(lines[l].trim(), '\t');
            if (f.length != 12) throw new Exception("Invalid catalog entry.");
            for (int i = 0; i < f.length; i++) f[i] = decode(f[i]);
            // The checks run on decoded values. id and name are required, the description may have
            // at most 2000 characters, and the download URL must be http or https.
            if (f[0].length() == 0 || f[1].length() == 0 || f[4].length() > 2000 ||
                    (!f[6].startsWith("http://") && !f[6].startsWith("https://"))) throw new Exception("Invalid catalog entry.");
            // The linear duplicate scan is bounded by the 100-entry limit.
            for (int i = 0; i < apps.size(); i++) if (((App) apps.elementAt(i)).id.equals(f[0]))
                throw new Exception("Duplicate app ID.");
            // Size and version merge, so "120 KB" and "1.2" become "120 KB / v1.2". Invalid hex in
            // the color throws NumberFormatException, and only "1" sets the editor flag.
            apps.addElement(new App(f[0], f[1], f[2], f[3], f[4], f[5] + " / v" + f[11], f[6], f[7],
                    Integer.parseInt(f[8], 16), f[9].equals("1"), f[10], true));
        }
        App[] out = new App[apps.size()]; apps.copyInto(out); return out;
    }

    public static String bridgeUrl(String address) throws Exception {
        String root = address.trim();
        while (root.endsWith("/")) root = root.substring(0, root.length() - 1);
        return origin(root) + (root.endsWith("/bridge") ? "/bridge" : "");
    }

    public static App[] load(String address) throws Exception {
        String url = bridgeUrl(address);
        // The listing is capped at 409600 bytes (400 KB).
        return parse(new String(get(url + "/catalog?format=tsv", 409600), "UTF-8"));
    }

    /**
     * The download is capped at 32 KB, and the decoded image may be at most 56x56.
     */
    public static Image icon(String url) throws Exception {
        byte[] data = get(url, 32768);
        Image image = Image.createImage(data, 0, data.length);
        int w = image.getWidth(), h = image.getHeight();
        if (w > 56 || h > 56) throw new Exception("Icon is too large.");
        int[] pixels = new int[w * h]; image.getRGB(pixels, 0, w, 0, 0, w, h);
        // Nearest-neighbour scale to a 40x40 icon
        int[] out = new int[40 * 40];
        for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++)
            out[y * 40 + x] = pixels[(y * h / 40) * w + x * w / 40];
        // processAlpha true keeps the icon's transparency.
        return Image.createRGBImage(out, 40, 40, true);
    }
}
