/*
 * Holds app-wide version and update state as static fields; Magnifying's onCreate fills version
 * and versionName from the package info.
 */
package app.scan;

public class AppInfo {
    public static String version;
    public static String versionName;
    public static boolean checking = false;
    public static boolean updating = false;
    public static String newVersionCode;
    public static String downloadPath;
    public static String updateTitle;
    public static String updateNotes;
    public static String updatePageUrl;
}
