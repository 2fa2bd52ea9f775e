// Stand-in of the UI framework: class scanning and app version lookup.
package com.dalnorix.xulapp.utils;

import android.content.Context;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

public class XulSystemUtil {
    private static final String TAG = XulSystemUtil.class.getSimpleName();

    /**
     * Names of the classes (inner ones included) in pkg and its sub-packages: from the class path
     * directories and jars the class loader shows, else from the APK's dex.
     */
    public static Set<String> getClassInPackage(Context context, String pkg) {
        Set<String> classes = new TreeSet<String>();
        String path = pkg.replace('.', '/');
        try {
            ClassLoader loader = context != null ? context.getClassLoader() : XulSystemUtil.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scanDirectory(new File(URLDecoder.decode(url.getPath(), "UTF-8")), pkg, classes);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(path + "/") && name.endsWith(".class")) {
                            classes.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
        if (classes.isEmpty() && context != null) {
            try {
                DexFile dex = new DexFile(context.getPackageCodePath());
                for (Enumeration<String> entries = dex.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement();
                    if (name.startsWith(pkg + ".")) {
                        classes.add(name);
                    }
                }
                dex.close();
            } catch (Throwable e) {
                XulLog.e(TAG, e);
            }
        }
        return classes;
    }

    private static void scanDirectory(File dir, String pkg, Set<String> classes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                scanDirectory(file, pkg + "." + name, classes);
            } else if (name.endsWith(".class")) {
                classes.add(pkg + "." + name.substring(0, name.length() - 6));
            }
        }
    }

    /** The app's versionCode, 0 when unknown. */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            XulLog.e(TAG, e);
            return 0;
        }
    }
}
