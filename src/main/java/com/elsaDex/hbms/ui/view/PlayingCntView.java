/*
 * Bottom mini-player bar that mirrors the current device's playback and sends its controls back
 * through DeviceManager's service handler. The two-argument constructor inflates the layout and
 * calls initView, which wires a seek bar, a panel that opens a full player screen and a play/pause
 * button, then paints the status DeviceManager already holds. Every control reads the current
 * device's task-mode buffer: its first byte picks the mode (0 to 5), and its second byte, when
 * present, holds the play state. updatePlayingStatus is the entry point for fresh state, and it
 * swaps in the status object that the button and seek listeners then read and change.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.ui.FmPlayingActivity;
import com.elsaDex.hbms.ui.LineinPlayingActivity;
import com.elsaDex.hbms.ui.PlayingActivity;
import com.elsaDex.hbms.ui.RtVoicePlayingActivity;
import com.elsaDex.hbms.ui.utils.ImageManager2;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PlayingCntView extends FrameLayout{
    private static final String TAG="PlayingCntView";
    private SeekBar progressBar;
    private ImageView albumView;
    private TextView songName;
    private TextView artistName;
    private Button playBt;
    /**
     * Status object shared by all three listeners and replaced by updatePlayingStatus; the play
     * button changes its curPlayingStatus locally as soon as it is clicked.
     */
    private PlayingStatus playingStatus;
    private HbmsApplication mHbmsApp;
    private View cntControlView;
    private Context context;
    /**
     * Fetched once in the constructor; if it is null, the seek bar and play button send nothing.
     */
    private Handler mHbmsServiceHandler;
    public PlayingCntView(Context context) {
        super(context);
    }
    public PlayingCntView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated before initView, since every findViewById there searches
        // inside it.
        LayoutInflater.from(context).inflate(R.layout.music_source_mng_bottom_music_cnt, this);
        this.context=context;
        mHbmsServiceHandler = DeviceManager.getHbmsServiceHandler();
        initView();

    }

    private void initView()
    {
        // Read before the listeners are created, so the seek and button handlers start with
        // whatever status DeviceManager already holds.
        playingStatus=DeviceManager.getCurrentPlayingStatus();
        progressBar = (SeekBar)findViewById(R.id.music_source_mng_bottom_music_cnt_prog_bar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only the release of a drag sends a command, so one seek produces one message rather
            // than one per progress tick.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(playingStatus!=null)
                {
                    playingStatus.curProgress = seekBar.getProgress();
                }
                if(DeviceManager.curDevice!=null)
                {
                    PlayingMode palyMode = new PlayingMode(PlayingMode.PlayingAction.CurPlayProgress);
                    // The seek bar position goes out unchanged as the rate, narrowed to short.
                    palyMode.setRate((short)seekBar.getProgress());
                    PlayingControlCmd cmd = new PlayingControlCmd(DeviceManager.curDevice,palyMode);
                    // Only a coordinator device gets DeviceManager.curGroupID attached to the
                    // command.
                    if(DeviceManager.curDevice.isCoordinatorDevice())
                    {
                        cmd.setGroupID(DeviceManager.curGroupID);
                    }
                    if(mHbmsServiceHandler!=null)
                    {
                        // Message code 14 carries the command object, with the device type ordinal
                        // in arg1 and -100 in arg2; the play button's mode-0 branch uses the same
                        // shape.
                        Message.obtain(mHbmsServiceHandler,
                                14,
                                DeviceManager.curDevice.getDeviceType().ordinal(),
                                -100,
                                cmd).sendToTarget();
                    }
                }

            }
        });

        albumView=(ImageView)findViewById(R.id.quick_music_cnt_imgvw_album);
        songName=(TextView)findViewById(R.id.quick_music_cnt_tv_song_name);
        artistName=(TextView)findViewById(R.id.quick_music_cnt_tv_artist_name);
        cntControlView = findViewById(R.id.music_source_mng_bottom_music_cnt_pan);
        cntControlView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The panel opens a full player only when a device is selected and it is either
                // unlocked or isLockedBySelf reports true.
                if(DeviceManager.curDevice!=null&&
                        (!DeviceManager.curDevice.isLocked()||DeviceManager.curDevice.isLockedBySelf()))
                {
                    Intent intent=null;
                    // The mode byte picks the screen: 0, 3 and 4 share PlayingActivity, 1 opens
                    // LineinPlayingActivity, 2 opens RtVoicePlayingActivity and 5 opens
                    // FmPlayingActivity.
                    switch(DeviceManager.curDevice.getCurTaskModeBuffer()[0])
                    {
                        case 0:
                            intent=new Intent(context,PlayingActivity.class);
                            break;
                        case 1:
                            intent=new Intent(context,LineinPlayingActivity.class);
                            break;
                        case 2:
                            intent=new Intent(context,RtVoicePlayingActivity.class);
                            break;
                        case 3:
                            intent=new Intent(context,PlayingActivity.class);
                            break;
                        case 4:
                            intent=new Intent(context,PlayingActivity.class);
                            break;
                        case 5:
                            intent=new Intent(context,FmPlayingActivity.class);
                            break;
                        default:
                            // An unknown mode returns here, so the intent below is never used
                            // while still null.
                            return;
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("dev-id", DeviceManager.curDevice.getDeviceId());
                    intent.putExtra("service-type", DeviceManager.curDevice.getDeviceType().ordinal());
                    context.startActivity(intent);
                }
            }
        });

        // With no stored status, the bar keeps its layout defaults; a status without a song still
        // sets the progress.
        if(playingStatus!=null)
        {
            progressBar.setProgress(playingStatus.curProgress);
            Song s=playingStatus.curPlayingSong;
            if(s!=null)
            {
                songName.setText(s.getSongName());
                artistName.setText(s.getArtistName());
                int pic_sumbnailpic_width = context.getResources().getInteger(R.integer.album_sumbnail_width);
                // The thumbnail is square, with both sides taken from album_sumbnail_width; a null
                // bitmap falls back to the bundled album drawable.
                Bitmap b = Tools.getAlbumPictureFromRmmc(s,pic_sumbnailpic_width,pic_sumbnailpic_width);
                if(b!=null)
                {
                    albumView.setImageBitmap(b);
                }
                else
                {
                    albumView.setImageResource(R.drawable.quick_music_cnt_album);
                }
            }

        }
        playBt = (Button)findViewById(R.id.quick_music_cnt_imgvw_play);
        if(playingStatus!=null)
        {
            // Only playing shows the pause icon; idle, pause, wait and any other state show play.
            switch(playingStatus.curPlayingStatus)
            {
                case idle:
                case pause:
                case wait:playBt.setBackgroundResource(R.drawable.quick_music_cnt_play);break;
                case playing:playBt.setBackgroundResource(R.drawable.quick_music_cnt_pause);break;
                default:
                    playBt.setBackgroundResource(R.drawable.quick_music_cnt_play);break;
            }
        }
        playBt.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if(DeviceManager.curDevice!=null&&mHbmsServiceHandler!=null)
                {
                    // The buffer is read on every click, so the action follows the mode the device
                    // reports at that moment, not the mode at construction.
                    byte[] taskMode = DeviceManager.curDevice.getCurTaskModeBuffer();
                    switch(taskMode[0])
                    {
                        case 0://media play
                        {
                            // Mode 0 toggles locally: idle, pause or wait sends Play and marks the
                            // status playing, and playing sends Pause and marks it paused. Without
                            // a status, Play is sent.
                            PlayingMode palyMode = null;
                            if(playingStatus!=null)
                            {
                                switch(playingStatus.curPlayingStatus)
                                {
                                    case idle:
                                    case pause:
                                    case wait:
                                        palyMode = new PlayingMode(PlayingMode.PlayingAction.Play);
                                        // The status and icon change before any reply, so the bar
                                        // shows the new state at once.
                                        playingStatus.curPlayingStatus = PlayingStatus.Status.playing;
                                        playBt.setBackgroundResource(R.drawable.quick_music_cnt_pause);
                                        break;
                                    case playing:
                                        palyMode = new PlayingMode(PlayingMode.PlayingAction.Pause);
                                        playingStatus.curPlayingStatus = PlayingStatus.Status.pause;
                                        playBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
                                        break;
                                }
                            }
                            else
                            {
                                palyMode = new PlayingMode(PlayingMode.PlayingAction.Play);
                            }

                            PlayingControlCmd cmd = new PlayingControlCmd(DeviceManager.curDevice,palyMode);
                            if(DeviceManager.curDevice.isCoordinatorDevice())
                            {
                                cmd.setGroupID(DeviceManager.curGroupID);
                            }
                            Message.obtain(mHbmsServiceHandler,
                                    14,
                                    DeviceManager.curDevice.getDeviceType().ordinal(),
                                    -100,
                                    cmd).sendToTarget();
                        }
                        break;
                        case 1: //linein
                            // The second byte is the play state, so a one-byte buffer makes the
                            // click do nothing.
                            if(taskMode.length >= 2)
                            {
                                //当前为正在播放，点击变为暂停
                                if(taskMode[1] == 0)
                                {
                                    // For this mode, state byte 0 sends code 54 with arg1 1, state
                                    // 1 sends it with arg1 0, and other states send nothing.
                                    Message.obtain(mHbmsServiceHandler, 54, 0x01,0x00,DeviceManager.curDevice).sendToTarget();
                                }
                                else if(taskMode[1] == 1) //当前是暂停状态，点击变为正在播放
                                {
                                    Message.obtain(mHbmsServiceHandler, 54, 0x00, 0x00,DeviceManager.curDevice).sendToTarget();
                                }
                            }
                            break;
                        case 2: //Rt voice
                            if(taskMode.length >= 2)
                            {
                                if(taskMode[1] == 0) //playing
                                {
                                    // State 0 sends code 53 with arg1 1 and arg2 -100, while state
                                    // 1 sends nothing and only shows a toast.
                                    Message.obtain(mHbmsServiceHandler, 53, 1, -100,DeviceManager.curDevice).sendToTarget();
                                }
                                else if(taskMode[1] == 1 ) //pause
                                {
                                    UiTools.ShowToast(context.getApplicationContext(),
                                            R.string.please_goto_rtpage_start);
                                }
                            }
                            break;
                        case 3:
                            if(taskMode.length >= 2)
                            {
                                // Modes 3 and 4 react only in state 0, sending code 54 with arg1
                                // 0; other states send nothing.
                                if(taskMode[1] == 0)
                                {
                                    Message.obtain(mHbmsServiceHandler, 54, 0x00,0x00,DeviceManager.curDevice).sendToTarget();
                                }
                            }
                            break;
                        case 4:
                            if(taskMode.length >= 2)
                            {
                                if(taskMode[1] == 0)
                                {
                                    Message.obtain(mHbmsServiceHandler, 54, 0x00,0x00,DeviceManager.curDevice).sendToTarget();
                                }
                            }
                            break;
                        case 5:
                            if(taskMode.length >= 2)
                            {
                                if(taskMode[1] == 0)
                                {
                                    // In state 0, code 58 goes out with arg1 2, and when the
                                    // buffer is exactly four bytes the current frequency is saved
                                    // on the device.
                                    Message.obtain(mHbmsServiceHandler, 58, 0x02,0x00,DeviceManager.curDevice).sendToTarget();

                                    if(taskMode.length == 4)
                                    {
                                        // little-endian frequency at bytes 2-3
                                        int hzNum = LittleEndianUtils.bytesToUshort(taskMode,2);
                                        DeviceManager.curDevice.setFmModeLastHzNum(hzNum);
                                    }
                                }
                                else if(taskMode[1] == 1)
                                {
                                    // Resuming sends code 58 with arg1 1 and the frequency saved
                                    // on the device as arg2, for example the value stored by the
                                    // state-0 branch above.
                                    int hzNum = DeviceManager.curDevice.getFmModeLastHzNum();
                                    if(mHbmsServiceHandler!=null&& DeviceManager.curDevice!=null)
                                    {

                                        Message.obtain(mHbmsServiceHandler, 58,
                                                0x01,
                                                hzNum, DeviceManager.curDevice).sendToTarget();
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
    /**
     * Called with the latest status and the device it belongs to, and does nothing if either is
     * null. Mode 0 rebuilds the song line from the device's song queue and the database, modes 1
     * to 5 show a fixed label or a frequency, and the trailing block then sets the artist line and
     * button for those non-music modes.
     */
    public void updatePlayingStatus(PlayingStatus status,Device player)
    {
        if(status==null)
        {
            Misc.d(TAG,"updatePlayingStatus: playing status is "+status);
            return;
        }
        if(player==null)
        {
            Misc.d(TAG,"updatePlayingStatus:  Player is "+player);
            return;
        }
        // Replacing the field makes the seek and button listeners act on this status from now on.
        playingStatus=status;
        byte[] taskMode = player.getCurTaskModeBuffer();
        switch(taskMode[0])
        {
            case 0:
            {
                Song s=status.curPlayingSong;
                try
                {
                    // The queue is looked up by the device object; a missing or empty queue clears
                    // the bar unless the status is marked isActiveUpdate, in which case display
                    // continues below.
                    ArrayList<SongQueueItem> ssItem = DeviceManager.mAllSongQueue.get(player);
                    if(ssItem==null||ssItem.isEmpty())
                    {
                        if(!status.isActiveUpdate)
                        {
                            songName.setText("");
                            artistName.setText("");
                            // Clearing curPlayingSong on the status means later updates start
                            // without a song.
                            status.curPlayingSong = null;
                            playBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
                            albumView.setImageResource(R.drawable.quick_music_cnt_album);
                            progressBar.setProgress(0);
                            return;
                        }
                    }

                    if(status!=null)
                    {
                        progressBar.setProgress(status.curProgress);
                        // Unlike initView, idle falls to default here and leaves the button icon
                        // as it was.
                        switch(status.curPlayingStatus)
                        {
                            case pause:
                            case wait:playBt.setBackgroundResource(R.drawable.quick_music_cnt_play);break;
                            case playing:playBt.setBackgroundResource(R.drawable.quick_music_cnt_pause);break;
                            default:
                                break;
                        }

                        SongQueueItem curSItem = null;

                        Device svrDev=null;

                        // curPlayingIndex is 1-based and accepted from 0 up to the queue size.
                        // With 3 items, index 3 reads item 2, while index 0 reads no item and
                        // falls back to the status song; with no queue, only index 0 passes.
                        if(status.curPlayingIndex-1<(ssItem==null?0:ssItem.size())&&status.curPlayingIndex-1>=-1)
                        {
                            if(status.curPlayingIndex>=1)
                            {
                                curSItem= ssItem.get(status.curPlayingIndex-1);
                            }
                            if(curSItem!=null)
                            {
                                // The music server is found by the queue item's getDmsID value.
                                svrDev=DeviceManager.getDeviceByID(curSItem.getDmsID(), DeviceType.MusicServer);
                            }
                            else
                            {
                                if(s!=null)
                                {
                                    svrDev=DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);

                                    // With no queue item, one is built from the status song so the
                                    // database lookup below has a source and song ID pair.
                                    curSItem= new SongQueueItem(s.getSongSourceID(), s.getSongID());
                                }
                            }

                            // With nothing to show or look up, the bar keeps its earlier text.
                            if(s==null&&curSItem==null)
                            {
                                return;
                            }


                            // The song is reloaded from the database unless the status song equals
                            // the queue item. The server's device ID is preferred over the item's
                            // own getDmsID value, and the result is stored back on the status.
                            if(s==null||(!s.equals(curSItem)))
                            {
                                if(svrDev!=null)
                                {
                                    s=DatabaseTools.getSongFromDataBase(context,
                                            svrDev.getDeviceId(),
                                            curSItem.getSongId());
                                    status.curPlayingSong = s;
                                }
                                else
                                {
                                    s=DatabaseTools.getSongFromDataBase(context,
                                            curSItem.getDmsID(),
                                            curSItem.getSongId());
                                    status.curPlayingSong = s;
                                }
                            }
                        }
                        else
                        {
                            // For an index out of range, the queue is ignored and the status song,
                            // if any, is shown, with its source server looked up for the lock
                            // check.
                            if(s!=null)
                            {
                                svrDev=DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
                            }
                        }

                        if(s!=null)
                        {
                            // A found server marks the song online and makes it private only when
                            // the server is locked and not isLockedBySelf; no server marks the
                            // song offline.
                            if(svrDev!=null)
                            {
                                s.setSongOffline(false);
                                if(svrDev.isLocked())
                                {
                                    if(svrDev.isLockedBySelf())
                                    {
                                        s.setSongPrivate(false);
                                    }
                                    else
                                    {
                                        s.setSongPrivate(true);
                                    }
                                }
                                else
                                {
                                    s.setSongPrivate(false);
                                }
                            }
                            else
                            {
                                s.setSongOffline(true);
                            }
                        }

                        if(s!=null)
                        {
                            // Offline songs keep their name with an offline artist label, private
                            // songs show the locked and private labels, and others show the plain
                            // name and artist.
                            songName.setText(s.isSongOffline()?s.getSongName():
                                    (s.isSongPrivate()?context.getText(R.string.song_locked):s.getSongName()));
                            artistName.setText(s.isSongOffline() ?
                                    context.getText(R.string.song_offline):
                                    (s.isSongPrivate()?context.getText(R.string.song_private):s.getArtistName()));
                            int pic_sumbnailpic_width = context.getResources().getInteger(R.integer.album_sumbnail_width);

                            // Private songs get the default art so their album picture is not
                            // shown; others go to ImageManager2 with the song's SD path, the
                            // default drawable and the thumbnail size.
                            if(s.isSongPrivate())
                            {
                                albumView.setImageResource(R.drawable.quick_music_cnt_album);
                            }
                            else
                            {
                                ImageManager2.from(context).displayImage(albumView,
                                        Tools.getSongAlbulmPicSdPath(s),
                                        R.drawable.quick_music_cnt_album,
                                        pic_sumbnailpic_width, pic_sumbnailpic_width);
                            }
                        }
                        else
                        {
                            // A failed lookup leaves no song, so the text is cleared and the play
                            // icon is shown.
                            songName.setText("");
                            artistName.setText("");
                            playBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception in the mode-0 path is only logged, leaving the views as far as
                    // they got.
                    Misc.e(TAG,e.toString(),e);
                }
            }
            break;

            case 1://linein
            {
                // Modes 1 to 4 only relabel the song line; the trailing block below handles the
                // artist line and the button.
                songName.setText(R.string.linein_status);
            }
            break;

            case 2://RT Voice
            {
                songName.setText(R.string.rt_voice);
            }
            break;
            case 3://报警状态
            {
                songName.setText(R.string.timer_alarming_status);
            }

            break;
            case 4://（事件提示警报）
            {
                songName.setText(R.string.event_alarming_status);
            }
            break;

            case 5://airplay
            {
                // The frequency is divided by 100 and shown to one decimal, so hzNum 10150 gives
                // 101.5 MHZ; other buffer lengths leave the text unchanged.
                DecimalFormat f = new DecimalFormat("0.0");
                if(taskMode.length == 4)
                {
                    // little-endian frequency at bytes 2-3
                    int hzNum = LittleEndianUtils.bytesToUshort(taskMode,2);
                    String numHzStr = " "+context.getString(R.string.air_play_status)+" "+f.format((float)hzNum/100)+"  MHZ";
                    songName.setText(numHzStr);
                }
            }
            break;
            default:
                break;
        }

        // Non-music modes have no artist, and the button icon follows the state byte: 1 or 2 shows
        // play, 0 shows pause, and any other value or a one-byte buffer leaves it unchanged.
        if(taskMode[0]==1||taskMode[0]==2||taskMode[0]==3||taskMode[0]==4||taskMode[0]==5)
        {
            artistName.setText("");
            if(taskMode.length >= 2)
            {
                if((taskMode[1] == 1)||(taskMode[1] == 2))
                {
                    playBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
                }
                else if(taskMode[1] == 0)
                {
                    playBt.setBackgroundResource(R.drawable.quick_music_cnt_pause);
                }
            }
        }
    }
}
