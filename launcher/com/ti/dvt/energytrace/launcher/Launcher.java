package com.ti.dvt.energytrace.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;

/**
 * Starts the Eclipse IDE (Equinox + org.eclipse.ui.ide.workbench) with the plug-in.
 * Run from the project folder with only target/osgi/org.eclipse.osgi.jar on the class path:
 * the bundles are every jar in target/runtime plus target/classes (the plug-in, started).
 * Arguments of the form -Dname=value become system properties, as -D options of java do.
 */
public final class Launcher {

    /** Jars without an OSGi manifest, and the names other bundles require them under. */
    private static final Map<String, String> WRAP = Map.of(
            "batik-css", "org.apache.batik.css",
            "batik-util", "org.apache.batik.util",
            "batik-i18n", "org.apache.batik.i18n",
            "batik-constants", "org.apache.batik.constants",
            "batik-shared-resources", "org.apache.batik.shared.resources",
            "xmlgraphics-commons", "org.apache.xmlgraphics",
            "commons-logging", "org.apache.commons.logging",
            "xml-apis-ext", "org.w3c.css.sac",
            "commons-jxpath", "org.apache.commons.jxpath");

    /** Bundles started at start level 2, before the rest. */
    private static final List<String> EARLY = List.of(
            "org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.event");

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            if (a.startsWith("-D")) {
                int eq = a.indexOf('=');
                System.setProperty(eq < 0 ? a.substring(2) : a.substring(2, eq), eq < 0 ? "" : a.substring(eq + 1));
            }
        }
        start(new File("target"), "ide", Map.of());
        Object exit = EclipseStarter.run(null);
        EclipseStarter.shutdown();
        System.exit(exit instanceof Integer ? (Integer) exit : 0);
    }

    /**
     * Starts the framework; the IDE application then runs on the thread that calls EclipseStarter.run(null).
     *
     * @param target the project's target folder
     * @param name   names the workspace (target/NAME-workspace) and configuration (target/NAME-config) areas
     * @param extra  more framework properties
     * @param more   more bundle locations to install (e.g. a fragment)
     */
    public static BundleContext start(File target, String name, Map<String, String> extra, String... more)
            throws Exception {
        target = target.getAbsoluteFile();
        File wrapped = new File(target, "wrapped");
        wrapped.mkdirs();
        List<String> bundles = new ArrayList<>();
        File[] jars = new File(target, "runtime").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            throw new IllegalStateException("no bundles in " + target + "/runtime: build first");
        }
        for (File jar : jars) {
            String artifact = jar.getName().replaceFirst("-\\d.*$", "");
            String version = jar.getName().substring(artifact.length() + 1).replaceFirst("\\.jar$", "");
            if (WRAP.containsKey(artifact)) {
                File out = new File(wrapped, jar.getName());
                if (!out.exists()) {
                    wrap(jar, out, WRAP.get(artifact), version);
                }
                jar = out;
            }
            String start = artifact.equals("org.eclipse.core.runtime") ? "@start" : EARLY.contains(artifact) ? "@2:start" : "";
            bundles.add("reference:file:" + jar.getPath() + start);
        }
        bundles.add("reference:file:" + new File(target, "classes").getPath() + "@start");
        bundles.addAll(List.of(more));
        Map<String, String> p = new HashMap<>();
        p.put("osgi.bundles", String.join(",", bundles));
        p.put("osgi.bundles.defaultStartLevel", "4");
        p.put("osgi.instance.area", new File(target, name + "-workspace").toURI().toString());
        p.put("osgi.configuration.area", new File(target, name + "-config").toURI().toString());
        p.put("osgi.clean", "true");
        p.put("eclipse.application", "org.eclipse.ui.ide.workbench");
        p.put("eclipse.consoleLog", "true");
        p.putAll(extra);
        EclipseStarter.setInitialProperties(p);
        return EclipseStarter.startup(new String[0], null);
    }

    /** Copies a plain jar into a bundle that exports all its packages under the given name. */
    private static void wrap(File jar, File out, String name, String version) throws Exception {
        String osgiVersion = version.replaceAll("[^0-9.].*$", "").replaceAll("\\.0+(\\d)", ".$1");
        TreeSet<String> packages = new TreeSet<>();
        try (JarFile j = new JarFile(jar)) {
            j.stream().map(JarEntry::getName)
                    .filter(n -> n.endsWith(".class") && n.contains("/") && !n.startsWith("META-INF/"))
                    .forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
        }
        Manifest m = new Manifest();
        Attributes a = m.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", name);
        a.putValue("Bundle-Version", osgiVersion);
        if (!packages.isEmpty()) {
            a.putValue("Export-Package", String.join(",", packages.stream()
                    .map(s -> s + ";version=\"" + osgiVersion + "\"").toList()));
        }
        a.putValue("DynamicImport-Package", "*");
        try (JarInputStream in = new JarInputStream(new FileInputStream(jar));
                JarOutputStream o = new JarOutputStream(new FileOutputStream(out), m)) {
            for (JarEntry e; (e = in.getNextJarEntry()) != null;) {
                if (!e.getName().matches("META-INF/(MANIFEST\\.MF|[^/]*\\.(SF|RSA|DSA|EC))?")) {
                    o.putNextEntry(new JarEntry(e.getName()));
                    in.transferTo(o);
                }
            }
        }
    }
}
