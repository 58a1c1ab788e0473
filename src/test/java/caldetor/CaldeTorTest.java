/*
 * Tests drive CaldeTor.main end to end. Each test builds sources in the temporary folder with
 * write, tar and gz, then calls run with sources, a target and a comma-separated regex list. It
 * checks the target folder with read and Files.exists. run swaps System.out for a buffer so
 * printed messages can be asserted. openFiles casts the OS bean to UnixOperatingSystemMXBean, so
 * the descriptor check needs a JVM that provides that bean.
 */
package caldetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Runs CaldeTor.main as a user calls it, on folders and archives made in a
 * temporary folder, and reads what lands in the target folder.
 */
class CaldeTorTest {

	/**
	 * JUnit creates a fresh folder for each test, and every relative name below resolves against
	 * it.
	 */
	@TempDir
	Path dir;

	@Test
	void directoryKeepsLayoutAndCreatesTarget() throws IOException {
		write("in/a.txt", "A".getBytes());
		write("in/sub/c.csv", "C".getBytes());
		write("in/n.md", "N".getBytes());
		// The two patterns pick a.txt and sub/c.csv but not n.md, and the subfolder layout is
		// rebuilt under out/new, which does not exist beforehand.
		run(path("in"), path("out/new"), "\\.txt$,\\.csv$");
		assertEquals("A", read("out/new/a.txt"));
		assertEquals("C", read("out/new/sub/c.csv"));
		assertFalse(Files.exists(dir.resolve("out/new/n.md")));
		// A second run, with classes loaded, leaves no file open.
		long open = openFiles();
		run(path("in"), path("out/again"), "\\.txt$,\\.csv$");
		// The baseline is taken after the first run, so descriptors opened once for loading
		// classes are not counted against the second run.
		assertTrue(openFiles() <= open);
	}

	@Test
	void singleFileLandsDirectlyInTarget() throws IOException {
		write("in/sub/c.csv", "C".getBytes());
		// The file sits in in/sub, yet it lands as out/c.csv with no sub folder; the bare pattern
		// "csv" is enough to select it.
		run(path("in/sub/c.csv"), path("out"), "csv");
		assertEquals("C", read("out/c.csv"));
	}

	@Test
	void tarAndTarGzEntriesLandUnderTheirArchiveName() throws IOException {
		// The third entry name is the temporary folder's absolute path without its leading slash,
		// and it is expected back nested under out/x rather than at that absolute place.
		write("x.tar", tar("d/t.txt", "T".getBytes(), "u.md", "U".getBytes(), dir.toString().substring(1) + "/r.txt",
				"R".getBytes()));
		write("y.tar.gz", gz(null, tar("g.txt", "G".getBytes())));
		run(path("x.tar"), path("y.tar.gz"), path("out"), "\\.txt$");
		assertEquals("T", read("out/x/d/t.txt"));
		assertFalse(Files.exists(dir.resolve("out/x/u.md")));
		assertEquals("R", read("out/x" + dir + "/r.txt"));
		// Only the final .gz is dropped from y.tar.gz, so its entries land under a folder named
		// y.tar.
		assertEquals("G", read("out/y.tar/g.txt"));
	}

	@Test
	void gzLandsUnderItsStoredNameOrElseItsOwn() throws IOException {
		write("a.txt.gz", gz("a.txt", "A".getBytes()));
		write("b.txt.gz", gz(null, "B".getBytes()));
		run(path("a.txt.gz"), path("b.txt.gz"), path("out"), "txt");
		// A stored gzip name is used for the file inside; without one, as for b.txt.gz, the file
		// takes the archive's own name minus .gz.
		assertEquals("A", read("out/a.txt/a.txt"));
		assertEquals("B", read("out/b.txt/b.txt"));
	}

	@Test
	void gzEntriesInsideTarAreOpened() throws IOException {
		write("o.tar", tar("d/inner.tar.gz", gz(null, tar("t.txt", "T".getBytes())), "d/b.txt.gz",
				gz("b.txt", "B".getBytes())));
		run(path("o.tar"), path("out"), "txt");
		// A nested tar.gz entry is expanded into a folder named after the entry with .gz removed.
		assertEquals("T", read("out/o/d/inner.tar/t.txt"));
		assertEquals("B", read("out/o/d/b.txt/b.txt"));
	}

