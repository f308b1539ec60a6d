package org.cyrafen.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import org.cyrafen.controller.MainWindowHarness.RootedLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence start-up, trial and activation as the app runs them. AppInfo takes the app root from the
 * code source of its own class (a classes folder's grandparent), so each test loads the
 * org.cyrafen classes afresh through {@link RootedLoader}, whose code source lies in a @TempDir:
 * config/ (trial, licence record, app.properties) is then the temp folder's, and every run is a
 * fresh process-like start of that install.
 */
class LicenseFlowsTest {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @TempDir
    Path root;

    @Test
    void freshInstallIsTrialWithDaysLeft() throws Throwable {
        run("freshInstall");
    }

    @Test
    void expiredTrialIsFreeWithCap() throws Throwable {
        writeConfig("trial.dat", Long.toString(System.currentTimeMillis() - 40 * DAY_MS));
        run("expiredTrial");
    }

    @Test
    void damagedTrialRecordDoesNotRestartTrial() throws Throwable {
        writeConfig("trial.dat", "not a date");
        run("expiredTrial");
    }

    @Test
    void activationAgainstStandInIsRefused(@TempDir Path stubOut) throws Throwable {
        HttpServer server = startStandIn(stubOut);
        try {
            writeConfig("app.properties", "app.license.url=http://127.0.0.1:" + server.getAddress().getPort());
            run("activationRefused");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void rejectedVerificationDropsRecordToFree(@TempDir Path stubOut) throws Throwable {
        HttpServer server = startStandIn(stubOut);
        try {
            writeConfig("app.properties", "app.license.url=http://127.0.0.1:" + server.getAddress().getPort());
            run("rejectedVerification");
        } finally {
            server.stop(0);
        }
        // The next start of the same install.
        run("revokedRecordStartsFree");
    }

    /** Runs inside a {@link RootedLoader}, so the licence classes it touches see root/config. */
    public static final class Scenarios {

        public static void freshInstall() {
            LicenseManager mgr = LicenseManager.getInstance();
            try {
                assertEquals(LicenseTier.Tier.TRIAL, LicenseTier.getTier());
                assertEquals(30, mgr.getRemainingTrialDays());
                assertEquals(Integer.MAX_VALUE, LicenseTier.maxDevices());
            } finally {
                mgr.stop();
            }
        }

        public static void expiredTrial() {
            LicenseManager mgr = LicenseManager.getInstance();
            try {
                assertEquals(LicenseTier.Tier.FREE, LicenseTier.getTier());
                assertEquals(1000, LicenseTier.maxDevices());
            } finally {
                mgr.stop();
            }
        }

        public static void activationRefused() throws Exception {
            LicenseManager mgr = LicenseManager.getInstance();
            try {
                LicenseClient.ActivationResult result =
                        new LicenseClient().activate("ABCD-1234-EFGH").get(10, TimeUnit.SECONDS);
                var failure = assertInstanceOf(LicenseClient.ActivationResult.ActivationFailure.class, result);
                assertEquals("invalid_code", failure.reason());
                assertEquals(LicenseTier.Tier.TRIAL, LicenseTier.getTier());
                assertTrue(Installation.load().isEmpty());
            } finally {
                mgr.stop();
            }
        }

        public static void rejectedVerification() throws Exception {
            long now = System.currentTimeMillis();
            Installation.save(new Installation.InstallationRecord("saved-token", now, now, now));
            LicenseManager mgr = LicenseManager.getInstance();
            try {
                // No key is held, so the saved token never passes locally: the trial decides.
                assertEquals(LicenseTier.Tier.TRIAL, LicenseTier.getTier());
                // start() runs the online check only after a local pass, which needs a key; it is
                // invoked directly here, as start() would.
                Method verifyOnline = LicenseManager.class.getDeclaredMethod("verifyOnline");
                verifyOnline.setAccessible(true);
                verifyOnline.invoke(mgr);
                long deadline = System.currentTimeMillis() + 10_000;
                while (!Installation.isRevoked() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
                assertTrue(Installation.isRevoked());
                assertEquals(LicenseTier.Tier.FREE, LicenseTier.getTier());
            } finally {
                mgr.stop();
            }
        }

        public static void revokedRecordStartsFree() {
            LicenseManager mgr = LicenseManager.getInstance();
            try {
                assertEquals(LicenseTier.Tier.FREE, LicenseTier.getTier());
            } finally {
                mgr.stop();
            }
        }
    }

    private void run(String scenario) throws Throwable {
        Class<?> c = new RootedLoader(root).loadClass(Scenarios.class.getName());
        try {
            c.getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void writeConfig(String name, String text) throws IOException {
        Files.createDirectories(root.resolve("config"));
        Files.writeString(root.resolve("config").resolve(name), text, StandardCharsets.UTF_8);
    }

    /** Compiles stubs/licence-server/LicenseServerStub.java and starts it on a free loopback port. */
    private static HttpServer startStandIn(Path out) throws Exception {
        Path src = Path.of("stubs", "licence-server", "LicenseServerStub.java").toAbsolutePath();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString());
        assertEquals(0, rc, "stand-in compiles");
        ClassLoader loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
        return (HttpServer) loader.loadClass("LicenseServerStub").getMethod("start", int.class).invoke(null, 0);
    }
}
