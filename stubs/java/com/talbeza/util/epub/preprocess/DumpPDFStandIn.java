/*
 * STAND-IN for the native HTML renderer behind DumpPDF. stubs/native/dumppdf.c hands every native
 * method of DumpPDF on to this class. It does no real layout: each loaded document becomes one
 * page of the requested size, holding the document's text and images, written in the requested
 * format beside the page JSON that the project's readers expect.
 */
package com.talbeza.util.epub.preprocess;

import com.talbeza.util.epub.SpreadLayoutSpec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

public final class DumpPDFStandIn {
    private static final class State {
        final Map<String, String> settings = new HashMap<String, String>();
        final List<String> userScripts = new ArrayList<String>();
        final List<String> userStyleSheets = new ArrayList<String>();
        String scriptLibrary;
        File file;
        String url;
        String mimeType;
        String source = "";
        int pageCount;
        int nextPageSide;
        int width;
        int height;
    }

    private static final Map<Long, State> STATES = new HashMap<Long, State>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    private static final Pattern TAG = Pattern.compile("<(\\w+)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern SCRIPT_ARGUMENTS = Pattern.compile("\"([^\"]*)\",\\s*\"([^\"]*)\",\\s*\"([^\"]*)\",\\s*(\\d+),\\s*\"([^\"]*)\"");
    private static final int LINE_HEIGHT = 20;

    public static synchronized long create() {
        long handle = NEXT_HANDLE.incrementAndGet();
        STATES.put(handle, new State());
        return handle;
    }

    public static synchronized void destroy(long handle) {
        STATES.remove(handle);
    }

    private static synchronized State state(long handle) {
        return STATES.get(handle);
    }

    /** Remembers a setting, a user script or a user style sheet. */
    public static void set(long handle, String name, String value) {
        State s = state(handle);
        switch (name) {
        case "addUserScript" -> s.userScripts.add(value);
        case "addUserStyleSheet" -> s.userStyleSheets.add(value);
        case "removeAllUserStyleSheets" -> s.userStyleSheets.clear();
        case "loadScriptLibrary" -> s.scriptLibrary = value;
        default -> s.settings.put(name, value);
        }
    }

    /** Reads the document at a file URL, and tells the listener of each resource it references. */
    public static void load(long handle, String url, String mimeType, WebFrameListener listener) throws IOException {
        State s = state(handle);
        try {
            s.file = new File(new URI(url));
        } catch (Exception e) {
            s.file = new File(url.replaceFirst("^file://", ""));
        }
        s.url = "file://" + s.file.getAbsolutePath();
        s.mimeType = mimeType;
        s.source = isTextDocument(s) ? new String(Files.readAllBytes(s.file.toPath()), StandardCharsets.UTF_8) : "";
        if (listener != null) {
            for (String[] tag : references(s)) {
                // Links are followed only when clicked, so they are not requested.
                if (!tag[0].equals("a")) {
                    listener.willSendRequest(tag[1]);
                }
            }
        }
    }

    private static boolean isTextDocument(State s) {
        return s.mimeType == null || !(s.mimeType.startsWith("image/") || s.mimeType.equals("application/pdf"));
    }

    /** Each referenced resource as {tag name, absolute URL}, and each link as {"a", href}. */
    private static List<String[]> references(State s) {
        List<String[]> result = new ArrayList<String[]>();
        Matcher tag = TAG.matcher(s.source);
        while (tag.find()) {
            String name = tag.group(1).toLowerCase();
            Map<String, String> attributes = new HashMap<String, String>();
            Matcher a = ATTRIBUTE.matcher(tag.group(2));
            while (a.find()) {
                attributes.put(a.group(1).toLowerCase(), a.group(2) != null ? a.group(2) : a.group(3));
            }
            String ref = switch (name) {
            case "a", "link" -> attributes.get("href");
            case "image" -> attributes.getOrDefault("xlink:href", attributes.get("href"));
            case "object" -> attributes.get("data");
            default -> attributes.get("src");
            };
            if (ref == null) {
                continue;
            }
            if (name.equals("a")) {
                result.add(new String[] {name, ref});
            } else if (!ref.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !ref.startsWith("#")) {
                String path = URLDecoder.decode(ref.replaceFirst("[?#].*", ""), StandardCharsets.UTF_8);
                result.add(new String[] {name, "file://" + s.file.toPath().getParent().resolve(path).normalize()});
            }
        }
        return result;
    }

