/*
 * Collects new lines from the log files in one directory that belong to a node's recorded base log
 * name, and turns them into LogObject entries on a static bounded queue. run starts a scan that
 * picks date-suffixed files, numbered backups and the live file by name and by last-modified day,
 * compared with the node's recorded day, and passes each chosen file with a start offset to
 * realtimeReadLog. The reader reads lines in pairs. It sends digit-led lines as single entries
 * (type 0) and gathers other lines into multi-line blocks (type 1). Each successful enqueue moves
 * currentTempOffset, which the scan uses to decide where to resume. The isRunning flag and the
 * queue are static, so every instance shares them.
 */
package com.renbeto.framework.agent.zk;

import com.renbeto.framework.agent.common.DateUtil;
import com.renbeto.framework.agent.common.FileOperation;
import com.renbeto.framework.agent.valueobject.LogObject;
import com.renbeto.framework.agent.valueobject.ZkNodeDataObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ParseCollectLog implements Runnable{
	
	private final Logger logger = Logger.getLogger(ParseCollectLog.class);
	
	/**
	 * Decimal millisecond string. It starts as the node's recorded time and is overwritten with
	 * the last-modified time of each file that realtimeReadLog opens.
	 */
	private String lastModifyTime = "0";
	private long lastTimeLogFileSize = 0;
	/**
	 * Static and volatile, so one stop call is seen by every reading thread. The read loop checks
	 * it after each line it reads.
	 */
	private static volatile boolean isRunning = true;
	/**
	 * Pointer positions kept across loop passes. NEXT_LINE_OFFSET is the end of the line currently
	 * held back as nextNormalInfo, and that line is later sent with this offset.
	 */
	private long CURRENT_LINE_OFFSET = 0;
	private long NEXT_LINE_OFFSET = 0;
	private static final int logInfoQueueLimit = 1000;
	/**
	 * Byte size (1024 * 10 = 10240) at which a growing multi-line block is sent early.
	 */
	private static final long MAX_SEND_SIZE = 1024L*10L;
	/**
	 * Shared by every instance. When 1000 entries are waiting, put blocks the reading thread until
	 * a consumer takes one.
	 */
	private static LinkedBlockingQueue<Object> logInfoQueue = new LinkedBlockingQueue<Object>(logInfoQueueLimit);
	private static final String UNDERLINE = "_";
	private static final String DOT = ".";
	private static final String EMPTY_STRING = "";
	private String logFilePathName;
    private String zkBasicLogFileName;
    private String zkPathName;
    private ZkNodeDataObject zkNodeDataObject;
    /**
     * Resume position for the scan. It is set after every successful enqueue and zeroed before a
     * file is read from its start.
     */
    private long currentTempOffset;
    private long initOffset;//日志文件初始位置fileOffSet
    
	
    public static LinkedBlockingQueue<Object> getLogInfoQueue() {
		return logInfoQueue;
	}

	private static void setLogInfoQueue(LinkedBlockingQueue<Object> logInfoQueue) {
		ParseCollectLog.logInfoQueue = logInfoQueue;
	}

	public static boolean isIsRunning() {
		return isRunning;
	}

	/**
	 * Cleared only when a dated file from the recorded day turns out to be fully read.
	 */
	private boolean isFirstRecord = true;//第一条记录标识符，如果是第一条记录当天的数据则不读取，如果是原始修改时间小于今天则读取
    private boolean isLastRecord = false;//判断是否是今天最后一条
    

    public ParseCollectLog(){
	}

    /**
     * Both offsets start from the node's recorded offset. The recorded last-modified time may be
     * null, and the scan then treats it as 0.
     */
    public ParseCollectLog(ZkNodeDataObject zkNodeDataObject,
    		String logFilePathName,String zkBasicLogFileName,String zkPathName){
    	this.zkNodeDataObject = zkNodeDataObject;
    	this.logFilePathName = logFilePathName;
    	this.zkBasicLogFileName = zkBasicLogFileName;
    	this.zkPathName = zkPathName;
    	this.currentTempOffset = zkNodeDataObject.getOffset();
    	this.initOffset = zkNodeDataObject.getOffset();
    	this.lastModifyTime = zkNodeDataObject.getLastModifyTime();
	}
    
    @Override
    public void run(){
    	parseMatchCollectLogFile(logFilePathName,zkBasicLogFileName,zkPathName);
    }
    
	/**
	 * Returns without reading if any argument is empty or the directory lists no files. Otherwise
	 * each file is checked in three steps: date suffix first, then any digit, then an exact name
	 * match. Numbered backups from a later day are collected and read after the loop.
	 */
	private void parseMatchCollectLogFile(String logFilePathName,String zkBasicLogFileName,String zkPathName){
    	
    	if(StringUtils.isEmpty(logFilePathName)){
    		return;
    	}
    	if(StringUtils.isEmpty(zkBasicLogFileName)){
    		return;
    	}
    	if(StringUtils.isEmpty(zkPathName)){
    		return;
    	}
    	
    	//过滤日期正则表达式
    	String excludeDateRegex = "[.|_][0-9]{4}[\\d|-][0-9]{1,2}[\\d|-][0-9]{1,2}";
    	
    	//过滤数字正则表达式
    	String excludeFigureRegex = "[\\d]";
    	
    	String dateFormat = "yyyy-MM-dd";
    	
    	String ymdDateFormat = "yyyyMMdd";
    	
    	String newLogFileName = null;
		
		String tempLogFileName = null;
		
		// A recorded offset of 0 means nothing has been sent yet, so the node's recorded file is
		// read first, from currentTempOffset, which is also 0 here.
		if((initOffset ==0) && isFirstRecord){//应用代理初始部署时不解析历史日志，只解析节点最后一次记录的日志	
			File logFile = new File(logFilePathName+"/"+zkNodeDataObject.getLogFileName());
			realtimeReadLog(logFile, currentTempOffset,zkPathName,zkBasicLogFileName);
		}
		
		//获取日志文件今天0点日期毫秒数
		long nowYearMonthDayMillisecond = DateUtil.getNowYearMonthDayMillisecond();
		
		Map<Long,Object> fileLastModfyTimeMap = new HashMap<Long,Object>();//存放日志文件最后修改时间和相对应文件对象
		
		//遍历文件夹目录下所有文件
		List<File> logFileList = FileOperation.getLogDirLogFile(logFilePathName);
		
		if(null ==logFileList){
			return;
		}
		if(logFileList.size()==0){
			return;
		}
		// The recorded value must be a decimal millisecond count. A null counts as 0, so no file
		// is dropped by the day filter.
		long zkOriginalModifyTime = lastModifyTime ==null ? 0:Long.valueOf(lastModifyTime);
		long zkRecordYmdModifyTime = getFileYmdFormatModifyTime(zkOriginalModifyTime);
		for(File file : logFileList){
			if(file == null){
				continue;
			}
			if(!file.exists()){
				continue;
			}
			if(!file.isFile()){
				continue;
			}
			//排除zip、tar等压缩包
			if(file.toString().endsWith(".tar") || file.toString().endsWith(".zip") || 
			   file.toString().endsWith(".tgz") || file.toString().endsWith(".tbz") || 
			   file.toString().endsWith(".tar.gz") || file.toString().endsWith(".gz") ||file.toString().endsWith(".swp")||
			   file.toString().endsWith(".pid") || file.toString().endsWith(".sh") || file.toString().endsWith(".rar")){
				continue;
		    }
			
			String fileName = file.getName();//只取文件名，不包含文件路径
			
			if(StringUtils.isEmpty(fileName)){
				continue;
			}
		
			long fileOriginalModifyTime = file.lastModified();//获取文件原始最后修改时间
			long logFileYmdModifyTime = getFileYmdFormatModifyTime(fileOriginalModifyTime);//获取文件yyyyMMdd格式最后修改时间		
			
			
			//如果日志文件最后修改时间在zk最后一次修改时间前面，则日志文件过滤掉
    		if(logFileYmdModifyTime < zkRecordYmdModifyTime){
    			continue;
    		}
    		
    		//过滤掉配置日期文件
    		Pattern pattern = Pattern.compile(excludeDateRegex);
    		Matcher matcher = pattern.matcher(fileName); 
    		boolean matchDateResult = matcher.find();
    		if(matchDateResult){    			
    			// Every match is removed, so "app.log.yyyy-MM-dd" becomes "app.log", which is then
    			// compared with the base name.
    			newLogFileName = fileName.replaceAll(excludeDateRegex, "");//去掉带日期的后缀,只匹配文件名
    			
    			if(!zkBasicLogFileName.equals(newLogFileName)){
    				continue;
    			}
    			
    			String groupData = matcher.group();//提取匹配过滤字段数据
    			
    			if(StringUtils.isEmpty(groupData)){
    				continue;
    			}
    			
    			long  yearMonthDayDateMillisecond = 0;
    			
    			if(groupData.startsWith(DOT)){
    				String yearMonthDay =  groupData.replace(DOT, EMPTY_STRING);//去掉"."返回yyyy-MM-dd
    				//返回8位数日期yyyyMMdd格式的的毫秒数
    				yearMonthDayDateMillisecond = dateStringParseMillisecond(dateFormat,yearMonthDay);
    			}
    			
    			if(groupData.startsWith(UNDERLINE)){
    				String yearMonthDay =  groupData.replace(UNDERLINE, EMPTY_STRING);//去掉"_"返回yyyyMMdd
    				//返回8位数日期yyyyMMdd格式的的毫秒数
    				yearMonthDayDateMillisecond = dateStringParseMillisecond(ymdDateFormat,yearMonthDay);
    			}

	            //判断日志文件名与代理端默认日志文件名是否一致，如果一致代表是带日期地今天日志
    			//如果日志文件最后一次修改时间与zk记录日期相同，判断文件记录数与zk相同为第一条记录则不处理
    			//判断文件记录数与zk记录数不同，小于zk记录数不处理大于zk记录数则处理
	            if(newLogFileName.equals(zkBasicLogFileName)){//判断日志文件名是否一致
	            	// Same day as the record: resume at the saved offset. If the offset equals the
	            	// length, nothing is new. If it is past the length, the file is left alone.
	            	if(logFileYmdModifyTime ==zkRecordYmdModifyTime){//如果是今天最后一次修改则判断行号是否一致
	            		//存在日志读取完毕，初次执行offset会小于file.length
	            		if(currentTempOffset ==file.length()){
	            			isFirstRecord = false;
	            			continue;
	            		}else if(currentTempOffset < file.length()){
	            			realtimeReadLog(file, currentTempOffset,zkPathName,newLogFileName);
	            		}
	            	}else if(logFileYmdModifyTime > zkRecordYmdModifyTime 
	            			&& logFileYmdModifyTime < nowYearMonthDayMillisecond){
	            		// The shared offset is zeroed so the whole file is read. realtimeReadLog
	            		// then moves it forward with each entry it sends.
	            		currentTempOffset = 0;//读取历史日志文件从0开始
	            		realtimeReadLog(file, currentTempOffset,zkPathName,newLogFileName);
	            	}else if(logFileYmdModifyTime > zkRecordYmdModifyTime 
	            			&& logFileYmdModifyTime >= nowYearMonthDayMillisecond){
	            		currentTempOffset = 0;//读取今天的日志文件从0开始
	            		realtimeReadLog(file, currentTempOffset,zkPathName,newLogFileName);
	            	}
	            }
	            continue;
	        }
    		
    		//如果文件名后缀带数字则滚动后的备份日志文件
	        //基于大小滚动的日志配置设置为"xxx.log.1"
    		Pattern patternSize = Pattern.compile(excludeFigureRegex);
    		Matcher matcherSize = patternSize.matcher(fileName); 
    		boolean matchSizeResult = matcherSize.find();
    		if(matchSizeResult){
    			//过滤掉数字，回滚文件可能存在1到10甚至以上的合法性判断,截取"."位置
    			newLogFileName = fileName.replaceAll(excludeFigureRegex, "");
    			// Removing digits and then the last character turns "app.log.12" into "app.log."
    			// and then into "app.log".
    			newLogFileName = StringUtils.substring(newLogFileName,0,newLogFileName.length()-1);
    			if(!zkBasicLogFileName.equals(newLogFileName)){
    				continue;
    			}
    			//转换修改时间为yyyy-MM--dd,保存同一天文件修改时间最长的文件
    			// A backup from a day after the record is read after the loop, the oldest first. A
    			// same-day backup newer than the record is read here; being another file than the
    			// recorded one, it is read from 0.
    			if(logFileYmdModifyTime > zkRecordYmdModifyTime){
    				// Keyed by exact last-modified time, so when two backups share a time, only
    				// the last one seen is kept.
    				fileLastModfyTimeMap.put(fileOriginalModifyTime, file);//过滤今天之前最后修改时间文件
    			//修改时间大于这次记录的最后修改时间进行读取
    			}else if(fileOriginalModifyTime  > zkOriginalModifyTime){
    				realtimeReadLog(file, 0,zkPathName,newLogFileName);
    			}
    			
    			continue;
    		}
    		
    		//带数字后缀匹配完成之后，剩下的就是默认实时日志文件
    		if(zkBasicLogFileName.equals(fileName)){
    			if(logFileYmdModifyTime ==zkRecordYmdModifyTime){
    				if(currentTempOffset ==file.length()){
    					continue;
    				}else if(currentTempOffset < file.length()){
    					realtimeReadLog(file, currentTempOffset,zkPathName,fileName);
    				}
    			}else{
    				//如果上次记录的最后修改时间小于这次的时间，则读取记录
    				if(fileOriginalModifyTime > zkOriginalModifyTime){
    					realtimeReadLog(file, currentTempOffset,zkPathName,fileName);
    				}
    			}
    		}
		}
		
    	//解析完所有日志文件，存放在map中最后修改时间最早的一条记录进行读取
		File bestMatchFile = getBestMatchFileName(fileLastModfyTimeMap);
		if(null != bestMatchFile){
			// A length equal to the current offset is taken as already read. The offset is zeroed
			// and the scan ends without reading.
			if(currentTempOffset == bestMatchFile.length()){//校正当天最后一天日志读取
				currentTempOffset = 0;
				return;
			}
			// Not read in the loop, and from a day after the record: read whole, under the node's name.
			realtimeReadLog(bestMatchFile, 0,zkPathName,zkBasicLogFileName);
			fileLastModfyTimeMap.clear();//清空文件集合避免下次重复读取
		}
    }
    
    /**
     * 判断必须获取yyyy-MM-dd格式日期
     * @param fileOriginalModifyTime
     * @return
     */
    private long getFileYmdFormatModifyTime(long fileOriginalModifyTime){
    	// Stays 0 if formatting or parsing fails.
    	long fileLastModifyTime = 0;
    	try {
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        	// Formatting to yyyy-MM-dd and parsing back drops the time of day in the default time
        	// zone, so 14:30 on a day becomes 00:00 of that same day.
        	String dateTime = dateFormat.format(new Date(fileOriginalModifyTime));
			fileLastModifyTime = dateFormat.parse(dateTime).getTime();
		} catch (Exception e) {
			logger.error("",e);
		}
    	return fileLastModifyTime;
    }
    
    /**
     * 获取最早修改时间的日志文件
     * @return
     */
    private static File getBestMatchFileName(Map<Long,Object> lastModifyTimeMap){
    	
    	if(null == lastModifyTimeMap){
    		return null;
    	}
    	if(lastModifyTimeMap.size()==0){
    		return null;
    	}
    	Set<Long> lastModifyTimeSet = lastModifyTimeMap.keySet();
    	if(null != lastModifyTimeSet && lastModifyTimeSet.size() > 0){
    		Object[] objects = lastModifyTimeSet.toArray();
    		if(null != objects && objects.length > 0){
    			Arrays.sort(objects);//数组排序
    			Object object = lastModifyTimeMap.get(objects[0]);
    			if(null != object){
    				return (File)object;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Returns 0 for a null or empty string or one the pattern cannot parse; otherwise it returns
     * the parsed local time in milliseconds.
     */
    private long dateStringParseMillisecond(String dateFormat,String date){
    	long time = 0;
    	try {
    		if(null ==date){
    			return time;
    		}
    		
    		if(date.length()==0){
    			return time;
    		}
    		
			SimpleDateFormat yearMonthDayDateFormat = new SimpleDateFormat(dateFormat);
			time = yearMonthDayDateFormat.parse(date).getTime();
		} catch (ParseException e) {
			logger.error("ParseException:",e);
		}
    	return time;
    }
    
    /**
     * Reads from fileOffset to the end of the file and enqueues entries as it goes. A file that is
     * missing, is not a regular file or is empty is only logged.
     */
    public void realtimeReadLog(File logFile,long fileOffset,String zkPathName,String basicsLogFileName){
		
		if(logFile == null) {
	    	logger.warn("logFile can not be null");
	    	return;
	    }
		
		if(!logFile.exists()){
			logger.warn("logFile does not exist");
			return;
		}
		
	    if(!(logFile.isFile())) {
	    	logger.warn("logFile is not a file");
	    	return;
	    }
	    
	    if(logFile.length()==0){
	    	logger.warn("logFile length  is 0");
	    	return;
	    }
	    
		RandomAccessFile randomAccessFile = null;
		// lastTimeLogFileSize holds the start position for this call, and the shrink check below
		// compares against it.
		lastTimeLogFileSize = fileOffset;
		// Set before reading, so it changes even if the read fails. Every entry from this call
		// carries this time.
		this.lastModifyTime = String.valueOf(logFile.lastModified());//记录读取文件的最后修改时间
		try {
			long logFileSize = logFile.length();
			// A file shorter than the start offset is treated as rotated or truncated. Only the
			// offsets are reset, and nothing is read in this call.
			if (logFileSize < lastTimeLogFileSize){
				logger.info("Log file was reset. Restarting logging from start of file.");
				lastTimeLogFileSize = 0;
				currentTempOffset = 0;
			}else{
				randomAccessFile = new RandomAccessFile(logFile,"r");
				randomAccessFile.seek(lastTimeLogFileSize);//将读取文件的开始位置移到fileOFfSet声明的位置
				String logInfo = null;
				StringBuffer completeLogInfo = new StringBuffer();//定义完整的异常消息
				String nextNormalInfo = null;
				String exceptionLogInfo = null;
				String sendLogInfo = null;
				int logType = 0;
				
				String logFileName = logFile.getName();
				
				//解读日志文件，读取行的起始位置，如果为时间开头则位普通日志，否则位异常日志
				while ((logInfo = randomAccessFile.readLine()) != null && isRunning){	
					
					// RandomAccessFile.readLine turns each byte into one char. Encoding back to
					// ISO-8859-1 recovers the raw bytes, which are then decoded as UTF-8.
					logInfo = encodingTransform(logInfo);
					//读取一行后进行编码转化，判断下一行是否为日期开头，判断成功将前一行消息记录
					long currentLineOffset = randomAccessFile.getFilePointer();//获取当前读取文件的当前位置即当前读取指针移动到的字节，逐行
					String nextLogInfo = randomAccessFile.readLine();//多加读取一行
					nextLogInfo = encodingTransform(nextLogInfo);
					long nextLineOffset = randomAccessFile.getFilePointer();//获取下一行指针
					
					// A line that starts with a digit is taken as the start of a new entry. Any
					// other line is taken as part of a block.
					if (startWithNumber(logInfo)){//如果某一行读取数据以数字开头，判断下一行数据
						
						// A block built in earlier passes is still open; it is sent now, before
						// the new entry, with the start of logInfo as its offset.
						if(null != exceptionLogInfo && !"".equals(exceptionLogInfo)){
							logType = 1;
							// Assumes a one-byte line ending. A 5-byte line whose read leaves the
							// pointer at 106 started at 106 - (5 + 1) = 100.
							long exceptionLogInfoOffset = currentLineOffset - (logInfo.getBytes().length+1);
							long offset = exceptionLogInfoOffset;
							boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,exceptionLogInfo,logType,offset,lastModifyTime,logFileSize);
							if(!flag){
								break;
							}
							exceptionLogInfo = null;
							completeLogInfo.setLength(0);
						}
						
						if(null != nextLogInfo && !"".equals(nextLogInfo)){
							
							// A continuation line follows, so logInfo becomes the head of a new
							// block in completeLogInfo.
							if (!startWithNumber(nextLogInfo)){//如果下一行不是以时间开头的
								//将当前日志数据追加值异常数据缓存
								completeLogInfo.setLength(0);
								completeLogInfo.append(logInfo+"\n");
								completeLogInfo.append(nextLogInfo+"\n");
								if(StringUtils.isNotEmpty(nextNormalInfo)){
									sendLogInfo = nextNormalInfo;
									logType = 0;
									long normalLogInfoOffset = currentLineOffset - (logInfo.getBytes().length+1);
									long offset = normalLogInfoOffset;
									boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,sendLogInfo,logType,offset,lastModifyTime,logFileSize);
									if(!flag){
										break;
									}
									nextNormalInfo = null;
								}
								// Only when this pair ends exactly at the current file length is
								// the block sent; otherwise it stays open for later passes.
								if(randomAccessFile.length() == nextLineOffset){//文件读取到最后一行将最后一行读取记录
									sendLogInfo = completeLogInfo.toString();
									logType = 1;
									NEXT_LINE_OFFSET = nextLineOffset;
									long offset = NEXT_LINE_OFFSET;
									boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,sendLogInfo,logType,offset,lastModifyTime,logFileSize);
									if(!flag){
										break;
									}
									currentTempOffset = offset;
								}			
							//下一行是时间开头的
							}else{
								// The line held from the previous pass was not followed by
								// continuation lines, so it goes out alone with its saved end
								// offset.
								if(nextNormalInfo != null && nextNormalInfo.length()>0){
									logType = 0;
									long offset = NEXT_LINE_OFFSET;
									boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,nextNormalInfo,logType,offset,lastModifyTime,logFileSize);
									if(!flag){
										break;
									}
									nextNormalInfo = null;
								}
								//将当前普通日志放入队列
								logType = 0;
								CURRENT_LINE_OFFSET = currentLineOffset;
								long offset = CURRENT_LINE_OFFSET;
								boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,logInfo,logType,offset,lastModifyTime,logFileSize);
								if(!flag){
									break;
								}
								logInfo = null;
								// The next line is held back rather than sent, because the next
								// pass may show it heads a multi-line block.
								nextNormalInfo = nextLogInfo+"\n";//上一行算正常日志，本此循环不能立即写入下行读取结尾的异常数据
								//下行真正的正常日志数据待定，本次循环的下行立即参与读取写入远程输出的指针偏移量依然是下行的偏移量
								NEXT_LINE_OFFSET = nextLineOffset;
								//将正常日志数据追加至异常日志缓存
								completeLogInfo.setLength(0);
								// Placed in the buffer as well, so that if continuation lines
								// follow, the held line becomes the head of the block.
								completeLogInfo.append(nextLogInfo+"\n");
								if(randomAccessFile.length() == nextLineOffset){//文件读取到最后一行将最后一行读取记录
									sendLogInfo = nextLogInfo;
									logType = 0;
									NEXT_LINE_OFFSET = nextLineOffset;
									offset = NEXT_LINE_OFFSET;
									flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,sendLogInfo,logType,offset,lastModifyTime,logFileSize);
									if(!flag){
										break;
									}
									currentTempOffset = offset;
								}
							}
						}else{
							// This is the last line with nothing after it, so it is sent on its
							// own as a normal entry, after the entry held back in the previous
							// pass, which ends where this line starts.
							if(StringUtils.isNotEmpty(nextNormalInfo)){
								boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,nextNormalInfo,0,currentLineOffset - (logInfo.getBytes().length+1),lastModifyTime,logFileSize);
								if(!flag){
									break;
								}
								nextNormalInfo = null;
							}
							logType = 0;
							CURRENT_LINE_OFFSET = currentLineOffset;
							long offset = CURRENT_LINE_OFFSET;
							boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,logInfo,logType,offset,lastModifyTime,logFileSize);
							if(!flag){
								break;
							}
							logInfo = null;
						}
						
					}else if(startWithNumber(nextLogInfo)){	//如果为非时间开头的数据判断
						//nextLogInfo是下一行，读取时的时间开头的数据
						completeLogInfo.append(logInfo+"\n");
						exceptionLogInfo = completeLogInfo.toString();
						sendLogInfo = exceptionLogInfo;
						logType = 1;
						CURRENT_LINE_OFFSET = currentLineOffset;
						long offset = CURRENT_LINE_OFFSET;
						boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,sendLogInfo,logType,offset,lastModifyTime,logFileSize);
						if(!flag){
							break;
						}
						exceptionLogInfo = null;
						completeLogInfo.setLength(0);
						//在清空异常日志缓存的基础上将读取到下一行的有效时间日志追加到异常日志缓存
						completeLogInfo.append(nextLogInfo+"\n");
						// Held without a trailing newline. If the next pass starts with a digit,
						// it is sent alone from there.
						nextNormalInfo = nextLogInfo;//nextLogInfo时下一行读取，时间写入数据判断
						if(randomAccessFile.length() == nextLineOffset){//文件读取到最后一行将最后一行读取记录
							sendLogInfo = nextLogInfo;
							logType = 0;
							offset = nextLineOffset;
							flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,sendLogInfo,logType,offset,lastModifyTime,logFileSize);
							if(!flag){
								break;
							}
							currentTempOffset = offset;
						}
						
					}else{
						// The held line already heads completeLogInfo, so clearing it means it is
						// sent as part of the block instead of a second time on its own.
						nextNormalInfo = null;
						completeLogInfo.append(logInfo+"\n");
						if(nextLogInfo != null){
							completeLogInfo.append(nextLogInfo+"\n");
						}
						exceptionLogInfo = completeLogInfo.toString();
						if(randomAccessFile.length() == nextLineOffset){//文件读取到最后一行将最后一行读取记录
							sendLogInfo = exceptionLogInfo;
							logType = 1;
							NEXT_LINE_OFFSET = nextLineOffset;
							long offset = NEXT_LINE_OFFSET;
							boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,sendLogInfo,logType,offset,lastModifyTime,logFileSize);
							if(!flag){
								break;
							}
							currentTempOffset = offset;
							exceptionLogInfo = null;
							completeLogInfo.setLength(0);
						}

						// Byte length in the default charset. A block that reaches 10240 bytes is
						// sent early, and later continuation lines start a new block.
						if(exceptionLogInfo != null && exceptionLogInfo.getBytes().length >= MAX_SEND_SIZE){
							sendLogInfo = exceptionLogInfo;
							logType = 1;
							NEXT_LINE_OFFSET = nextLineOffset;
							long offset = NEXT_LINE_OFFSET;
							boolean flag = setLogInfoQueue(zkPathName,basicsLogFileName,logFileName,sendLogInfo,logType,offset,lastModifyTime,logFileSize);
							if(!flag){
								break;
							}
							currentTempOffset = offset;
							exceptionLogInfo = null;
							completeLogInfo.setLength(0);
						}
						
					}
				}
			}
		}catch (Exception e) {
			logger.error("File read error, lastTimeLogFileSize: "+lastTimeLogFileSize,e);
		}finally{
			if(randomAccessFile != null){
				try {
					randomAccessFile.close();
					randomAccessFile = null;
				} catch (Exception e) {
					logger.error("",e);
				}
			}
		}
		
	}
	
	/**
	 * Called with zkPathName in the logFilePath position, so the entry's file path holds the node
	 * path rather than the directory.
	 */
	private static LogObject getLogDataObj(String logFilePath,String basicsLogFileName,String logFileName,int logType,
			String logData,long offset,String lastModifyTime,long logFileSize){
		LogObject logObject = new LogObject();
		logObject.setFilePath(logFilePath);
		logObject.setBasicsLogFileName(basicsLogFileName);
		logObject.setFileName(logFileName);
		logObject.setLogType(logType);
		logObject.setLogData(logData);
		logObject.setOffset(offset);
		logObject.setLastModifyTime(lastModifyTime);
		logObject.setFileSize(logFileSize);
		return logObject;
	}
	
	/**
	 * Readers stop after their current line. The queue is cleared and replaced, so entries not yet
	 * taken are dropped.
	 */
	public static void stopCollectLogInfo(){
		isRunning = false;
		clearLogInfoQueue();
	}
	
	public static void startCollectLogInfo(){
		isRunning = true;
	}
	
	/**
	 * Blocks while the queue is full. currentTempOffset moves only after a successful put. An
	 * interrupt returns false, and the caller stops reading.
	 */
	public boolean setLogInfoQueue(String zkPathName,String basicsLogFileName,String logFileName,String logInfo,int logType,
			long offset,String lastModifyTime,long logFileSize){
		
		LogObject logObject = getLogDataObj(zkPathName,basicsLogFileName,logFileName,logType,logInfo,offset,lastModifyTime,logFileSize);
		try{
			logInfoQueue.put(logObject);
			currentTempOffset = offset;//每放入队列一条日志则更新当前偏移量
			return true;
		}catch(InterruptedException e){
			logger.error("队列插入数据异常",e);
			return false;
		}
	}
	
	/**
	 * Only the static reference changes, so a consumer still holding the queue from
	 * getLogInfoQueue keeps the old, emptied queue. The new queue is created without a capacity.
	 */
	private static void clearLogInfoQueue(){
		logInfoQueue.clear();
		logInfoQueue = null;
		logInfoQueue = new LinkedBlockingQueue<>();//JVM回收对象
	}
	
	public static boolean startWithNumber(String logInfoContent){
		
		if(logInfoContent == null){
			return false;
		}
		if(logInfoContent.length()==0){
			return false;
		}
		
		// With matches(), the whole line must be one or more digits followed by anything.
		// "12:00:01 INFO" matches; a tab-led "at ..." stack line does not.
		Pattern patternSon = Pattern.compile("^(\\d+)(.*)");
		Matcher matcher = patternSon.matcher(logInfoContent);
		return matcher.matches();
	}
	
	public String encodingTransform(String logData){
		if(logData == null){
			return null;
		}
		try {
			// Returns null if the charset is not supported, and the read loop then treats the line
			// like a missing one.
			return new String(logData.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("编码转换异常",e);
		}
		return null;
	}
	
}
