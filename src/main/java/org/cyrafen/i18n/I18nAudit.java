/*
 * Audits a project's message bundles and its Java, FXML and CSS sources, then prints a text report
 * and, when run from the command line, sets an exit code. audit loads the default bundle and every
 * messages_*.properties pack, runs the per-pack checks on each pack against the default, scans the
 * source tree once for key references and hard-coded UI text, and gathers all findings into an
 * AuditReport. The report keeps build failures (hasFailures) apart from release-gate reasons
 * (gateFailures), which add the width warnings and the English pack's missing-key count. The
 * helpers are public static methods, so runSelfTests can call them on in-memory strings without
 * reading any file. Each audit call keeps its state in local variables; the only shared data are
 * constant patterns, lists and sets.
 */
package org.cyrafen.i18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * i18n 静态守卫（构建期工具）：对资源包与源码做可执行检查，产出报告。
 *
 * <ul>
 *   <li><b>V1</b> 资源文件结构：非注释、非缩进续行且无键值分隔符的行，疑似值被换行截断。</li>
 *   <li><b>V2</b> 占位符集合漂移：译文的 {n} 索引集须与默认包一致。</li>
 *   <li><b>V3</b> 单引号风险：有参键的单引号须成对；无参键不得写 ''。</li>
 *   <li><b>V4</b> 复数组完整性：复数组须有 .other，且不得与裸键共存。</li>
 *   <li><b>V5</b> 引用一致性：代码 / FXML 引用的键须在默认包中；默认包里无人引用的键仅提示。</li>
 *   <li><b>V6</b> 品牌名保留：默认值含品牌名时译文须保留。</li>
 *   <li><b>V9</b> 完备性：键数达到 {@link #COVERAGE_THRESHOLD}×默认包的包，缺键即失败；未达标的包仅提示。</li>
 *   <li><b>V10</b> 长度告警、<b>V11</b> 口语化禁用词、<b>V12</b> UI 硬编码文案。</li>
 * </ul>
 */
public final class I18nAudit {

    /** 默认包键形态：点分且首段为域（如 fxml.main.xxx）。 */
    private static final Pattern DOTTED_KEY =
            Pattern.compile("^[a-zA-Z][A-Za-z0-9]*(\\.[A-Za-z0-9_]+)+$");
    /** 动态拼接的前缀字面量（以点结尾），如 "fxml.main." + id。 */
    private static final Pattern PREFIX_KEY =
            Pattern.compile("^[a-zA-Z][A-Za-z0-9]*(\\.[A-Za-z0-9_]+)*\\.$");
    /** 占位符索引。 */
    private static final Pattern PLACEHOLDER_INDEX = Pattern.compile("\\{(\\d+)[,}]");
    /**
     * Java 双引号字符串（处理转义）。Unrolled so the regex engine recurses only once per escape,
     * not once per character; a long span, such as one opened by a double-quote char literal,
     * would otherwise overflow the stack.
     */
    private static final Pattern QUOTED_STRING = Pattern.compile("\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"");
    /** FXML 中的 %key 引用。 */
    private static final Pattern PERCENT_KEY_REF = Pattern.compile("%([A-Za-z][A-Za-z0-9_.]*)");

    /** 复数后缀。 */
    private static final List<String> PLURAL_SUFFIXES =
            List.of(".zero", ".one", ".two", ".few", ".many", ".other");

    /** 品牌名（默认包若含，他语言须保留）。 */
    private static final List<String> BRAND_NAMES = List.of("Cyrafen", "Discord", "GitHub");

    /** V9：包键数相对默认包的最低覆盖率。 */
    public static final double COVERAGE_THRESHOLD = 0.95;

    /**
     * Private constructor: the class holds only static checks and is never instantiated.
     */
    private I18nAudit() {}

    /**
     * 审计项目。projectDir = 项目根（含 {@code src/main/resources/i18n}）。
     *
     * @param projectDir 项目根目录
     * @return 报告
     */
    public static AuditReport audit(Path projectDir) {
        // Every path is resolved from projectDir, so audit behaves the same whether main found the
        // root directly or in a subdirectory.
        Path resDir = projectDir.resolve("src/main/resources/i18n");
        Path defaultFile = resDir.resolve("messages.properties");

        // loadProperties returns an empty map when the file is absent, so a missing default bundle
        // gives zero base keys and no prefixes, and then the source scan collects no keys at all.
        Map<String, String> base = loadProperties(defaultFile);
        Set<String> baseKeys = base.keySet();
        // A prefix is the first dot segment of a default key, e.g. "fxml.main.title" gives "fxml".
        // The scanners keep only literals whose first segment is one of these prefixes.
        Set<String> packPrefixes = extractPackPrefixes(baseKeys);

        // The pack list is sorted and includes messages_en.properties, so the English pack goes
        // through every per-pack check as well as the separate count made after the loop.
        List<Path> packFiles = listPackFiles(resDir);

        // Each list collects one check's findings across all packs. Their order in the constructor
        // call at the end must match the AuditReport component order.
        List<String> structureIssues = new ArrayList<>();
        List<String> placeholderIssues = new ArrayList<>();
        List<String> apostropheIssues = new ArrayList<>();
        List<String> brandIssues = new ArrayList<>();
        List<String> missingEntries = new ArrayList<>(); // V9 可选中包：缺项（阻断）
        List<String> widthIssues = new ArrayList<>(); // V10 长度告警
        List<String> marketingIssues = new ArrayList<>(); // V11 口语化禁用词
        List<String> notReadyPacks = new ArrayList<>(); // V9 未就绪包（提示，不判失败）

        // 默认包自身的结构检查
        structureIssues.addAll(checkNewlineTruncation(readFile(defaultFile), "messages.properties"));

        // Packs are processed in sorted file-name order, so the findings in each list come grouped
        // by pack.
        for (Path pf : packFiles) {
            String label = pf.getFileName().toString();
            Map<String, String> pack = loadProperties(pf);
            // The raw text is read separately because V1 needs the physical lines, which
            // Properties parsing discards.
            String pRaw = readFile(pf);
            structureIssues.addAll(checkNewlineTruncation(pRaw, label));
            // V2/V3/V6 只比对默认包中也存在的键
            placeholderIssues.addAll(findPlaceholderDrift(base, pack, label));
            apostropheIssues.addAll(findApostropheRisks(base, pack, label));
            brandIssues.addAll(findBrandDrops(base, pack, label));
            // V11 runs over every key in the pack, including keys the default bundle lacks. V2, V3
            // and V6 look only at keys that both bundles share.
            marketingIssues.addAll(findMarketingWords(pack, label));
            // The floor depends on the pack's file name: 26 columns for every pack except those in
            // TRADITIONAL_PACKS, which get 0.
            widthIssues.addAll(findWidthOverflowsWithFloor(
                    base, pack, label, SHORT_SOURCE_WIDTH, WIDTH_RATIO, physicalFloorFor(label)));

            // V9：达标的包缺键即失败，未达标的包仅提示
            List<String> missing = findMissingPackKeys(base, pack, label);
            // Coverage compares the pack's total key count with the default's, so keys that exist
            // only in the pack also count toward it. Example: with 200 default keys a pack needs
            // at least 190 keys. At 190 keys its missing keys become blocking failures; at 150
            // keys the pack is only listed as not ready.
            if (isCoverageEnough(pack.size(), base.size())) {
                missingEntries.addAll(missing);
            } else if (!missing.isEmpty()) {
                // The percentage is rounded to a whole number, e.g. 150 of 200 keys gives 75.
                // Math.max keeps the divisor at least 1.
                int coverage = (int) Math.round(100.0 * pack.size() / Math.max(1, base.size()));
                notReadyPacks.add(label + " 缺 " + missing.size() + " 项（覆盖率 "
                        + coverage + "%，未达 " + (int) Math.round(COVERAGE_THRESHOLD * 100)
                        + "%，不可选中，不判失败）");
            }
        }

        // V9 英文包缺项数（发布门禁要求为 0）
        int enMissing = findMissingPackKeys(base,
                loadProperties(resDir.resolve("messages_en.properties")), "messages_en.properties").size();

        // V5 引用一致性
        ScanResult scan = scanProject(projectDir, packPrefixes);
        // Only keys passed to Messages.get / getPlural and FXML %key references are checked for
        // existence. Other dotted literals count only toward the unused-key hint. A reference is
        // satisfied by the key itself or by its ".other" plural form.
        List<String> dead = new ArrayList<>(findMissingKeys(scan.referenced(), baseKeys));
        // 动态前缀须至少对应一个默认包键
        for (String prefix : scan.dottedLiterals()) {
            // A prefix is live if any default key starts with it, e.g. "fxml.main." is satisfied
            // by "fxml.main.title".
            boolean used = baseKeys.stream().anyMatch(k -> k.startsWith(prefix));
            if (!used) dead.add("前缀无对应键：'" + prefix + "'（可能已失效）");
        }
        // The unused-key hint uses the broader messageKeys set, which holds every matching
        // literal, plus the dynamic prefixes. A key named in any string literal is therefore not
        // reported.
        List<String> unused = findUnusedKeys(baseKeys, scan.messageKeys(), scan.dottedLiterals());

        // V4 复数组完整性
        List<String> plural = findPluralGroupIssues(baseKeys);

        // Arguments are positional: dead becomes missingKeys, unused becomes deadKeys, and
        // scanIssues becomes hardcodedIssues. localeCount is the number of messages_*.properties
        // files, English included.
        return new AuditReport(structureIssues, placeholderIssues, apostropheIssues, brandIssues,
                plural, dead, missingEntries, widthIssues, marketingIssues, notReadyPacks, unused, scan.scanIssues(),
                enMissing, base.size(), packFiles.size());
    }

    /** 命令行入口：带 --release / release 时按发布门禁判定退出码。 */
    public static void main(String[] args) {
        // Either spelling of the flag turns on release mode; any other argument is ignored.
        boolean release = false;
        for (String a : args) {
            if ("--release".equals(a) || "release".equals(a)) release = true;
        }
        // When the directory lookup fell back to a working directory without the default bundle,
        // nothing can be audited and the run fails.
        Path projectDir = findProjectDir();
        if (!Files.exists(projectDir.resolve("src/main/resources/i18n/messages.properties"))) {
            System.out.println("[i18n] 未找到默认包 src/main/resources/i18n/messages.properties，无法审计");
            System.exit(1);
        }
        AuditReport r = audit(projectDir);
        System.out.print(r.render());
        // In release mode the exit code comes only from the gate, which covers hasFailures plus
        // width warnings and the English count. Because System.exit is called here, the build-only
        // exit below is never reached in this mode.
        if (release) {
            List<String> gate = r.gateFailures();
            if (gate.isEmpty()) {
                System.out.println("[i18n] 发布门禁：通过");
            } else {
                System.out.println("[i18n] 发布门禁：未通过（" + gate.size() + " 项）");
                for (String g : gate) System.out.println("    - " + g);
            }
            System.exit(gate.isEmpty() ? 0 : 1);
        }
        // Without release mode, width warnings, unused keys, not-ready packs and English gaps are
        // printed but never fail the run.
        System.exit(r.hasFailures() ? 1 : 0);
    }

    /**
     * Looks for the default bundle first in the working directory, then in a fixed-named
     * subdirectory. If neither has it, the working directory is returned anyway.
     */
    public static Path findProjectDir() {
        Path cwd = Path.of("").toAbsolutePath();
        if (Files.exists(cwd.resolve("src/main/resources/i18n/messages.properties"))) return cwd;
        Path sub = cwd.resolve("Cyrafen");
        if (Files.exists(sub.resolve("src/main/resources/i18n/messages.properties"))) return sub;
        return cwd;
    }

    // ============ V1 结构 ============

    /**
     * 疑似被换行截断的行：非空、非注释、不以空白开头（非续行），且不含 = 或 :。
     */
    public static List<String> checkNewlineTruncation(String rawContent, String label) {
        // Example: "a.b=ok\nbroken line here\n" reports "x:2" for the second line. The trailing
        // empty piece is skipped because it is blank.
        List<String> issues = new ArrayList<>();
        // Splitting on "\n" with limit -1 keeps every line, so reported numbers are 1-based
        // positions in the file. A "\r" left by CRLF line endings is removed by stripTrailing.
        String[] lines = rawContent.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String t = line.stripTrailing();
            if (t.isBlank()) continue;
            String stripped = t.stripLeading();
            // Both "#" and "!" start comments in the Properties format, and indented comments are
            // skipped too.
            if (stripped.startsWith("#") || stripped.startsWith("!")) continue;
            // Continuation is judged on the unstripped line, so any line that begins with
            // whitespace is treated as continuing the previous value.
            boolean continuation = !line.isEmpty() && Character.isWhitespace(line.charAt(0));
            // Only '=' and ':' count as separators, anywhere in the line. A line whose key and
            // value are separated by whitespace alone is therefore also reported.
            boolean hasKvSep = t.indexOf('=') >= 0 || t.indexOf(':') >= 0;
            if (!hasKvSep && !continuation) {
                issues.add(label + ":" + (i + 1) + " 疑似值被换行截断（无键值分隔符）：" + t);
            }
        }
        return issues;
    }

    // ============ V2 占位符集合漂移 ============

    /** 提取 {n} 占位符索引集合（有序去重）。 */
    public static Set<String> placeholderIndexes(String value) {
        // The TreeSet makes the result sorted and free of duplicates, so "{0} of {0}" and "{0}"
        // give equal sets. Indexes are kept as strings and sorted as text.
        Set<String> result = new TreeSet<>();
        if (value == null) return result;
        // The pattern requires "}" or "," after the digits, so "{0}" and "{1,number}" yield 0 and
        // 1, while "{name}" yields nothing.
        Matcher m = PLACEHOLDER_INDEX.matcher(value);
        while (m.find()) {
            result.add(m.group(1));
        }
        return result;
    }

    /** 找 V2 占位符集合漂移：译文占位符集 ≠ 默认包。 */
    public static List<String> findPlaceholderDrift(Map<String, String> base,
                                                    Map<String, String> pack, String label) {
        List<String> issues = new ArrayList<>();
        // Keys absent from the default bundle are skipped. Example: a default value containing
        // "{0}" gives [0], a translation with no placeholder gives [], so the key is reported.
        for (String key : pack.keySet()) {
            if (!base.containsKey(key)) continue;
            Set<String> b = placeholderIndexes(base.get(key));
            Set<String> p = placeholderIndexes(pack.get(key));
            // Sets are compared, so reordering or repeating placeholders is allowed, but dropping
            // or adding an index is reported.
            if (!b.equals(p)) {
                issues.add(label + " → " + key
                        + " 默认=" + b + " 译文=" + p);
            }
        }
        return issues;
    }

    // ============ V3 单引号风险 ============

    /**
     * 找 V3 单引号风险。
     *
     * <ul>
     *   <li>有占位符：单引号须成对，否则 MessageFormat 会把后续内容当字面量。</li>
     *   <li>无占位符：写了 '' 会原样显示两个撇号。</li>
     * </ul>
     */
    public static List<String> findApostropheRisks(Map<String, String> base,
                                                   Map<String, String> pack, String label) {
        List<String> issues = new ArrayList<>();
        for (String key : pack.keySet()) {
            if (!base.containsKey(key)) continue;
            String value = pack.get(key);
            if (value == null) continue;
            // The rule is chosen by the default value's placeholders, not the translation's. A
            // translation that loses all its placeholders is therefore still held to the
            // paired-quote rule.
            if (!placeholderIndexes(base.get(key)).isEmpty()) {
                // Example for a key with parameters: "it's {0}" has a run of one quote and is
                // reported; "it''s {0}" has a run of two and passes.
                if (hasOddApostrophes(value)) {
                    issues.add(label + " → " + key + " 有参键含未转义撇号");
                }
            } else if (value.contains("''")) {
                issues.add(label + " → " + key + " 无参键写了 '' 会显示两个撇号");
            }
        }
        return issues;
    }

    /** 是否存在长度为奇数的连续单引号段（即未转义的单引号）。 */
    private static boolean hasOddApostrophes(String value) {
        // Scans runs of consecutive quotes, and one odd-length run is enough. Example: "a'''b" has
        // a run of three and returns true; "a''b''c" returns false.
        int i = 0;
        while (i < value.length()) {
            if (value.charAt(i) == '\'') {
                int start = i;
                while (i < value.length() && value.charAt(i) == '\'') i++;
                int runLen = i - start;
                if ((runLen & 1) == 1) {
                    return true;
                }
            } else {
                i++;
            }
        }
        return false;
    }

    // ============ V6 品牌名保留 ============

    /** V6 品牌名保留：默认值含品牌名时，译文须保留。 */
    public static List<String> findBrandDrops(Map<String, String> base,
                                              Map<String, String> pack, String label) {
        List<String> issues = new ArrayList<>();
        for (String key : pack.keySet()) {
            if (!base.containsKey(key)) continue;
            String b = base.get(key);
            String p = pack.get(key);
            if (b == null || p == null) continue;
            // Matching is case-sensitive, and each dropped name gives its own issue, so a key that
            // loses two names produces two lines.
            for (String brand : BRAND_NAMES) {
                if (b.contains(brand) && !p.contains(brand)) {
                    issues.add(label + " → " + key + " 丢失品牌名 " + brand);
                }
            }
        }
        return issues;
    }

    // ============ V4 复数组完整性 ============

    /** V4 复数组完整性：复数组缺 .other，或与同名裸键共存。 */
    public static List<String> findPluralGroupIssues(Set<String> keys) {
        // Example: {"g.one"} gives group "g" and reports its missing ".other".
        // {"bare","bare.one","bare.other"} reports that "bare" coexists with its plural forms.
        List<String> issues = new ArrayList<>();
        // The TreeSet merges groups found through several plural keys and sorts the output.
        Set<String> groups = new TreeSet<>();
        for (String k : keys) {
            for (String sfx : PLURAL_SUFFIXES) {
                // The length check stops a key that is exactly a suffix, such as ".other", from
                // producing an empty group. The break assigns each key to the first suffix it ends
                // with.
                if (k.endsWith(sfx) && k.length() > sfx.length()) {
                    groups.add(k.substring(0, k.length() - sfx.length()));
                    break;
                }
            }
        }
        for (String group : groups) {
            if (keys.contains(group)) {
                issues.add("裸键与复数后缀共存：" + group);
            }
            // The group's own ".other" key satisfies this check, so a key such as "x.other" on its
            // own forms group "x" and passes.
            if (!keys.contains(group + OTHER)) {
                issues.add("复数组缺 .other：" + group);
            }
        }
        return issues;
    }

    // ============ V5 引用一致性 ============

    /** 从默认包键集抽首段域前缀。 */
    public static Set<String> extractPackPrefixes(Set<String> baseKeys) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (String key : baseKeys) {
            // dot > 0 skips keys with no dot and keys starting with a dot. Such keys give no
            // prefix, so the scanners can never match them.
            int dot = key.indexOf('.');
            if (dot > 0) {
                prefixes.add(key.substring(0, dot));
            }
        }
        return prefixes;
    }

    /** 抽源码中所有形如 i18n 键、且首段属于包前缀集的字符串字面量。 */
    public static Set<String> extractProjectKeys(String content, Set<String> packPrefixes,
                                                 Set<String> ignoredFiles) {
        // Every quoted string in the file is examined, including strings in comments and strings
        // outside any Messages call. This set feeds only the unused-key hint.
        Set<String> result = new TreeSet<>();
        // QUOTED_STRING handles backslash escapes, so "a\"b" is one literal. unescapeJava then
        // turns the escapes into characters before the key pattern is tested.
        Matcher m = QUOTED_STRING.matcher(content);
        while (m.find()) {
            String literal = unescapeJava(m.group(1));
            // 跳过 URL 与路径
            if (literal.contains("://")) continue;
            if (literal.indexOf('/') >= 0) continue;
            // DOTTED_KEY needs a letter, then letters or digits, then at least one dot segment of
            // letters, digits or underscores. "timeCapsule.title" passes; "pre." and "a_b.c" do
            // not.
            if (!DOTTED_KEY.matcher(literal).matches()) continue;
            String prefix = literal.substring(0, literal.indexOf('.'));
            // Example: with prefixes {"k","app"}, "app.version" is accepted here even outside any
            // Messages call, unlike in extractGetKeys.
            if (!packPrefixes.contains(prefix)) continue;
            // A literal equal to a name in ignoredFiles is dropped even when its first segment is
            // a bundle prefix.
            if (ignoredFiles.contains(literal)) continue;
            result.add(literal);
        }
        return result;
    }

    /** 抽动态前缀：以点结尾的字面量（如 "fxml.main." + id）。 */
    public static Set<String> extractDottedLiterals(String content, Set<String> packPrefixes) {
        Set<String> result = new TreeSet<>();
        Matcher m = QUOTED_STRING.matcher(content);
        while (m.find()) {
            String literal = unescapeJava(m.group(1));
            // PREFIX_KEY needs a trailing dot, so "pre." and "timeCapsule.date." match and "k.one"
            // does not. The result feeds the dead-prefix check and the unused-key hint.
            if (!PREFIX_KEY.matcher(literal).matches()) continue;
            int dot = literal.indexOf('.');
            if (dot <= 0) continue;
            String prefix = literal.substring(0, dot);
            if (!packPrefixes.contains(prefix)) continue;
            result.add(literal);
        }
        return result;
    }

    /**
     * 只抽 Messages.get / Messages.getPlural 实参里的键（含三目两支），
     * 实参之外的点分串（如配置键）不收。
     */
    public static Set<String> extractGetKeys(String content, Set<String> packPrefixes,
                                             Set<String> ignoredFiles) {
        Set<String> result = new TreeSet<>();
        // Comments are blanked first, so calls in commented-out code are not collected.
        content = maskSource(content, new ArrayList<>());
        // "Messages.getPlural(" does not contain "Messages.get(", so each marker is searched for
        // separately over the whole content.
        for (String marker : new String[]{"Messages.get(", "Messages.getPlural("}) {
            int from = 0;
            while (true) {
                int idx = content.indexOf(marker, from);
                if (idx < 0) break;
                // open is the index of the '(' that ends the marker. findClosingParen must start
                // there so that depth reaches 1 on its first character.
                int open = idx + marker.length() - 1;   // 指向 '('
                int close = findClosingParen(content, open);
                // An unbalanced call ends the search for this marker in this file; the other
                // marker is still searched.
                if (close < 0) break;
                // Every literal between the parentheses is collected, so both branches of a
                // ternary and literals in nested calls count. Example: Messages.get(x ? "k.one" :
                // "k.two") yields k.one and k.two, while a later "app.version" outside the call is
                // not collected.
                Matcher m = QUOTED_STRING.matcher(content.substring(open + 1, close));
                while (m.find()) {
                    String literal = unescapeJava(m.group(1));
                    if (!DOTTED_KEY.matcher(literal).matches()) continue;
                    int dot = literal.indexOf('.');
                    if (dot <= 0) continue;
                    String prefix = literal.substring(0, dot);
                    if (!packPrefixes.contains(prefix)) continue;
                    if (ignoredFiles.contains(literal)) continue;
                    result.add(literal);
                }
                // Resuming after the closing parenthesis skips markers nested inside this argument
                // list; their literals were already collected with the outer call.
                from = close + 1;
            }
        }
        return result;
    }

    /** 从开括号起配平找对应闭括号，跳过字符串字面量；找不到返回 -1。 */
    private static int findClosingParen(String content, int open) {
        // Depth counts from the '(' at open: the first character raises it to 1, and the matching
        // ')' brings it back to 0. Double-quoted strings are skipped, including backslash escapes,
        // so "(" or ")" inside a string is not counted. Example: for f("a)", g(b)) it returns the
        // index of the last ')'.
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        for (int i = open; i < content.length(); i++) {
            char c = content.charAt(i);
            if (inString) {
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') {
                inString = true;
            }
            else if (c == '(') depth++;
            else if (c == ')') {
                depth--;
                if (depth == 0) return i;
            }
        }
        // Returns -1 when the text ends before depth returns to 0.
        return -1;
    }

    /**
     * Suffix appended to a key to find its plural form; shared by V4 and V5.
     */
    private static final String OTHER = ".other";

    /** 抽 FXML 中的 %key 引用。 */
    public static Set<String> extractFxmlPercentKeys(String content) {
        // A %key must start with a letter, and DOTTED_KEY then drops references without a dot,
        // such as "%title". Example: text="%timeCapsule.title" yields "timeCapsule.title".
        Set<String> result = new TreeSet<>();
        Matcher m = PERCENT_KEY_REF.matcher(content);
        while (m.find()) {
            String key = m.group(1);
            if (DOTTED_KEY.matcher(key).matches()) {
                result.add(key);
            }
        }
        return result;
    }

    /** 引用的键在默认包中既无同名键也无 .other 复数键即为缺键。 */
    public static List<String> findMissingKeys(Set<String> literals, Set<String> baseKeys) {
        List<String> issues = new ArrayList<>();
        for (String lit : literals) {
            // Example: a reference "k.files" is satisfied by a default key "k.files" or
            // "k.files.other", so a plural group can be requested by its base name.
            if (baseKeys.contains(lit) || baseKeys.contains(lit + OTHER)) continue;
            issues.add("缺键：" + lit);
        }
        return issues;
    }

    /**
     * 默认包中未被引用的键（提示）：字面量直接引用、落在动态前缀下、
     * 或作为被引用复数组的后缀键，均视为已引用。
     */
    public static List<String> findUnusedKeys(Set<String> baseKeys, Set<String> messageKeys,
                                              Set<String> scanLiterals) {
        // referenced starts as a copy, so the caller's messageKeys set is not changed.
        Set<String> referenced = new LinkedHashSet<>(messageKeys);
        for (String key : baseKeys) {
            // Any key under a dynamic prefix counts as used, e.g. the prefix "fxml.main." covers
            // "fxml.main.title".
            for (String prefix : scanLiterals) {
                if (key.startsWith(prefix)) {
                    referenced.add(key);
                    break;
                }
            }
            // A plural member counts as used when its base name is referenced, e.g. "g.one" when
            // "g" is in messageKeys.
            for (String sfx : PLURAL_SUFFIXES) {
                if (key.endsWith(sfx) && key.length() > sfx.length()
                        && messageKeys.contains(key.substring(0, key.length() - sfx.length()))) {
                    referenced.add(key);
                    break;
                }
            }
        }
        List<String> unused = new ArrayList<>();
        // Output follows the iteration order of baseKeys, which in audit is the sorted order set
        // by loadProperties. Example: keys {"a.b","a.c"} with "a.b" referenced give ["a.c"].
        for (String key : baseKeys) {
            if (!referenced.contains(key)) unused.add(key);
        }
        return unused;
    }

    // ============================================================
    // 项目扫描
    // ============================================================

    private static ScanResult scanProject(Path projectDir, Set<String> packPrefixes) {
        // messageKeys holds every matching literal and feeds the unused hint. referenced holds
        // only Messages.get/getPlural arguments and FXML keys, and those are checked for
        // existence.
        Set<String> messageKeys = new TreeSet<>();
        Set<String> referenced = new TreeSet<>();              // Messages.get 实参中的键
        Set<String> scanLiterals = new TreeSet<>();     // 动态前缀
        List<String> scanIssues = new ArrayList<>();
        Path srcMain = projectDir.resolve("src/main/java");
        Path fxmlDir = projectDir.resolve("src/main/resources/fxml");

        // Java 源码
        try (Stream<Path> stream = Files.walk(srcMain)) {
            // sorted() fixes the file order, so the hard-coded-text findings come out in the same
            // order on every run.
            stream.filter(p -> p.toString().endsWith(".java"))
                    .sorted()
                    .forEach(p -> {
                        String content = readFile(p);
                        // The same file content feeds three key extractors plus the V12 scan, and
                        // each one parses it independently.
                        messageKeys.addAll(extractProjectKeys(content, packPrefixes, I18nAudit.IGNORED_NAMES));
                        referenced.addAll(extractGetKeys(content, packPrefixes, I18nAudit.IGNORED_NAMES));
                        scanLiterals.addAll(extractDottedLiterals(content, packPrefixes));
                        scanIssues.addAll(findHardcodedJavaText(content, relativePath(projectDir, p)));
                    });
        } catch (IOException e) {
            // 忽略
        }

        // FXML
        if (Files.isDirectory(fxmlDir)) {
            // Files.list is not recursive, so only .fxml files placed directly in
            // src/main/resources/fxml are scanned.
            try (Stream<Path> stream = Files.list(fxmlDir)) {
                stream.filter(p -> p.toString().endsWith(".fxml"))
                        .sorted()
                        .forEach(p -> {
                            String content = readFile(p);
                            Set<String> fxmlKeys = extractFxmlPercentKeys(content);
                            // %key 同时计入两类引用
                            messageKeys.addAll(fxmlKeys);
                            referenced.addAll(fxmlKeys);
                            scanIssues.addAll(
                                    findFxmlHardcodedText(content, p.getFileName().toString()));
                        });
            } catch (IOException e) {
                // 忽略
            }
        }

        // CSS：只查 content: 文案
        if (Files.isDirectory(projectDir.resolve("src/main/resources"))) {
            // Unlike FXML files, CSS files are searched in every subdirectory of
            // src/main/resources.
            try (Stream<Path> stream = Files.walk(projectDir.resolve("src/main/resources"))) {
                stream.filter(p -> p.toString().endsWith(".css"))
                        .sorted()
                        .forEach(p -> scanIssues.addAll(
                                scanCssLiterals(readFile(p), relativePath(projectDir, p))));
            } catch (IOException e) {
                // 忽略
            }
        }

        return new ScanResult(messageKeys, referenced, scanLiterals, scanIssues);
    }

    private static String relativePath(Path projectDir, Path p) {
        try {
            // Backslashes become slashes, so report paths look the same whatever the platform's
            // separator. relativize throws when the two paths cannot be related, and then only the
            // file name is used.
            return projectDir.relativize(p).toString().replace('\\', '/');
        } catch (RuntimeException e) {
            return p.getFileName().toString();
        }
    }

    /** 形如键的资源文件名，不视为 i18n 键。 */
    private static final Set<String> IGNORED_NAMES = Set.of(
            "app.properties", "messages.properties",
            "main.css", "preview.css", "base.css", "main.fxml", "preview.fxml"
    );

    // ============ V9 完备性 ============

    /** 默认包有而语言包缺的键。 */
    public static List<String> findMissingPackKeys(Map<String, String> base, Map<String, String> pack,
                                                   String label) {
        List<String> issues = new ArrayList<>();
        for (String key : base.keySet()) {
            if (!pack.containsKey(key)) {
                issues.add(label + " → " + key);
            }
        }
        return issues;
    }

    /** 包键数是否达到默认包的 {@link #COVERAGE_THRESHOLD}；默认包为空时不达标。 */
    public static boolean isCoverageEnough(int packSize, int baseSize) {
        if (baseSize <= 0) {
            return false;
        }
        return packSize >= baseSize * COVERAGE_THRESHOLD;
    }

    // ============ V10 长度告警 ============

    public static final String EN_BUNDLE_FILE = "messages_en.properties";

    /**
     * Sources wider than this many columns are never width-checked.
     */
    public static final int SHORT_SOURCE_WIDTH = 8;

    /**
     * Allowed growth factor over the source width.
     */
    public static final double WIDTH_RATIO = 1.8;

    /**
     * Columns added to the source width. For sources up to 7 columns this is larger than the
     * ratio; at 8 columns the ratio gives 14.4 against 14.
     */
    public static final int SHORT_LABEL_EXTRA = 6;

    /** 非繁体包的物理宽度下限（列）。 */
    public static final int NON_CJK_FLOOR = 26;

    /** 不加物理宽度下限的繁体包。 */
    private static final java.util.Set<String> TRADITIONAL_PACKS =
            java.util.Set.of("messages_zh_Hant.properties");

    /** 已人工复核、长度告警豁免的「包文件名|键」。 */
    public static final Set<String> WIDTH_REVIEWED = Set.of(
            "messages_de.properties|watermark.fail.generic",
            "messages_fr.properties|fxml.preview.info.sampleRate",
            "messages_pl.properties|fxml.main.loading.timeout.title"
    );

    /**
     * Exact match on the file name, e.g. "messages_zh_Hant.properties".
     */
    public static boolean isTraditionalPack(String packFileName) {
        return TRADITIONAL_PACKS.contains(packFileName);
    }

    /** 物理宽度下限：繁体包 0，其余 {@link #NON_CJK_FLOOR}。 */
    public static int physicalFloorFor(String packFileName) {
        // Example: "messages_fr.properties" gets 26, so any translation up to 26 columns passes,
        // whatever its source width.
        return isTraditionalPack(packFileName) ? 0 : NON_CJK_FLOOR;
    }

    /** 显示宽（列数）：宽字符 2，组合记号/格式字符 0，其余 1。 */
    public static int displayWidth(String str) {
        // null counts as 0 columns. Code points are counted rather than chars, so a supplementary
        // character stored as two chars adds its width only once. Example: "浏览" is 4 columns and
        // "Browse" is 6.
        if (str == null) return 0;
        int width = 0;
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            i += Character.charCount(cp);
            width += charWidth(cp);
        }
        return width;
    }

    /**
     * Non-spacing marks, enclosing marks and format characters take no column, so "e" followed by
     * U+0301 measures 1.
     */
    static int charWidth(int cp) {
        int type = Character.getType(cp);
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                || type == Character.FORMAT) {
            return 0;
        }
        return isWideCodePoint(cp) ? 2 : 1;
    }

    /**
     * Code points in the listed ranges count as two columns; all others outside the zero-width
     * categories count as one.
     */
    static boolean isWideCodePoint(int cp) {
        return (cp >= 0x1100 && cp <= 0x115F)
                || (cp >= 0x2E80 && cp <= 0x303E)
                || (cp >= 0x3041 && cp <= 0x33FF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x4E00 && cp <= 0x9FFF)
                || (cp >= 0xA000 && cp <= 0xA4CF)
                || (cp >= 0xAC00 && cp <= 0xD7A3)
                || (cp >= 0xF900 && cp <= 0xFAFF)
                || (cp >= 0xFE30 && cp <= 0xFE6F)
                || (cp >= 0xFF01 && cp <= 0xFF60)
                || (cp >= 0xFFE0 && cp <= 0xFFE6)
                || (cp >= 0x1F300 && cp <= 0x1FAFF)
                || (cp >= 0x20000 && cp <= 0x3FFFD);
    }

    /**
     * Same check with no physical floor, so runSelfTests can test the ratio and extra-column rules
     * on their own.
     */
    public static List<String> findWidthOverflows(Map<String, String> base, Map<String, String> pack,
                                                  String label, int shortSourceWidth, double widthRatio) {
        return findWidthOverflowsWithFloor(base, pack, label, shortSourceWidth, widthRatio, 0);
    }

    /**
     * V10：源宽不超过 shortSourceWidth 的键，译宽超过
     * max(源宽×widthRatio, 源宽+{@link #SHORT_LABEL_EXTRA}, physicalFloor) 即告警（已复核项除外）。
     */
    public static List<String> findWidthOverflowsWithFloor(Map<String, String> base, Map<String, String> pack,
                                                  String label, int shortSourceWidth, double widthRatio,
                                                  int physicalFloor) {
        List<String> issues = new ArrayList<>();
        // Keys missing from either map are skipped, so only keys present in both bundles are
        // measured.
        for (String key : pack.keySet()) {
            String source = base.get(key);
            String target = pack.get(key);
            if (source == null || target == null) continue;
            int sourceWidth = displayWidth(source);
            int targetWidth = displayWidth(target);
            // Example: source "删除" is 4 columns, so the allowance is max(7.2, 10, floor). With
            // floor 0, "Select All" (10 columns) passes and "Select All Now" (14) is reported.
            // With floor 26, a 6-column source allows 26, so a 27-column translation is reported.
            double allowance = Math.max(Math.max(sourceWidth * widthRatio, sourceWidth + SHORT_LABEL_EXTRA),
                    physicalFloor);
            // Only short sources are checked: a source wider than shortSourceWidth never gives a
            // warning, however long its translation. The exemption applies per pack and key, so
            // the same key in another pack is still reported.
            if (sourceWidth <= shortSourceWidth && targetWidth > allowance
                    && !WIDTH_REVIEWED.contains(label + "|" + key)) {
                issues.add(label + " → " + key + " 源宽=" + sourceWidth + " 译宽=" + targetWidth);
            }
        }
        return issues;
    }

    // ============================================================
    // V11 口语化禁用词
    // ============================================================

    /** 中文语气词：仅在标点、空白或行尾之前才算。 */
    private static final Pattern CJK_PARTICLE = Pattern.compile(
            "[啊呢吧啦哈呀哦](?=[，。！？、；：…~～\\s]|$)");

    /** 中文营销腔/网络用语。 */
    private static final List<String> CJK_HYPE_WORDS = List.of("极速", "完美", "强大", "震撼", "一键搞定", "yyds", "绝了", "爆肝", "打 call");

    /** 英文口语化/营销词（整词、忽略大小写）。 */
    private static final Pattern HYPE_WORDS = Pattern.compile(
            "(?i)\\b(uh|hmm|oops|just|really|actually|simply|basically|awesome|cool|amazing|powerful)\\b|\\bblazing\\s+fast\\b");

    /** V11：列出每个键命中的口语化/营销词。 */
    public static List<String> findMarketingWords(Map<String, String> pack, String label) {
        // Every key in the pack is checked, whether or not it exists in the default bundle; empty
        // values are skipped.
        List<String> issues = new ArrayList<>();
        for (Map.Entry<String, String> entry : pack.entrySet()) {
            String value = entry.getValue();
            if (value == null || value.isEmpty()) continue;
            // The LinkedHashSet keeps hits in the order found and drops repeats. Hits keep their
            // original case, so "Awesome" and "awesome" count as two.
            Set<String> hits = new LinkedHashSet<>();
            // A particle counts only before punctuation, whitespace or the end of the value. The
            // same character followed by another Han character inside a word is not matched.
            Matcher particle = CJK_PARTICLE.matcher(value);
            while (particle.find()) {
                hits.add(particle.group());
            }
            // The listed words are matched as plain substrings, without word boundaries.
            for (String word : CJK_HYPE_WORDS) {
                if (value.contains(word)) {
                    hits.add(word);
                }
            }
            // HYPE_WORDS ignores case and uses word boundaries. "Adjust" does not hit "just",
            // "BLAZING   FAST" matches the two-word phrase, and "Blazing speed" does not.
            Matcher hype = HYPE_WORDS.matcher(value);
            while (hype.find()) {
                hits.add(hype.group());
            }
            if (!hits.isEmpty()) {
                // Each key gives one issue that lists all of its hits.
                issues.add(label + " → " + entry.getKey() + " 命中「" + String.join("、", hits) + "」");
            }
        }
        return issues;
    }

    /**
     * 审计报告。
     *
     * @param structureIssues V1
     * @param placeholderIssues V2
     * @param apostropheIssues V3
     * @param brandIssues V6
     * @param pluralIssues V4
     * @param missingKeys V5 缺键（含失效前缀）
     * @param missingEntries V9 可选中包：缺项（阻断）
     * @param widthIssues V10 长度告警
     * @param marketingIssues V11 口语化禁用词
     * @param notReadyPacks V9 未就绪包（提示，不判失败）
     * @param deadKeys V5 默认包中未被引用的键（提示）
     * @param hardcodedIssues V12 UI 硬编码文案
     * @param enMissingCount 英文包缺项数（构建期提示，发布门禁为 0）
     */
    public record AuditReport(
            List<String> structureIssues,
            List<String> placeholderIssues,
            List<String> apostropheIssues,
            List<String> brandIssues,
            List<String> pluralIssues,
            List<String> missingKeys,
            List<String> missingEntries,
            List<String> widthIssues,
            List<String> marketingIssues,
            List<String> notReadyPacks,
            List<String> deadKeys,
            List<String> hardcodedIssues,
            int enMissingCount,
            int defaultKeyCount,
            int localeCount) {

        /** 是否存在构建期失败项。 */
        public boolean hasFailures() {
            // widthIssues, notReadyPacks, deadKeys and enMissingCount are left out here; they
            // affect only the release gate or remain hints.
            return !structureIssues.isEmpty()
                    || !placeholderIssues.isEmpty()
                    || !apostropheIssues.isEmpty()
                    || !brandIssues.isEmpty()
                    || !pluralIssues.isEmpty()
                    || !missingKeys.isEmpty()
                    || !missingEntries.isEmpty()
                    || !marketingIssues.isEmpty()
                    || !hardcodedIssues.isEmpty();
        }

        /** 发布门禁未通过的原因（空 = 放行）。 */
        public List<String> gateFailures() {
            // Reasons add up: one report can fail for build failures, width warnings and English
            // gaps at once, which gives up to three lines.
            List<String> reasons = new ArrayList<>();
            if (hasFailures()) {
                reasons.add("构建期闸门存在失败项（见上方明细）");
            }
            if (!widthIssues.isEmpty()) {
                // The numbers 1.8 and 6 are written literally in this message, so changing
                // WIDTH_RATIO or SHORT_LABEL_EXTRA requires editing this text as well.
                reasons.add("V10 长度告警 " + widthIssues.size() + " 条未复核：宽度敏感控件的译文超过允许宽度"
                        + "（汉字包按源宽 1.8 倍 / 极短标签另加 6 列；非汉字包再加 "
                        + NON_CJK_FLOOR + " 列物理下限），发布前须压缩或登记人工复核");
            }
            // Any missing English key blocks release. If messages_en.properties does not exist,
            // every default key counts as missing.
            if (enMissingCount > 0) {
                reasons.add("英文包 messages_en.properties 缺 " + enMissingCount
                        + " 项：回退链第二环必须 100% 完备，否则缺键会静默落到中文");
            }
            return reasons;
        }

        /** 是否通过发布门禁。 */
        public boolean passesGate() {
            // True exactly when gateFailures returns an empty list.
            return gateFailures().isEmpty();
        }

        /** 渲染文本报告。 */
        public String render() {
            // Sections print in a fixed order that does not always follow the V numbering, and
            // each section lists at most 30 items.
            StringBuilder sb = new StringBuilder();
            sb.append("[i18n] 默认包键 ").append(defaultKeyCount).append("，语言包 ")
                    .append(localeCount).append(" 个\n");
            appendSection(sb, "V1 结构", structureIssues);
            appendSection(sb, "V2 占位符漂移", placeholderIssues);
            appendSection(sb, "V3 单引号风险", apostropheIssues);
            appendSection(sb, "V4 复数组", pluralIssues);
            appendSection(sb, "V5 缺键(字面量)", missingKeys);
            appendSection(sb, "V6 品牌名保留", brandIssues);
            appendSection(sb, "V9 完备性(可选中包)", missingEntries);

            // The English line is always printed, even when there are no packs.
            sb.append("[i18n] V9 英文包(回退链第二环) ");
            if (enMissingCount == 0) {
                sb.append("100% 完备（发布门禁通过）\n");
            } else {
                sb.append("缺 ").append(enMissingCount)
                        .append(" 项（构建期仅提示；发布须 --release 为 0）\n");
            }

            sb.append("[i18n] V10 长度告警(提示) ").append(widthIssues.size()).append(" 个");
            // Prints the size of WIDTH_REVIEWED, not how many of its entries actually suppressed a
            // warning in this run.
            if (!I18nAudit.WIDTH_REVIEWED.isEmpty()) {
                sb.append("（另有 ").append(I18nAudit.WIDTH_REVIEWED.size())
                        .append(" 条已人工复核保留，见 WIDTH_REVIEWED）");
            }
            sb.append('\n');
            appendItems(sb, widthIssues);
            appendSection(sb, "V11 口语化禁用词", marketingIssues);
            appendSection(sb, "V12 UI 硬编码文案", hardcodedIssues);

            // Only the count of unused default keys is printed, never the keys themselves.
            sb.append("[i18n] V5 死键(提示) ").append(deadKeys.size()).append(" 个\n");

            sb.append("[i18n] V9 未就绪包(不判失败) ").append(notReadyPacks.size()).append(" 个\n");
            for (String p : notReadyPacks) {
                sb.append("    - ").append(p).append('\n');
            }

            // The verdict follows hasFailures only; main reports the release gate separately.
            sb.append(hasFailures() ? "[i18n] 结论：有失败项" : "[i18n] 结论：通过").append('\n');
            return sb.toString();
        }

        private static void appendSection(StringBuilder sb, String name, List<String> items) {
            sb.append("[i18n] ").append(name).append(' ').append(items.size()).append(" 个\n");
            appendItems(sb, items);
        }

        private static void appendItems(StringBuilder sb, List<String> items) {
            // Example: with 45 items, the first 30 are printed, followed by a line saying 15 were
            // left out.
            int show = Math.min(items.size(), 30);
            for (int i = 0; i < show; i++) {
                sb.append("    - ").append(items.get(i)).append('\n');
            }
            if (items.size() > show) {
                sb.append("    …（其余 ").append(items.size() - show).append(" 条略）\n");
            }
        }
    }

    /**
     * Holds the four outputs of scanProject. The fields are the same collections the scan filled,
     * passed in without copying.
     */
    private static final class ScanResult {
        private final Set<String> messageKeys;
        private final Set<String> referencedKeys;
        private final Set<String> dottedLiterals;
        private final List<String> scanIssues;

        ScanResult(Set<String> messageKeys, Set<String> referencedKeys,
                   Set<String> dottedLiterals, List<String> scanIssues) {
            this.messageKeys = messageKeys;
            this.referencedKeys = referencedKeys;
            this.dottedLiterals = dottedLiterals;
            this.scanIssues = scanIssues;
        }

        /** Java 字面量与 FXML %key 中的候选键。 */
        Set<String> messageKeys() {
            return messageKeys;
        }

        /** Messages.get / getPlural 实参与 FXML %key 中的键。 */
        Set<String> referenced() {
            return referencedKeys;
        }

        /**
         * Prefixes ending in a dot, found in Java literals. They are used for the dead-prefix
         * check and to mark keys under them as used.
         */
        Set<String> dottedLiterals() {
            return dottedLiterals;
        }

        /**
         * Hard-coded-text findings from Java, then FXML, then CSS.
         */
        List<String> scanIssues() {
            return scanIssues;
        }
    }

    // ============ 底层 ============

    private static Map<String, String> loadProperties(Path file) {
        // Filling a LinkedHashMap from sorted keys gives every check a stable alphabetical order.
        // A missing file gives an empty map. After a read error the map also stays empty, because
        // entries are copied only once load succeeds.
        Map<String, String> result = new LinkedHashMap<>();
        if (!Files.exists(file)) {
            return result;
        }
        try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            List<String> keys = p.stringPropertyNames().stream().sorted().toList();
            for (String key : keys) {
                result.put(key, p.getProperty(key));
            }
        } catch (IOException e) {
            // 忽略
        }
        return result;
    }

    /**
     * Only regular files named messages_*.properties qualify, which leaves out the default
     * messages.properties. The list is sorted by path.
     */
    private static List<Path> listPackFiles(Path resDir) {
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(resDir)) {
            return result;
        }
        try (Stream<Path> stream = Files.list(resDir)) {
            stream.filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.startsWith("messages_") && name.endsWith(".properties");
                    })
                    .sorted()
                    .forEach(result::add);
        } catch (IOException e) {
            // 忽略
        }
        return result;
    }

    /**
     * A missing or unreadable file reads as "", and every scanner finds nothing in an empty
     * string.
     */
    private static String readFile(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** 反转义 Java 字符串字面量：\\n \\t \\r \\" \\\\，其余转义取后一字符。 */
    private static String unescapeJava(String s) {
        // Used for literals matched by QUOTED_STRING. Example: the body a\"b becomes a"b. A lone
        // backslash at the end is copied unchanged, because the test requires a following
        // character.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                // ++i consumes the escaped character so it is not processed a second time.
                char next = s.charAt(++i);
                switch (next) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case '"' -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    default -> sb.append(next);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 对内存串运行自检，返回失败项（以「；」连接，空串 = 全部通过）。 */
    public static String runSelfTests() {
        // Each case runs a helper on inline strings and records a message when the result differs
        // from the expected one; no file is read.
        List<String> failures = new ArrayList<>();

        // The first key exists and the second does not, so exactly one missing-key line is
        // expected.
        List<String> missing = I18nAudit.findMissingKeys(
                new TreeSet<>(java.util.List.of("real.key", "no.such.key")), Set.of("real.key"));
        if (!missing.equals(java.util.List.of("缺键：no.such.key"))) {
            failures.add("缺键探测失效：" + missing);
        }

        // One snippet feeds both extractors. The ternary's two literals must be found as keys, and
        // "pre." must be found only as a dynamic prefix, since it ends with a dot.
        Set<String> cover = I18nAudit.extractProjectKeys(
                "Messages.get(x ? \"k.one\" : \"k.two\"); Messages.get(\"pre.\" + v);",
                Set.of("k", "pre", "real"), Set.of());
        if (!cover.contains("k.one") || !cover.contains("k.two")) {
            failures.add("三目键抽取失效：" + cover);
        }
        Set<String> dotted = I18nAudit.extractDottedLiterals(
                "Messages.get(x ? \"k.one\" : \"k.two\"); Messages.get(\"pre.\" + v);",
                Set.of("k", "pre", "real"));
        if (!dotted.contains("pre.")) {
            failures.add("动态前缀抽取失效：" + dotted);
        }
        // extractGetKeys must collect both ternary branches but not the "app.version" literal
        // outside the call, even though "app" is a valid prefix here.
        Set<String> getKeys = I18nAudit.extractGetKeys(
                "Messages.get(x ? \"k.one\" : \"k.two\"); String cfg = \"app.version\";",
                Set.of("k", "app", "real"), Set.of());
        if (!getKeys.contains("k.one") || !getKeys.contains("k.two")) {
            failures.add("get 实参三目抽取失效：" + getKeys);
        }
        if (getKeys.contains("app.version")) {
            failures.add("get 实参抽取误收配置键：" + getKeys);
        }
        // A first segment written in camelCase must still count as a prefix in Java, FXML and
        // dynamic-prefix extraction.
        Set<String> dotFirst = I18nAudit.extractGetKeys(
                "Messages.get(\"timeCapsule.title\"); Messages.get(\"logSettings.enable\");",
                Set.of("timeCapsule", "logSettings"), Set.of());
        if (!dotFirst.contains("timeCapsule.title") || !dotFirst.contains("logSettings.enable")) {
            failures.add("驼峰首段键抽取失效（KEY 首段未放宽）：" + dotFirst);
        }
        Set<String> dotFirstFxml = I18nAudit.extractFxmlPercentKeys(
                "<Label text=\"%timeCapsule.title\"/>");
        if (!dotFirstFxml.contains("timeCapsule.title")) {
            failures.add("驼峰首段 FXML 键抽取失效：" + dotFirstFxml);
        }
        Set<String> dotFirstDynamic = I18nAudit.extractDottedLiterals(
                "String p = \"timeCapsule.date.\";", Set.of("timeCapsule"));
        if (!dotFirstDynamic.contains("timeCapsule.date.")) {
            failures.add("驼峰首段动态前缀抽取失效：" + dotFirstDynamic);
        }

        // One placeholder in the default against none in the translation must count as drift.
        Map<String, String> base1 = Map.of("k", "共 {0} 张");
        if (I18nAudit.findPlaceholderDrift(base1, Map.of("k", "total cards"), "x").isEmpty()) {
            failures.add("占位符漂移探测失效");
        }
        if (I18nAudit.findApostropheRisks(base1, Map.of("k", "it's {0}"), "x").isEmpty()) {
            failures.add("单引号风险探测失效");
        }
        // 有参键的合法转义 '' 不得误伤
        if (!I18nAudit.findApostropheRisks(base1, Map.of("k", "it''s {0}"), "x").isEmpty()) {
            failures.add("单引号风险误伤已转义写法（'' 被判违规）");
        }
        // 无参键写 '' 须报
        if (I18nAudit.findApostropheRisks(Map.of("k", "纯文本"), Map.of("k", "don''t"), "x").isEmpty()) {
            failures.add("无参键写了 '' 未报（界面上会显示两个撇号）");
        }
        // 无参键的普通单引号不得误伤
        if (!I18nAudit.findApostropheRisks(Map.of("k", "纯文本"), Map.of("k", "don't"), "x").isEmpty()) {
            failures.add("无参键的正常撇号被误伤");
        }

        // A translation that renders the brand name differently must be reported; one that keeps
        // it unchanged must not.
        if (I18nAudit.findBrandDrops(Map.of("k", "Cyrafen 已更新"),
                Map.of("k", "皮卡维瓦 已更新"), "x").isEmpty()) {
            failures.add("品牌名丢失未报");
        }
        if (!I18nAudit.findBrandDrops(Map.of("k", "Cyrafen 已更新"),
                Map.of("k", "Cyrafen 已更新"), "x").isEmpty()) {
            failures.add("品牌名保留误报");
        }

        // Plural cases: a complete group passes, a group without .other fails, and a bare key
        // beside its plural forms fails.
        if (!I18nAudit.findPluralGroupIssues(Set.of("g.one", "g.other")).isEmpty()) {
            failures.add("复数组误报");
        }
        if (I18nAudit.findPluralGroupIssues(Set.of("g.one")).isEmpty()) {
            failures.add("缺 .other 未报");
        }
        if (I18nAudit.findPluralGroupIssues(Set.of("bare", "bare.one", "bare.other")).isEmpty()) {
            failures.add("裸键+后缀共存未报");
        }
        if (!I18nAudit.findUnusedKeys(Set.of("a.b", "a.c"),
                Set.of("a.b"), Set.of()).equals(java.util.List.of("a.c"))) {
            failures.add("死键探测失效");
        }

        // The second line has no separator and no indentation, so it must be reported.
        if (I18nAudit.checkNewlineTruncation("a.b=ok\nbroken line here\n", "x").isEmpty()) {
            failures.add("结构探测失效");
        }

        // Two default keys; a pack holding one of them must give exactly one missing entry.
        Map<String, String> coverBase = Map.of("a.one", "1", "a.two", "2");
        if (I18nAudit.findMissingPackKeys(coverBase, Map.of("a.one", "1"), "x").size() != 1) {
            failures.add("V9 缺键未报");
        }
        if (!I18nAudit.findMissingPackKeys(coverBase,
                Map.of("a.one", "1", "a.two", "2"), "x").isEmpty()) {
            failures.add("V9 完备包误报");
        }

        // Two Han characters must measure 4 columns and six Latin letters 6.
        if (I18nAudit.displayWidth("浏览") != 4) {
            failures.add("V10 列宽失真（浏览 应为 4 列）");
        }
        if (I18nAudit.displayWidth("Browse") != 6) {
            failures.add("V10 列宽失真（Browse 应为 6 列）");
        }
        // 补充平面字符须按码点计宽
        if (I18nAudit.displayWidth(new String(Character.toChars(0x20BB7))) != 2) {
            failures.add("V10 列宽失真（CJK 扩展B 应为 2 列）");
        }
        if (I18nAudit.displayWidth(new String(Character.toChars(0x1F600))) != 2) {
            failures.add("V10 列宽失真（emoji 应为 2 列）");
        }
        if (I18nAudit.displayWidth("e\u0301") != 1) {
            failures.add("V10 列宽失真（组合重音应为 0 列）");
        }
        // Source widths 4 and 8 give allowances of 10 and 14.4, so translations of 6 and 9 columns
        // must pass.
        if (!I18nAudit.findWidthOverflows(
                Map.of("k.browse", "浏览", "k.all", "所有文件"),
                Map.of("k.browse", "Browse", "k.all", "All files"), "x",
                I18nAudit.SHORT_SOURCE_WIDTH, I18nAudit.WIDTH_RATIO).isEmpty()) {
            failures.add("V10 误伤规范自身的正面例子");
        }
        // A 4-column source allows 10 columns, so the 28-column translation must be reported.
        if (I18nAudit.findWidthOverflows(
                Map.of("k.del", "删除"),
                Map.of("k.del", "Permanently delete from disk"), "x",
                I18nAudit.SHORT_SOURCE_WIDTH, I18nAudit.WIDTH_RATIO).isEmpty()) {
            failures.add("V10 译文膨胀未报");
        }
        // 极短源文另加 SHORT_LABEL_EXTRA 列余量
        if (!I18nAudit.findWidthOverflows(
                Map.of("k.sel", "全选"),
                Map.of("k.sel", "Select All"), "x",
                I18nAudit.SHORT_SOURCE_WIDTH, I18nAudit.WIDTH_RATIO).isEmpty()) {
            failures.add("V10 极短源文余量失效（Select All 被误报）");
        }
        if (I18nAudit.findWidthOverflows(
                Map.of("k.sel", "全选"),
                Map.of("k.sel", "Select All Now"), "x",
                I18nAudit.SHORT_SOURCE_WIDTH, I18nAudit.WIDTH_RATIO).isEmpty()) {
            failures.add("V10 极短源文余量过宽（14 列未报）");
        }
        // WIDTH_REVIEWED 只豁免登记的「包|键」
        Map<String, String> regularBase = Map.of("fxml.preview.info.sampleRate", "采样率");
        // The source is 6 columns, so with floor 26 the allowance is 26. The 27-column translation
        // exceeds it and is exempt only under the French pack name registered in WIDTH_REVIEWED.
        Map<String, String> frenchLike = Map.of("fxml.preview.info.sampleRate", "Frequence d'echantillonnage");
        if (!I18nAudit.findWidthOverflowsWithFloor(regularBase, frenchLike,
                "messages_fr.properties", I18nAudit.SHORT_SOURCE_WIDTH, I18nAudit.WIDTH_RATIO,
                26).isEmpty()) {
            failures.add("V10 白名单失效（已复核项仍在报）");
        }
        if (I18nAudit.findWidthOverflowsWithFloor(regularBase, frenchLike,
                "messages_de.properties", I18nAudit.SHORT_SOURCE_WIDTH, I18nAudit.WIDTH_RATIO,
                26).isEmpty()) {
            failures.add("V10 白名单越界（同键在德语包也被豁免）");
        }

        // The hits are "Awesome" and "just". The cases that follow check word boundaries, ordinary
        // text and the particle rule.
        if (I18nAudit.findMarketingWords(Map.of("k", "Awesome! We just deleted your files"), "x").isEmpty()) {
            failures.add("V11 口语化未报");
        }
        // 整词匹配：adjust 不得命中 just
        if (!I18nAudit.findMarketingWords(Map.of("k", "Adjust date"), "x").isEmpty()) {
            failures.add("V11 误伤 adjust（整词匹配失效）");
        }
        if (!I18nAudit.findMarketingWords(Map.of("k", "Files deleted: {0}"), "x").isEmpty()) {
            failures.add("V11 误伤正常文案");
        }
        // 中文标准界面用「请」不算口语化
        if (!I18nAudit.findMarketingWords(Map.of("k", "请先选择文件"), "x").isEmpty()) {
            failures.add("V11 误伤标准界面用语「请」");
        }
        if (I18nAudit.findMarketingWords(Map.of("k", "极速完成"), "x").isEmpty()) {
            failures.add("V11 营销腔未报");
        }
        if (I18nAudit.findMarketingWords(Map.of("k", "Blazing fast"), "x").isEmpty()) {
            failures.add("V11 营销腔未报（blazing fast）");
        }
        if (I18nAudit.findMarketingWords(Map.of("k", "BLAZING   FAST"), "x").isEmpty()) {
            failures.add("V11 营销腔未报（blazing fast 的大小写/多空格变体）");
        }
        if (!I18nAudit.findMarketingWords(Map.of("k", "Blazing speed"), "x").isEmpty()) {
            failures.add("V11 误伤 blazing speed（特例被放宽成单个单词）");
        }
        // 语气词只在标点或行尾前命中
        if (!I18nAudit.findMarketingWords(Map.of("k", "哈希校验失败"), "x").isEmpty()) {
            failures.add("V11 误伤「哈希」（语气词子串匹配未收窄）");
        }
        if (!I18nAudit.findMarketingWords(Map.of("k", "酒吧模式"), "x").isEmpty()) {
            failures.add("V11 误伤「酒吧」");
        }
        if (I18nAudit.findMarketingWords(Map.of("k", "删除完成哈"), "x").isEmpty()) {
            failures.add("V11 句末语气词未报");
        }
        if (I18nAudit.findMarketingWords(Map.of("k", "好的吧！"), "x").isEmpty()) {
            failures.add("V11 标点前语气词未报");
        }

        // V12 UI 硬编码文案
        if (I18nAudit.findHardcodedJavaText("lbl.setText(\"确定\");", "A.java").isEmpty()) {
            failures.add("V12 中文直写未报");
        }
        // Han text counts as UI text even with parentheses, because isUiText tests for CJK before
        // the code-marker exclusion.
        if (I18nAudit.findHardcodedJavaText(
                "lbl.setText(\"默认 (推荐)\");", "A.java").isEmpty()) {
            failures.add("V12 带括号的中文被当技术串漏报");
        }
        if (I18nAudit.findHardcodedJavaText("btn = new Button(\"Close\");", "A.java").isEmpty()) {
            failures.add("V12 英文单词直写未报");
        }
        if (I18nAudit.findHardcodedJavaText(
                "col = new TableColumn<>(\"Select All\", s -> s);", "A.java").isEmpty()) {
            failures.add("V12 英文短语直写未报");
        }
        // The literal is on the next line and must still be found, because the scan covers the
        // whole call up to its closing parenthesis.
        if (I18nAudit.findHardcodedJavaText(
                "dlg.setContentText(\n        \"目录非法，请重选\");", "A.java").isEmpty()) {
            failures.add("V12 跳行实参未拓到");
        }
        if (I18nAudit.findHardcodedJavaText("lbl.setText(\"\\u786e\\u5b9a\");", "A.java").isEmpty()) {
            failures.add("V12 转义中文绕过 CJK 判定");
        }
        // Messages.get(...) 取键不得被误判
        if (!I18nAudit.findHardcodedJavaText(
                "new Label(Messages.get(\"k.one\")); lbl.setText(Messages.get(x ? \"a.b\" : \"c.d\", size));", "A.java").isEmpty()) {
            failures.add("V12 误伤 Messages 取键");
        }
        // 中性占位符/纯数字豁免
        if (!I18nAudit.findHardcodedJavaText(
                "a.setText(\"-\"); b.setText(\"—\"); c.setText(\"00:00\"); d.setText(\"\"); e.setText(\"\\u25CF\"); f.setText(\"✕\"); g.setText(\"50%\"); h.setText(\"85\"); i.setText(\"\\u00B7\"); j.setText(\"…\");", "A.java").isEmpty()) {
            failures.add("V12 误伤中性占位符/纯数字");
        }
        // 图标名不得误判
        if (!I18nAudit.findHardcodedJavaText(
                "NoticeDialog.show(st, dark, \"fltrmz-warning-20\", Messages.get(\"a.b\"), Messages.get(\"c.d\"));", "A.java").isEmpty()) {
            failures.add("V12 误伤图标名");
        }
        // 路径实参不得误判
        if (!I18nAudit.findHardcodedJavaText(
                "f.setText(Path.of(home, \"Desktop\").toString()); g.setText(dir.resolve(\"Bureau\").toString());", "A.java").isEmpty()) {
            failures.add("V12 误伤路径名（Path.of / resolve 实参）");
        }
        // 注释、字符串内文本、日志、异常信息不得误判
        if (!I18nAudit.findHardcodedJavaText(
                "// new Label(\"确定\")\n/* setText(\"好的\") */ PvLog.info(() -> \"备份完成\"); throw new IllegalStateException(\"数据库不可用\"); log(\"new Label(\\\"确定\\\")\");", "A.java").isEmpty()) {
            failures.add("V12 误伤注释/串内文本/日志/异常文案");
        }
        // FXML cases: attribute text and a text node must be reported; a %key, a digits-only value
        // and XML comments must not.
        if (I18nAudit.findFxmlHardcodedText("<MenuItem text=\"新建文件夹\"/>", "Main.fxml").isEmpty()) {
            failures.add("V12 FXML 属性直写未报");
        }
        if (I18nAudit.findFxmlHardcodedText("<Label>\n  提示文字\n</Label>", "Main.fxml").isEmpty()) {
            failures.add("V12 FXML 文本节点直写未报");
        }
        // FXML 豁免：%key 引用、中性占位、XML 注释
        if (!I18nAudit.findFxmlHardcodedText(
                "<VBox><Label text=\"%main.title\"/><Label fx:id=\"t\" text=\"00:00\"/><!-- 说明：注释里提到 新建 只是注释 --></VBox>",
                "Main.fxml").isEmpty()) {
            failures.add("V12 FXML 误伤 %key/中性占位/XML 注释");
        }
        // CSS cases: Han text in content is reported; a backslash escape and a lone symbol with no
        // letters are not.
        if (I18nAudit.scanCssLiterals(".btn::after{content:\"确定\";}", "main.css").isEmpty()) {
            failures.add("V12 CSS content 直写未报");
        }
        if (!I18nAudit.scanCssLiterals(".i::before{content:\"\\f0c1\";} .x::after{content:\"★\";}", "main.css").isEmpty()) {
            failures.add("V12 误伤 CSS 图标字形");
        }

        // A full-width semicolon joins the messages; an empty string means every case passed.
        return String.join("；", failures);
    }

    // ============ V12 UI 硬编码文案扫描器 ============

    /** 设置界面文字的调用或 UI 控件构造（匹配到开括号为止）。 */
    private static final Pattern UI_TEXT_CALL = Pattern.compile(
            "\\.setText\\s*\\(|\\.setTitle\\s*\\(|setPromptText\\s*\\(|setPlaceholderText\\s*\\(|setHeaderText\\s*\\(|setContentText\\s*\\(|setSubtitle\\s*\\(|showMessage\\s*\\(|showToast\\s*\\(|showChoice\\s*\\(|NoticeDialog\\.show\\s*\\(|setDescription\\s*\\(|new\\s+(?:Label|Text|Button|ToggleButton|CheckBox|RadioButton|MenuButton|SplitMenuButton|MenuItem|CheckMenuItem|RadioMenuItem|CustomMenuItem|Tooltip|TableColumn|TreeColumn|TreeTableColumn|Hyperlink|TitledPane|Alert|TextInputDialog|ChoiceDialog|ConfirmationDialog)\\s*(?:<[^<>()]*>)?\\s*\\(");

    /** FXML 文字属性（不含 % 引用）。 */
    private static final Pattern FXML_TEXT_ATTR = Pattern.compile("\\b(?:text|promptText|tooltip|title)=\"([^\"%]*)\"");

    /** FXML 文本节点。 */
    private static final Pattern FXML_TEXT_NODE = Pattern.compile(">([^<>]{1,80})<");

    /** CSS content 属性值。 */
    private static final Pattern CSS_CONTENT = Pattern.compile("content:\\s*\"([^\"]+)\"");

    /** 这些调用的实参里的字面量是键，不是文案。 */
    private static final String[] MESSAGE_CALLS = {"Messages.get(", "Messages.getPlural(", "Messages.displayName("};

    /** 这些调用的实参里的字面量是路径，不是文案。 */
    private static final String[] PATH_CALLS = {"Path.of(", "Paths.get(", ".resolve(", ".resolveSibling(", "new File("};

    /** 不视为文案的单独品牌名。 */
    private static final Set<String> BRAND_SET = Set.of("Cyrafen");

    /** 两个及以上拉丁单词组成的短语。 */
    private static final Pattern MULTI_WORD = Pattern.compile("[A-Za-z\\u00C0-\\u017F]+(?:[ ']+[A-Za-z\\u00C0-\\u017F]+)+");

    /** 首字母大写的单个单词（至少 3 个字母）。 */
    private static final Pattern CAPITALIZED_WORD = Pattern.compile("[A-Z][a-z]{2,}");

    /** 含这些字符的拉丁文本视为技术串。 */
    private static final String[] CODE_MARKERS = {"%", "{", "(", "<", "["};

    /**
     * Non-greedy with DOTALL, so each XML comment is blanked on its own, even across lines.
     */
    private static final Pattern HTML_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    /**
     * Same approach for CSS block comments.
     */
    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

    /** 源码中的字符串字面量：[start, end) 为含引号的范围，value 为反转义后的内容。 */
    private record SourceLiteral(int start, int end, String value) {}

    /** V12：Java 源码中 UI 调用实参里直写的文案。 */
    public static List<String> findHardcodedJavaText(String content, String label) {
        // maskSource leaves ordinary strings in place and records them. Offsets in masked
        // therefore match the original content, and line numbers can be taken from content.
        List<SourceLiteral> literals = new ArrayList<>();
        String masked = maskSource(content, literals);
        List<int[]> exemptSpans = new ArrayList<>();
        // Messages calls take keys and path calls take file names as arguments. Literals inside
        // these spans are never reported, even when nested inside a UI call.
        for (String marker : MESSAGE_CALLS) {
            collectArgumentSpans(masked, marker, exemptSpans);
        }
        for (String marker : PATH_CALLS) {
            collectArgumentSpans(masked, marker, exemptSpans);
        }
        List<String> issues = new ArrayList<>();
        Matcher m = UI_TEXT_CALL.matcher(masked);
        while (m.find()) {
            // 字符串内部的「调用」不算
            if (insideLiteral(literals, m.start())) continue;
            // m.end() - 1 is the '(' because every alternative in UI_TEXT_CALL ends with it.
            int open = m.end() - 1;
            int close = findClosingParen(masked, open);
            // An unbalanced call is skipped, and the search continues with the next match.
            if (close < 0) continue;
            String call = m.group().trim();
            // literals are in source order, so the loop stops at the first literal that starts at
            // or after the closing parenthesis.
            for (SourceLiteral lit : literals) {
                if (lit.start() >= close) break;
                if (lit.start() <= open || insideSpan(exemptSpans, lit.start()) || !isUiText(lit.value())) continue;
                issues.add(label + ":" + lineNumber(content, lit.start()) + "  " + call
                        + " 硬编码文案 \"" + abbreviate(lit.value()) + "\"");
            }
        }
        return issues;
    }

    /** V12：FXML 中直写的属性文案与文本节点（XML 注释除外）。 */
    public static List<String> findFxmlHardcodedText(String content, String label) {
        // Blanking keeps newlines, so lineNumber on masked gives the same lines as on the
        // original.
        String masked = blankOut(content, HTML_COMMENT);
        List<String> issues = new ArrayList<>();
        // FXML_TEXT_ATTR excludes values containing '%', so text="%main.title" never matches.
        Matcher attr = FXML_TEXT_ATTR.matcher(masked);
        while (attr.find()) {
            String text = attr.group(1);
            if (isUiText(text)) {
                issues.add(label + ":" + lineNumber(masked, attr.start()) + "  FXML 属性直写文案 \""
                        + abbreviate(text) + "\"");
            }
        }
        Matcher node = FXML_TEXT_NODE.matcher(masked);
        while (node.find()) {
            String text = node.group(1);
            if (isUiText(text)) {
                issues.add(label + ":" + lineNumber(masked, node.start())
                        + "  FXML 文本节点直写文案 \"" + abbreviate(text) + "\"");
            }
        }
        return issues;
    }

    /** V12：CSS content 中直写的文案（块注释除外）。 */
    public static List<String> scanCssLiterals(String content, String label) {
        String masked = blankOut(content, BLOCK_COMMENT);
        List<String> issues = new ArrayList<>();
        // Only double-quoted content values are matched.
        Matcher m = CSS_CONTENT.matcher(masked);
        while (m.find()) {
            String text = m.group(1);
            if (isUiText(text)) {
                issues.add(label + ":" + lineNumber(masked, m.start()) + "  CSS content 直写文案 \""
                        + abbreviate(text) + "\"");
            }
        }
        return issues;
    }

    /**
     * 是否像界面文案：含中日韩文字即是；否则须含字母，且不是键、前缀、品牌名、路径或技术串，
     * 并为多词短语或首字母大写的单词。
     */
    public static boolean isUiText(String raw) {
        // Order matters: CJK text is accepted before any exclusion, so Han text containing '('
        // still counts. Latin text must pass every exclusion and then match one of the word
        // patterns.
        String s = raw.strip();
        if (s.isEmpty()) {
            return false;
        }
        if (s.contains("://")) {
            return false;
        }
        if (containsCjk(s)) {
            return true;
        }
        // Character.isLetter is tested on each char, so strings such as "00:00", "50%" or "-" have
        // no letter and are rejected.
        boolean hasLetter = false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                hasLetter = true;
                break;
            }
        }
        if (!hasLetter) {
            return false;
        }
        // Keys such as "a.b" and prefixes such as "fxml.main." are not treated as text.
        if (DOTTED_KEY.matcher(s).matches() || PREFIX_KEY.matcher(s).matches()) {
            return false;
        }
        // Only a string that is exactly a brand name is excluded; a sentence containing one is
        // judged normally.
        if (BRAND_SET.contains(s) || BRAND_NAMES.contains(s)) {
            return false;
        }
        // A string containing both '/' and '.' is taken as a path or file name; a slash alone does
        // not exclude it.
        if (s.indexOf('/') >= 0 && s.indexOf('.') >= 0) {
            return false;
        }
        if (s.indexOf('\\') >= 0) {
            return false;
        }
        // Any of '%', '{', '(', '<' or '[' marks Latin text as technical, e.g. "Files deleted:
        // {0}".
        for (String marker : CODE_MARKERS) {
            if (s.contains(marker)) {
                return false;
            }
        }
        // MULTI_WORD must match the whole string: letters joined by spaces or apostrophes, e.g.
        // "Select All". Failing that, only a single capitalized word of three or more letters
        // qualifies: "Close" and "Desktop" do, "close" and "OK" do not.
        if (MULTI_WORD.matcher(s).matches()) {
            return true;
        }
        return CAPITALIZED_WORD.matcher(s).matches();
    }

    /** 是否含汉字、平假名、片假名或谚文。 */
    public static boolean containsCjk(String s) {
        // Checks the script of each char, and one match is enough.
        for (int i = 0; i < s.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(s.charAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把注释、字符字面量与文本块涂成空格（保留换行），普通字符串保持原样；
     * 文本块与普通字符串按出现顺序记入 literals。
     */
    private static String maskSource(String src, List<SourceLiteral> literals) {
        // Works on a char copy of src, so the returned string keeps the same length and newline
        // positions. Offsets recorded in literals therefore index both src and the result.
        char[] cs = src.toCharArray();
        int length = cs.length;
        int i = 0;
        while (i < length) {
            char c = cs[i];
            // Line comments: the text after "//" up to the newline is blanked, and the newline
            // itself is kept.
            if (c == '/' && i + 1 < length && cs[i + 1] == '/') {
                int j = i + 2;
                while (j < length && cs[j] != '\n') {
                    cs[j++] = ' ';
                }
                i = j;
                continue;
            }
            if (c == '/' && i + 1 < length && cs[i + 1] == '*') {
                int j;
                for (j = i + 2; j + 1 < length && (cs[j] != '*' || cs[j + 1] != '/'); j++) {
                    if (cs[j] != '\n') {
                        cs[j] = ' ';
                    }
                }
                int end = Math.min(j + 2, length);
                for (int k = j; k < end; k++) {
                    if (cs[k] != '\n') {
                        cs[k] = ' ';
                    }
                }
                i = end;
                continue;
            }
            // Char literals are blanked whole, so '"' cannot open a false string and '(' or ')'
            // cannot upset findClosingParen.
            if (c == '\'') {
                int j;
                for (j = i + 1; j < length && cs[j] != '\''; j++) {
                    if (cs[j] == '\\') {
                        j++;
                    }
                }
                int end = Math.min(j + 1, length);
                for (int k = i; k < end; k++) {
                    if (cs[k] != '\n') {
                        cs[k] = ' ';
                    }
                }
                i = end;
                continue;
            }
            // Text blocks are recorded with their raw body, escapes not decoded, and then blanked,
            // so their contents cannot be mistaken for code.
            if (c == '"' && src.startsWith("\"\"\"", i)) {
                int bodyStart = i + 3;
                int j;
                for (j = bodyStart; j + 1 < length && !src.startsWith("\"\"\"", j); j++) {}
                int end = Math.min(j + 3, length);
                literals.add(new SourceLiteral(i, end, src.substring(bodyStart, Math.min(j, end))));
                for (int k = i; k < end; k++) {
                    if (cs[k] != '\n') {
                        cs[k] = ' ';
                    }
                }
                i = end;
                continue;
            }
            // Ordinary strings stay in place, which lets findClosingParen skip their contents.
            // Only the body between the quotes is recorded, after unescapeLiteral.
            if (c == '"') {
                int j = i + 1;
                StringBuilder body = new StringBuilder();
                while (j < length && cs[j] != '"') {
                    // A backslash is copied together with the next character, so \" does not end
                    // the string.
                    if (cs[j] == '\\' && j + 1 < length) {
                        body.append(cs[j]).append(cs[j + 1]);
                        j += 2;
                        continue;
                    }
                    body.append(cs[j]);
                    j++;
                }
                // An unterminated string runs to the end of the input.
                int end = Math.min(j + 1, length);
                literals.add(new SourceLiteral(i, end, unescapeLiteral(body.toString())));
                i = end;
                continue;
            }
            i++;
        }
        return new String(cs);
    }

    /** 反转义字符串字面量内容，含 \\b \\f 与 \\uXXXX。 */
    private static String unescapeLiteral(String body) {
        // A body without a backslash is returned unchanged.
        if (body.indexOf('\\') < 0) {
            return body;
        }
        StringBuilder sb = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                i++;
                char next = body.charAt(i);
                switch (next) {
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        if (i + 4 < body.length()) {
                            try {
                                // i += 4 skips the hex digits just parsed.
                                sb.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
                                i += 4;
                            } catch (NumberFormatException e) {
                                sb.append(next);
                            }
                        } else {
                            sb.append(next);
                        }
                    }
                    default -> sb.append(next);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 把匹配到的区段涂成空格（保留换行）。 */
    private static String blankOut(String src, Pattern pattern) {
        // Newlines and carriage returns are kept, so offsets and line numbers stay aligned with
        // src.
        StringBuilder sb = new StringBuilder(src);
        Matcher m = pattern.matcher(src);
        while (m.find()) {
            for (int i = m.start(); i < m.end(); i++) {
                char c = sb.charAt(i);
                if (c != '\n' && c != '\r') {
                    sb.setCharAt(i, ' ');
                }
            }
        }
        return sb.toString();
    }

    /** offset 是否落在某个字符串字面量内（literals 按起点升序）。 */
    private static boolean insideLiteral(List<SourceLiteral> literals, int offset) {
        // Relies on start order: the first literal starting after offset ends the search. An
        // offset counts as inside when start <= offset < end.
        for (SourceLiteral lit : literals) {
            if (lit.start() > offset) {
                return false;
            }
            if (offset < lit.end()) {
                return true;
            }
        }
        return false;
    }

    /** 记录每处 marker 调用的实参括号范围 [开括号, 闭括号]。 */
    private static void collectArgumentSpans(String masked, String marker, List<int[]> out) {
        // from moves past each closing parenthesis, so each call not nested inside an earlier one
        // is recorded once. An unbalanced call ends the collection for this marker. Each span
        // includes both of its parentheses.
        int from = 0;
        while (true) {
            int idx = masked.indexOf(marker, from);
            if (idx < 0) {
                return;
            }
            int open = idx + marker.length() - 1;
            int close = findClosingParen(masked, open);
            if (close < 0) {
                return;
            }
            out.add(new int[]{open, close});
            from = close + 1;
        }
    }

    private static boolean insideSpan(List<int[]> spans, int offset) {
        for (int[] span : spans) {
            // Both ends of the span are inclusive.
            if (span[0] <= offset && offset <= span[1]) {
                return true;
            }
        }
        return false;
    }

    /** offset 所在行号（从 1 起）。 */
    private static int lineNumber(String src, int offset) {
        // Counts the newlines before offset; an offset past the end counts all of them.
        int line = 1;
        for (int i = 0; i < offset && i < src.length(); i++) {
            if (src.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /** 压缩空白并截断到 40 个字符。 */
    private static String abbreviate(String s) {
        // Runs of whitespace, newlines included, become single spaces. Example: a 45-character
        // message prints its first 40 characters followed by "…".
        String collapsed = s.replaceAll("\\s+", " ").strip();
        return collapsed.length() <= 40 ? collapsed : collapsed.substring(0, 40) + "…";
    }
}
