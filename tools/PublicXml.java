import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build tool (run by pom.xml with `java tools/PublicXml.java`): keeps aapt's resource ids equal to
 * the ids of the committed R.java.
 *
 * java PublicXml.java R.java R.txt RES OUT/values/public.xml
 *     writes a public.xml that pins every resource named in aapt's R.txt (of RES) to its id in
 *     R.java (and declares the ids, as public.xml only accepts defined ones).
 * java PublicXml.java R.java R.txt
 *     fails if an id or styleable index in R.txt differs from R.java.
 */
public class PublicXml {

    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
    private static final Pattern INT = Pattern.compile("public static final int (\\w+)\\s*=\\s*(-?\\d+|0x[0-9a-fA-F]+);");

    public static void main(String[] args) throws IOException {
        Map<String, Integer> committed = readRJava(Path.of(args[0]));
        List<String[]> entries = readRTxt(Path.of(args[1]));
        if (args.length > 2) {
            Path out = Path.of(args[3]);
            Map<String, String> dotted = dottedNames(Path.of(args[2]));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String[] e : entries) {
                String type = e[0], name = e[1];
                if (type.equals("styleable")) {
                    continue;
                }
                Integer id = committed.get(type + "/" + name);
                if (id == null) {
                    System.err.println("PublicXml: " + type + "/" + name + " is not in R.java; aapt picks its id");
                    continue;
                }
                String xmlName = dotted.getOrDefault(type + "/" + name, name);
                if (type.equals("id")) {
                    xml.append("    <item type=\"id\" name=\"").append(xmlName).append("\"/>\n");
                }
                xml.append("    <public type=\"").append(type).append("\" name=\"").append(xmlName)
                        .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
            }
            xml.append("</resources>\n");
            Files.createDirectories(out.getParent());
            Files.writeString(out, xml);
            return;
        }
        int wrong = 0;
        for (String[] e : entries) {
            Integer expected = committed.get(e[0] + "/" + e[1]);
            if (expected != null && expected.intValue() != Integer.decode(e[2])) {
                System.err.println("PublicXml: " + e[0] + "/" + e[1] + " is " + e[2] + " in aapt's R.txt but "
                        + expected + " in R.java");
                wrong++;
            }
        }
        if (wrong > 0) {
            System.exit(1);
        }
    }

    private static Map<String, Integer> readRJava(Path file) throws IOException {
        Map<String, Integer> ids = new HashMap<>();
        String type = null;
        for (String line : Files.readAllLines(file)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) {
                type = c.group(1);
                continue;
            }
            Matcher i = INT.matcher(line);
            if (i.find() && type != null) {
                ids.put(type + "/" + i.group(1), Integer.decode(i.group(2)));
            }
        }
        return ids;
    }

    /** Lines of R.txt as {type, name, value}; int[] lines are left out. */
    private static List<String[]> readRTxt(Path file) throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4 && parts[0].equals("int")) {
                entries.add(new String[]{parts[1], parts[2], parts[3].trim()});
            }
        }
        return entries;
    }

    /** R names whose resource name holds dots (styles such as AppTheme.NoActionBar). */
    private static Map<String, String> dottedNames(Path res) throws IOException {
        Map<String, String> names = new HashMap<>();
        Pattern tag = Pattern.compile("<(style|string|color|dimen|integer|bool|array|string-array|item|attr)\\b[^>]*\\bname=\"([^\"]*\\.[^\"]*)\"");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml"))::iterator) {
                Matcher m = tag.matcher(Files.readString(f));
                while (m.find()) {
                    String type = m.group(1).equals("string-array") ? "array" : m.group(1);
                    names.put(type + "/" + m.group(2).replace('.', '_'), m.group(2));
                }
            }
        }
        return names;
    }
}
