/*
 * Reflection helpers copy property values between objects through matching public setters and
 * getters, read one property through its getter, and list the classes of a package found on the
 * class path. copyBean pairs each destination setter with a source get or is method of the same
 * name, and getProperty follows the same getter naming. getClasses maps the package to resource
 * directories through the context class loader and hands each one to findClasses. findClasses
 * recurses into subdirectories and loads every .class file it finds. No state is kept between
 * calls.
 */
package com.valledex.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * java反射相关方法
 */
public class BeansUtil {

    /**
     * Returns false as soon as any getter or setter invocation throws, and properties copied
     * before that stay copied; a null source or destination copies nothing and reports true.
     */
    private static boolean copyBean(Object despObj, Object origObj,
                                   boolean ignoreNullOrig, String... filters) {
        // Filter names are joined as "a,b," and later tested with contains, so matching is by
        // substring: a filter "nameList" also skips a property called "name".
        StringBuffer sb = new StringBuffer("");
        if (filters != null) {
            for (String f : filters) {
                sb.append(f);
                sb.append(",");
            }
        }
        if (origObj == null || despObj == null)
            return true;
        Class<?> origCls = origObj.getClass();
        Class<?> despCls = despObj.getClass();
        Method[] methods = despCls.getMethods();
        for (Method method : methods) {
            String methodName = method.getName();
            // Every public setter of the destination, inherited ones included, is a candidate, and
            // the property name is the text after set with its first letter lowered.
            if (methodName.matches("^set\\w+")) {
                methodName = methodName.replaceAll("^set", "");
                String tName = methodName.substring(0, 1).toLowerCase()
                        + methodName.substring(1);
                if (sb.toString().contains(tName)) {
                    continue;
                }
                Method getM = null;
                try {
                    // A getXxx method on the source is tried first, then isXxx; a property with
                    // neither is skipped.
                    getM = origCls.getMethod("get" + methodName);
                } catch (NoSuchMethodException e) {
                    try {
                        getM = origCls.getMethod("is" + methodName);
                    } catch (Exception e2) {
                    }
                }
                if (getM == null)
                    continue;
                try {
                    Object value = getM.invoke(origObj);
                    // With ignoreNullOrig true, a null source value leaves the destination's
                    // current value untouched.
                    if (ignoreNullOrig && value == null) {
                        continue;
                    }
                    // Types must match exactly, so an int getter does not feed an Integer setter
                    // and a subtype is not copied into a supertype.
                    if (method.getParameterTypes()[0] == getM.getReturnType()) {
                        method.invoke(despObj, value);
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 拷贝origObj的属性值到despObj。<br>
     * 只要属性名称相匹配的即可拷贝成功。
     */
    public static void copyBean(Object despObj, Object origObj,
                                boolean ignoreNullOrig) {
        copyBean(despObj, origObj, ignoreNullOrig, "");
    }

    /**
     * 获取属性的值
     *
     * @param object
     *            实例对象
     * @param propertyName
     *            属性名字
     */
    public static Object getProperty(Object object, String propertyName) {
        // A null object, a null name or an empty name returns null before any reflection.
        if (object == null || propertyName == null || propertyName .length() < 1) {
            return null;
        }
        Object value = null;
        // The first letter is upper-cased to form the accessor name, so "age" looks up getAge.
        String methodName = propertyName.substring(0, 1).toUpperCase()
                + propertyName.substring(1);
        Class<?> cls = object.getClass();
        Method m = null;
        try {
            m = cls.getMethod("get" + methodName);
        } catch (NoSuchMethodException e) {
            try {
                m = cls.getMethod("" + methodName);
            } catch (Exception e2) {
            }
        }
        if (m == null)
            return null;
        // Invocation failures are swallowed, so null may mean a null value, no accessor or a
        // failed call.
        try {
            value = m.invoke(object);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 得到一个目录下的所有的类
     *
     * @param packageName
     *            包名
     * @return 目录下所有类
     */
    public static Iterable<Class<?>> getClasses(String packageName)
            throws ClassNotFoundException, IOException {
        ClassLoader classLoader = Thread.currentThread()
                .getContextClassLoader();
        // Dots become slashes so the package can be looked up as a resource path, turning a.b.c
        // into a/b/c.
        String path = packageName.replace('.', '/');
        Enumeration<URL> resources = classLoader.getResources(path);
        List<File> dirs = new ArrayList<File>();
        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            // Each resource URL's path is used as a file path, and one that is not an existing
            // directory later yields no classes.
            dirs.add(new File(resource.getFile()));
        }
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        for (File directory : dirs) {
            classes.addAll(findClasses(directory, packageName));
        }
        return classes;
    }

    /**
     * 查找class
     */
    private static List<Class<?>> findClasses(File directory, String packageName)
            throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        if (!directory.exists()) {
            return classes;
        }
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories recurse with their name appended to the package, so nested
                // packages are included.
                classes.addAll(findClasses(file,
                        packageName + "." + file.getName()));
            } else if (file.getName().endsWith(".class")) {
                // The six characters of ".class" are stripped to get the class name, and
                // Class.forName loads and initializes each class, running its static initializers.
                classes.add(Class.forName(packageName
                        + '.'
                        + file.getName().substring(
                        0,
                        file.getName().length()
                                - 6)));
            }
        }
        return classes;
    }
}
