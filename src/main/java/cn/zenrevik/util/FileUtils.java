/*
 * Helpers for file names, copying, moving, deleting and listing files, plus reading text and XML
 * and checking external storage space; every method is static and shares only constants. Download
 * names go through getDownFileName, which appends ".tmp" and gathers same-base names from the
 * download directory with findSimilarFiles. It then passes them to genValidFileName, which inserts
 * or raises a "(n)" counter before the last dot until the base no longer collides.
 * getValidFileName solves the same collision problem for any directory with a plain counter scan.
 * Failures show up as null, false or -1 results, or as thrown exceptions, depending on the method.
 */
package cn.zenrevik.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import cn.zenrevik.util.log.AppLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class FileUtils {

	private static final String TAG = "FileUtil";
	/**
	 * Whole-name test for a "(digits)" counter right before a dot and a 3- or 4-character suffix,
	 * e.g. "song(2).mp3" matches but "song.mp3.tmp" does not; it is used with matches(), so it
	 * must cover the entire name.
	 */
	private static final String FILE_SUFFIX_REGEX = ".*\\(\\d+\\)\\..{3,4}$";
	/**
	 * 文件名规则为文件名+(数字)+后缀名，如 安静(1).txt
	 */
	private static final Pattern FILE_SUFFIX_FORMAT = Pattern
			.compile("(.*)\\(\\d+\\)(\\..{3,4})$");

	// 存储卡剩余空间下限（字节）
	public static final int MIN_SD_SPACE = 50 * 1024 * 1024;

	/**
	 * 获取不包括文件类型的文件全名
	 */
	public static String getFileNameWithoutSuffix(String sFileFullName) {
		// Returns "" rather than the input when there is no dot, so "readme" yields "" and
		// "a.tar.gz" yields "a.tar"; a null argument throws NullPointerException.
		String sFileNameWithoutSuffix = "";
		int dotIndex = sFileFullName.lastIndexOf(".");
		if (dotIndex != -1) {
			sFileNameWithoutSuffix = sFileFullName.substring(0, dotIndex);
		}
		return sFileNameWithoutSuffix;
	}

	/**
	 * get the file's extension
	 */
	public static String getFileExtension(String name) {
		// Yields null for null or empty input, for names without a dot and for names ending in a
		// dot; otherwise the text after the last dot, e.g. "a.tar.gz" gives "gz".
		if (TextUtils.isEmpty(name)) {
			return null;
		} else {
			String extensionName = null;
			int index = name.lastIndexOf(".");
			if (index == -1) {
				return null;
			} else {
				extensionName = name.substring(index + 1, name.length());
				if (TextUtils.isEmpty(extensionName))
					extensionName = null;
			}
			return extensionName;
		}
	}

	/**
	 * get the path of the file whose name is fullPathName, not include the
	 * filename
	 */
	public static String getFilePath(String fullPathName) {
		String sFilePath = "";
		// Splits at the last platform separator: "/sdcard/a/b.mp3" gives "/sdcard/a", "/b.mp3"
		// gives "" and a name with no separator also gives "".
		int separatorIndex = fullPathName.lastIndexOf(File.separator);
		if (separatorIndex != -1) {
			sFilePath = fullPathName.substring(0, separatorIndex);
		}
		return sFilePath;
	}

	/**
	 * 返回 srcFileName+suffix，若目录中已存在则返回第一个未被占用的 srcFileName(n)+suffix
	 */
	public static String getValidFileName(File parent, final String srcFileName, final String suffix) {
		// Collects non-hidden, non-directory entries whose names start with srcFileName and end
		// with suffix; listFiles returns null when parent cannot be listed, and that case is
		// handled below as an empty list.
		File[] filelist = parent.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory() || pathname.isHidden()) {
						return false;
					}
					final String name = pathname.getName();
					if (name.startsWith(srcFileName)
							&& name.endsWith(suffix)) {
						return true;
					} else {
						return false;
					}
				}
			});
		Collection<String> namelist = new ArrayList<String>();
		if (filelist != null) {
			for (File file : filelist) {
				String name = file.getName();
				if (!namelist.contains(name)) {
					namelist.add(name);
				}
			}
		}
		// Ends because namelist is finite, so at most namelist.size() candidates can be taken.
		// Example: with "a.txt" and "a(1).txt" present, srcFileName "a" and suffix ".txt" give
		// "a(2).txt". Gaps are reused: with only "a(1).txt" present, "a.txt" is returned.
		for (int i = 0; ; i++) {
			String ret;
			if (i == 0) {
				ret = srcFileName + suffix;
			} else {
				ret = srcFileName + "(" + i + ")" + suffix;
			}
			if (!namelist.contains(ret)) {
				return ret;
			}
		}
	}

	/**
	 * 根据已存在的文件名列表生成不重复的文件名，重复时在后缀名前追加或递增(数字)，文件名类似：X(1)、X(2)
	 * 
	 * @param existFileNames
	 *            原文件列表
	 * @param copyedFileName
	 *            待拷贝文件名
	 */
	private static String genValidFileName(String[] existFileNames,
			String copyedFileName) {
		// Null or empty lists return the name unchanged. Otherwise each recursive call either
		// returns or builds a candidate with a larger counter. Example with existing
		// {"x.mp3.tmp","x.mp3(1).tmp"} and input "x.mp3.tmp": the base "x.mp3" collides and has no
		// "(n).", so it becomes "x.mp3(1).tmp". That collides too, so the counter rises to 2 and
		// "x.mp3(2).tmp" is returned.
		if (existFileNames == null || existFileNames.length == 0) {
			return copyedFileName;
		}
		boolean hasSameFile = false;
		// Only the part before the last dot is compared, so names that differ only in their suffix
		// still count as a collision.
		for (int i = 0; i < existFileNames.length; i++) {
			if (getFileNameWithoutSuffix(copyedFileName).equals(
					getFileNameWithoutSuffix(existFileNames[i]))) {
				hasSameFile = true;
				break;
			}
		}
		if (hasSameFile == false) {
			AppLog.v(TAG, "vailid file name is:" + copyedFileName);
			return copyedFileName;
		}

		boolean isValidName = true;
		// A counter counts as present only when a "(" comes before the last ")." and the text
		// between them parses as an int; the parsed value itself is discarded.
		int indexL = copyedFileName.lastIndexOf("(");
		int indexR = copyedFileName.lastIndexOf(").");
		if (indexL > 0 && indexR != -1 && indexL < indexR) {
			try {
				String temp = copyedFileName.substring(indexL + 1, indexR);
				@SuppressWarnings("unused")
				int empty = Integer.parseInt(temp);
			} catch (Exception e) {
				isValidName = false;
				AppLog.v(TAG, "genValidFileName, invalid num between '()'");
			}
		} else {
			isValidName = false;
			AppLog.v(TAG, "genValidFileName, invalid '()'");
		}

		if (isValidName == false) {
			// Inserts "(1)" before the last dot, e.g. "x.mp3.tmp" becomes "x.mp3(1).tmp", and then
			// rechecks that candidate.
			copyedFileName = copyedFileName.substring(0,
					copyedFileName.lastIndexOf("."))
					+ "(" + 1 + ")"
					+ copyedFileName.substring(copyedFileName.lastIndexOf("."));
			return genValidFileName(existFileNames, copyedFileName);
		}

		// namePreStr keeps everything up to and including the last "(", and the digits up to the
		// last ")" are incremented, so "x(4).tmp" becomes "x(5).tmp".
		String namePreStr = copyedFileName.substring(0,
				copyedFileName.lastIndexOf("(") + 1);
		String nameSuffixStr = copyedFileName.substring(
				copyedFileName.lastIndexOf("(") + 1,
				copyedFileName.lastIndexOf(")"));
		int count = Integer.parseInt(nameSuffixStr) + 1;
		nameSuffixStr = count + "";
		copyedFileName = namePreStr + nameSuffixStr
				+ ")"
				+ copyedFileName.substring(copyedFileName.lastIndexOf("."));

		return genValidFileName(existFileNames, copyedFileName);
	}

	/**
	 * 找出指定文件夹中与待拷贝文件名相似的文件名列表， 文件名相似定义：前缀相同，且前缀到后缀名之间只允许有(数字)类似的字符串出现， 文件名可以和待拷贝文件名相同
	 * 
	 * @param dir
	 *            指定文件夹路径
	 * @param fileName
	 *            待拷贝文件名
	 * @return 返回存在的类似文件名数组，文件夹不存在时返回null
	 * @throws IOException
	 *             路径不是文件夹时抛出
	 */
	private static String[] findSimilarFiles(String dir, final String fileName)
			throws IOException {
		String[] saFileNames = null;

		AppLog.v(TAG, "find similar files in dir:" + dir + " with filename:"
				+ fileName);
		// Returns null when dir does not exist, and throws IOException when it exists but is not a
		// directory.
		File f = new File(dir);
		if (!f.exists()) {
			return saFileNames;
		}

		final String fileNameWithoutSuffix;
		final String fileNameSuffix;
		// Names that already carry a counter are split by FILE_SUFFIX_FORMAT, e.g. "song(2).mp3"
		// gives base "song" and suffix ".mp3", so siblings of the counter-free name are found.
		// Other names split at the last dot, or keep an empty suffix when there is no dot.
		if (fileName.matches(FILE_SUFFIX_REGEX)) {
			Matcher m = FILE_SUFFIX_FORMAT.matcher(fileName);
			if (m.find()) {
				fileNameWithoutSuffix = m.group(1);
				fileNameSuffix = m.group(2);
			} else {
				return saFileNames;
			}
		} else {
			int indexPoint = fileName.lastIndexOf(".");
			if (indexPoint == -1) {
				indexPoint = fileName.length();
			}
			fileNameWithoutSuffix = fileName.substring(0, indexPoint);
			fileNameSuffix = fileName.substring(indexPoint);
		}
		AppLog.v(TAG, "File name without suffix = " + fileNameWithoutSuffix);
		AppLog.v(TAG, "File name suffix = " + fileNameSuffix);
		if (f.isDirectory()) {
			saFileNames = f.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Accepts names that contain a dot and whose part before the last dot is
					// exactly the base or the base plus "(digits)". With base "song", "song.mp3"
					// and "song(3).mp3" pass, while "songs.mp3" and "song(x).mp3" do not. The text
					// after the dot is not compared, so "song(3).wav" also passes.
					int indexPoint = filename.lastIndexOf(".");
					if (indexPoint == -1) {
						return false;
					}
					String fileNamePrefix = filename.substring(0, indexPoint);
					if (!fileNamePrefix.startsWith(fileNameWithoutSuffix)) {
						return false;
					}
					fileNamePrefix = fileNamePrefix.substring(
							fileNameWithoutSuffix.length());
					if (fileNamePrefix.length() == 0
							|| fileNamePrefix.matches("^\\(\\d+\\)$")) {
						AppLog.v(TAG, "similar file:" + filename);
						return true;
					}
					return false;
				}
			});
		} else {
			throw new IOException("IOException when list");
		}

		return saFileNames;
	}

	/**
	 * 获取下载文件的有效文件名，即使是重复也会得到一个没有重复过的有效文件名
	 * 
	 * @param origFileName
	 *            原来的文件名
	 * @return 返回新的未重复过的有效文件名
	 */
	public static String getDownFileName(String origFileName) {
		// The ".tmp" ending makes the full original name the base, so "x.mp3.tmp" is matched
		// against "x.mp3(n).tmp" files. If the directory from DirUtils is missing, the name is
		// returned unchanged; if that path is not a directory, null is returned.
		origFileName += ".tmp";
		String dir = DirUtils.getDirectory(DirUtils.KWDIR_DOWNLOAD) + File.separator;
		String[] similarFileNames = null;
		try {
			similarFileNames = findSimilarFiles(dir, origFileName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return genValidFileName(similarFileNames, origFileName);
	}

	/**
	 * copy the file form_file as the to_file
	 */
	public static boolean fileCopy(String from_file, String to_file) {
		return fileCopy(new File(from_file), new File(to_file));
	}

	/**
	 * copy the file from_file as the to_file
	 */
	public static boolean fileCopy(File from_file, File to_file) {
		// Returns true without copying when the source does not exist, false on any IOException
		// while opening, reading or writing, and true after a full copy. FileOutputStream creates
		// or truncates the target, and errors on close are ignored.
		byte[] buffer = new byte[2048];
		int bytes_read;

		if (!from_file.exists()) {
			return true;
		}

		FileInputStream from = null;
		FileOutputStream to = null;
		try {
			from = new FileInputStream(from_file);
			to = new FileOutputStream(to_file);
			while (true) {
				bytes_read = from.read(buffer);
				if (bytes_read == -1)
					break;
				to.write(buffer, 0, bytes_read); // write
			}
		} catch (IOException e2) {
			return false;
		} finally {
			// Closing in finally releases both streams on success and on the early return from the
			// catch.
			if (from != null) {
				try {
					from.close();
				} catch (IOException e1) {
				}
			}
			if (to != null) {
				try {
					to.close();
				} catch (IOException e2) {
				}
			}
		}
		return true;
	}

	/**
	 * move the from file to to file
	 * 
	 * @param from 源文件
	 * @param to 目标文件
	 * @param overwrite to文件是否覆盖
	 */
	public static boolean fileMove(String from, String to, boolean overwrite) {
		File fromFile = new File(from);
		if (!fromFile.exists()) {
			return false;
		}
		File toFile = new File(to);
		// With overwrite, an existing target is deleted first and the result of that delete is not
		// checked, so the returned value is that of renameTo; without overwrite, an existing
		// target gives false and nothing moves.
		if (toFile.exists()) {
			if (overwrite) {
				toFile.delete();
			} else {
				return false;
			}
		}
		return fromFile.renameTo(toFile);
	}

	/**
	 * 转码
	 */
	public static String changeEncode(String string) {
		try {
			// Converts only when StringCodec.isEncodable reports false for "gbk" and true for
			// "iso-8859-1"; the string's ISO-8859-1 bytes are then decoded as GBK. Null and other
			// strings come back unchanged, as does the input when either charset is unsupported.
			if (string != null
					&& (StringCodec.isEncodable(string, "gbk") == false && StringCodec
							.isEncodable(string, "iso-8859-1"))) {
				string = new String(string.getBytes("iso-8859-1"), "gbk");
			}

		} catch (UnsupportedEncodingException e) {
			AppLog.printStackTrace(e);
		}

		return string;
	}

	/**
	 * 获取路径中不含后缀名的文件名
	 */
	public static String getFileNameByPath(String path) {
		// Strips the directory and suffix only when a separator sits past index 0 and not at the
		// end: "/a/b.mp3" gives "b", while "b.mp3", "/b.mp3" and "/a/" come back unchanged. "/a/b"
		// gives "" because getFileNameWithoutSuffix finds no dot.
		String fileName = path;
		if (!TextUtils.isEmpty(path)) {
			int separatorIndex = path.lastIndexOf(File.separator);
			if (separatorIndex > 0 && separatorIndex != path.length() - 1) {
				fileName = path.substring(separatorIndex + 1, path.length());
				fileName = getFileNameWithoutSuffix(fileName);
			}
		}
		return fileName;
	}

	public static boolean createEmptyFile(String path, long length)
			throws IOException {
		// "rw" mode creates the file if it is missing, and setLength grows or truncates it to
		// length bytes. The method either returns true or throws, and the file is closed in both
		// cases.
		RandomAccessFile file_o = new RandomAccessFile(path, "rw");
		try {
			file_o.setLength(length);
		} finally {
			file_o.close();
		}
		return true;
	}
	
	/**
	 * 判断文件是否存在
	 */
	public static boolean isExist(String filePath) {
		if (filePath == null){
			return false;
		}
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String filePath) {
		// Works depth-first, deleting children before their directory. The first failure stops the
		// walk with false, and entries already deleted stay gone. A missing path counts as
		// success, and a directory that cannot be listed gives false.
		File file = new File(filePath);
		if (!file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			String[] list = file.list();
			if (list == null) {
				return false;
			}
			for (String fileName : list) {
				boolean isDeleted = deleteFile(filePath + File.separator
						+ fileName);
				if (!isDeleted) {
					return false;
				}
			}
		}
		return file.delete();

	}
	
	public static boolean mkdir(String filePath) {
		File file = new File(filePath);
		// Returns false when a regular file already occupies filePath, since mkdirs cannot create
		// a directory there.
		if (file.exists() && file.isDirectory()) {
			return true;
		}
		return file.mkdirs();
	} 

    public static String readFile(String fileName) throws Exception{
		File file = new File(fileName);
		// Reading is handed to KwRingtonHelper.readLeft with the opened stream; a missing file
		// throws FileNotFoundException.
		FileInputStream fis = new FileInputStream(file);
		return KwRingtonHelper.readLeft(fis);
    }

    public static void writeFile(String fileName, String str) throws Exception{
		File file = new File(fileName);
		// Replaces any existing content. str.getBytes() uses the platform default charset, so the
		// text must be read back with that same charset.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(str.getBytes());
			fos.flush();
		} finally {
			fos.close();
		}
    }

    public static Document getXmlDocument(String path) throws Exception{
    	  File file = new File(path);
    	  return getXmlDocument(file);
      }
      public static Document getXmlDocument(File file) throws Exception{
    		Document document = null;
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// Entity expansion and both external-entity features are turned off before the builder
    		// is made. A parser that rejects the features throws ParserConfigurationException,
    		// which is ignored so parsing still goes ahead.
    		factory.setExpandEntityReferences(false);
    		try {
    			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		} catch (ParserConfigurationException e) {
    			// 部分解析器不支持这些特性
    		}
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		// A missing file yields null rather than an exception; a malformed file makes parse
    		// throw, and the stream is still closed first.
    		if ( file.exists() ){
			    FileInputStream in = new FileInputStream(file);
			    try {
				    document = builder.parse(in);
			    } finally {
				    in.close();
			    }
    		}
    		return document;
    }
    
    /**
     * 返回外部存储的可用剩余空间（没有挂载则返回-1）
     */
    public static long getAvailableExternalMemorySize() {
		// Returns -1 when storage is not mounted or StatFs cannot be created; otherwise free bytes
		// minus a fixed 5242880-byte reserve. For example, 1000 free blocks of 4096 bytes give
		// 4096000 - 5242880 = -1146880, so little free space gives a negative result.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File path =  Environment.getExternalStorageDirectory() ;
			StatFs stat;
			try {
				stat = new StatFs(path.getPath()); 
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize - 5242880L;
		} else {
			return -1;
		}
	}
    
    
    public static ArrayList<File> getDirs(String path){
        ArrayList<File> fileList = new ArrayList<File>();
        File file = new File(path);
        // Lists only direct subdirectories, not nested ones; a path that is not a directory or
        // cannot be listed gives an empty list.
        if ( file.isDirectory() ){
	    	File[] files = file.listFiles();
	    	if (files != null) {
	    	    for (File f : files) {
	    	        if ( f.isDirectory() ) {
	    	           fileList.add(f);
	    	        }
	    	    }
		}
        }
        return fileList;
    }

    public static File[] getFiles(String path) {
    	return getFiles(path, null);
    }
    public static File[] getFiles(String path, final String[] filters) {
        File[] fileList = null;
        File file = new File(path);
        // Returns null when path is not a directory. Filters are compared with endsWith against
        // the lower-cased name, so only lower-case entries such as ".mp3" can match, and an empty
        // filters array matches nothing.
        if ( file.isDirectory() ){
        	if( filters == null )
        		fileList = file.listFiles();
        	else 
        		fileList = file.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File directory, String filename) {
						if (filename == null || "".equals(filename)) {
							return false;
						}
						for (String type : filters) {
							if (filename.toLowerCase().endsWith(type)) {
								return true;
							}
						}
						return false;
					}
				});
        }
        return fileList;
    }
    
	public static File[] getFilesByRegex(String path, final String regex,
			final String exceptRegex) {
		File[] fileList = null;
		File file = new File(path);
		if (file.isDirectory()) {
			fileList = file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File directory, String filename) {
					if (filename == null || "".equals(filename)) {
						return false;
					}
					// String.matches requires the whole name to match regex, and exceptRegex then
					// removes matches; a null or empty exceptRegex excludes nothing. A path that
					// is not a directory gives null.
					if (!filename.matches(regex)) {
						return false;
					}
					if (exceptRegex == null || exceptRegex.length() == 0) {
						return true;
					}
					return !filename.matches(exceptRegex);
				}
			});
		}
		return fileList;
	}
}