    /** The text of the body, without tags, scripts and style sheets. */
    private static String text(String source) {
        String body = source.replaceFirst("(?is)^.*?<body[^>]*>", "").replaceFirst("(?is)</body>.*$", "");
        return body.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /**
     * Lays the loaded document out on one page and writes it in printSaveFormat into the folder
     * printSavePath, with its page JSON at printSavePath + ".json".
     */
    public static boolean dump(long handle, String arguments, WebFrameListener listener) {
        State s = state(handle);
        JSONObject args = new JSONObject(arguments);
        JSONObject margins = args.getJSONObject("marginsCustom");
        int width = args.getInt("printSaveWidth");
        int height = args.getInt("printSaveHeight");
        int left = margins.getInt("marginLeft");
        int top = margins.getInt("marginTop");
        int areaWidth = width - left - margins.getInt("marginRight");
        int areaHeight = height - top - margins.getInt("marginBottom");
        String format = args.getString("printSaveFormat").toLowerCase();
        File directory = new File(args.getString("printSavePath"));

        List<String[]> references = references(s);
        List<String> images = new ArrayList<String>();
        JSONArray links = new JSONArray();
        String text = text(s.source);
        if (s.mimeType != null && s.mimeType.startsWith("image/")) {
            images.add(s.url);
        }
        List<String> lines = new ArrayList<String>();
        int perLine = Math.max(1, areaWidth / 8);
        for (int i = 0; i < text.length(); i += perLine) {
            lines.add(text.substring(i, Math.min(text.length(), i + perLine)));
        }
        for (String[] r : references) {
            if (r[0].equals("img") || r[0].equals("image")) {
                images.add(r[1]);
            } else if (r[0].equals("a")) {
                links.put(new JSONObject().put("Link", new JSONObject().put("Href", r[1])
                        .put("Rect", rect(left, top + links.length() * LINE_HEIGHT, areaWidth, LINE_HEIGHT))));
            }
        }

        BufferedImage page = new BufferedImage(width, height,
                args.getBoolean("jpegGrayScale") ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        int y = top;
        for (String line : lines) {
            if (y + LINE_HEIGHT > top + areaHeight) {
                break;
            }
            g.drawString(line, left, y + LINE_HEIGHT - 5);
            y += LINE_HEIGHT;
        }
        boolean alone = lines.isEmpty() && images.size() == 1;
        for (String url : images) {
            int x = alone ? 0 : left;
            int w = alone ? width : areaWidth / 2;
            int h = alone ? height : Math.max(1, Math.min(areaHeight - (y - top), w));
            try {
                BufferedImage image = ImageIO.read(new File(url.substring("file://".length())));
                if (image != null) {
                    g.drawImage(image, x, alone ? 0 : y, w, h, null);
                }
            } catch (IOException e) {
                // A broken image leaves its place blank.
            }
            if (listener != null) {
                listener.didPaintImage("img", url, x, alone ? 0 : y, w, h, true);
            }
            y += h;
        }
        g.dispose();

        JSONObject spec = args.optJSONObject("spreadLayoutSpec");
        int side = args.getInt("startPageSide");
        if (spec != null && !spec.getString("pageSide").equals("DEFAULT")) {
            side = SpreadLayoutSpec.PageSide.valueOf(spec.getString("pageSide")).ordinal();
        }
        if (side == SpreadLayoutSpec.PageSide.DEFAULT.ordinal() || side == SpreadLayoutSpec.PageSide.CENTER.ordinal()) {
            side = (args.getBoolean("isPageDirectionRtl") ? SpreadLayoutSpec.PageSide.LEFT : SpreadLayoutSpec.PageSide.RIGHT).ordinal();
        }
        s.nextPageSide = side == SpreadLayoutSpec.PageSide.LEFT.ordinal()
                ? SpreadLayoutSpec.PageSide.RIGHT.ordinal() : SpreadLayoutSpec.PageSide.LEFT.ordinal();
        s.pageCount = 1;
        s.width = width;
        s.height = height;

        JSONObject json = new JSONObject();
        json.put("FileLinkInfo", new JSONObject().put("PageCount", 1).put("PageLinkInfoList", new JSONArray().put(
                new JSONObject().put("Page", new JSONObject().put("No", 0)
                        .put("ContentArea", rect(left, top, areaWidth, areaHeight))
                        .put("Size", new JSONObject().put("Width", width).put("Height", height))
                        .put("LinkList", links)))));
        JSONObject fixed = new JSONObject();
        if (spec != null) {
            fixed.put("PageSide", SpreadLayoutSpec.PageSide.valueOf(spec.getString("pageSide")).ordinal())
                    .put("RenditionLayout", SpreadLayoutSpec.RenditionLayout.valueOf(spec.getString("renditionLayout")).ordinal())
                    .put("DeviceOrientation", SpreadLayoutSpec.DeviceOrientation.valueOf(spec.getString("deviceOrientation")).ordinal())
                    .put("RenditionSpread", SpreadLayoutSpec.RenditionSpread.valueOf(spec.getString("renditionSpread")).ordinal())
                    .put("AccessOrientation", SpreadLayoutSpec.AccessOrientation.valueOf(spec.getString("accessOrientation")).ordinal())
                    .put("AccessScroll", SpreadLayoutSpec.AccessScroll.valueOf(spec.getString("accessScroll")).ordinal());
        }
        json.put("FixedLayoutSpec", fixed);
        json.put("PageToBookmark", new JSONArray().put(new JSONArray().put(0).put(0).put("/4")));
        json.put("BookmarkPositionToPage", new JSONArray().put(new JSONArray().put(0).put(0).put(0)));
        JSONObject ids = new JSONObject();
        Matcher id = Pattern.compile("\\sid\\s*=\\s*[\"']([^\"']*)[\"']").matcher(s.source);
        while (id.find()) {
            ids.put(id.group(1), 0);
        }
        json.put("IdToPage", ids);

        try {
            Files.createDirectories(directory.toPath());
            File file = new File(directory, "0." + format);
            if (format.equals("pdf")) {
                writePDF(file, width, height);
            } else if (format.equals("jpeg")) {
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality((float) args.getDouble("jpegCompressionFactor"));
                try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
                    writer.setOutput(out);
                    writer.write(null, new IIOImage(page, null, null), param);
                }
                writer.dispose();
            } else if (!ImageIO.write(page, format, file)) {
                return false;
            }
            Files.writeString(new File(directory.getPath() + ".json").toPath(), json.toString());
        } catch (IOException e) {
            return false;
        }
        System.err.println("dumppdf stand-in: " + directory.getName() + ": 1 page, user style sheet "
                + String.join("", s.userStyleSheets).length() + " chars, " + s.userScripts.size() + " user script(s)"
                + (args.getBoolean("selectionRegion") ? ", selection region" : ""));
        return true;
    }

    private static JSONObject rect(int x, int y, int width, int height) {
        return new JSONObject().put("X", x).put("Y", y).put("Width", width).put("Height", height);
    }

    /** A PDF of one blank page of width x height points. */
    private static void writePDF(File file, int width, int height) throws IOException {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        Files.writeString(file.toPath(), pdf, StandardCharsets.US_ASCII);
    }

    /**
     * Writes the text map that the script dumpEPUBCFI(sourceFileName, contentFilePath, mainTextCFI,
     * spineIndex, dateText) makes of the loaded document: each text node of the body with its CFI.
     */
    public static boolean dumpTextMap(long handle, String fileName, String script) {
        State s = state(handle);
        Matcher m = SCRIPT_ARGUMENTS.matcher(script);
        if (!m.find()) {
            return false;
        }
        JSONArray textMap = new JSONArray();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Node root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(s.source.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equalsIgnoreCase("body")) {
                    mapText(n, "/4", m.group(3), textMap);
                }
            }
            JSONObject json = new JSONObject().put("sourceFileName", m.group(1)).put("contentFilePath", m.group(2))
                    .put("spineIndex", Integer.parseInt(m.group(4))).put("date", m.group(5)).put("textMap", textMap);
            Files.writeString(new File(fileName).toPath(), json.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Element children take the even CFI steps, and the text between them the odd ones. */
    private static void mapText(Node parent, String path, String mainTextCFI, JSONArray textMap) {
        int step = 0;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                step += step % 2 == 0 ? 2 : 1;
                mapText(n, path + "/" + step, mainTextCFI, textMap);
            } else if (n.getNodeType() == Node.TEXT_NODE) {
                step += step % 2 == 0 ? 1 : 0;
                if (!n.getNodeValue().isBlank()) {
                    textMap.put(new JSONObject().put("cfi", mainTextCFI + "!" + path + "/" + step + ":0")
                            .put("text", n.getNodeValue()));
                }
            }
        }
    }

    /** The path of an installed TrueType font for the family, or of the first one found. */
    public static String fontPath(String family) throws IOException {
        String name = family == null ? "" : family.replace(" ", "").toLowerCase();
        try (Stream<java.nio.file.Path> fonts = Files.walk(new File("/usr/share/fonts").toPath())) {
            List<File> found = fonts.map(java.nio.file.Path::toFile).filter(f -> f.getName().endsWith(".ttf")).sorted().toList();
            for (File f : found) {
                if (f.getName().toLowerCase().equals(name + ".ttf")) {
                    return f.getPath();
                }
            }
            return found.isEmpty() ? null : found.get(0).getPath();
        }
    }

    public static int info(long handle, String name, int pageIndex) {
        State s = state(handle);
        return switch (name) {
        case "pageCount" -> s.pageCount;
        case "nextPageSide" -> s.nextPageSide;
        case "width" -> s.width;
        default -> s.height;
        };
    }
}
