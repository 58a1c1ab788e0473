package caldetor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Main class that defines how to crawl through the directories and underlying
 * .tar.gz, .tar and .gz files and directories.
 */
public class CaldeTor {

	static String destination; // directory path to send files to.
	static Pattern pattern; // regex pattern of files to extract.

	/**
	 * This defines the destination folder. If directory specified does not exist,
	 * then attempt to make directory.
	 * 
	 * @param target path of the destination directory.
	 */
	public static void setDestination(String target) {
		try {
			File destinationDirectory = new File(target);
			if (!destinationDirectory.isDirectory()) {
				destinationDirectory.mkdirs();
			}
			// Stored absolute so the rebasing and containment checks compare like with like.
			destination = destinationDirectory.getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalArgumentException("Provided target is not a viable directory.");
		}
	}

	/**
	 * Defines action to process paths in source, sending these files into target
	 * directory and accepting files matching regexes.
	 * 
	 * @param args source... target regexes
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// At least one source, the target and the regex list are needed.
		if (args.length < 3) {
			System.out.println("Not enough input arguments.\nRequire: source... target regexes");
			return;
		}

		// Every argument before the last two is a source.
		String[] sources = new String[args.length - 2]; // identify files to process
		for (int i = 0; i < args.length - 2; i++) {
			sources[i] = args[i];
		}

		String[] suffixes = args[args.length - 1].split(","); // identify file extensions to record
		setDestination(args[args.length - 2]);

		// construct pattern to test if file is valid
		pattern = null;
		if (suffixes.length > 0) {
			String p = suffixes[0];

			// Regexes are joined as alternatives, e.g. "\.txt$,\.csv$" becomes "\.txt$|\.csv$".
			for (int i = 1; i < suffixes.length; i++) {
				p = p + "|" + suffixes[i];
			}
			pattern = Pattern.compile(p);
		}

		// check each source exists and then process.
		for (int i = 0; i < sources.length; i++) {
			// Made absolute so getParentFile() has a parent to return for bare names, and
			// normalised so "." and ".." parts match the normalised paths of archive entries.
			File sourceFile = new File(sources[i]).getAbsoluteFile().toPath().normalize().toFile();

			if (sourceFile.exists()) {
				if (sourceFile.isDirectory()) {
					process(sourceFile, sourceFile.getAbsolutePath());
				} else {
					// A single file uses its parent as root, so it lands directly in destination.
					process(sourceFile, sourceFile.getParentFile().getAbsolutePath());
				}
			} else {
				System.out.println(sourceFile.getAbsolutePath() + " does not exist.");
			}
		}
	}

	/**
	 * Begins to process the file. Automatically identifies file and determines how
	 * to process the file. If directory, then will process the directory. If
	 * archive, then will process the archive. Otherwise, copy a requested file
	 * directly into the destination folder.
	 * 
	 * @param source     reference to the file of interest.
	 * @param sourcepath root directory.
	 * @throws IOException
	 */
	public static void process(File source, String sourcepath) throws IOException {
		if (source.isDirectory()) {
			processDirectory(source.getAbsolutePath(), sourcepath);
		} else if (source.getPath().endsWith(".tar.gz")) {
			try (InputStream in = new FileInputStream(source)) {
				processTar(new TarArchiveInputStream(new GzipCompressorInputStream(in)),
						source.getAbsolutePath(), sourcepath);
			}
		} else if (source.getPath().endsWith(".gz")) {
			try (InputStream in = new FileInputStream(source)) {
				processGZIP(new GzipCompressorInputStream(in), source.getAbsolutePath(), sourcepath);
			}
		} else if (source.getPath().endsWith(".tar")) {
			try (InputStream in = new FileInputStream(source)) {
				processTar(new TarArchiveInputStream(in), source.getAbsolutePath(), sourcepath);
			}
		} else if (requested(source)) {
			try (InputStream in = new FileInputStream(source)) {
				processFile(in, source.getPath(), sourcepath);
			}
		}
	}

	/**
	 * Retrieves a reference to each file in the directory and passes each file into
	 * the main process.
	 * 
	 * @param directory  reference to the directory.
	 * @param sourcepath root directory.
	 * @throws IOException
	 */
	public static void processDirectory(String directory, String sourcepath) throws IOException {
		File[] files = new File(directory).listFiles();
		// listFiles returns null when the directory cannot be read.
		if (files == null) {
			System.out.println(directory + " could not be read.");
			return;
		}
		for (int i = 0; i < files.length; i++) {
			process(files[i], sourcepath);
		}
	}

