/*
 * Registers com.soldevik.video only with Robolectric's package manager and symlinks the host's
 * FFmpeg shared libraries, found under /usr/lib by architecture, into its lib dir, where a device
 * would install the module's own package and unpack the libraries it ships.
 */
package com.soldevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the app's separate video module on the device: package com.soldevik.video,
 * versionCode 3, installed with the FFmpeg libraries it ships (Debian's) in its lib dir.
 */
public final class VideoModule {

    public static final String PACKAGE = "com.soldevik.video";
    private static final Path LIB_DIR = Paths.get("/data/data", PACKAGE, "lib");
    private static final String[] LIBRARIES =
            {"avutil", "swresample", "avcodec", "avformat", "swscale", "postproc", "avfilter", "avdevice"};

    private VideoModule() {
    }

    /** Installs the module package and places its libraries where FFmpeg loads them. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nativeLibraryDir = LIB_DIR.toString();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        placeLibraries();
    }

    private static void placeLibraries() {
        String arch = System.getProperty("os.arch");
        Path debian = Paths.get("/usr/lib", ("amd64".equals(arch) ? "x86_64" : arch) + "-linux-gnu");
        try {
            Files.createDirectories(LIB_DIR);
            for (String name : LIBRARIES) {
                Path target = soname(debian, name);
                Path link = LIB_DIR.resolve("lib" + name + ".so");
                if (Files.isSymbolicLink(link) && Files.readSymbolicLink(link).equals(target)) {
                    continue;
                }
                // Replaced in one step, so a run beside this one never sees the link missing.
                Path fresh = LIB_DIR.resolve(link.getFileName() + "." + ProcessHandle.current().pid());
                Files.deleteIfExists(fresh);
                Files.createSymbolicLink(fresh, target);
                Files.move(fresh, link, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot place the video module's libraries in " + LIB_DIR
                    + ": /data/data must be writable by this user", e);
        }
    }

    /** The library's soname file, e.g. /usr/lib/x86_64-linux-gnu/libavutil.so.57. */
    private static Path soname(Path dir, String name) throws IOException {
        Path found = null;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "lib" + name + ".so.[0-9]*")) {
            for (Path file : files) {
                if (found == null || file.toString().length() < found.toString().length()) {
                    found = file;
                }
            }
        }
        if (found == null) {
            throw new IOException("lib" + name + " is not in " + dir + " (apt-get install ffmpeg)");
        }
        return found;
    }
}
