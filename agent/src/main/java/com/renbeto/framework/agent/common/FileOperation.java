/*
 * Lists the plain files inside a log directory, either all of them sorted by name or only those
 * whose names start with a given base name. It also creates an empty log file when none exists.
 * Subdirectories are never included, and a path that is not a directory yields an empty list
 * rather than an error.
 */
package com.renbeto.framework.agent.common;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有更新获取日志文件信息方法定义类
 */
public class FileOperation {

    /**
     * 日志记录类
     */
    private static final Logger logger = LoggerFactory.getLogger(FileOperation.class);

	/** 
	 * 获取指定文件夹下的所有日志文件
	 */
	public static List<File> getLogDirLogFile(String logFilePathName) {
        // 创建文件集合,存放文件信息
        List<File> fileList = new LinkedList<File>();
		// A path that does not exist or is a regular file skips the listing and returns an empty
		// list.
		File logFile = new File(logFilePathName);
		if(logFile.isDirectory()){
			File[] logFiles = logFile.listFiles();
			if(null == logFiles || logFiles.length == 0){
				logger.error("The log directory:" + logFilePathName + " is empty");
				return fileList;
			}
			// 将文件信息,放入到文件集合对象中.
            for (File file : logFiles) {
                if (file.isFile()) {
                    fileList.add(file);
                }
            }
		}
		// Sorts by String.compareTo on the name, which is character order, not numeric, so
		// "app.log.10" sorts before "app.log.2".
		Collections.sort(fileList,new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory() && o2.isFile())
                    return -1;
                if (o1.isFile() && o2.isDirectory())
                    return 1;
                return o1.getName().compareTo(o2.getName());
            }
        });
		return fileList;
	}

    /**
     * 获取指定文件夹下的所有日志文件
     */
    public static List<File> getLogDirLogFileByType(String logFilePathName,String basicLogFileName) {
        // 创建文件集合,存放文件信息
        List<File> fileList = new LinkedList<File>();
        // A null or empty directory returns an empty list.
        if(StringUtils.isEmpty(logFilePathName)){
            return fileList;
        }
        // A null or empty base name also returns an empty list rather than matching every file.
        if(StringUtils.isEmpty(basicLogFileName)){
            return fileList;
        }
        File logFile = new File(logFilePathName);
        if(logFile.isDirectory()){
            File[] logFiles = logFile.listFiles();
            if(null == logFiles || logFiles.length == 0){
                logger.error("The log directory:" + logFilePathName + " is empty");
                return fileList;
            }
            // 将文件信息,放入到文件集合对象中.
            for (File file : logFiles) {
                if (file != null && file.isFile()) {
                    // The prefix match is case-sensitive. These results are not sorted, so their
                    // order is whatever listFiles returns.
                    if(file.getName().startsWith(basicLogFileName)){
                        fileList.add(file);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * 创建默认的日志文件，如果是新启动的，没有日志文件的时候会进行创建
     * @param filePath 文件路径
     * @param fileName 文件名称
     */
    public static boolean createDefaultLogFile (String filePath, String fileName)  {
        boolean result = false;
        // The two parts are joined with no separator, so filePath must already end with one.
        File logFile =  new File(filePath + fileName);
        try {
            if (!logFile.exists()) {
                // Returns true only when this call created the file; a file that already existed,
                // or an I/O failure (printed, not rethrown), gives false.
                result = logFile.createNewFile();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
