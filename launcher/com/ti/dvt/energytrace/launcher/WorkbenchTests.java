/*
 * Builds a JUnit suite whose children are the test classes loaded through the plug-in bundle, and
 * does all IDE startup in the suite's constructor so the workbench is up before any child runs.
 * The constructor starts the framework, runs the workbench on a daemon thread and polls the
 * fragment's helper until it reports ready. It stores the helper class and thread in static
 * fields, which run reads afterwards to close the workbench and shut the framework down. So run
 * only works after a constructor has set them.
 */
package com.ti.dvt.energytrace.launcher;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Test;
import org.junit.internal.builders.AllDefaultPossibilitiesBuilder;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.Suite;
import org.osgi.framework.Bundle;

/**
 * The one class surefire runs. It starts the IDE with the plug-in and target/test-classes as a fragment of it,
 * the workbench on its own thread, then runs inside it every class of target/test-classes that has @Test
 * methods (JUnit reaches the bundles by boot delegation). Each inner test is reported under its own name.
 */
@RunWith(WorkbenchTests.Runner.class)
public class WorkbenchTests {

    /** The helper in the fragment that tells when the workbench is up and closes it. */
    private static final String HELPER = "com.ti.dvt.energytrace.UITest";

    public static class Runner extends Suite {
        private static Class<?> helper;
        private static Thread ide;

        public Runner(Class<?> suite) throws Exception {
            super(suite, tests(new File("target").getAbsoluteFile()));
        }

        private static List<org.junit.runner.Runner> tests(File target) throws Exception {
            File workspace = new File(target, "test-workspace");
            if (workspace.exists()) {
                try (Stream<Path> s = Files.walk(workspace.toPath())) {
                    // Walking in reverse order visits files before the folder that holds them, and
                    // File.delete removes only empty folders, so the whole workspace goes.
                    s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            File classes = new File(target, "test-classes");
            // The parent class loader "app" makes boot delegation reach surefire's JUnit, so
            // Test.class here is the same class the loaded tests are annotated with and
            // isAnnotationPresent can match.
            Launcher.start(target, "test", Map.of(
                    "osgi.parentClassloader", "app",
                    "org.osgi.framework.bootdelegation", "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*,junit.*"),
                    "reference:file:" + classes);
            // orElseThrow fails the suite at once if the plug-in bundle is not installed; test
            // classes are loaded through this host so its fragment's classes are visible.
            Bundle host = Arrays.stream(EclipseStarter.getSystemBundleContext().getBundles())
                    .filter(b -> "com.ti.dvt.energytrace".equals(b.getSymbolicName())).findFirst().orElseThrow();
            ide = new Thread(() -> {
                try {
                    EclipseStarter.run(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "workbench");
            // Daemon, so a workbench that never closes cannot keep the JVM alive after the tests.
            ide.setDaemon(true);
            ide.start();
            helper = host.loadClass(HELPER);
            // Polls every 100 ms for up to 120,000 ms; a dead workbench thread ends the wait early
            // instead of after the full two minutes.
            long end = System.currentTimeMillis() + 120_000;
            while (!(Boolean) helper.getMethod("workbenchReady").invoke(null)) {
                if (!ide.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the IDE did not start: see its log above");
                }
                Thread.sleep(100);
            }
            List<org.junit.runner.Runner> runners = new ArrayList<>();
            try (Stream<Path> s = Files.walk(classes.toPath())) {
                // Sorted paths give a fixed class order from run to run.
                for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                    String name = classes.toPath().relativize(p).toString();
                    // A "$" marks nested and anonymous classes, which are skipped; for example
                    // com/ti/x/FooTest.class becomes com.ti.x.FooTest.
                    if (name.endsWith(".class") && !name.contains("$")) {
                        Class<?> c = host.loadClass(name.replace(".class", "").replace(File.separatorChar, '.'));
                        // getMethods includes inherited public methods, so a subclass whose @Test
                        // methods are in its superclass counts; abstract classes cannot be
                        // instantiated and are left out.
                        boolean tests = Arrays.stream(c.getMethods()).anyMatch(m -> m.isAnnotationPresent(Test.class));
                        if (tests && !Modifier.isAbstract(c.getModifiers())) {
                            // safeRunnerForClass gives back a runner that reports a broken class
                            // as a failure instead of throwing here.
                            runners.add(new AllDefaultPossibilitiesBuilder().safeRunnerForClass(c));
                        }
                    }
                }
            }
            return runners;
        }

        @Override
        public void run(RunNotifier notifier) {
            // The finally block closes the workbench even when tests fail; join waits at most 30 s
            // before the framework is shut down, and errors here are printed so they cannot hide
            // the test results.
            try {
                super.run(notifier);
            } finally {
                try {
                    helper.getMethod("closeWorkbench").invoke(null);
                    ide.join(30_000);
                    EclipseStarter.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
