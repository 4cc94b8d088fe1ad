package com.veltazo.wheellauncher.audio;

import com.veltazo.wheellauncher.wrapper.WrapperBase;

/**
 * One control on the audio wheel. The action selects the media command.
 */
public class AudioItem extends WrapperBase {
    protected final int action;
    //0 - previous
    //1 - play/pause
    //2 - next
    //3 - stop
    //4 - volume up
    //5 - volume down

    public AudioItem(int action) {
        this.action = action;
    }
}