	@Test
	void missingSourceIsReportedAndOthersProcessed() throws IOException {
		write("in/a.txt", "A".getBytes());
		// The missing source comes first, so this shows that later sources are still handled.
		String output = run(path("nope"), path("in/a.txt"), path("out"), "txt");
		assertTrue(output.contains(path("nope") + " does not exist."), output);
		assertEquals("A", read("out/a.txt"));
	}

	@Test
	void tooFewArgumentsPrintUsage() throws IOException {
		write("in/a.txt", "A".getBytes());
		String output = run(path("in"), path("out"));
		assertTrue(output.contains("Require: source... target regexes"), output);
		// With only two arguments nothing is written, not even the target folder.
		assertFalse(Files.exists(dir.resolve("out")));
	}

	@Test
	void entryLeavingTargetIsSkipped() throws IOException {
		// Resolved under out/e, ../../evil.txt would point at the temporary folder itself, where
		// the test checks that nothing appears.
		write("src/e.tar", tar("../../evil.txt", "E".getBytes(), "ok.txt", "K".getBytes()));
		String output = run(path("src"), path("out"), "txt");
		assertTrue(output.contains("Skipped entry outside destination"), output);
		assertFalse(Files.exists(dir.resolve("evil.txt")));
		assertEquals("K", read("out/e/ok.txt"));
	}

	@Test
	void brokenNestedArchiveIsReportedAndTarGoesOn() throws IOException {
		// The gzip of a tar with 4000 zero bytes is cut to its first 30 bytes, so the stream ends
		// partway.
		byte[] broken = Arrays.copyOf(gz(null, tar("t.txt", new byte[4000])), 30);
		write("o.tar", tar("bad.tar.gz", broken, "keep.txt", "K".getBytes()));
		String output = run(path("o.tar"), path("out"), "txt");
		// The error names the entry by the source's folder plus entry name, dir/o/bad.tar.gz, not
		// by a path under out.
		assertTrue(output.contains(" at: " + path("o/bad.tar.gz")), output);
		assertEquals("K", read("out/o/keep.txt"));
	}

	@Test
	void sourceWithDotPartIsRebasedLikePlainSource() throws IOException {
		write("in/p.tar", tar("t.txt", "T".getBytes()));
		// The unnormalized "/./" must not change where files land compared with a plain source
		// path.
		run(dir + "/./in", path("out"), "txt");
		assertEquals("T", read("out/p/t.txt"));
	}

	private static long openFiles() {
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	private String path(String name) {
		return dir.resolve(name).toString();
	}

	private void write(String name, byte[] data) throws IOException {
		Files.createDirectories(dir.resolve(name).getParent());
		Files.write(dir.resolve(name), data);
	}

	private String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	/** Runs main and returns what it printed. */
	private static String run(String... args) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush and UTF-8 match the decoding at the end, so nothing printed is lost or
		// garbled.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			CaldeTor.main(args);
		} finally {
			// Restoring in finally keeps a throwing main from leaving stdout redirected for later
			// tests.
			System.setOut(out);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	/** Makes a tar of alternating entry names and contents. */
	private static byte[] tar(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				// Arguments must come in name and byte-array pairs; an odd count or wrong type
				// throws.
				byte[] data = (byte[]) entries[i + 1];
				// True asks the library to keep absolute names as written instead of stripping
				// their leading part.
				TarArchiveEntry entry = new TarArchiveEntry((String) entries[i], true);
				// The tar header records the size, so it is set before the entry is put.
				entry.setSize(data.length);
				out.putArchiveEntry(entry);
				out.write(data);
				out.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Gzips data, storing the file name in the header unless it is null. */
	private static byte[] gz(String name, byte[] data) throws IOException {
		GzipParameters parameters = new GzipParameters();
		// A null name leaves the header without a stored file name, which the gz tests rely on.
		parameters.setFilename(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GzipCompressorOutputStream out = new GzipCompressorOutputStream(bytes, parameters)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
