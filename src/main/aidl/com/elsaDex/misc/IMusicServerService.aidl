package com.elsaDex.misc;

import com.elsaDex.misc.IMusicServiceCallback;

// The binder SourceService returns from onBind; HbmsService binds it.
interface IMusicServerService {
	void registerCallback(IMusicServiceCallback cb);
	void unregisterCallback(IMusicServiceCallback cb);
	boolean startStopMusicServer(boolean on);
	void refreshLocalMusicSource();
}
