/*
 * Runs aapt twice over the app's and the support libraries' resources, then rewrites the result so
 * each resource R.java names has R.java's id. main unpacks the aars and reads R.java. It builds
 * once to learn which resources exist, writes a public.xml that pins those names with types 1 and
 * 2 exchanged, and builds again. It then exchanges the two types back in resources.arsc, in the
 * binary XML files and in the generated library R classes. swapId is the one mapping every
 * byte-level method uses. Finally the apk is dumped again, and the run exits with status 1 if any
 * id still differs.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Builds the app's resources for Robolectric with Debian's aapt, giving each resource the id that the
 * committed R.java gives it, and unpacks the support libraries' aars.
 *
 * aapt v1 insists that attr is type 1, while R.java has array at 1 and attr at 2: the resources are
 * built with the two swapped (pinned by a generated public.xml) and the type ids 1 and 2 are then
 * exchanged in resources.arsc, in every compiled XML and in the libraries' R classes.
 *
 * Usage: java build/ResourceBuild.java BASEDIR TARGETDIR
 */
public class ResourceBuild {
    /**
     * Framework apk given to aapt with -I, so references to android resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches one int field of R.java. Only decimal literals match, so a field written in hex is
     * not read, and int[] fields never match.
     */
    static final Pattern FIELD = Pattern.compile("public static final int (\\w+) = (-?\\d+);");
    /**
     * Matches a line of aapt dump resources. Group 1 is the 8-digit hex id, and groups 2 and 3 are
     * the type and name after the package prefix: spec resource 0x7f020003 pkg:attr/foo: gives
     * attr/foo.
     */
    static final Pattern DUMPED = Pattern.compile("spec resource 0x(\\p{XDigit}{8}) [^:]+:(\\w+)/(\\w+):");

