package org.cyrafen.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The i18n audit (P2) over a small project written into a temp folder. */
class I18nAuditTest {

    @TempDir
    Path project;

    @Test
    void missingPackKeyAndPlaceholderDriftAreFailures() throws IOException {
        // 20 default keys; the English pack drops k.k19 but has one extra key, so its key count
        // still reaches the 95 % coverage and the missing key counts as a blocking failure.
        StringBuilder base = new StringBuilder("k.k0=共 {0} 张\n");
        StringBuilder en = new StringBuilder("k.k0=all cards\n");
        for (int i = 1; i < 20; i++) {
            base.append("k.k").append(i).append("=值").append(i).append('\n');
            if (i < 19) en.append("k.k").append(i).append("=value").append(i).append('\n');
        }
        en.append("k.extra=extra\n");
        write("src/main/resources/i18n/messages.properties", base.toString());
        write("src/main/resources/i18n/messages_en.properties", en.toString());

        I18nAudit.AuditReport report = I18nAudit.audit(project);

        assertEquals(List.of("messages_en.properties → k.k19"), report.missingEntries());
        assertEquals(1, report.placeholderIssues().size());
        assertTrue(report.placeholderIssues().get(0).contains("k.k0"));
        assertEquals(1, report.enMissingCount());
        assertTrue(report.hasFailures());
        assertFalse(report.passesGate());
    }

    @Test
    void sourceScanSurvivesLongSpanOpenedByQuoteCharLiteral() throws IOException {
        // A char literal holding a double quote makes the string pattern run over the code that
        // follows; a long stretch of code after it used to overflow the regex stack.
        write("src/main/resources/i18n/messages.properties", "k.a=值\n");
        write("src/main/java/A.java", "class A { char q = '\"'; int[] v = {"
                + "1, ".repeat(20_000) + "}; }\n");

        I18nAudit.AuditReport report = I18nAudit.audit(project);

        assertFalse(report.hasFailures());
    }

    private void write(String relative, String content) throws IOException {
        Path file = project.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
