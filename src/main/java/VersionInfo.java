/**
 * Holds the engine version as three numbers and prints a title line and the version, v0.1.1 as the
 * fields stand.
 */
public final class VersionInfo {
    public static int versionMajor = 0;
    public static int versionMinor = 1;
    public static int versionPatch = 1;

    public static final void printVersion() {
        System.out.println("< Engine Of Plane >");
        System.out.println("\tCurrent Version: v" + versionMajor + "." + versionMinor + "." + versionPatch);
    }
}
