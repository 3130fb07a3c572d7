package valmeMex.valmeMex.helpers;

public class SpeechRecognitionManager {

    private static final SpeechRecognitionManager INSTANCE = new SpeechRecognitionManager();

    public static boolean isSpeechRecognitionAlive() {
        return false;
    }

    public static boolean isSpeechRecognitionActive() {
        return false;
    }

    public static SpeechRecognitionManager getInstance() {
        return INSTANCE;
    }

    public void startSpeechRecognition(SpeechRecognitionListener listener) {
    }

    public void stopSpeechRecognition() {
    }

    public void destroySpeechRecognition() {
    }

    public interface SpeechRecognitionListener {
        void onSpeechResult(String result);

        void onPartialResult(String result);

        void onSpeechFailure();
    }
}
