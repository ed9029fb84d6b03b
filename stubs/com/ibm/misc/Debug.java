// Stand-in for the runtime's own trace facility (com.ibm.misc.Debug), which is not available
// here. Only the members the library calls. Tracing is off (getInstance returns null) unless the
// system property ibmpkcs.debug is set; then each call prints one line to System.err.
package com.ibm.misc;

public class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    public static Debug getInstance(String component) {
        if (System.getProperty("ibmpkcs.debug") == null)
            return null;
        return new Debug(component);
    }

    private void print(long level, String className, String methodName, String what) {
        System.err.println("[" + component + " " + level + "] " + className + "."
                           + methodName + " " + what);
    }

    public void entry(long level, String className, String methodName) {
        print(level, className, methodName, "entry");
    }

    public void entry(long level, String className, String methodName, Object arg) {
        print(level, className, methodName, "entry " + arg);
    }

    public void entry(long level, String className, String methodName, Object arg1, Object arg2) {
        print(level, className, methodName, "entry " + arg1 + ", " + arg2);
    }

    public void entry(long level, String className, String methodName, Object[] args) {
        print(level, className, methodName, "entry " + java.util.Arrays.toString(args));
    }

    public void exit(long level, String className, String methodName) {
        print(level, className, methodName, "exit");
    }

    public void exit(long level, String className, String methodName, Object result) {
        print(level, className, methodName, "exit " + result);
    }

    public void text(long level, String className, String methodName, String message) {
        print(level, className, methodName, message);
    }

    public void exception(long level, String className, String methodName, Throwable t) {
        print(level, className, methodName, "exception " + t);
    }
}
