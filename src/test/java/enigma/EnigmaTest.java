/*
 * Runs the enigma interpreter end to end: each test writes a script to a temporary file, runs
 * EnigmaMain on it, and compares the exact text printed to stdout and stderr. In-process runs go
 * through enigma, which swaps System.out, System.err and System.in for buffers and leaves the
 * captured stderr in the err field, so a test reads err right after the run it checks and sets in
 * before that run. Runs that end in System.exit go through child, which starts a separate JVM.
 * Every script is prefixed with p, so each printed value shows as a bracketed list such as "[7]
 * \n".
 */
package enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnigmaTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the files made by newFile
	 * never collide between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// What the program wrote to stderr, and what it reads from stdin
	private String err;
	/**
	 * Empty by default, so a run that reads stdin without a test setting in gets end of input at
	 * once.
	 */
	private String in = "";

	// Writes p (which prints its arguments' list) and the program to a file, then runs
	// EnigmaMain with the words given, FILE standing for the file's path; returns what it printed
	private String enigma(String program, String... words) throws Exception {
		File file = folder.newFile();
		// The definition of p is prepended to every script so that every test can print with it;
		// the file is written as UTF-8.
		Files.write(file.toPath(), ("{stdout args \"\\n\" ! write;} = p;\n" + program).getBytes(StandardCharsets.UTF_8));
		// The varargs array is changed in place; FILE may sit anywhere among the words, for
		// example after an option such as -q.
		for (int i = 0; i < words.length; i++)
			if (words[i].equals("FILE"))
				words[i] = file.getPath();

		// The old streams are kept so that the finally block restores them even if main throws;
		// otherwise later tests would print into this run's buffers.
		PrintStream oldOut = System.out, oldErr = System.err;
		InputStream oldIn = System.in;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		System.setErr(new PrintStream(errors));
		System.setIn(new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)));
		try {
			EnigmaMain.main(words);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			System.setIn(oldIn);
		}
		// This line runs only when main returns normally; if main throws, err keeps the previous
		// run's value.
		err = errors.toString("UTF-8");
		return out.toString("UTF-8");
	}

	private String run(String program) throws Exception {
		return enigma(program, "FILE");
	}

	// Starts EnigmaMain in a child process, for the runs that end in System.exit; returns stdout, stderr, exit code
	private List<String> child(String... words) throws Exception {
		// The child uses the same java binary and classpath as the test JVM, so it finds the
		// compiled EnigmaMain.
		List<String> command = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "enigma.EnigmaMain"));
		command.addAll(Arrays.asList(words));
		File out = folder.newFile(), errors = folder.newFile();
		// Output goes to files rather than pipes, so the child cannot stall on a full pipe while
		// waitFor blocks until it exits.
		int code = new ProcessBuilder(command).redirectOutput(out).redirectError(errors).start().waitFor();
		// Index 0 is stdout, 1 is stderr and 2 is the exit code as a string, which is why tests
		// compare it with "0" or "1".
		return Arrays.asList(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
							 new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8), "" + code);
	}

	// Job 1
	@Test
	public void helpWithNoArgumentOrOption() throws Exception {
		// A run with no words and a run with --help must both print the usage text and exit with
		// 0.
		for (List<String> result : Arrays.asList(child(), child("--help"))) {
			assertTrue(result.get(0).startsWith("Usage: enigma [OPTION]... FILE [ARGUMENT]...\n"));
			assertTrue(result.get(0).contains("-q, --quiet"));
			assertEquals("0", result.get(2));
		}
	}

	// Job 2
	@Test
	public void version() throws Exception {
		List<String> result = child("-v");
		assertTrue(result.get(0).startsWith("Enigma 0.1\n"));
		assertTrue(result.get(0).contains("License GPLv3+"));
		assertEquals("0", result.get(2));
	}

	// Job 3
	@Test
	public void runsProgramWithArgumentsAndGlobals() throws Exception {
		// The -q before FILE is taken as an option, but the -q after it reaches the program as an
		// argument, as the expected args list shows.
		String out = enigma("args ! p; fnm cpd \"/\" ! add ! equal ! p;", "-q", "FILE", "x", "-q");
		assertEquals("[\"x\", \"-q\"] \n[true] \n", out);
	}

	@Test
	public void missingFileIsReported() throws Exception {
		// The name is inside the temporary folder but never created, so the file cannot exist.
		String missing = folder.getRoot() + "/nope.enigma";
		List<String> result = child(missing);
		assertEquals("File " + missing + " does not exist.\n", result.get(1));
		assertEquals("1", result.get(2));
	}

	// Job 4
	@Test
	public void quietSilencesErrorsAndTheRunGoesOn() throws Exception {
		// With -q the failed lookup leaves p an empty argument list, printing "[] ", and the next
		// statement still runs.
		assertEquals("[] \n[1] \n", enigma("undefined ! p; 1 ! p;", "-q", "FILE"));
		assertEquals("", err);
		enigma("undefined ! p;", "FILE");
		assertEquals("Error: Variable \"undefined\" does not exist.\n", err);
	}

	// Job 5
	@Test
	public void languageCallsAssignmentsAndTemp() throws Exception {
		// The last line checks that parameters written with a comma bind like space-separated
		// ones: 10 and 4 give 6.
		String out = run("{/a b/ a b ! add = return;} = plus; 3 4 ! plus ! p;\n"
						 + "{5 * g;} = s; ! s; g ! p;\n"
						 + "1 2 ! add | temp ! p;\n"
						 + "{/ a, b/ a b ! subtract = return;} = minus; 10 4 ! minus ! p;");
		assertEquals("[7] \n[5] \n[3] \n[6] \n", out);
	}

	@Test
	public void parserHandlesNestingEscapesAndComments() throws Exception {
		// The escaped string holds t, tab, n, newline, q, quote, s and backslash, which is 8
		// characters; a backslash before a line break joins "a" and "b".
		String out = run("# a comment\n"
						 + "  # an indented comment ! p;\n"
						 + "{{\"}{\" = return;} ! clone = return;} = f; ! f ! p;\n"
						 + "\"t\\tn\\nq\\\"s\\\\\" ! len ! p;\n"
						 + "\"a\\\n"
						 + "b\" ! p;");
		assertEquals("[{\"}{\" = return;}] \n[8] \n[\"ab\"] \n", out);
	}

	@Test
	public void assignmentUpdatesExistingBindsNewLocallyAndStarGlobally() throws Exception {
		// Two is called with one value, so b is expected to print as none; write's result bound to
		// n is then overwritten by 5.
		String out = run("1 = v; {2 = v; 3 = local;} = u; ! u; v ! p; local ! p;\n"
						 + "{*4 = w;} = s; ! s; w ! p;\n"
						 + "{/a b/ a b ! p;} = two; 1 ! two;\n"
						 + "stdout \"x\" ! write = n; 5 = n; n ! p;");
		assertEquals("[2] \n[] \n[4] \n[1, none] \nx[5] \n", out);
		assertEquals("Error: Variable \"local\" does not exist.\n", err);
	}

	@Test
	public void mistakesAreReportedAndTheRunGoesOn() throws Exception {
		// Each bad statement must be reported on its own line while only the final print produces
		// output.
		String out = run("\"s\" = 5;\n"
						 + "1 = {x};\n"
						 + "1 = \"s\";\n"
						 + "1 ! \"s\";\n"
						 + "1 = n; 2 ! n;\n"
						 + "n ! p;");
		assertEquals("[1] \n", out);
		assertTrue(err.contains("Error: A number (5) cannot be used as a variable name.\n"));
		assertTrue(err.contains("Error: A piece of code ({x}) cannot be used as a variable name.\n"));
		assertTrue(err.contains("Error: A string (\"s\") cannot be used as a variable name.\n"));
		assertTrue(err.contains("Error: A string (\"s\") cannot be used as a code object.\n"));
		assertTrue(err.contains("Error: Variable \"n\" is not a code object.\n"));
	}

	// Job 6
	@Test
	public void conversions() throws Exception {
		// The str and type results are printed together; 0 and "" are expected to be false and "x"
		// true.
		String out = run("12 ! str = s; s ! clone ! type = t; s t ! p;\n"
						 + "0 \"\" \"x\" ! bool ! p;\n"
						 + "\"1.5\" ! num ! p;\n"
						 + "1 2 ! list ! p;\n"
						 + "\"a\\\"b\" ! repr ! p;\n"
						 + "\"abc\" ! num;");
		assertEquals("[\"12\", \"STRING\"] \n[false, false, true] \n[1.5] \n[1, 2] \n[\"\\\"a\\\\\"b\\\"\"] \n", out);
		assertEquals("Error: num: Value \"abc\" cannot be converted to a number.\n", err);
	}

	// Job 7
	@Test
	public void lenCloneAndSlice() throws Exception {
		// Slicing from 6 yields "world", and the original h must stay whole; the list slice 1 3 is
		// expected to yield [2, 3].
		String out = run("\"hello\" ! len ! p;\n"
						 + "\"hello world\" = h; h ! clone = c; c 6 ! slice ! p; h ! p;\n"
						 + "1 2 3 4 5 = l; l 1 3 ! slice ! p;");
		assertEquals("[5] \n[\"world\"] \n[\"hello world\"] \n[2, 3] \n", out);
		// A list of one value inside a list stays a list in the clone
		assertEquals("[[\"x\"], 6] \n", enigma("args 6 = outer; outer ! clone ! p;", "FILE", "x"));
	}

	// Job 8
	@Test
	public void loopAndAct() throws Exception {
		// After a call of the program's own code, loop and act still run in their caller's scope
		String out = run("{/a b/ a b ! add = return;} = plus; 3 4 ! plus = r;\n"
						 + "0 = i; {stdout i \" \" ! write; i 1 ! add; i 5 ! lesser = return;} ! loop;\n"
						 + "true {\"acted\" = return;} ! act ! p; false {\"acted\" = return;} ! act ! p;\n"
						 + "stdout i r \"\\n\" ! write;");
		// The final i of 5 shows the body ran five times, printing 0 through 4; act with false
		// gives none.
		assertEquals("0  1  2  3  4  [\"acted\"] \n[none] \n5 7 \n", out);
	}

	// Job 9
	@Test
	public void filesAndStandardStreams() throws Exception {
		String path = folder.getRoot() + "/o.txt";
		in = "k";
		String out = run("\"" + path + "\" \"w\" ! open = f; f \"line\" 2 ! write; f ! close;\n"
						 + "\"" + path + "\" \"a\" ! open = f; f \"!\" ! write; f ! close;\n"
						 + "\"" + path + "\" ! open = g; g ! read ! p; stdin ! read ! p; zero \"gone\" ! write;\n"
						 + "stderr \"to stderr\" ! write;\n"
						 + "\"no/such/dir/x\" ! open ! p;");
		assertEquals("line 2!", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		assertEquals("[\"l\"] \n[\"k\"] \n[none] \n", out);
		// The write to stderr adds no newline, so the error message follows it directly.
		assertEquals("to stderrError: A problem occured with the file \"no/such/dir/x\".\n", err);
	}

	// Job 10
	@Test
	public void comparisonAndLogic() throws Exception {
		// Greater holds when each value exceeds the next: 3 2 1 is true and 3 1 2 is false; 1
		// equals 1.0 but not "1".
		String out = run("3 2 1 ! greater ! p; 3 1 2 ! greater ! p; 1 2 ! lesser ! p;\n"
						 + "1 1.0 ! equal ! p; 1 \"1\" ! equal ! p; 1 2 = a; 1 2 = b; a b ! equal ! p;\n"
						 + "0 \"\" 1 ! or ! p; 1 0 ! and ! p; 0 ! not ! p;");
		assertEquals("[true] \n[false] \n[true] \n[true] \n[false] \n[true] \n[true] \n[false] \n[true] \n", out);
		// A later argument that is not a number is reported, as the first is
		run("5 \"a\" ! greater;");
		assertEquals("Error: greater: Value \"a\" is not a number.\n", err);
	}

	// Job 11
	@Test(timeout = 10000)
	public void systemReturnsOutputAndErrorOutput() throws Exception {
		// The system result is a list of output and error output.
		assertEquals("[\"hi there\\n\", \"\"] \n", run("\"echo\" \"hi there\" ! system ! p;"));
		// More error output than a pipe holds, written before the output ends
		File script = folder.newFile();
		// yes writes "error\n", 6 bytes, and head keeps 20000 lines, so 120000 characters of error
		// output; "out\n" is 4.
		Files.write(script.toPath(), "yes error | head -n 20000 >&2; echo out".getBytes(StandardCharsets.UTF_8));
		assertEquals("[4, 120000] \n", run("\"sh\" \"" + script + "\" ! system ! len ! p;"));
	}

	// Job 12
	@Test
	public void arithmetic() throws Exception {
		// Add sums numbers, joins strings and joins code; 2 raised to 10 gives 1024.
		String out = run("1 2 3.5 ! add ! p; \"a\" \"b\" ! add ! p; {1} {2} ! add ! p;\n"
						 + "10 4 ! divide ! p; 10 4 ! subtract ! p; 10 4 ! multiply ! p;\n"
						 + "10 4 ! mod ! p; 2 10 ! pow ! p;");
		assertEquals("[6.5] \n[\"ab\"] \n[{12}] \n[2.5] \n[6] \n[40] \n[2] \n[1024] \n", out);
		// Only the leading digits of one third are checked.
		assertTrue(run("1 3 ! divide ! p;").startsWith("[0.3333333333333333"));
		// A zero divisor is reported and gives none
		assertEquals("[none] \n[none] \n[none] \n", run("10 0 ! divide ! p; 5 0 ! mod ! p; 0 -1 ! pow ! p;"));
		assertEquals("Error: divide: Cannot divide by zero.\nError: mod: Cannot divide by zero.\n"
					 + "Error: pow: The result is not a finite number.\n", err);
	}

	// Job 13
	@Test
	public void math() throws Exception {
		// 100 in base 10 gives 2, 3.14159 to 2 places gives 3.14, floor of 2.7 is 2 and ceil of
		// -2.1 is -2.
		String out = run("100 10 ! log ! p; @e ! clone ! log ! p; -3 ! abs ! p; 3.14159 2 ! round ! p; 2.7 ! floor ! p; -2.1 ! ceil ! p;\n"
						 + "0 ! cosh ! p; 0 ! sin ! p; ! random = r; r 1 ! lesser ! p; @pi 3 ! round ! p;");
		assertEquals("[2] \n[1] \n[3] \n[3.14] \n[2] \n[-2] \n[1] \n[0] \n[true] \n[3.142] \n", out);
		// Rounding numbers under 1 and whole numbers
		out = run("0.4 ! round ! p; 0.05 1 ! round ! p; 0.005 1 ! round ! p; 0.04 1 ! ceil ! p; 12 2 ! round ! p;");
		assertEquals("[0] \n[0.1] \n[0] \n[0.1] \n[12] \n", out);
		// A result that is no finite number, or an angle that is no number, is reported and gives none
		assertEquals("[none] \n[none] \n[none] \n", run("0 ! log ! p; 2 ! asin ! p; \"a\" ! sin ! p;"));
		assertEquals("Error: log: The result is not a finite number.\nError: asin: The result is not a finite number.\n"
					 + "Error: sin: Value \"a\" is not a number.\n", err);
	}
}
