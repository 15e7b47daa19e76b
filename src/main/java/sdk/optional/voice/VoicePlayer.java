package sdk.optional.voice;

// SKELETON: to be written
public class VoicePlayer {
}
