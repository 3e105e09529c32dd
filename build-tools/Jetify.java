// Rewrites com.android.support references to AndroidX in old AARs/JARs, using the
// Jetifier processor library (com.android.tools.build.jetifier:jetifier-processor).
// Run with the JDK source launcher:  java -cp 'target/jetifier-lib/*' Jetify.java in1 out1 [in2 out2 ...]
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Converts each library archive named on the command line into its paired output path, using one
 * processor built from Jetifier's bundled default configuration. main loads that configuration,
 * builds the processor, turns the arguments into an ordered set of input/output mappings while
 * creating each output's parent directory, then transforms every mapping in a single call and
 * prints how many of the libraries were changed.
 */
public class Jetify {
    public static void main(String[] args) {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // (config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        //  allowAmbiguousPackages, stripSignatures, dataBindingVersion)
        Processor processor = Processor.Companion.createProcessor3(
                config, false, false, true, false, false, null);
        // The linked set keeps the mappings in command-line order.
        Set<FileMapping> mappings = new LinkedHashSet<>();
        // Arguments are read as input/output pairs, so with an odd count the last input has no
        // output and is skipped; for example three arguments make one mapping.
        for (int i = 0; i + 1 < args.length; i += 2) {
            File out = new File(args[i + 1]);
            out.getParentFile().mkdirs();
            mappings.add(new FileMapping(new File(args[i]), out));
        }
        int n = processor.transform2(mappings, true, false).getNumberOfLibsModified();
        System.out.println("jetifier: " + mappings.size() + " libraries, " + n + " modified");
    }
}
