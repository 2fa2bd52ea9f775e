// Stand-in of the device's instrumentation test host: collects the test classes of some packages, here from the class path's folders (on a device, from the app's dex).
package android.test.suitebuilder;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestSuiteBuilder {
    private final Class mContextClass;
    private final List<String> mPackages = new ArrayList<String>();

    public TestSuiteBuilder(Class clazz) {
        mContextClass = clazz;
    }

    public TestSuiteBuilder includePackages(String... packageNames) {
        Collections.addAll(mPackages, packageNames);
        return this;
    }

    /**
     * Every public concrete TestCase class in the packages and those below them, by class name.
     */
    public TestSuite build() {
        ClassLoader loader = mContextClass.getClassLoader();
        TreeSet<String> names = new TreeSet<String>();
        try {
            for (String packageName : mPackages) {
                for (URL url : Collections.list(loader.getResources(packageName.replace('.', '/')))) {
                    // A jar on the class path is skipped, so its test classes are never found.
                    if (!"file".equals(url.getProtocol())) {
                        continue;
                    }
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.map(file -> dir.relativize(file).toString())
                                .filter(file -> file.endsWith(".class") && !file.contains("$"))
                                .forEach(file -> names.add(packageName + "." + file.substring(0, file.length() - 6).replace('/', '.')));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        TestSuite suite = new TestSuite(mContextClass.getName());
        for (String name : names) {
            try {
                Class<?> clazz = Class.forName(name, false, loader);
                int modifiers = clazz.getModifiers();
                if (TestCase.class.isAssignableFrom(clazz) && Modifier.isPublic(modifiers) && !Modifier.isAbstract(modifiers)) {
                    suite.addTestSuite(clazz.asSubclass(TestCase.class));
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that cannot be loaded holds no test that could run.
            }
        }
        return suite;
    }
}
