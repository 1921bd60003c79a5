/*
 * Sets up storage folders and logging, and keeps per-session result state. setDataDir must run
 * first: it creates the voicedata and logs directories and opens the shared LogWriter, and
 * ShowDbgInfo, showTip, showErr and destroy then log through writeLog2 to that file. The result
 * text and two finish flags are read through getters and cleared by reset, which IatStop and
 * IatCancel call after logging.
 */
package com.beldelin.moyuaudio;

import android.app.Activity;
import android.media.AudioFormat;

import java.io.File;

public class XFVoice {
	public static String xfvoice_android_appid = "YOUR_XFVOICE_APPID";
	String app_tag = "xfvoice";
	String m_strVoiceDatDir;
	String m_strLogsDir;
	String m_strLogFilePath;
	
	String m_strIatResultAll = "";
	boolean m_bDebugVolume = false;
	int m_iVolume = 0;
	boolean m_isRecognizeFinished = false;
	boolean m_isAllRecognized = false;
	
	/**
	 * Audio is 16 kHz mono 16-bit PCM, so one second of recording is 16000 samples × 2 bytes =
	 * 32000 bytes.
	 */
	static private int sampleRateInHz = 16000;
	static private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	//录制的格式，这里为PCM_16BIT
	static private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	//语音识别初始化（与讯飞关联）
	boolean m_bXunFeiInitOnce = false;
	
	boolean m_bEnableXunFei = true;
	

	public void setDataDir(String dataDir)
	{
		m_strVoiceDatDir = dataDir+"/voicedata";
		File f = new File(m_strVoiceDatDir);
		if(!f.exists()) f.mkdirs();
		// The trailing slash is added after mkdirs so later paths can be built by plain
		// concatenation, as the log file path below is.
		m_strVoiceDatDir += "/";
		
		m_strLogsDir = dataDir+"/logs";
		f = new File(m_strLogsDir);
		if(!f.exists()) f.mkdirs();
		m_strLogsDir += "/";
		
		//当前只有一个语言识别日志文件
		m_strLogFilePath = m_strLogsDir+"xunfeivoice.log";
		// LogWriter.open keeps only its first path, so calling setDataDir again with another
		// directory creates the folders but keeps logging to the first log file.
		LogWriter.open(m_strLogFilePath,true);
		
		ShowDbgInfo("xfvoice setDataDir:"+dataDir);
	}
	
	public void EnableDebugVolume(boolean bEnable){
		this.m_bDebugVolume = bEnable;
	}
	
	public void EnableXunFei(Activity activity,boolean bEnable){
	}
	
	void ShowDbgInfo(String s){
		LogWriter.writeLog2("Dbg:"+s);
	}
	
	void showTip(String data) {
		LogWriter.writeLog2("Tip:"+data);
	}

	void showErr(String data)
	{
		LogWriter.writeLog2("showErr:"+data);
	}
	
	void reset()
	{
		m_isRecognizeFinished = false;
		m_isAllRecognized = false;
		m_strIatResultAll = "";
	}
	
	public boolean isRecognizeFinished(){
		return this.m_isRecognizeFinished;
	}
	
	public boolean isAllRecognized(){
		return this.m_isAllRecognized;
	}
	
	public String getIatResultAll(){
		return m_strIatResultAll;
	}
	
	public void init(Activity activity){
	}

	void XFInitListener(){
	}
	
	void InitRecognizerListener(){
	}
	
	void OnIatFinished(boolean isAllRecognized){
		
	}

	public void destroy(){
		LogWriter.writeLog2("xfvoice destroying.");
	}
	
	void InitRecognizerDialog()
	{
	}
	
	public int IatStart(boolean bDebug_WriteAudioToPcm){
		return 0;
	}

	public void IatStop() {
		showTip("IatStop.");
		reset();
	}
	
	public void IatCancel() {
		showTip("IatCancel.");
		reset();
	}
	
	int writeAudio(byte[] buffer,int size){
		return 0;
	}

	int pcm2Txt(String strPcmFile)
	{
		return 0;
	}
	
	void setParam(boolean bCN)
	{
		
	}
}
