import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import edbgate.EdbGateStandIn;

/** A program run as ./run starts it, in a JVM of its own (the programs end with System.exit). */
class ProgramRun {
	int exitValue;
	String out, err;

	/** the settings that point the client library at the gate stand-in */
	static List<String> gate(EdbGateStandIn gate) {
		// These are given as -D options because the program runs in a JVM of its own and can't see
		// this JVM's system properties.
		return Arrays.asList("-Dedb.gate=localhost:" + gate.getPort(), "-Dedb.ca=" + gate.getCACertFile(), "-Dedb.crl=" + gate.getCRLURL());
	}

	/** runs java with the settings, the main class and its arguments (pb: its folder, environment and input) */
	static ProgramRun run(ProcessBuilder pb, List<String> settings, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path")));
		// The child JVM gets the same preferences root as the tests, so it reads and writes the
		// same preferences.
		if (System.getProperty("java.util.prefs.userRoot") != null) cmd.add("-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
		cmd.addAll(settings);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		// Output goes to files rather than pipes, so a program that writes a lot can't block on a
		// full pipe. The files are deleted even when reading them fails.
		File out = File.createTempFile("run", ".out"), err = File.createTempFile("run", ".err");
		try {
			Process p = pb.command(cmd).redirectOutput(out).redirectError(err).start();
			// A program still running after 180 seconds is killed, and waitFor then gives the exit
			// value of the killed process.
			if (!p.waitFor(180, TimeUnit.SECONDS)) p.destroyForcibly();
			ProgramRun r = new ProgramRun();
			r.exitValue = p.waitFor();
			r.out = Files.readString(out.toPath(), StandardCharsets.UTF_8);
			r.err = Files.readString(err.toPath(), StandardCharsets.UTF_8);
			return r;
		} finally {
			out.delete();
			err.delete();
		}
	}
}
