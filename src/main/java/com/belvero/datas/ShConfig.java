/*
 * Persists the song list in the app's private storage in two formats. config.txt holds text
 * records written by saveConfig and read by loadConfig, and songs.txt holds serialized Song
 * objects written by saveSongs and read by loadSongs. Each save replaces its file, and each load
 * returns null when its file is missing or yields no record.
 */
package com.belvero.datas;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ShConfig {
    /**
     * Returns null when config.txt is missing, empty or has fewer than two lines; otherwise builds
     * one Song per pair of lines, path then id.
     */
    public static ArrayList<AudioSourceData.Song> loadConfig(Context context) {
        ArrayList<AudioSourceData.Song> result = null;
        /**用上下文对象打开一个文件对应的输入流 */
        FileInputStream infile = null;
        try {
            infile = context.openFileInput("config.txt");

            if (infile == null) {
                return result;
            } else {
                int length = infile.available();
                if (length > 0) {
                    Log.v("AudioLog", "filelenth=" + length);
                    byte[] by = new byte[length];
                    infile.read(by);
                    String res = new String(by, "UTF-8");//以UTF8编码读回来
                    Log.v("AudioLog", "res=" + res.length());
                    //将换行符隔开的数据读回来，存入result这个Arraylist中
                    String[] recordList = res.split("\r\n");
                    Log.v("AudioLog", "recordList.lenth=" + recordList.length);
                    if (recordList.length >= 2) {
                        result = new ArrayList<AudioSourceData.Song>();
                        //每首歌占两行：文件路径和歌曲ID
                        for (int i = 0; i + 1 < recordList.length; ) {
                            AudioSourceData.Song song = new AudioSourceData.Song();
                            song.filePath = recordList[i];
                            i++;
                            try {
                                // A non-numeric id line leaves songId at its default, but the song
                                // is still added, which keeps the path/id pairing intact.
                                song.songId = Integer.valueOf(recordList[i]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            i++;
                            result.add(song);
                        }
                    }
                } else
                    return result;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (infile != null) {
                    infile.close();//最后记得关闭文件输入流
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes each song as its path and id on two CRLF-ended lines in UTF-8. A null list leaves the
     * file untouched. A path containing CRLF would shift every later pair when read back.
     */
    public static void saveConfig(Context context,ArrayList<AudioSourceData.Song> songList) {
        FileOutputStream op=null;
        if(songList != null){
            try {
                op = context.openFileOutput("config.txt", Context.MODE_PRIVATE);

                Log.v("AudioLog","saveConfig...");
                StringBuilder sb = new StringBuilder();
                for(AudioSourceData.Song song : songList) {
                    sb.append(song.filePath);
                    sb.append("\r\n");
                    sb.append(song.songId);
                    sb.append("\r\n");
                }
                byte[] by = sb.toString().getBytes("UTF-8");//以UTF-8码输出文字
                op.write(by);
                //记得关闭流
                op.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads objects until readObject throws; at end of file that is an EOFException caught by the
     * inner handler, so the songs read so far are returned. A null object also ends the loop.
     * result stays null if the file is missing or the first object is null.
     */
    public static ArrayList<AudioSourceData.Song> loadSongs(Context context) {
        ArrayList<AudioSourceData.Song> result = null;
        FileInputStream infile = null;
        ObjectInputStream inObject = null;
        try {
            infile = context.openFileInput("songs.txt");
            AudioSourceData.Song object = null;
            if (infile == null) {
                return null;
            }
            else {
                inObject = new ObjectInputStream(infile);
                try{
                    object = (AudioSourceData.Song) inObject.readObject();
                    if (object != null ) {
                       result = new ArrayList<AudioSourceData.Song>();
                    }
                    while (object != null) {
                        result.add(object);
                        object = (AudioSourceData.Song) inObject.readObject();
                    }
                    Log.v("AudioLog", "反持久化了对象 " + result.size());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                finally{
                    if (infile != null)
                    infile.close();
                    if (inObject != null)
                        inObject.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the songs in list order with Java serialization. Song must be Serializable, otherwise
     * writeObject throws and the exception is only printed. A null list writes nothing.
     */
    public static void saveSongs(Context context, ArrayList<AudioSourceData.Song> songList) {
        FileOutputStream op = null;
        if (songList != null) {
            try {
                op = context.openFileOutput("songs.txt", Context.MODE_PRIVATE);
                Log.v("DevLog", "saveConfig...");
                ObjectOutputStream obj_op = new ObjectOutputStream(op);
                //将list中的歌曲对象存入输出流
                for (AudioSourceData.Song song : songList) {
                    obj_op.writeObject(song);
                }
                //记得关闭流
                Log.v("AudioLog", "持久化了对象 " + songList.size());
                op.flush();
                op.close();
                obj_op.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
