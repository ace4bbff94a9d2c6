package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The program's start, run explicitly: mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dcalls=FILE]. Starts the system server, replays the calls file if given, quits, and prints the
 * report: the callbacks native code received and the broadcasts the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // -Ddata=DIR: the device's storage, kept across starts (the app's data dir is copied
        // from DIR before the start and back after the calls).
        String data = System.getProperty("data");
        File appData = RuntimeEnvironment.getApplication().getDataDir();
        if (data != null && new File(data).isDirectory()) {
            copy(new File(data).toPath(), appData.toPath());
        }
        Host.start();
        String calls = System.getProperty("calls");
        if (calls != null && !calls.isEmpty()) {
            Host.replay(new File(calls));
        }
        if (data != null) {
            copy(appData.toPath(), new File(data).toPath());
        }
        Host.quit();
        System.out.println("=== report: callbacks into native ===");
        Host.callbacks().forEach(System.out::println);
        System.out.println("=== report: broadcasts sent ===");
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println(intent.getAction() + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                Files.createDirectories(target.getParent());
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
