/*
 * Build helper for compiling an Android app with Maven, without Gradle or an Android SDK.
 * Run with the JDK single-file source launcher (java -cp JETIFIER_CLASSPATH AarTool.java MODE ...);
 * the build runs it from maven-antrun-plugin.
 *
 * Modes:
 *   prepare AAR_LIST WORK_DIR CLASSES_DIR ARGS_FILE LIBS_FILE
 *       AAR_LIST   file written by maven-dependency-plugin:build-classpath (includeTypes=aar),
 *                  AAR paths in dependency order, separated by the path separator.
 *       For each AAR: jetify it when it still refers to the old support library (android.support.*),
 *       unpack it to WORK_DIR/NN-name/, normalise its res/ for aapt v1, unpack its classes.jar and
 *       libs/*.jar into CLASSES_DIR (without any R classes), and append to ARGS_FILE the aapt
 *       arguments for its res/ (-S dir) and assets/ (-A dir); LIBS_FILE gets one line per AAR:
 *       package<TAB>R.txt path<TAB>has-res.
 *   classes AAR_LIST WORK_DIR CLASSES_DIR
 *       Only unpack classes (for test-scoped AARs such as androidx.test:monitor).
 *   rclasses APP_R_TXT LIBS_FILE OUT_SRC_DIR APP_PACKAGE
 *       Write one R.java per library package, holding the library's own symbols (from its R.txt)
 *       with the ids of the app's final resource table (APP_R_TXT, from aapt --output-text-symbols).
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarTool {

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "prepare" -> prepare(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), Path.of(args[4]), Path.of(args[5]), true);
            case "classes" -> prepare(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), null, null, false);
            case "rclasses" -> rclasses(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), args[4]);
            default -> throw new IllegalArgumentException("unknown mode " + args[0]);
        }
    }

    // ---------------------------------------------------------------- prepare

    static void prepare(Path aarList, Path work, Path classesDir, Path argsFile, Path libsFile, boolean withRes) throws Exception {
        List<Path> aars = new ArrayList<>();
        String list = Files.exists(aarList) ? Files.readString(aarList).trim() : "";
        for (String p : list.split("[" + Pattern.quote(File.pathSeparator) + "\\r\\n]+")) {
            if (p.endsWith(".aar")) aars.add(Path.of(p));
        }
        Files.createDirectories(work);
        Files.createDirectories(classesDir);
        StringBuilder aaptArgs = new StringBuilder();
        StringBuilder libs = new StringBuilder();
        int i = 0, jetified = 0;
        for (Path aar : aars) {
            String base = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = work.resolve(String.format("%02d-%s", i++, base));
            deleteTree(dir);
            Path source = aar;
            if (needsJetifier(aar)) {
                Path out = work.resolve("jetified").resolve(aar.getFileName());
                Files.createDirectories(out.getParent());
                Jetify.run(aar, out);
                source = out;
                jetified++;
            }
            unzip(source, dir, name -> true);
            unpackClasses(dir, classesDir);
            if (!withRes) continue;
            Path manifest = dir.resolve("AndroidManifest.xml");
            String pkg = packageOf(manifest);
            Path res = dir.resolve("res");
            boolean hasRes = Files.isDirectory(res) && hasFiles(res);
            if (hasRes) {
                normaliseResources(res);
                aaptArgs.append("-S \"").append(res).append("\" ");
            }
            Path assets = dir.resolve("assets");
            if (Files.isDirectory(assets) && hasFiles(assets)) {
                aaptArgs.append("-A \"").append(assets).append("\" ");
            }
            Path rtxt = dir.resolve("R.txt");
            libs.append(pkg).append('\t').append(Files.exists(rtxt) ? rtxt.toString() : "-").append('\t').append(hasRes).append('\n');
        }
        if (withRes) {
            Files.createDirectories(argsFile.getParent());
            Files.writeString(argsFile, aaptArgs.toString());
            Files.writeString(libsFile, libs.toString());
        }
        System.out.println("[aar] " + aars.size() + " AARs unpacked into " + work + " (" + jetified + " jetified), classes into " + classesDir);
    }

    /**
     * True when the AAR still uses the pre-AndroidX support library (android.support.*) and does not
     * use AndroidX at all. AndroidX libraries keep a few android.support.* names on purpose (AIDL
     * interfaces, media compat): they must not be jetified.
     */
    static boolean needsJetifier(Path aar) throws IOException {
        byte[] oldClass = "android/support/".getBytes(StandardCharsets.US_ASCII);
        byte[] oldXml = "android.support.".getBytes(StandardCharsets.US_ASCII);
        byte[] newClass = "androidx/".getBytes(StandardCharsets.US_ASCII);
        byte[] newXml = "androidx.".getBytes(StandardCharsets.US_ASCII);
        boolean old = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String n = entry.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(entry))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (!c.getName().endsWith(".class")) continue;
                            byte[] b = in.readAllBytes();
                            if (contains(b, newClass)) return false;
                            old |= contains(b, oldClass);
                        }
                    }
                } else if (n.endsWith(".xml")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        byte[] b = in.readAllBytes();
                        if (contains(b, newXml)) return false;
                        old |= !n.contains("/values") && contains(b, oldXml);
                    }
                }
            }
        }
        return old;
    }

    static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Unpacks classes.jar and libs/*.jar; leaves out META-INF, module-info and the library's R classes. */
    static void unpackClasses(Path aarDir, Path classesDir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) { ds.forEach(jars::add); }
        }
        for (Path jar : jars) {
            // Kotlin needs META-INF/*.kotlin_module to see top-level functions and properties.
            unzip(jar, classesDir, n -> (!n.startsWith("META-INF/") || n.endsWith(".kotlin_module"))
                    && !n.equals("module-info.class") && !n.matches("(.*/)?R(\\$[^/]*)?\\.class"));
            mergeServiceFiles(jar, classesDir);
        }
    }

    /** META-INF/services files of several jars are merged (line union), not overwritten. */
    static void mergeServiceFiles(Path jar, Path classesDir) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith("META-INF/services/")) continue;
                Path out = classesDir.resolve(entry.getName());
                Set<String> lines = new LinkedHashSet<>();
                if (Files.exists(out)) lines.addAll(Files.readAllLines(out));
                try (InputStream in = zip.getInputStream(entry)) {
                    lines.addAll(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")));
                }
                lines.removeIf(String::isBlank);
                Files.createDirectories(out.getParent());
                Files.write(out, lines);
            }
        }
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(Path zipFile, Path dest, NameFilter filter) throws IOException {
        Path root = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!filter.accept(e.getName())) continue;
                Path out = root.resolve(e.getName()).normalize();
                if (!out.startsWith(root)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /**
     * Rewrites the aapt2-only syntax found in AARs built by newer toolchains into what aapt v1 accepts:
     *  - values: <id name="x"/> becomes <item type="id" name="x"/>;
     *  - values: an android: attribute re-declared with a format inside a declare-styleable loses the format;
     *  - layouts etc.: forward references "@id/x" become "@+id/x".
     */
    static void normaliseResources(Path res) throws IOException {
        Pattern idTag = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
        Pattern attrTag = Pattern.compile("<attr\\b[^>]*>");
        Pattern format = Pattern.compile("\\s+format=\"[^\"]*\"");
        List<Path> files;
        try (var s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
        for (Path f : files) {
            String s = Files.readString(f, StandardCharsets.UTF_8), o = s;
            if (f.getParent().getFileName().toString().startsWith("values")) {
                s = idTag.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                Matcher m = attrTag.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String t = m.group();
                    if (t.contains("name=\"android:")) t = format.matcher(t).replaceAll("");
                    m.appendReplacement(sb, Matcher.quoteReplacement(t));
                }
                m.appendTail(sb);
                s = sb.toString();
            } else {
                s = s.replace("=\"@id/", "=\"@+id/");
            }
            if (!s.equals(o)) Files.writeString(f, s, StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- rclasses

    record Sym(String javaType, String type, String name, String value) {}

    static Map<String, Sym> readRTxt(Path file) throws IOException {
        Map<String, Sym> syms = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] p = line.split("\\s+", 4);
            if (p.length < 3) continue;
            syms.put(p[1] + "/" + p[2], new Sym(p[0], p[1], p[2], p.length > 3 ? p[3] : ""));
        }
        return syms;
    }

    static void rclasses(Path appRTxt, Path libsFile, Path outDir, String appPackage) throws IOException {
        Map<String, Sym> app = readRTxt(appRTxt);
        // package -> wanted symbol keys (null = every symbol of the app table)
        Map<String, Set<String>> wanted = new TreeMap<>();
        for (String line : Files.readAllLines(libsFile)) {
            if (line.isBlank()) continue;
            String[] p = line.split("\t");
            String pkg = p[0], rtxt = p[1];
            boolean hasRes = Boolean.parseBoolean(p[2]);
            if (pkg.equals(appPackage)) continue;
            if (rtxt.equals("-")) {
                if (hasRes) wanted.put(pkg, null);
                continue;
            }
            Set<String> keys = readRTxt(Path.of(rtxt)).keySet();
            if (keys.isEmpty()) continue;
            Set<String> cur = wanted.computeIfAbsent(pkg, k -> new LinkedHashSet<>());
            if (cur != null) cur.addAll(keys);
        }
        int missing = 0;
        for (Map.Entry<String, Set<String>> e : wanted.entrySet()) {
            String pkg = e.getKey();
            Map<String, List<Sym>> byType = new TreeMap<>();
            Collection<String> keys = e.getValue() == null ? app.keySet() : e.getValue();
            for (String k : keys) {
                Sym s = app.get(k);
                if (s == null) { missing++; continue; }
                byType.computeIfAbsent(s.type(), t -> new ArrayList<>()).add(s);
            }
            StringBuilder src = new StringBuilder();
            src.append("/* Generated from the app's resource table. Do not edit. */\n");
            src.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
            for (Map.Entry<String, List<Sym>> t : byType.entrySet()) {
                src.append("    public static final class ").append(t.getKey()).append(" {\n        private ")
                        .append(t.getKey()).append("() {}\n");
                for (Sym s : t.getValue()) {
                    String v = s.javaType().equals("int[]") ? s.value().replace("{", "{ ").replace("}", " }") : s.value();
                    src.append("        public static final ").append(s.javaType()).append(' ').append(s.name())
                            .append(" = ").append(v).append(";\n");
                }
                src.append("    }\n");
            }
            src.append("}\n");
            Path out = outDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.toString());
        }
        System.out.println("[aar] R classes for " + wanted.size() + " library packages written to " + outDir
                + (missing > 0 ? " (" + missing + " library symbols absent from the final table, skipped)" : ""));
    }

    // ---------------------------------------------------------------- jetifier

    static final class Jetify {
        static void run(Path in, Path out) {
            var config = com.android.tools.build.jetifier.core.config.ConfigParser.INSTANCE.loadDefaultConfig();
            // reversed=false, rewritingSupportLib=false, useFallbackIfTypeIsMissing=true,
            // allowAmbiguousPackages=false, stripSignatures=true, dataBindingVersion=null
            var processor = com.android.tools.build.jetifier.processor.Processor.Companion.createProcessor4(
                    config, false, false, true, false, true, null,
                    com.android.tools.build.jetifier.processor.TimestampsPolicy.Companion.getKEEP_PREVIOUS());
            processor.transform2(Set.of(new com.android.tools.build.jetifier.processor.FileMapping(in.toFile(), out.toFile())), true, false);
        }
    }
}
