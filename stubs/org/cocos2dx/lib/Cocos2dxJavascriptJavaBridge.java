// Stand-in for the Cocos2d-x JS bridge: evalString prints what Java sends to JavaScript, and callStaticMethod calls a named
// static method by reflection as jsb.reflection.callStaticMethod does.
package org.cocos2dx.lib;

import java.lang.reflect.Method;

public class Cocos2dxJavascriptJavaBridge {
    /**
     * Only prints the script rather than running it in the JavaScript engine, and gives a fixed 1,
     * where the engine's native call returns what the evaluation reports.
     */
    public static int evalString(String value) {
        System.out.println("evalString: " + value);
        return 1;
    }

    public static Object callStaticMethod(String className, String methodName, Object... args) throws Exception {
        for (Method method : Class.forName(className.replace('/', '.')).getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(methodName) || types.length != args.length || !java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] values = new Object[args.length];
            boolean match = true;
            for (int i = 0; i < args.length && match; i++) {
                values[i] = convert(args[i], types[i]);
                match = values[i] != null || args[i] == null;
            }
            if (match) {
                method.setAccessible(true);
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " arguments");
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg == null || type.isInstance(arg)) {
            return arg;
        }
        if (arg instanceof Number) {
            Number n = (Number) arg;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        if (arg instanceof Boolean && type == boolean.class) {
            return arg;
        }
        return null;
    }
}
