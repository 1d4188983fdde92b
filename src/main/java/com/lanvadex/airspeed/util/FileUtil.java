/*
 * Helpers for local files: patching bytes in place through a memory-mapped buffer, reading files
 * into strings, downloading a URL to a file, recursive deletes, rescaling images with an external
 * convert command, checked seeks, and name, extension and path checks. In a patch, the file is
 * mapped, scanned position by position (each window is compared, then overwritten on a match),
 * forced to disk, unmapped and then closed, in that order. The methods keep no state of their own
 * and read only settings from ConfigProperty.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;

public class FileUtil {
	private final static Logger logger = LogManager.getLogger(FileUtil.class);

	// todo: could be made faster using Boyer-Moore or KMP.
	private static boolean matches(MappedByteBuffer bb, byte[] sought, int pos) {
		// Compares the sought bytes against the buffer starting at pos, so the caller must keep
		// pos + sought.length within the buffer or get() throws IndexOutOfBoundsException; an
		// empty sought array matches anywhere.
		for (int j = 0; j < sought.length; j++) {
			if (sought[j] != bb.get(pos + j)) {
				return false;
			}
		}
		return true;

	}

	// if the replacement is shorter than the sought bytes, the rest is padded with spaces
	private static void replace(MappedByteBuffer bb, byte[] sought, byte[] replacement, int pos) {
		for (int j = 0; j < sought.length; j++) {
			// Exactly sought.length bytes are written, so the file size never changes; byte 32 is
			// an ASCII space, and replacement bytes beyond sought.length are dropped.
			byte b = j < replacement.length ? replacement[j] : (byte) 32;
			bb.put(pos + j, b);
		}
	}

	private static int searchAndReplace(MappedByteBuffer bb, byte[] sought, byte[] replacement, int fileSize) {
		int replacementsCount = 0;
		// The bound keeps the last window inside the file: fileSize 10 and sought length 3 give
		// positions 0 to 7. After a match at 2, pos becomes 4 and the loop step makes it 5, so
		// matches never overlap.
		for (int pos = 0; pos <= fileSize - sought.length; pos++) {
			// check if there is a match
			if (matches(bb, sought, pos)) {
				// do the replacement
				replace(bb, sought, replacement, pos);
				// skip past the replaced bytes so the replacement itself is not matched again
				pos += Math.max(sought.length - 1, 0);
				replacementsCount++;
			}
		}
		return replacementsCount;
	}

	public static int patch(File f, String sought, String replacement) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Patching file [" + f + "] sought[" + sought + "] replacement[" + replacement + "]");
		}

		// -1 marks rejected input, separate from 0 for no match; the check compares character
		// counts, while the byte arrays below use the platform default charset.
		if (sought == null || replacement == null || sought.length() != replacement.length()) {
			return -1;
		}

		// Map the file
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		FileChannel fc = raf.getChannel();
		try {
			int fileSize = (int) fc.size();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_WRITE, 0, fileSize);

			// Do the replacement
			int replacements = searchAndReplace(bb, sought.getBytes(), replacement.getBytes(), fileSize);

			// Commit
			bb.force();

			// Explicitly unmap
			try {
				// Unmapping after force() releases the mapping before the channel closes; a
				// failure here is only logged and the count is still returned.
				unmap(bb);
			} catch (Exception e) {
				logger.warn("Error unmapping buffer for file:" + f, e);
			}

			return replacements;
		} finally {
			// Close the file
			fc.close();
			raf.close();
		}
	}

	/**
	 * Releases a mapped buffer through sun.misc.Unsafe.invokeCleaner.
	 *
	 * @param buffer
	 * @throws Exception
	 */
	private static void unmap(Object buffer) throws Exception {
		// Reaches the Unsafe singleton by reflection and calls invokeCleaner(ByteBuffer); any
		// missing class or method surfaces as an exception for patch to log.
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
		invokeCleaner.invoke(unsafe, buffer);
	}

	public static String readFileAsString(String filePath) throws java.io.IOException {
		// The array is sized from the file length at call time and filled by a single read, then
		// decoded with the platform default charset.
		byte[] buffer = new byte[(int) new File(filePath).length()];
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(filePath));
			f.read(buffer);
		} finally {
			// A failing close is swallowed so it cannot replace an exception from the read.
			if (f != null) try {
				f.close();
			} catch (IOException ignored) {
			}
		}
		return new String(buffer);
	}

	public static String readFileAsString(String filePath, String encoding) throws IOException {
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		try {
			// An unknown encoding name fails here, before any character is read; characters are
			// then appended one at a time.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), encoding));
			int c;
			while ((c = reader.read()) != -1) {
				sb.append((char) c);
			}
			return sb.toString();
		} finally {
			if (reader != null) reader.close();
		}
	}

	/**
	 * Downloads a url to a File.
	 *
	 * @param fileURL
	 * @param targetFile
	 * @throws Exception
	 */
	public static void downloadFile(URL fileURL, File targetFile) throws Exception {
		downloadFile(fileURL, targetFile, null, null, null);
	}

	public static void downloadFile(URL fileURL, File targetFile, String login, String pwd, Map<String, String> headerMap) throws Exception {
		// An existing target is deleted first; otherwise missing parent folders are created.
		if (targetFile.exists()) {
			targetFile.delete();
		} else if (!targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			URLConnection connection = fileURL.openConnection();
			// Only the read timeout comes from configuration.
			connection.setReadTimeout(ConfigProperty.richTemplateDownloadTimeout);
			if (login != null && pwd != null) {
				// Basic authentication is sent only when both login and pwd are non-null, as
				// base64 of "login:pwd".
				String encodedLogin = Base64.getEncoder().encodeToString((login + ":" + pwd).getBytes());
				connection.setRequestProperty("Authorization", "Basic " + encodedLogin);
			}

			if (headerMap != null) {
				for (Map.Entry<String, String> entry : headerMap.entrySet()) {
					// Headers are set after Authorization, so an entry with that name replaces the
					// Basic value.
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			in = new BufferedInputStream(connection.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(targetFile));
			int i;
			// Copies one byte at a time; the buffered streams keep this from becoming one system
			// call per byte.
			while ((i = in.read()) != -1) {
				out.write(i);
			}
			out.flush();
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * Children are removed before their folder because a folder must be empty to delete; delete
	 * results are ignored, and a null listing is skipped.
	 */
	public static final void deleteRecursive(File fileToDelete) throws Exception {
		if (fileToDelete.isDirectory()) {
			File[] files = fileToDelete.listFiles();
			if (files != null) {
				for (File file : files) {
					deleteRecursive(file);
				}
			}
		}
		fileToDelete.delete();
	}

	/**
	 * Delete the provided folder or file (recursive)
	 * throw an exception if deletion fails or max recursion count is reached
	 *
	 * @param folder
	 */
	public static void deleteRecursiveFileOrFolder(File folder, int maxRecursionCount) throws Exception {
		// The count limits folder depth: called with 1 on a/b/c, a runs at 1, b at 0 and c at -1,
		// which throws after earlier entries are already gone.
		if (maxRecursionCount < 0) {
			throw new Exception("max recursion count exceeded on folder " + folder);
		}
		if (folder.isDirectory()) {
			for (File file : folder.listFiles()) {
				if (file.isDirectory()) {
					deleteRecursiveFileOrFolder(file, maxRecursionCount - 1);
				} else {
					// A plain file that fails to delete is not reported here, but it leaves the
					// folder non-empty so the delete below fails and throws.
					file.delete();
				}
			}
		}
		// Also throws when the path does not exist, since delete() returns false.
		if(!folder.delete()){
			throw new Exception("failed to delete " + folder);
		}
	}

	/**
	 * Same as deleteRecursiveFileOrFolder but logs a failure instead of throwing.
	 *
	 * @param folder the folder or file to remove.
	 * @param maxRecursionCount how many folder levels may be descended.
	 *	return true if the path was removed completely, false otherwise.
	 */
	public static boolean deleteRecursiveFileOrFolderBestEffort(File folder, int maxRecursionCount) {
		try {
			deleteRecursiveFileOrFolder(folder, maxRecursionCount);
			return true;
		} catch (Exception e) {
			logger.warn("Best-effort delete could not remove {}: {}. Leaving it in place "
					+ "(likely a transient file lock from an in-progress playback read); "
					+ "the edit/revert continues.", folder, e.getMessage());
			return false;
		}
	}

	public static final boolean reScaleImage(String width, String height, String src, String dest) {
		try {
			// An empty binPath means no convert tool is configured.
			if (ConfigProperty.binPath.length() == 0) {
				logger.info("reScaleImage " + src + "/" + dest + ": Cannot re-scale");
				return false;
			}

			//src/dest
			File srcFile = new File(src);

			if (!srcFile.exists()) {
				logger.info("reScaleImage: source file doesn't exist '" + src + "'");
				return false;
			}

			File destFile = new File(dest);

			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}

			// ImageIO.read returns null for formats it cannot read; the resulting exception is
			// caught below and yields false.
			BufferedImage image = ImageIO.read(srcFile);
			int origHeight = image.getHeight();
			int origWidth = image.getWidth();

			// With one side missing, the other keeps the aspect ratio: 800x600 with height "300"
			// gives 300 / 600 * 800 = 400, so width "400". Non-numeric values throw
			// NumberFormatException and return false.
			if (width == null || height == null) {
				if (width == null && height == null) {
					return false;
				}

				if (height != null && Integer.parseInt(height) <= 0 || width != null && Integer.parseInt(width) <= 0) {
					return false;
				}

				if (width == null) {
					//scale by height
					float widthNum = (float) Integer.parseInt(height) / (float) origHeight * (float) origWidth;
					width = Integer.toString(Math.round(widthNum));
				} else if (height == null) {
					//scale by width
					float heightNum = (float) Integer.parseInt(width) / (float) origWidth * (float) origHeight;
					height = Integer.toString(Math.round(heightNum));
				}
			}

			// Same size returns false and dest is not written.
			if (origHeight == Integer.parseInt(height) && origWidth == Integer.parseInt(width)) {
				logger.info("Image is of correct size, no need to rescale.");
				return false;
			}

			// The "!" makes convert force the exact size without keeping the aspect ratio; binPath
			// is concatenated directly, so it needs a trailing separator.
			String cmd[] = {ConfigProperty.binPath + "convert", src, "-resize", width + "x" + height + "!", dest};
			printCall("reScaleImage:", cmd);
			int errorCode = ShellUtil.systemExec(cmd);

			// Any non-zero exit code returns false.
			if (errorCode != 0) {
				logger.info("reScaleImage: unsupported image format (montage)");
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.info(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Utility method used to print a dump of a command being called to the server log.
	 *
	 * @param task the name or description of the command being called.
	 * @param args list of arguments passed to the command.
	 */
	private static void printCall(String task, String[] args) {
		StringBuffer t = new StringBuffer(160);

		t.append("calling ").append(task);

		for (int i = 0; i < args.length; i++) {
			// Each argument is quoted so empty values and spaces stay visible in the log.
			t.append(" \"").append(args[i]).append("\"");
		}

		t.append("...");
		logger.info(t.toString());
	}

	public static long forceSeek(RandomAccessFile raFile, long offset) throws IOException {
		long length = raFile.length();
		// The offset must lie inside the file: seeking to exactly the length is rejected, and a
		// negative offset makes seek throw IOException.
		if (offset >= length) {
			throw new IllegalStateException("trying to seek to (" + offset + ") " + "outside of len (" + length + ")");
		}
		raFile.seek(offset);
		// Reading the pointer back confirms the seek landed where asked.
		if (offset != raFile.getFilePointer()) {
			throw new IllegalStateException("seek failed");
		}
		return offset;
	}

	public static boolean isFileNameDiscoveryAllowed(String fileName, List<String> allowedExtensions) {
		try {

			String fileNameExtension = FilenameUtils.getExtension(fileName);

			// The match is case sensitive, unlike isExtensionAllowed; a name without an extension
			// yields "", and a null list throws inside the try and gives false.
			if (!allowedExtensions.contains(fileNameExtension))
				return false;
			else
				return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public static boolean isExtensionAllowed(String fileName, List<String> allowedExtensions) {
		try {

			if (fileName == null || fileName.trim().length() == 0)
				// blank names are allowed
				return true;
			if (allowedExtensions == null)
				// null means allow all
				return true;
			// "*" allows everything only when it is the sole entry.
			if (allowedExtensions.size() == 1) {
				boolean isAllowAll = allowedExtensions.get(0).equals("*");
				if (isAllowAll)
					return true;
			}
			String fileNameExtension = FilenameUtils.getExtension(fileName);
			// Only the extension is lowercased, so list entries must be lowercase to match.
			if (!allowedExtensions.contains(fileNameExtension.toLowerCase()))
				return false;
			else
				return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public static boolean isValidFileName(String fileName, List<String> notAllowedExtensions, boolean isSWFUploadBlocked) {
		if (fileName == null || fileName.trim().length() == 0)
			// blank names are allowed
			return true;
		if (notAllowedExtensions == null)
			// null means allow all
			return true;
		// The copy keeps the caller's list unchanged while "swf" is added or removed to follow the
		// flag.
		List<String> clonedNotAllowedExtensions = new ArrayList<String>(notAllowedExtensions);
		//add swf if it is isSWFUploadBlocked
		if (isSWFUploadBlocked) {
			if (!clonedNotAllowedExtensions.contains("swf")) {
				clonedNotAllowedExtensions.add("swf");
			}
		} else if (clonedNotAllowedExtensions.contains("swf")) {
			clonedNotAllowedExtensions.remove("swf");
		}
		//	normalize before checking: lower case the whole name, replace separator characters
		//	and the left single quotation mark with a plain space
		fileName = fileName.toLowerCase();
		// Unicode separator characters become plain spaces before the extension and ESAPI checks.
		fileName = fileName.replaceAll("\\p{Z}", " ");
		fileName = fileName.replaceAll("\u2018", " ");
		try {
			String fileNameExtension = FilenameUtils.getExtension(fileName);
			if (clonedNotAllowedExtensions.contains(fileNameExtension))
				return false;
			// ESAPI checks the name against its "FileName" rule with a maximum length of 255, and
			// null is rejected.
			if (!ESAPI.validator().isValidInput("URLContext", fileName, "FileName", 255, false))
				return false;
			else
				return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public static boolean isValidPath(String path) {
		if (StringUtils.isBlank(path)) {
			return false;
		}
		// Surrounding whitespace and double quotes are removed; Paths.get only checks syntax for
		// the platform, not whether the path exists.
		String strToValidate = path.trim().replace("\"", "");
		try {
			Paths.get(strToValidate);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
}
