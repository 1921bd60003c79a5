/*
 * Records 16 kHz mono 16-bit PCM from the microphone and plays stored clips back, handing speech
 * recognition to the m_XFVoice helper. A caller starts a session with RecorderStart and then calls
 * RecorderUpdate repeatedly. Each call does one blocking read, updates the volume index and
 * appends the bytes to audiodataAll, and can also append them to a per-voice .pcm file or stream
 * them to m_XFVoice. RecorderStop or RecorderCancel ends the session, and each exit path stops,
 * releases and nulls the static mRecord. Stored files are played through a background AudioTrack
 * task (PCM) or a MediaPlayer (.aac), and pcm2AAC converts a .pcm file through an external
 * encoder. setDataDir, which init calls, must run first because every file path starts with
 * m_strAudioRecordDir.
 */
package com.beldelin.moyuaudio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvovex.aacenc.AACEncoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Xunfei {
    /**
     * Reused for every read and sized to bufSize by RecorderStart; RecorderStop sets it to null,
     * so RecorderUpdate depends on mRecord being null after a stop.
     */
    byte[] m_recorder_audiodata;
    /**
     * Static, so all instances share one recorder, and RecorderStart on any instance stops and
     * releases whatever this field holds before it creates a new one.
     */
    private static AudioRecord mRecord = null;
 MediaPlayer mediaPlayer;

    String m_strDataDir;
    String m_strAudioRecordDir;
    String m_strLogsDir;
    String m_strLogFilePath;
XFVoice m_XFVoice=new XFVoice();
    /**
     * When true, audio goes to m_XFVoice while it is being recorded and pcm2txtAuto returns at
     * once. When false, recognition starts from the stored file after RecorderStop.
     */
    boolean m_bWriteAudioOnRecording=false;
    /**
     * Holds an index from 0 to 4 given by GetVolumeImageIndex, not a raw level; updateVolume sets
     * it to 0 before each calculation.
     */
    public  int m_volume=0;

    /**
     * Minimum buffer size in bytes from getMinBufferSize; it is also the byte count each
     * RecorderUpdate read asks for.
     */
    private int bufSize = 0;

    private int audioSource = MediaRecorder.AudioSource.MIC;//音频源：音频输入-麦克风
    private static int sampleRateInHz = 16000;//采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025,8000
    private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;//单声道
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//量化位数
    int MAX_RECORD_SECONDS=10;
    int m_iRecordSeconds=0;
    /**
     * Holds every byte read since the last RecorderStart, grown by AppendVoiceData; its length
     * becomes m_audiolen when recording stops.
     */
    byte[] audiodataAll=null;
    private static String TAG = "xfvoice";

    private void writeLog(String tag,String log){
        LogWriter.writeLog2(String.format("[%s] %s",tag,log));
    }
    private void showErr(String content) {  LogWriter.writeLog2("showErr:"+content); }
    private void showTip(String content) {  LogWriter.writeLog2("showTip:"+content); }
    private void showDebugLog(String content) {  LogWriter.writeLog2("showDebugLog:"+content); }
    int m_audiolen=0;

    /**
     * Returns the byte count on success and 0 on failure, so the caller can add the result
     * straight into its running total of bytes written.
     */
    private int writeAudioData(String strAudioFilePath, byte[] audioData, int iReadSize) {
        if (!LogWriter. writeBytes(strAudioFilePath,audioData,iReadSize,false)){
            return 0;
        }
        return iReadSize;
    }
    boolean m_bRecordNeeded=false;
    /**
     * Builds a new array on every call, so the cost grows with the recording length. With a
     * non-null org the result has org.length + iSize bytes, e.g. 1280 + 640 = 1920; a null org
     * starts from a copy of append's first iSize bytes.
     */
    byte[] AppendVoiceData(byte[] org,byte[] append,int iSize)
    {
        if(org==null)
        {
            return java.util.Arrays.copyOf(append, iSize);
        }
        byte[] retAll = new byte[org.length+iSize];
        for(int i=0;i<org.length;i++)
        {
            retAll[i]=org[i];
        }
        for(int i=0;i<iSize;i++)
        {
            retAll[org.length+i] = append[i];
        }
        return retAll;
    }

    public void EnableDebugVolume(boolean bDebug){
        m_bDebugVolume=bDebug;
        m_XFVoice.EnableDebugVolume(bDebug);
    }

    public void EnableXunFei(Activity activity,boolean bEnable){
        m_XFVoice.EnableXunFei(activity,bEnable);
    }

    int GetVolumeImageIndex( int iVol)
    {
        // Maps the mean absolute byte value to a step: 57 / 20 gives 2, and 100 or more gives 5,
        // which is held at 4, so results run from 0 to 4.
        int iIdx=iVol/20;
        if(iIdx>4)iIdx=4;
        return iIdx;
    }
    void OnRecordFinished(boolean bSendVoice) {
        showTip("OnRecordFinished.");
        try {
            if(mRecord!=null) {
                mRecord.stop();
                mRecord.release();
                mRecord = null;
            }

        } catch (Exception e) {
            showErr("OnRecordFinished 设备未初始化 :" + e);
        }
    }//end of OnRecordFinished

    /**
     * Clears the session flag, releases the recorder, then cancels recognition. Unlike
     * RecorderStop, it leaves m_audiolen alone and starts no recognition of the file.
     */
    public void RecorderCancel(){
        m_bRecordNeeded=false;

        showTip("RecordCancel");

        if(mRecord!=null) {
            try {
                mRecord.stop();
                mRecord.release();
                mRecord = null;
            } catch (Exception e) {
               showErr("取消听写 设备未初始化 :" + e);
            }
        }
        m_XFVoice.IatCancel();
    }//end of RecorderCancel

    long m_recorderliTimeBegin=0;
    long m_recorderliLastSec=0;
    /**
     * Returns 0 on success, the negative IatStart result if streaming recognition fails to start,
     * and -10 if any exception is thrown; each failure path releases the recorder first.
     */
    public int RecorderStart(String strVoiceId, int iMaxSeconds, boolean bRecordToFile) {
        // pcm2txtAuto passes this id to recognition after RecorderStop, so it must be set before
        // recording begins.
        m_strLastStartVoiceId=strVoiceId;
        try {
            m_recorder_bRecordToFile=bRecordToFile;
            LogWriter.writeLog2("RecorderStart x1.");

            m_audiolen=0;
            m_recorder_iWriteCnt=0;
            m_iRecordCnt=0;
            // The path depends only on the voice id, so starting again with the same id deletes
            // the earlier recording when writing to file.
            m_recorder_strAudioFilePath = getVoiceFilePath(strVoiceId);
            if (m_recorder_bRecordToFile) {
                File recordFile = new File(m_recorder_strAudioFilePath);
                if (recordFile.exists()) recordFile.delete();
            }

            showDebugLog("RecorderStart x2");
            m_iRecordSeconds = 0;
            MAX_RECORD_SECONDS = iMaxSeconds;

            // Any recorder left from an earlier session is released before a new one is built.
            if(mRecord!=null) {
                try {
                    mRecord.stop();
                    mRecord.release();
                    mRecord = null;
                } catch (Exception e) {
                    showErr("停止录音 设备未初始化 :" + e);
                }
            }
            m_XFVoice.reset();
            showDebugLog("RecorderStart x3");
            // getMinBufferSize returns a negative error code for an unsupported configuration, and
            // the AudioRecord constructor then throws, which ends up in the -10 return.
            bufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            mRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufSize);
            showDebugLog(String.format("RecorderStart bufSize:%d.", bufSize));
            audiodataAll = null;
            m_bRecordNeeded=true;
            m_recorderliTimeBegin = System.currentTimeMillis();
            m_recorderliLastSec=0;
            m_iRecordCnt=0;

            m_recorder_audiodata=new byte[bufSize];

            // The recognizer is started before startRecording so it is ready for the first chunk
            // that RecorderUpdate writes to it.
            if(m_bWriteAudioOnRecording) {
                int iRet = m_XFVoice.IatStart(false);
                if (iRet < 0) {
                    showErr("recorder failed iatstart.");
                    OnRecordFinished(false);
                    return iRet;
                }
            }
            mRecord.startRecording();
            return  0;
        } catch (Exception e) {
            showErr("RecorderStart an error occured :" + e);
            OnRecordFinished(false);
            return  -10;
        }
    }//end of RecorderStart

    /**
     * Ends the session and records the final byte count, e.g. 50 reads of 1280 bytes give
     * m_audiolen 64000. It then starts recognition of the saved file unless audio was streamed.
     */
    public void RecorderStop(){
        m_bRecordNeeded=false;
        showTip("RecorderStop");
        if(mRecord!=null) {
            try {
                mRecord.stop();
                mRecord.release();
                mRecord = null;
            } catch (Exception e) {
                showErr("停止录音 设备未初始化 :" + e);
            }
        }
        showDebugLog(String.format("RecorderStop second:%d voiceLen:%d .",m_recorderliLastSec,(audiodataAll==null? 0:audiodataAll.length)));
       m_recorder_audiodata=null;
        m_audiolen=0;
        if(audiodataAll!=null) {
            m_audiolen =audiodataAll.length;
        }
        pcm2txtAuto();;
    }//end of RecorderStop
    /**
     * Polls once. It returns true when there is no recorder or the read went through, and false
     * after a read error or exception, which also releases the recorder. After a stop, calls
     * return true at once.
     */
    public boolean RecorderUpdate()
    {
        if(mRecord==null)
        {
            return  true;
        }
        long liTimeCur = System.currentTimeMillis();
        // Counts whole seconds since RecorderStart, e.g. 2500 ms gives 2; a log line is written
        // only when the second changes.
        long second = (liTimeCur - m_recorderliTimeBegin)/1000;
        m_iRecordSeconds=(int)second;
        if(second != m_recorderliLastSec)
        {
            m_recorderliLastSec = second;
            showDebugLog(String.format("second:%d.",second));
        }//end if

        try {
            // Blocks until up to bufSize bytes are read, or returns a negative AudioRecord error
            // code.
            int iRet = mRecord.read(m_recorder_audiodata, 0, bufSize);
            // Called before the error check; for a negative or zero count updateVolume returns
            // early with m_volume left at 0.
            updateVolume(m_recorder_audiodata,iRet);
            switch (iRet) {
                case AudioRecord.ERROR_INVALID_OPERATION:
                case AudioRecord.ERROR_BAD_VALUE:
                case AudioRecord.ERROR_DEAD_OBJECT:
                case AudioRecord.ERROR:
                    showDebugLog(String.format("read error.readsize:%d state:%d iIdx:%d.", iRet, mRecord.getState(), m_iRecordCnt));
                    OnRecordFinished(false);
                    return false;
                default:
                    break;
            }
            // A zero-byte read is only logged and adds nothing to the buffers.
            if(iRet>0) {
                m_iRecordCnt++;
                if(m_recorder_bRecordToFile){
                    m_recorder_iWriteCnt +=writeAudioData(m_recorder_strAudioFilePath,m_recorder_audiodata,iRet);
                }
                // Copies all the audio read so far into a new array on each read, so memory use
                // and copy time grow with the length of the recording.
                audiodataAll = AppendVoiceData(audiodataAll, m_recorder_audiodata, iRet);
                if(m_bWriteAudioOnRecording) {
                    int iRetX = m_XFVoice.writeAudio(m_recorder_audiodata, iRet);
                    showDebugLog(String.format("read readsize:%d state:%d iIdx:%d.writeAudio ret:%d.", iRet, mRecord.getState(), m_iRecordCnt, iRetX));
                }
             }else{
                showDebugLog(String.format("read readsize:%d state:%d iIdx:%d.", iRet, mRecord.getState(), m_iRecordCnt));
            }//end of if


        }catch(Exception e){
           showErr("RecorderUpdate an error occured :" + e);
            OnRecordFinished(false);
            return false;
        }catch(Throwable t){
            showErr("RecorderUpdate read exception." + Log.getStackTraceString(t));
            OnRecordFinished(false);
            return false;
        }//end try catch

        return true;
    }//end of RecorderUpdate

    boolean m_recorder_bRecordToFile=false;
    int m_recorder_iWriteCnt=0;
    String m_recorder_strAudioFilePath="";
