/*
 * These are file-system and process helpers: MIME lookup, name and extension splitting,
 * pattern-filtered and recursive listing, copy, move and delete, disk-space queries, and zip and
 * unzip. Every external command goes through the private six-argument systemExec. That method
 * rewrites the arguments with fixCommand, pumps the process's streams on separate threads, and
 * joins them before it reads the exit code. shellExec, shellBacktick, osDelete and the disk-space
 * methods all build on it. Copies share two streamCopy variants; the budgeted one lets unzip carry
 * a remaining byte count across entries. The only shared state is the static OS name and the MIME
 * map.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.MultipartHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.log4j.Logger;

public class ShellUtil {

	protected final static Logger logger = Logger.getLogger(ShellUtil.class);

	private static final boolean USE_OS = true;

	private static final boolean DEBUG = false;
	
	/**
	 * 16384 bytes, the chunk size used by both streamCopy variants and by getCRC32.
	 */
	private static final int COPYBUFFER_SIZE = 16 * 1024;

	//min free space percentage at which a warning will be logged on unzip files
	private static final int ARCHIVE_SIZE_WARNING_THRESHOLD_PCT_OF_MAX = 10;

	/**
	 * Read once at class load; osDelete and shellExec test it with startsWith("Windows ") to
	 * choose the cmd.exe form.
	 */
	private static String m_osName = System.getProperty("os.name");

	private static MimetypesFileTypeMap m_fileTypes;

	/**
	 * Loads the MIME map from the application.home property plus /lib/mime.types, and falls back
	 * to the default map if that file cannot be read.
	 */
	static
	{
		try
		{
			m_fileTypes = new MimetypesFileTypeMap(
				System.getProperty("application.home") +
				"/lib/mime.types");
		}
		catch (IOException e)
		{
			m_fileTypes = new MimetypesFileTypeMap();
		}
	}

	public static String getMimeType(String filename)
	{
		return m_fileTypes.getContentType(filename);
	}

	/**
	 * Cuts at the last dot, so "a.tar.gz" gives "a.tar" and ".profile" gives "". A name with no
	 * dot is returned unchanged.
	 */
	public static String getName(String nameAndExt)
	{
		int dot = nameAndExt.lastIndexOf('.');
		if (dot>=0) return nameAndExt.substring(0, dot);
		return nameAndExt;
	}

	/**
	 * Takes the text after the last dot, so "a.tar.gz" gives "gz", "x." gives "" and "README"
	 * gives "".
	 */
	public static String getExt(String nameAndExt)
	{
		int dot = nameAndExt.lastIndexOf('.');
		if (dot>=0) return nameAndExt.substring(dot+1);
		return "";
	}

	/**
	 * A null pattern passes a null filter, so listFiles returns every entry; the result is null
	 * when dir is not a listable directory.
	 */
	public static File[] findFiles(File dir, String pattern) throws Exception
	{
		ShellFilter filter = (pattern!=null)? new ShellFilter(pattern): null;
		return dir.listFiles(filter);
	}

	public static List<File> searchFiles(File dir, String pattern) throws Exception
	{
		ShellFilter filter = (pattern!=null)? new ShellFilter(pattern): null;
		return searchFiles(dir, filter);
	}

	/**
	 * Depth-first walk. Each entry is added when it matches, directories included, and every
	 * directory is searched whatever its own name. An unlistable dir yields an empty list.
	 */
	private static List<File> searchFiles(File dir, ShellFilter filter)
	{
		List<File> list = new LinkedList<File>();

		File direct[] = dir.listFiles();
		if(null == direct)
			return list;

		for(int i=0; i<direct.length; i++)
		{
			// a null filter accepts every file
			if(filter == null || filter.accept(dir, direct[i].getName()))
				list.add(direct[i]);

			if(direct[i].isDirectory())
				list.addAll(searchFiles(direct[i], filter));
		}
		return list;
	}

	/**
	 * Pre-order list of every entry under dir, each directory placed before its contents; a
	 * missing directory is logged and gives an empty list.
	 */
	public static List<File> listRecurse(File dir) {
		List<File> list = new LinkedList<File>();
		File[] files = dir.listFiles();
		if (files == null) {
			logger.info("ShellUtil: " + dir.toString() + " does not exist.");
			return new ArrayList<File>();
		}
		for(int i=0; i<files.length; i++) {
			list.add(files[i]);
			if (files[i].isDirectory()) {
				list.addAll(listRecurse(files[i]));
			}
		}

		return list;
	}

	/**
	 * Unlike the other overload, this returns path strings rather than File objects. It tests only
	 * non-directories against the filter and always descends into subdirectories.
	 */
	public static List listRecurse(File dir, FilenameFilter filter) {
		List list = new LinkedList();
		File files[] = dir.listFiles();
		for(int i=0; i<files.length; i++) {
			if(files[i].isDirectory()) {
				list.addAll(listRecurse(files[i], filter));
			} else {
				if(filter.accept(dir, files[i].getName())) {
					list.add(files[i].getPath());
				}
			}
		}
		return list;
	}

	/**
	 * Delete results are ignored, and File.delete does not remove a directory that still has
	 * contents.
	 */
	public static void removeFiles(File dir, String pattern) throws Exception
	{
		ShellFilter filter = (pattern!=null)? new ShellFilter(pattern): null;
		File[] list = dir.listFiles(filter);
		for(int i=0; i<list.length; i++) list[i].delete();
	}

	/**
	 * Each element is cast to File; a failed delete is not reported.
	 */
	public static void removeFiles(List files) throws Exception
	{
		Iterator i = files.iterator();
		while(i.hasNext())
		{
			File file = (File)i.next();
			file.delete();
		}
	}

	/**
	 * Returns early for a missing path so no shell process is started.
	 */
	public static void delete(File f)
	{
		if (!f.exists()) return;
		osDelete(f);
	}

	private static void osDelete(File f)
	{
		String path = f.getPath();
		String[] cmd;

		// Directories need RMDIR /S /Q, which removes recursively without prompting, and files need DEL /Q.
		// A failure is only logged.
		if(m_osName.startsWith("Windows "))
		{
			String[] dos_cmd = f.isDirectory() ?
				new String[] { "RMDIR", "/S", "/Q", path, } :
				new String[] { "DEL", "/Q", path, };
			cmd = dos_cmd;		
		}		
		else
		{
			String[] ux_cmd =
			{ "rm", "-rf", path };
			cmd = ux_cmd;
		}

		// Goes through shellExec because RMDIR and DEL are cmd.exe built-ins, which shellExec
		// wraps in cmd.exe /C on Windows.
		int ret = shellExec(cmd);

		if(ret!=0)
			logger.info("delete: error (" + ret + ") deleting " + path);
	}

	/**
	 * The pattern filters only the top level of src, because internalCopyFiles recurses with a
	 * null filter. Duration is logged in whole seconds, so 2500 ms shows as 2.
	 */
	public static void copyFiles(File src, File dest, String pattern) throws Exception
	{
		logger.info("copyFiles '" +
			src.getAbsolutePath() + "' '" +
			dest.getAbsolutePath() + "' '" +
			pattern + "'");

		if(!src.exists())
			throw new Exception("source doesn't exist");

		if(!dest.exists())
			dest.mkdirs();
		else if(!dest.isDirectory())
			throw new Exception("destination should be a folder");

		long startTime = System.currentTimeMillis();

		ShellFilter filter = (pattern!=null)? new ShellFilter(pattern): null;
		int n = internalCopyFiles(src, dest, filter);

		long duration = System.currentTimeMillis()-startTime;

		logger.info("..." + n + " file(s) copied (" +
			(duration/1000) + " seconds).");
	}

	/**
	 * dest is removed first, so afterwards it holds exactly src's contents; src is deleted only if
	 * copyFiles did not throw.
	 */
	public static void moveFiles(File src, File dest) throws Exception
	{
		delete(dest);
		copyFiles(src, dest, null);
		delete(src);
	}

	/**
	 * Returns the number of plain files copied, not counting directories. A src that is a plain
	 * file gives null from listFiles and so a count of 0.
	 */
	private static int internalCopyFiles(File src, File dest, ShellFilter filter) throws Exception
	{
		int count = 0;
		File[] list = src.listFiles(filter);

		if(list==null) return count;

		for(int i=0; i<list.length; i++)
		{
			File source = list[i];
			File target = new File(dest, source.getName());

			if(source.isDirectory())
			{
				target.mkdirs();
				// Subdirectories are copied with a null filter, so everything below a matched
				// directory is included.
				count += internalCopyFiles(source, target, null);
			}
			else
			{
				fileCopy(source, target);
				count++;
			}
		}
		return count;
	}

	/**
	 * The reader is closed in the finally block too, so it is released even when the target file
	 * cannot be opened.
	 */
	public static void copyFile(InputStream reader, File target)
		throws Exception
	{
		BufferedOutputStream writer = null;
		try
		{
			writer = new BufferedOutputStream(new FileOutputStream(target));
			streamCopy(reader, writer, true);
		}
		finally
		{
			reader.close();
			if (writer != null)
				writer.close();
		}
	}

	public static void copyFile(String src, File dest) throws Exception
	{
		copyFile(new File(src), dest);
	}

	/**
	 * If dest is an existing directory, the copy goes inside it under the source's name; otherwise
	 * dest itself is the target path.
	 */
	public static void copyFile(File source, File dest) throws Exception
	{
		File target = dest;
		if(target.isDirectory())
			target = new File(dest, source.getName());

		fileCopy(source, target);
	}

	/**
	 * Runs the diskspace program under ConfigProperty.binPath with --free and parses its trimmed
	 * stdout as a long. It returns -1 on a nonzero exit, and Long.parseLong throws if the output
	 * is not a number.
	 */
	public static long freeDiskSpace(String path)
	{
		String[] cmd =
		{
			ConfigProperty.binPath + "diskspace", "--free", path,
		};
		String ret = shellBacktick(cmd);
		if(null==ret)
		{
			logger.error("error executing '" + cmd[0] + " " + cmd[1] + " " + cmd[2] + "'");
			return -1;
		}
		return Long.parseLong(ret.trim());
	}

	/**
	 * Same as freeDiskSpace but passes --total.
	 */
	public static long totalDiskSpace(String path)
	{
		String[] cmd =
		{
			ConfigProperty.binPath + "diskspace", "--total", path,
		};
		String ret = shellBacktick(cmd);
		if(null==ret)
		{
			logger.error("error executing '" + cmd[0] + " " + cmd[1] + " " + cmd[2] + "'");
			return -1;
		}
		return Long.parseLong(ret.trim());
	}

	// return long[] {nBytes, nFiles}
	public static long[] diskUsage(File dir, String pattern)
		throws Exception
	{
		// The same filter is applied at every level, so files inside a subdirectory are counted
		// only if the directory name matches too. With a null filter, a.txt of 100 bytes plus
		// sub/b.txt of 50 bytes gives {150, 3}, because directories add to the entry count.
		ShellFilter filter = (pattern!=null)? new ShellFilter(pattern): null;
		long values[] = new long[] {0,0};
		diskUsage(dir, filter, values);
		return values;
	}

	private static void diskUsage(File dir, ShellFilter filter, long values[])
		throws Exception
	{
		File list[] = dir.listFiles(filter);
		values[1]+=list.length;
		for(int i=0; i<list.length; i++)
		{
			File f = list[i];
			if(f.isFile())
				values[0]+=f.length();
			else
				diskUsage(f, filter, values);
		}
	}

	// escapes non-printable characters and routes the command through uniexec if needed
	private static String[] fixCommand(String[] cmd)
	{
		boolean hasUnicode = false;
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<cmd.length; i++)
		{
			String s = cmd[i];
			sb.setLength(0);
			for(int j=0; j<s.length(); j++)
			{
				char c = s.charAt(j);
				// Only printable ASCII passes through unchanged. Any other char becomes &#x<hex>;,
				// so tab (0x9) gives "&#x9;" and é (0xe9) gives "&#xe9;". A literal '&' is doubled
				// so it cannot be read as the start of an escape.
				if(c>=' ' && c<='~')
				{
					if(c=='&')
						sb.append("&&");
					else
						sb.append(c);
				}
				else
					sb.append("&#x" + Integer.toHexString(c) + ";");
			}
			// The output grows only when a character was escaped or an '&' doubled, so this
			// detects any rewrite. "ls" stays as it is, while "a&b" becomes "a&&b" and marks the
			// command.
			if(sb.length()>s.length())
			{
				// Writes into the caller's array, so the caller sees the escaped arguments
				// afterwards.
				cmd[i] = sb.toString();
				hasUnicode =  true;
			}
		}

		if(!hasUnicode) return cmd;

		// The uniexec program becomes argv[0] and the original command shifts right by one:
		// {"cat", x} becomes {binPath+"uniexec", "cat", escaped x}.
		String[] ecmd = new String[cmd.length+1];
		ecmd[0] = ConfigProperty.binPath + "uniexec";

		System.arraycopy(cmd, 0, ecmd, 1, cmd.length);
		return ecmd;
	}

	/**
	 * Swallows exceptions and returns -1, the same code used for an internal failure.
	 */
	public static int systemExec(String[] cmd, InputStream in, OutputStream out, OutputStream err)
	{
		try {
			return systemExec(cmd, in, out, err, false);
		} catch (Exception e) {
			return -1;
		}
	}

	public static int systemExec(String[] cmd, InputStream in, OutputStream out, OutputStream err, boolean throwException)
		throws Exception
	{
		return systemExec(cmd, null, in, out, err, throwException);
	}

	/** Runs cmd with the environment env ("NAME=value" entries; null inherits this process's). */
	public static int systemExec(String[] cmd, String[] env)
	{
		try {
			return systemExec(cmd, env, null, System.out, System.err, false);
		} catch (Exception e) {
			return -1;
		}
	}

	private static int systemExec(String[] cmd, String[] env, InputStream in, OutputStream out, OutputStream err, boolean throwException)
		throws Exception
	{
		int exitVal = -1;

		try
		{
			// The environment array is passed through as given; a null env inherits this process's
			// environment.
			Process proc = Runtime.getRuntime().exec(fixCommand(cmd), env);
			// Stdout and stderr are drained on their own threads at the same time, so the child
			// cannot block on a full pipe while waitFor waits.
			OutputWriterThread errWriter = 
				new OutputWriterThread(proc.getErrorStream(), err);
			OutputWriterThread outWriter = 
				new OutputWriterThread(proc.getInputStream(), out);
			OutputWriterThread inWriter = null;
			if(in!=null)
			{
				inWriter = 
					new OutputWriterThread(in, proc.getOutputStream());
				inWriter.start();
			}
			errWriter.start();
			outWriter.start();
			try
			{
				proc.waitFor();
			}
			finally
			{
				// The pump threads are joined before exitValue is read, so out and err already
				// hold all output when this returns; shellBacktick depends on that.
				outWriter.join();
				errWriter.join();
				if(inWriter!=null)
					inWriter.join();
			}
			exitVal = proc.exitValue();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			exitVal = -1;
			if (throwException && t instanceof Exception) {
				throw (Exception)t;
			}
		}

		return exitVal;
	}

	public static int systemExec(String[] cmd, boolean throwException)
		throws Exception 
	{
		return systemExec(cmd, null, System.out, System.err, throwException);
	}

	public static int systemExec(String[] cmd) {
		return systemExec(cmd, null, System.out, System.err);
	}

	/**
	 * On Windows the arguments are prefixed with cmd.exe /C; on other systems they are run
	 * directly without a shell.
	 */
	public static int shellExec(String[] args)
	{
		String[] cmd = null;

		if(m_osName.startsWith("Windows "))
		{
			cmd = new String[2 + args.length];
			cmd[0] = "cmd.exe";
			cmd[1] = "/C";
			System.arraycopy(args, 0, cmd, 2, args.length);
		}
		else
			cmd = args;

		return systemExec(cmd);
			
	}

	public static int systemExecLog(String[] cmd)
	{
		return systemExec(cmd, null,
			new DebugLogOutputStream(),
			new ErrorLogOutputStream());
	}

	/**
	 * Returns captured stdout, or null on any nonzero code, including the -1 from a launch
	 * failure. toString decodes with the platform default charset.
	 */
	public static String shellBacktick(String[] cmd)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int ret = systemExec(cmd, null, out, new ErrorLogOutputStream());
		if(ret!=0)
			return null;
		return out.toString();
	}

	/**
	 * Chains proc1's stdout into proc2's stdin through a piped stream pair and two threads; both
	 * stderr streams go to err. The result is proc1's exit code if it is nonzero, otherwise
	 * proc2's: 1 and 0 give 1, while 0 and 2 give 2.
	 */
	private static int pipeExec(String[] cmd1, String[] cmd2,
		InputStream in, OutputStream out, OutputStream err)
	{
		int exitVal = -1;

		try
		{
			Process proc1 = Runtime.getRuntime().exec(fixCommand(cmd1));
			Process proc2 = Runtime.getRuntime().exec(fixCommand(cmd2));

			PipedOutputStream pOut = new PipedOutputStream();
			PipedInputStream pIn = new PipedInputStream(pOut);

			OutputWriterThread inWriter = null;
			if(in!=null)
			{
				inWriter = new OutputWriterThread(in, proc1.getOutputStream());
				inWriter.start();
			}

			OutputWriterThread pOutWriter = new OutputWriterThread
				(proc1.getInputStream(), pOut);
			OutputWriterThread pInWriter = new OutputWriterThread
				(pIn, proc2.getOutputStream());
			OutputWriterThread outWriter = new OutputWriterThread
				(proc2.getInputStream(), out);
			OutputWriterThread errWriter1 = new OutputWriterThread
				(proc1.getErrorStream(), err);
			OutputWriterThread errWriter2 = new OutputWriterThread
				(proc2.getErrorStream(), err);

			pOutWriter.start();
			pInWriter.start();
			outWriter.start();
			errWriter1.start();
			errWriter2.start();

			try
			{
				// Both processes are awaited before the threads are joined, so neither exit code
				// is read while output is still in flight.
				proc1.waitFor();
				proc2.waitFor();
			}
			finally
			{
				pOutWriter.join();
				pInWriter.join();
				outWriter.join();
				errWriter1.join();
				errWriter2.join();
				if(inWriter!=null)
					inWriter.join();
			}

			int exitVal1 = proc1.exitValue();
			int exitVal2 = proc2.exitValue();
			if(exitVal1!=0) exitVal = exitVal1;
			else exitVal = exitVal2;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			exitVal = -1;
		}

		return exitVal;
	}

	/**
	 * Stops on any read result of 0 or less, not only -1. The input is always closed; the output
	 * is closed or only flushed depending on closeOutput.
	 */
	private static void streamCopy(InputStream reader,
		OutputStream writer, boolean closeOutput) throws Exception
	{
		byte[] buf = new byte[COPYBUFFER_SIZE];
		try
		{
			int l;
			while((l=reader.read(buf, 0, COPYBUFFER_SIZE))>0)
				writer.write(buf, 0, l);
		}
		finally
		{
			reader.close();
			if(closeOutput)
				writer.close();
			else
				writer.flush();
		}
	}

	/**
	 * Each chunk is subtracted before it is written, and a result of zero or less throws, so the
	 * chunk that uses up the budget is never written. With a budget of 20000, the first 16384-byte
	 * chunk leaves 3616 and the next full chunk reaches -12768 and throws. Both streams are closed
	 * and the remaining budget is returned.
	 */
	private static long streamCopy(InputStream reader, OutputStream writer, long maxSize)
		throws Exception
	{
		byte[] buf = new byte[COPYBUFFER_SIZE];
		try
		{
			int l;
			while((l=reader.read(buf, 0, COPYBUFFER_SIZE))>0)
			{
				maxSize -= l;
				if(maxSize <= 0) {
					throw new StatusException.OperationSizeError();
				}
				writer.write(buf, 0, l);
			}
		}
		finally
		{
			reader.close();
			writer.close();
		}
		return maxSize;
	}

	/**
	 * If the target cannot be opened, the input is closed before rethrowing; otherwise the raw
	 * streams are closed again after streamCopy has closed the buffered wrappers.
	 */
	public static void fileCopy(File source, File target) throws Exception
	{
		FileInputStream inputStream = new FileInputStream(source);
		FileOutputStream outputStream;
		try
		{
			outputStream = new FileOutputStream(target);
		}
		catch (IOException e)
		{
			inputStream.close();
			throw e;
		}

		try
		{
			BufferedInputStream reader = new BufferedInputStream(inputStream);
			BufferedOutputStream writer = new BufferedOutputStream(outputStream);
			streamCopy(reader, writer, true);
		}
		finally
		{
			inputStream.close();
			outputStream.close();
		}

	}

	/**
	 * FileReader uses the platform charset. Lines are rejoined with "\n", so CRLF becomes LF and
	 * every non-empty result ends with a newline; an empty file gives "".
	 */
	public static String readFile(File file) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		StringBuffer content = new StringBuffer();		
		String line;
		
		while((line = reader.readLine()) != null)
		{
			content.append(line);
			content.append("\n");
		}
		
		reader.close();
		
		return content.toString();
	}
	
	/**
	 * Extracts next to the archive, into its parent directory.
	 */
	public static void unzip(File zipFile) throws Exception
	{
		unzip(zipFile, zipFile.getParentFile());
	}

	public static void unzip(File zipFile, File zipFolder) throws Exception
	{
		unzip(zipFile, zipFolder, null);
	}

	public static void unzip(File zipFile, File zipFolder, Long maxSpace) throws Exception
	{
		// This overload and the deleteArchive-only one pass checkTypes false, so they skip the
		// blocked-type check; sanitizing is off as well.
		unzip(zipFile, zipFolder, maxSpace, false, false, false, false);
	}

	public static void unzip(File zipFile, File zipFolder, boolean deleteArchive) throws Exception
	{
		unzip(zipFile, zipFolder, null, deleteArchive, false, false, false);
	}

	public static void unzip(File zipFile, File zipFolder, Long maxSpace, boolean deleteArchive, boolean swfBlocked) throws Exception
	{
		unzip(zipFile, zipFolder, maxSpace, deleteArchive, swfBlocked, false);
	}

	/**
	 * Extracts an uploaded zipFile into zipFolder. Every entry name must pass the content type
	 * blacklist (swf too when swfBlocked); with sanitizeHtml, extracted .html/.htm files are cleaned
	 * by the AntiSamy policy. With deleteArchive the zip file is deleted once extracted.
	 */
	public static void unzip(File zipFile, File zipFolder, Long maxSpace, boolean deleteArchive, boolean swfBlocked,
		boolean sanitizeHtml) throws Exception
	{
		unzip(zipFile, zipFolder, maxSpace, deleteArchive, swfBlocked, sanitizeHtml, true);
	}

	private static void unzip(File zipFile, File zipFolder, Long maxSpace, boolean deleteArchive, boolean swfBlocked,
		boolean sanitizeHtml, boolean checkTypes) throws Exception
	{
		// A null maxSpace means no size limit.
		boolean limitSpace = (null!=maxSpace);
		
		logger.info("unzip '" + zipFile.getAbsolutePath() + "'  '" +
			zipFolder.getAbsolutePath() + "'" +
			(limitSpace ? "; max space: " + TextUtil.formatBytes(maxSpace) : ""));

		ZipFile zip = new ZipFile(zipFile);
		long remainingSpace = 0;
		if (limitSpace) {
			remainingSpace = maxSpace;
		}
		int count;
		long startTime;

		try {
			Enumeration e = zip.entries();

			count = 0;
			startTime = System.currentTimeMillis();
			String canonicalFolderPath = zipFolder.getCanonicalPath();

			while(e.hasMoreElements()) {
				count++;

				ZipEntry entry = (ZipEntry)e.nextElement();

				String path = entry.getName();
				
				File file = new File(zipFolder, path);
				// Canonicalizing resolves ".." and links, so the containment test below compares
				// real locations.
				String canonicalFilePath = file.getCanonicalPath();

				// validate that the ZipEntry in not malicious
				//  1) if path is null
				//  2) if ZipEntry name starts with / or \
				//  3) ZipEntry name contains :/ or :\
				//  4) ZipEntry name contains ../ or ..\
				//  5) ZipEntry name starts with ..
				//  6) ZipEntry name ends with ..
				//  7) Canonical path of the ZipEntry should contain the canonical path of the Zip folder 

				if ((path == null) || 
					path.startsWith("/") || 
					path.startsWith("\\") || 
					(path.contains(":/")) ||
					(path.contains(":\\")) ||
					path.contains("..\\") ||
					path.startsWith("..") ||
					path.endsWith("..") ||
					path.contains("../") ||
					!canonicalFilePath.contains(canonicalFolderPath)) {
					String errorString = "Zip file contains potentially malicious entry. " +
							"Zip Folder = " + zipFolder.getName() +
							" Zip File = " + zipFile.getName() +
							" ZipEntry name = " + path ;
					logger.error(errorString);
					// One bad entry aborts the whole extraction, but files already written by
					// earlier entries stay on disk.
					throw new StatusException.Invalid.IllegalOperation("illegal-zip-file", 5);
				}
				// Directory entries skip the type check; only file names are checked against
				// ConfigProperty.contentInvalidTypes.
				if (checkTypes && !entry.isDirectory() && !FileUtil.isValidFileName(file.getName(), ConfigProperty.contentInvalidTypes, swfBlocked)) {
					logger.error("Zip file " + zipFile.getName() + " contains a file of a blocked type: " + path);
					throw new StatusException.Invalid.Format("file", 0);
				}
				
				if(entry.isDirectory())
				{
					file.mkdirs();		
				}
				else
				{
					// This compares File references, not paths, so mkdirs runs for practically
					// every file entry; mkdirs only returns false when the directory already
					// exists.
					if(file.getParentFile()!=zipFolder)
							file.getParentFile().mkdirs();		

					InputStream content = zip.getInputStream(entry);					
					OutputStream output = new FileOutputStream(file);
					try {
						BufferedInputStream reader = new BufferedInputStream(content);
						BufferedOutputStream writer = new BufferedOutputStream(output);
						if (limitSpace) {
							// remainingSpace carries over between entries, so the limit applies to
							// the archive's total extracted bytes, not to each file.
							remainingSpace = streamCopy(reader, writer, remainingSpace);
						} else {
							streamCopy(reader, writer, true);
						}
					} catch (StatusException.OperationSizeError sizeEx) {
						// delete the file if we encounter sizeerror to prevent overflow of free space on disk
						output.close();
						file.delete();
						throw sizeEx;
					} finally {					
						output.close();						
					}
					String lower = file.getName().toLowerCase();
					// Runs only after the file is fully written. The content is read as UTF-8,
					// passed through MultipartHandler.scanHTMLAntiSammy, and written back over the
					// file.
					if (sanitizeHtml && (lower.endsWith(".html") || lower.endsWith(".htm"))) {
						String clean = MultipartHandler.scanHTMLAntiSammy(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
						Files.write(file.toPath(), clean.getBytes(StandardCharsets.UTF_8));
					}
				}
			}
		} finally {
			zip.close();
		}
		// Reached only when every entry was extracted, because any exception leaves the method
		// first.
		if (deleteArchive)
			zipFile.delete();

		// log warning if there is less than threshold %age of free total allowable space
		if (limitSpace && ((100 * remainingSpace) / maxSpace) < ARCHIVE_SIZE_WARNING_THRESHOLD_PCT_OF_MAX) {
			logger.warn("Archive near max allowable size; review archive sizes or configured limits. File: " +
					zipFile.getAbsolutePath());
		}
		
		long duration = System.currentTimeMillis() - startTime;
		logger.info("..." + count + " file(s) unzipped (" +
			(duration/1000) + " seconds).");
	}

	public static void zip(File folder, File zipFile) throws Exception
	{
		zip(folder, zipFile, true);
	}

	public static void zip(File folder, File zipFile, boolean compress) throws Exception
	{
		logger.info("zip (" + (compress? "compress": "store") + ") '" +
			folder.getAbsolutePath() + "'  '" + zipFile.getAbsolutePath() + "'");

		int count = 0;
		long startTime = System.currentTimeMillis();
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
			new FileOutputStream(zipFile)));
		try
		{
			// When the zip file sits directly inside folder, its name is skipped so the archive
			// does not include itself; recursion passes null, so this applies only at the top
			// level.
			String ignore = folder.getAbsolutePath().equals
				(zipFile.getParentFile().getAbsolutePath())?
				zipFile.getName(): "";

			// skip removes the folder path plus one separator: folder /data/site and file
			// /data/site/css/a.css give the entry "css/a.css".
			count += zipFolder(folder, out,
				folder.getPath().length()+1, ignore, compress);
			out.close();

			long duration = System.currentTimeMillis()-startTime;
			logger.info("..." + count + " file(s) zipped (" +
				(duration/1000) + " seconds).");
		}
		catch (Exception e)
		{
			// On failure the stream is closed, the partial archive is deleted and the exception is
			// rethrown.
			try { out.close(); } catch(Exception z) { ; }
			zipFile.delete();
			throw e;
		}
	}

	private static int zipFolder(File folder, ZipOutputStream out,
		int skip, String ignore, boolean compress) throws Exception
	{
		File[] files = folder.listFiles();
		int count = 0;

		if(null==files) return count;

		for(int i=0; i<files.length; i++)
		{
			File f = files[i];
			String name = f.getName();
			if(!name.equals(ignore))
			{
				if(f.isDirectory())
					count += zipFolder(f, out, skip, null, compress);
				else
				{
					String path = f.getPath().substring(skip).replace('\\', '/');
					ZipEntry entry = new ZipEntry(path);
					// ZipOutputStream needs size and CRC for a STORED entry before putNextEntry,
					// so getCRC32 reads the file once more beforehand.
					if(!compress)
					{
						entry.setMethod(ZipEntry.STORED);
						entry.setSize(f.length());
						entry.setCrc(getCRC32(f));
					}
					out.putNextEntry(entry);

					InputStream content = new FileInputStream(f);
					try
					{
						BufferedInputStream bi = new BufferedInputStream(content);
						// streamCopy is called with closeOutput false, so the shared
						// ZipOutputStream stays open and the buffer is only flushed before
						// closeEntry.
						BufferedOutputStream bo = new BufferedOutputStream(out);
						streamCopy(bi, bo, false);
						count++;
					}
					finally
					{
						// The entry is closed even if copying fails, so the stream is not left
						// inside an open entry.
						out.closeEntry();
						content.close();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Reads the file to the end, discarding the bytes, while CheckedInputStream updates the CRC32
	 * value that is returned.
	 */
	private static long getCRC32(File f) throws Exception
	{
		CheckedInputStream cis = new CheckedInputStream(new FileInputStream(f), new CRC32());
		try
		{
			byte[] tempBuf  = new byte[COPYBUFFER_SIZE];
			while((cis.read(tempBuf)) >= 0);
			return cis.getChecksum().getValue();
		}
		finally
		{
			cis.close();
		}
	}


}