	/**
	 * Helper method that reads the underlying file(s) within a tar file.
	 * 
	 * Note: the requested process handles differs from other process methods in
	 * that this needs to account for the path from the original directory to the
	 * tar file, and then from the tar location to the file as requested inside the
	 * tar.
	 * 
	 * @param in          input tar.
	 * @param tarFilePath tar file of interest.
	 * @param sourcepath  root directory
	 * @throws IOException
	 */
	public static void processTar(TarArchiveInputStream in, String tarFilePath, String sourcepath) throws IOException {

		// Only the last extension is removed, so entries of /src/x.tar.gz land under /src/x.tar/,
		// keeping them apart from other archives.
		String tarFileLocation = FilenameUtils.removeExtension(tarFilePath);

		TarArchiveEntry entry;

		while ((entry = in.getNextTarEntry()) != null) {
			if (!entry.isDirectory()) {
				if (entry.getName().endsWith(".gz")) {

					GzipCompressorInputStream gzin = null;
					InputStream entryIn = new BufferedInputStream(in);
					entryIn.mark(8192);

					try {
						// The constructor reads the gzip header at once; if that fails, the entry
						// is reset to its start and tried below as an uncompressed tar.
						gzin = new GzipCompressorInputStream(entryIn);
					} catch (IOException e) {
						entryIn.reset();
						gzin = null;
					}

					if (gzin != null) {
						try {
							GzipParameters gparam = gzin.getMetaData();
							// The name stored in the gzip header decides whether the entry holds a
							// tar; a header without a name leads to the catch below.
							if (gparam.getFilename().endsWith(".tar")) {
								processTar(new TarArchiveInputStream(gzin),
										makeFilepath(tarFileLocation, entry.getName()), sourcepath);
							} else {
								processGZIP(gzin, makeFilepath(tarFileLocation, entry.getName()), sourcepath);
							}
						} catch (NullPointerException e) {
							// no stored file name: assume the gz holds a tar
							try {
								processTar(new TarArchiveInputStream(gzin),
										makeFilepath(tarFileLocation, entry.getName()), sourcepath);
							} catch (Exception ex) {
								// A broken nested archive is reported and skipped so the outer tar
								// keeps being read.
								System.out.println(
										ex.getClass().getSimpleName() + " at: " + makeFilepath(tarFileLocation, entry.getName()));
							}
						}
					} else {
						try {
							processTar(new TarArchiveInputStream(entryIn), makeFilepath(tarFileLocation, entry.getName()),
									sourcepath);
						} catch (Exception ex) {
							System.out
									.println(ex.getClass().getSimpleName() + " at: " + makeFilepath(tarFileLocation, entry.getName()));
						}
					}
				} else if (requested(entry.getName())) {
					// The tar stream only yields the current entry's bytes, so the copy stops at
					// the entry's end and the stream stays open for the next entry.
					processFile(in, makeFilepath(tarFileLocation, entry.getName()), sourcepath);
				}
			}
		}
	}

	/**
	 * Helper method that reads the underlying file within a gz file.
	 * 
	 * @param in         input gz.
	 * @param gzPath     gz file of interest.
	 * @param sourcepath root directory.
	 * @throws IOException
	 */
	public static void processGZIP(GzipCompressorInputStream in, String gzPath, String sourcepath) throws IOException {

		// /src/a.gz becomes /src/a, and the name stored in the header is placed under it.
		String gzLocation = FilenameUtils.removeExtension(gzPath);

		GzipParameters gparam = in.getMetaData();
		// A header without a stored name falls back to the gz file's own name less .gz.
		String filename = gparam.getFilename() != null ? gparam.getFilename() : FilenameUtils.getName(gzLocation);
		if (requested(filename)) {
			processFile(in, makeFilepath(gzLocation, filename), sourcepath);
		}
	}

	/**
	 * General method for processing files as read. Constructs a file matching the
	 * design of the original filepath, except that the root directory is changed to
	 * destination. Then makes all appropriate directories and a new file with this
	 * handling from the input stream.
	 * 
	 * @param in              file stream to read from.
	 * @param originalFilepath original path of the file.
	 * @param sourcepath       source of original directory path.
	 * @throws IOException
	 */
	public static void processFile(InputStream in, String originalFilepath, String sourcepath) throws IOException {

		// FilenameUtils.normalize returns null when ".." steps climb above the root, so such names
		// arrive here as null.
		if (originalFilepath == null) {
			System.out.println("Skipped entry with unresolvable path.");
			return;
		}

		// The root is rebased by substituting its first occurrence only, e.g. sourcepath /src and
		// /src/x.tar/src/a.txt become destination/x.tar/src/a.txt.
		String filepath = originalFilepath.replaceFirst(Pattern.quote(sourcepath), Matcher.quoteReplacement(destination));
		File outputFile = new File(filepath);

		// Canonical paths are compared so that ".." parts or links in entry names cannot write
		// outside destination; such entries are skipped.
		if (!isInsideDestination(outputFile)) {
			System.out.println("Skipped entry outside destination: " + originalFilepath);
			return;
		}

		outputFile.getParentFile().mkdirs();

		try (OutputStream out = new FileOutputStream(outputFile)) {
			IOUtils.copy(in, out);
		}
	}

	/**
	 * Returns whether a file matches the requested files for processing.
	 * 
	 * @param filename name of the file to test.
	 * @return true if no pattern is set or the pattern is found in the name.
	 */
	public static boolean requested(String filename) {
		// Without a pattern every file is accepted.
		if (pattern != null) {
			Matcher matcher = pattern.matcher(filename);
			// find() accepts a match anywhere, so "txt" also selects notes.txt.bak.
			return matcher.find();
		} else {
			return true;
		}
	}

	public static boolean requested(File file) {
		return requested(file.getName());
	}

	public static String makeFilepath(String initial, String filename) {
		return FilenameUtils.normalize(initial + File.separator + filename);
	}

	private static boolean isInsideDestination(File file) throws IOException {
		String base = new File(destination).getCanonicalPath();
		// The trailing separator stops a destination /out from accepting /out2/file.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
}