    public static void main(String[] args) throws Exception {
        // Both arguments are required: args[0] is the project dir holding src/main, and args[1] is
        // the output dir, which must already hold aar/ with the libraries.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path aars = target.resolve("aar"), classes = target.resolve("classes"), gen = target.resolve("aapt");

        // Each aar is unpacked beside itself; the libraries' classes go into the app's classes.
        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString()));
        // Java packages of the libraries that have resources; pass 2 gives them to aapt as
        // --extra-packages so it writes an R class for each.
        List<String> libPackages = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : ds) {
                // Each x.aar is unpacked into aar/x beside it; an existing dir of that name is
                // written over.
                Path dir = aars.resolve(aar.getFileName().toString().replace(".aar", ""));
                unzip(aar, dir);
                // Only support-* and recyclerview* aars add classes and resources; any other aar
                // is unpacked and left there.
                if (aar.getFileName().toString().startsWith("support-") || aar.getFileName().toString().startsWith("recyclerview")) {
                    unzip(dir.resolve("classes.jar"), classes);
                    Path rTxt = dir.resolve("R.txt");
                    // A library whose R.txt is missing or empty adds neither a res dir nor a
                    // package.
                    if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                        resDirs.add(dir.resolve("res").toString());
                        Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                        // The package is read from the manifest's package attribute; without one,
                        // m.group throws and the build stops.
                        m.find();
                        libPackages.add(m.group(1));
                    }
                }
            }
        }

        // Keys are type/name, e.g. drawable/color1, the same form dump produces, so the two maps
        // join by key.
        Map<String, Integer> rIds = readRJava(base.resolve("src/main/java/com/caldevo/color/effects/photo/editor/R.java"));

        // Pass 1 tells which resources exist; pass 2 pins those that R.java names.
        Path pass1 = target.resolve("pass1.ap_");
        // No gen dir, so this pass writes no R classes; only its resource list is used.
        aapt(base, resDirs, pass1, null, libPackages);
        Map<String, Integer> existing = dump(pass1);
        Path pub = target.resolve("public-res");
        Files.createDirectories(pub.resolve("values"));
        StringBuilder xml = new StringBuilder("<resources>\n");
        // existing is a TreeMap, so public.xml lists entries sorted by type/name and comes out the
        // same for the same input.
        for (String key : existing.keySet()) {
            Integer id = rIds.get(key);
            // Resources that R.java does not name are left for aapt to number.
            if (id == null) {
                continue;
            }
            String[] tn = key.split("/");
            // An id gets an item declaration in the same file, next to its public entry.
            if (tn[0].equals("id")) {
                xml.append("  <item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
            }
            // The pinned id is R.java's id with types 1 and 2 exchanged, because aapt puts attr at
            // 1. R.java's attr 0x7f020003 is pinned as 0x7f010003, and swapApk later turns it back
            // into 0x7f020003.
            xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], tn[1], swapId(id)));
        }
        Files.writeString(pub.resolve("values/public.xml"), xml.append("</resources>\n"));

        List<String> pinned = new ArrayList<>(resDirs);
        // public-res goes right after the app's own res dir and before the libraries' dirs.
        pinned.add(1, pub.toString());
        Path pass2 = target.resolve("pass2.ap_");
        // gen is emptied first, so R classes of packages no longer built cannot stay behind.
        deleteTree(gen);
        Files.createDirectories(gen);
        // With -m and -J, aapt writes under gen an R.java for the app package and one for each
        // extra package, all with the still-swapped ids.
        aapt(base, pinned, pass2, gen, libPackages);
        Path apk = target.resolve("app.ap_");
        swapApk(pass2, apk);

        // The libraries' R classes, with the same exchange; the app's own R is the committed one.
        Path sources = target.resolve("generated-sources/aapt");
        // Emptied so that only the current libraries' R classes remain.
        deleteTree(sources);
        for (String pkg : libPackages) {
            Path rel = Paths.get(pkg.replace('.', '/'), "R.java");
            // Matches app-package ids of type 1 or 2 in the generated source, so 0x7f010004
            // becomes 0x7f020004 and 0x7f02000a becomes 0x7f01000a; other types keep their digits.
            Matcher m = Pattern.compile("0x7f0([12])(\\p{XDigit}{4})").matcher(Files.readString(gen.resolve(rel)));
            String swapped = m.replaceAll(r -> "0x7f0" + (r.group(1).equals("1") ? "2" : "1") + r.group(2));
            Files.createDirectories(sources.resolve(rel).getParent());
            Files.writeString(sources.resolve(rel), swapped);
        }

        // Every resource of the apk that R.java names must have R.java's id.
        Map<String, Integer> built = dump(apk);
        List<String> wrong = new ArrayList<>();
        int compared = 0;
        for (Map.Entry<String, Integer> e : built.entrySet()) {
            Integer want = rIds.get(e.getKey());
            if (want != null) {
                compared++;
                if (!want.equals(e.getValue())) {
                    wrong.add(String.format("%s is 0x%08x in the apk, 0x%08x in R.java", e.getKey(), e.getValue(), want));
                }
            }
        }
        // Reports how many resources the apk has, how many of them R.java names, and how many of
        // those disagree.
        System.out.println("[resources] " + apk + ": " + built.size() + " resources, " + compared + " compared with R.java, " + wrong.size() + " differ");
        if (!wrong.isEmpty()) {
            wrong.forEach(System.err::println);
            // The non-zero status makes the calling build fail.
            System.exit(1);
        }
    }

    /**
     * Walks R.java line by line and remembers the last inner class seen as the type, so each int
     * field becomes type/name. Styleable fields are skipped because they are indexes into int
     * arrays, not resource ids. A later field with the same key replaces the earlier one.
     */
    static Map<String, Integer> readRJava(Path rJava) throws IOException {
        Map<String, Integer> ids = new HashMap<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) {
                type = c.group(1);
            }
            Matcher f = FIELD.matcher(line);
            if (f.find() && !"styleable".equals(type)) {
                ids.put(type + "/" + f.group(1), Integer.parseInt(f.group(2)));
            }
        }
        return ids;
    }

    static void aapt(Path base, List<String> resDirs, Path out, Path gen, List<String> libPackages) throws Exception {
        // -f overwrites out. --auto-add-overlay lets the dirs after the first add resources the
        // first lacks, instead of failing on them.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK, "-F", out.toString()));
        // Each dir gets its own -S, in the list's order.
        for (String dir : resDirs) {
            cmd.addAll(List.of("-S", dir));
        }
        if (gen != null) {
            cmd.addAll(List.of("-m", "-J", gen.toString(), "--extra-packages", String.join(":", libPackages)));
        }
        run(cmd);
    }

    static Map<String, Integer> dump(Path apk) throws Exception {
        Map<String, Integer> res = new TreeMap<>();
        Matcher m = DUMPED.matcher(run(List.of("aapt", "dump", "resources", apk.toString())));
        while (m.find()) {
            // Parsed as unsigned so that ids from 0x80000000 up still fit an int; 0x7f010000 gives
            // 2130771968.
            res.put(m.group(2) + "/" + m.group(3), Integer.parseUnsignedInt(m.group(1), 16));
        }
        return res;
    }

    static String run(List<String> cmd) throws Exception {
        // stderr is merged into stdout, so one stream carries all output and the child cannot
        // stall on an unread second pipe; it is read to the end before waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // On a non-zero exit the output is printed and the build stops, naming the failing command
        // line.
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
        return out;
    }

    /** Exchanges the type ids 1 and 2 of an id of the app's package (0x7f). */
    static int swapId(int id) {
        // Bits 16-23 hold the type and bits 24-31 the package; ids of any other package are
        // returned unchanged.
        int type = (id >>> 16) & 0xff;
        if ((id >>> 24) == 0x7f && (type == 1 || type == 2)) {
            // 3 - type maps 1 to 2 and 2 to 1: 0x7f010005 gives 0x7f000005 | 0x00020000 =
            // 0x7f020005.
            return (id & 0xff00ffff) | ((3 - type) << 16);
        }
        return id;
    }

    /**
     * at is the start of a Res_value: its data type byte is at +3 and its 32-bit data at +4. Only
     * reference and attribute values are touched, and swapId leaves non-app ids alone.
     */
    static void swapValue(ByteBuffer b, int at) {
        int dataType = b.get(at + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) {
            b.putInt(at + 4, swapId(b.getInt(at + 4)));
        }
    }

    static void swapApk(Path in, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(in.toFile()); ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out))) {
            // Entries are copied in their original order; anything other than resources.arsc and
            // binary XML passes through unchanged.
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) {
                    data = swapTable(data);
                } else if (e.getName().endsWith(".xml") && data.length > 8 && data[0] == 3 && data[1] == 0) {
                    swapXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                // A fresh ZipEntry is used, so size and CRC come from the rewritten data rather
                // than from the old entry.
                zos.putNextEntry(new ZipEntry(e.getName()));
                zos.write(data);
                zos.closeEntry();
            }
        }
    }

    /**
     * Steps from the end of the file header chunk by chunk, by each chunk's size, and writes in
     * place into the array swapApk holds. A resource map chunk (0x0180) is a plain list of
     * attribute ids, each swapped. A start element (0x0102) has count attributes of attrSize bytes
     * from start, with the typed value 12 bytes into each. A CDATA chunk (0x0104) has one typed
     * value 4 bytes after its header.
     */
    static void swapXml(ByteBuffer b) {
        for (int at = b.getShort(2); at < b.limit(); at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff, header = b.getShort(at + 2) & 0xffff, size = b.getInt(at + 4);
            if (type == 0x0180) {
                for (int i = at + header; i < at + size; i += 4) {
                    b.putInt(i, swapId(b.getInt(i)));
                }
            } else if (type == 0x0102) {
                int ext = at + header;
                // These are the attribute start, size and count fields of the element extension,
                // at +8, +10 and +12 after the chunk header.
                int start = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) {
                    swapValue(b, ext + start + i * attrSize + 12);
                }
            } else if (type == 0x0104) {
                swapValue(b, at + header + 4);
            }
        }
    }

    /**
     * Copies the table header unchanged, then each chunk in turn. Package chunks go through
     * swapPackage, and the others, such as the global string pool, are copied byte for byte.
     */
    static byte[] swapTable(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header size at +2 marks where the first chunk begins.
        out.write(data, 0, b.getShort(2));
        for (int at = b.getShort(2); at < data.length; at += b.getInt(at + 4)) {
            if (b.getShort(at) == 0x0200) {
                out.writeBytes(swapPackage(b.slice(at, b.getInt(at + 4)).order(ByteOrder.LITTLE_ENDIAN)));
            } else {
                out.write(data, at, b.getInt(at + 4));
            }
        }
        return out.toByteArray();
    }

    static byte[] swapPackage(ByteBuffer p) {
        // typeStrings sits after the 8-byte chunk header, the 4-byte package id and the 256-byte
        // name: 8 + 4 + 256 = 268. It is relative to the package chunk, as p is a slice starting
        // there.
        int header = p.getShort(2) & 0xffff, typeStrings = p.getInt(268);
        // The type names are listed by type id: exchange the first two string offsets.
        int offsets = typeStrings + (p.getShort(typeStrings + 2) & 0xffff);
        // The string offset array begins right after the pool header, whose size is at +2. Type id
        // n is string n-1, so the first two offsets name types 1 and 2.
        int first = p.getInt(offsets);
        p.putInt(offsets, p.getInt(offsets + 4));
        p.putInt(offsets + 4, first);

        // Type spec and type chunks get their new ids and go in ascending id order.
        List<int[]> chunks = new ArrayList<>();
        // Offset of the first type spec or type chunk. Everything before it, i.e. the package
        // header and the type and key string pools, is written out unchanged.
        int typesFrom = -1;
        for (int at = header; at < p.limit(); at += p.getInt(at + 4)) {
            int type = p.getShort(at) & 0xffff;
            if (type == 0x0201 || type == 0x0202) {
                typesFrom = typesFrom < 0 ? at : typesFrom;
                int id = p.get(at + 8) & 0xff;
                // The id byte at +8 gets the same 1/2 exchange as swapId.
                id = id == 1 || id == 2 ? 3 - id : id;
                p.put(at + 8, (byte) id);
                // Entries are rewritten for type chunks (0x0201); spec chunks (0x0202) get only
                // their new id.
                if (type == 0x0201) {
                    swapEntries(p, at);
                }
                // Each record is {new id, offset, length} into the already-patched buffer.
                chunks.add(new int[]{id, at, p.getInt(at + 4)});
            }
        }
        // List.sort is stable, so a spec chunk stays ahead of the type chunks of its id that
        // followed it.
        chunks.sort(Comparator.comparingInt(c -> c[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] all = new byte[p.limit()];
        // The patched bytes are copied out once, so both the prefix and the reordered chunks come
        // from the rewritten buffer.
        p.get(0, all);
        out.write(all, 0, typesFrom);
        for (int[] c : chunks) {
            out.write(all, c[1], c[2]);
        }
        return out.toByteArray();
    }

    /**
     * One entry offset per entry follows the type header, and -1 marks an entry absent in this
     * configuration. A simple entry (flag bit 1 clear) has one Res_value after its size bytes. A
     * complex one has a parent id at +8, a count at +12, then count maps of 12 bytes: a name id
     * and a Res_value. Map j=2 starts at e + size + 24.
     */
    static void swapEntries(ByteBuffer p, int at) {
        int header = p.getShort(at + 2) & 0xffff, count = p.getInt(at + 12), entries = at + p.getInt(at + 16);
        for (int i = 0; i < count; i++) {
            int offset = p.getInt(at + header + i * 4);
            if (offset == -1) {
                continue;
            }
            int e = entries + offset, size = p.getShort(e) & 0xffff;
            if ((p.getShort(e + 2) & 1) == 0) {
                swapValue(p, e + size);
            } else {
                p.putInt(e + 8, swapId(p.getInt(e + 8)));
                for (int j = 0, n = p.getInt(e + 12); j < n; j++) {
                    int map = e + size + j * 12;
                    p.putInt(map, swapId(p.getInt(map)));
                    swapValue(p, map + 4);
                }
            }
        }
    }

    /**
     * Entry names are resolved against dir and normalized, and existing files are replaced, so a
     * rerun refreshes the unpacked tree.
     */
    static void unzip(Path zipFile, Path dir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                Path to = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(zis, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order puts each path after its children, so files and subfolders go
                // before the folder holding them.
                for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(q);
                }
            }
        }
    }
}
