package com.bytedance.ttgame.module.asr;

import com.bytedance.ttgame.module.asr.api.ASRInitConfig;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService;

import java.util.List;

// SKELETON: to be written
public class SpeechRecognitionService implements ISpeechRecognitionService {
    @Override public void init(ASRInitConfig initConfig) { throw new UnsupportedOperationException(); }
    @Override public void startRecord() { throw new UnsupportedOperationException(); }
    @Override public void stopRecord() { throw new UnsupportedOperationException(); }
    @Override public void cancelRecord() { throw new UnsupportedOperationException(); }
    @Override public void unInit() { throw new UnsupportedOperationException(); }
    @Override public void playVoice(List<String> voice) { throw new UnsupportedOperationException(); }
    @Override public void stopVoice() { throw new UnsupportedOperationException(); }
}
