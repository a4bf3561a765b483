// Build helper, not part of the app: Maven puts no AAR on a class path, so this copies the
// classes.jar content of every AAR in a folder (args[0]) into a class folder (args[1]).
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Unaar {
    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[1]);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry classes = zip.getEntry("classes.jar");
                    if (classes == null) {
                        continue;
                    }
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                            if (entry.isDirectory()) {
                                continue;
                            }
                            Path target = out.resolve(entry.getName());
                            Files.createDirectories(target.getParent());
                            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