String m_strLastStartVoiceId="";
/**
 * m_strAudioRecordDir already ends with a slash after setDataDir, so a dataDir of /x and id abc
 * give /x/voicedata/abc.pcm.
 */
String getVoiceFilePath(String sid){
        return m_strAudioRecordDir+sid+".pcm";
    }

    /**
     * Returns -1 if the file is missing and 0 once the task is queued; playback runs in the
     * background and the player field is replaced on each call.
     */
    public int playPCM(String voice_id){
        int iRet=0;
        String strAudioFilePath=getVoiceFilePath(voice_id);
        writeLog("debug",String.format("playPCM strAudioFilePath:%s",voice_id));
        File filePcm = new File(strAudioFilePath);
        if (!filePcm.exists())
        {
            writeLog("debug",String.format("playAudioDataFile not exites.strAudioFilePath:%s",strAudioFilePath));
            iRet=-1;
            return iRet;
        }
        player=new PlayTask();
        player.audioFile=strAudioFilePath;
        player.frequence=Xunfei.sampleRateInHz;
        player.channelConfig=Xunfei.channelConfig;
        player.audioEncoding=Xunfei.audioFormat;
        player.execute();
        return 0;
    }
    /**
     * Stops any current player first. It returns -10, -20 or -30 for an illegal argument, an
     * illegal state or an I/O failure, and 0 when playback has started.
     */
    public int playAAC(String voice_id){
        int iRet=0;
        String strAudioFilePath=m_strAudioRecordDir+"/"+voice_id+".aac";
        writeLog("debug",String.format("playAAC voice_id:%s",strAudioFilePath));
        stopPlayer();
        try{
            mediaPlayer =new MediaPlayer();
            mediaPlayer.setDataSource(strAudioFilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
        catch(IllegalArgumentException e){
            iRet=-10;
            showErr("playAAC IllegalArgumentException:" +e);
        }
        catch(IllegalStateException e){
            iRet=-20;
            showErr("playAAC IllegalStateException:" + e);
        }
        catch(IOException e){
            iRet=-30;
            showErr("playAAC IOException:" + e);
        }
        // A player that failed to prepare is released here, since stop() would throw on it later.
        if (iRet != 0 && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return iRet;
    }


    /**
     * Returns 0 when nothing is playing or the stop worked, and -10 or -20 for the caught
     * exceptions. The player is set to null only after release succeeds.
     */
    public int stopPlayer(){
        int iRet=0;
        try{
            if(null != mediaPlayer){
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }catch(IllegalArgumentException e){
            iRet=-10;
            showErr("stopPlayer IllegalArgumentException:" +e);
        }
        catch(IllegalStateException e){
            iRet=-20;
            showErr("stopPlayer IllegalStateException:" + e);
        }
        return iRet ;
    }
    /**
     * The exception thrown in doInBackground is not caught, so onPostExecute never runs and
     * neither status message is shown.
     */
    public void crash_test(){
        showTip("crash_test begin.");
        new Xunfei.CrashTestTask().execute();
        showTip("crash_test execute ed.");
    }

    class CrashTestTask extends AsyncTask<Void, Integer, Boolean> {

        protected Boolean doInBackground(Void... voids) {
            // deliberate division by zero to crash the background thread
            int iIdx = 1 / 0;
            return false;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
               showTip("成功");
            } else {
                showTip("失败");
            }
        }
    }//end of CrashTestTask
    public String getAudioPostFix() {
        return "aacX";
    }

    /**
     * getExternalCacheDir returns null when external storage is unavailable. The resulting
     * NullPointerException is only logged, which leaves the data directories unset.
     */
    public void init(Activity activity){
        LogWriter.writeLog2("xunfei init 11.");
        m_XFVoice.init(activity);

        try {
            File f =  activity.getExternalCacheDir();//获取系统管理的sd卡缓存文件
            String cachePath = f.getPath();//获取路径
            if (!f.exists()) {
                f.mkdirs();
            }
            setDataDir(cachePath,true);
        }catch(Exception e){
            Log.i(TAG,"exception Exception e:" + e);

        }

    }//end of init

    public void destroy(){
        LogWriter.writeLog2("xunfeiVoice destroying.");
        m_XFVoice.destroy();
    }//end of destroy

    public int pcm2Txt(String voice_filename){
        return m_XFVoice.pcm2Txt(voice_filename);
    }
    public boolean isRecognizeFinished(){
        return m_XFVoice.isRecognizeFinished();
    }
    public boolean isAllRecognized(){
        return m_XFVoice.isAllRecognized();
    }
    public String getIatResultAll(){
        return m_XFVoice.getIatResultAll();
    }


    public void resetAudio(){  writeLog("debug","resetAudio");
        if(mRecord!=null) {
            try {
                mRecord.stop();
                mRecord.release();
                mRecord = null;
            } catch (Exception e) {
                showErr("resetAudio 设备未初始化 :" + e);
            }
        }
       m_XFVoice.reset();
        m_bRecordNeeded=false;
    }//end of resetAudio

    public void ResetAudioDevice() {
        resetAudio();
        stopPlayer();

    }//end of ResetAudioDevice

    public int getRecordVolume() {
        return m_volume;
    }

    /**
     * Creates the voicedata and logs folders under dataDir and adds a trailing slash after
     * creating each one, then opens the log file. isInit only changes the wording of the log
     * lines.
     */
    public void setDataDir(String dataDir, Boolean isInit){
        m_strDataDir=dataDir;
        if(isInit)
            Log.i(TAG,"xunfeiVoice init setDataDir.strDataDir:"+dataDir);
        else Log.i(TAG,"xunfeiVoice setDataDir.strDataDir:"+dataDir);

        m_strAudioRecordDir=m_strDataDir+"/voicedata";
        File f = new File(m_strAudioRecordDir);
        if(!f.exists())f.mkdirs();
        m_strAudioRecordDir+="/";

        m_strLogsDir=m_strDataDir+"/logs";
        f = new File(m_strLogsDir);
        if(!f.exists())f.mkdirs();
        m_strLogsDir+="/";

        m_strLogFilePath=m_strLogsDir+"xunfeivoice.log";
        LogWriter.open(m_strLogFilePath,true);

        if(isInit)
            Log.i(TAG,"xunfeiVoice init setDataDir ok.strDataDir:"+dataDir);
        else Log.i(TAG,"xunfeiVoice  setDataDir ok.strDataDir:"+dataDir);
        if(isInit) LogWriter.writeLog2("xunfeiVoice init .setDataDir.dataDir:"+m_strDataDir);
        else LogWriter.writeLog2("xunfeiVoice setDataDir.dataDir:"+m_strDataDir);
        m_XFVoice.setDataDir(dataDir);
    }

    /**
     * Works on raw signed bytes, each counted on its own. For example, bytes 10 and -30 give an
     * absolute sum of 40 and a mean of 20, which is index 1. The two other figures are computed
     * only for the debug log.
     */
    void updateVolume(byte[] buffer, int iLen) {
        m_volume=0;
        if(mRecord==null) return;
        if (iLen <= 0) return;
        long v = 0;
        for (int i = 0; i < iLen; i++)
        {
            v += Math.abs( buffer[i] );
        } // end for
        int volume = (int)(v / (double)iLen);

        long sum = 0;
        for(int k = 0; k < iLen; ++k)
        {
            sum += buffer[k] * buffer[k];
        } // end for
        // An all-zero buffer gives log10(0), which is negative infinity, and the cast turns it
        // into Integer.MIN_VALUE. The value is used only in the debug message.
        int iVolLog=(int)(10.0 * Math.log10( sum / (double)iLen ));
        int iVolMod = (int)((float)sum / (float)iLen);
        m_volume= GetVolumeImageIndex(volume);
        if(m_bDebugVolume) {
            showDebugLog(String.format("volume:%d volume2:%d volume3:%d idx:%d.",volume,iVolLog,((Math.abs(iVolMod / 10000 ))>> 1),m_volume));
        }
    } // end function updateVolume
    boolean m_bDebugVolume=false;
    private int  m_iRecordCnt=0;

    /**
     * Runs only when audio was not streamed during recording, and recognizes the file of the most
     * recently started voice id.
     */
    void pcm2txtAuto() {
        if(m_bWriteAudioOnRecording) return;
        m_XFVoice.pcm2Txt(m_strLastStartVoiceId);
    }//end of pcm2txtAuto

    /**
     * Play asynctask.
     */
    PlayTask player=null;
    /**
     * Streams a raw PCM file to an AudioTrack on a background thread, using the format fields that
     * playPCM copies from the recorder settings.
     */
    private class PlayTask extends AsyncTask<Void, Integer, Void> {

        String audioFile;
        int frequence;
        int channelConfig;
        int audioEncoding;
        protected Void doInBackground(Void... params) {
            DataInputStream dis = null;
            AudioTrack track = null;
            try {
                dis = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(audioFile)));
                // get max buffer size
                int bufferSize = AudioTrack.getMinBufferSize(frequence,
                        channelConfig, audioEncoding);
                // for streaming mode, the min buff size is 4 times of min buffer
                // size
                track = new AudioTrack(AudioManager.STREAM_MUSIC,
                        frequence, channelConfig, audioEncoding, bufferSize * 4,
                        AudioTrack.MODE_STREAM);
                track.setStereoVolume(0.7f, 0.7f);// set the volume
                // Each chunk is one minimum buffer in size, while the track is given four times
                // that amount so writes can run ahead of playback.
                byte[] bytes_pkg = new byte[bufferSize];
                track.play();
                // Fills the chunk one byte at a time until it is full or available() reports 0, so
                // the last chunk may be short; i passes its real length to write.
                while (dis.available() > 0) {
                    int i = 0;
                    while (dis.available() > 0 && i < bytes_pkg.length) {
                        bytes_pkg[i] = dis.readByte();
                        ++i;
                    } // end while
                    track.write(bytes_pkg, 0, i);
                } //end while
                track.stop();
            } catch (Exception e) {
                writeLog("debug",String.format("AudioPlayer error message:%s.",e.toString()));
            } finally {
                // release() also stops a track that an error left playing.
                if (track != null) {
                    track.release();
                }
                try {
                    // close stream
                    if (dis != null) {
                        dis.close();
                    } //end if
                } catch (Exception e) {
                    writeLog("debug",String.format("AudioPlayer close io stream error  message:%s",e.toString()));
                } //end try catch
            }
            return null;
        }//end of doInBackground
    } // end class PlayTask

    /**
     * Returns -10 if the .pcm file is missing, -20 if reading it fails, and 0 otherwise. The whole
     * file is loaded into memory and then encoded to an .aac file with the same 16000 Hz rate used
     * for recording.
     */
    public int  pcm2AAC(Context context, String voice_id,int bitrate) {
        String voice_filename=m_strAudioRecordDir+"/"+voice_id+".pcm";
        String voice_filename_aac=m_strAudioRecordDir+"/"+voice_id+".aac";
        File filePcm = new File(voice_filename);
        byte[] pcm_data=null;
        if (!filePcm.exists())
        {
            return -10;
        }
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(voice_filename)))) {
            // available() is used as the file size to size the buffer before the single read.
            int iSize = dis.available();
            pcm_data=new byte[dis.available()];//创建input缓冲

            dis.read(pcm_data,0,iSize);//读入input缓冲
        }catch(Exception e){
            showErr("pcm2AAC Exception："+e);
            return -20;
        }

        AACEncoder aacEncoder = new AACEncoder();
        aacEncoder.init(bitrate, 1, sampleRateInHz, 16, voice_filename_aac);
        aacEncoder.encode(pcm_data);
        aacEncoder.uninit();

        return 0;
    }//end of pcm2AAC

}
