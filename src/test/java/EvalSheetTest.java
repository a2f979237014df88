import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The retired launcher of the evaluation-sheet helper, run as ./run EvalSheet -version. */
class EvalSheetTest {
	@Test
	void versionIsPrintedWithoutADialog() throws Exception {
		// Headless, so -version has to print without opening a window.
		ProgramRun r = ProgramRun.run(new ProcessBuilder(), List.of("-Djava.awt.headless=true"), "EvalSheet", "-version");
		assertEquals(0, r.exitValue, r.err);
		// Exactly the version and a newline are expected on stdout.
		assertEquals("1.137\n", r.out);
	}
}
