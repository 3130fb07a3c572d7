/*
 * Wraps one shared SpeechRecognizer that is created on the first start and reused by later starts
 * until destroySpeechRecognition releases it. Each start installs a fresh callback for the given
 * listener and asks for free-form recognition with partial results. Partial results are forwarded
 * as they arrive. The first candidate of the final result, or an error, ends the listening state.
 * stopSpeechRecognition does not clear the flag itself, so the manager stays active until one of
 * those callbacks arrives.
 */
package valmeMex.valmeMex.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Speech to text with the platform's SpeechRecognizer. Call it on the main thread. "Alive" while a
 * recognizer exists, "active" while it listens and the final result or an error is still to come.
 */
public class SpeechRecognitionManager {

    private static final SpeechRecognitionManager INSTANCE = new SpeechRecognitionManager();

    private SpeechRecognizer recognizer;

    private boolean listening;

    public static boolean isSpeechRecognitionAlive() {
        return INSTANCE.recognizer != null;
    }

    public static boolean isSpeechRecognitionActive() {
        return INSTANCE.listening;
    }

    public static SpeechRecognitionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The new callback replaces the previous one, so an earlier caller's listener gets no further
     * results.
     */
    public void startSpeechRecognition(SpeechRecognitionListener listener) {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
        }
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onPartialResults(Bundle partialResults) {
                listener.onPartialResult(firstResult(partialResults));
            }

            @Override
            public void onResults(Bundle results) {
                // Cleared before notifying, so a listener that checks isSpeechRecognitionActive or
                // starts again sees recognition as finished.
                listening = false;
                listener.onSpeechResult(firstResult(results));
            }

            @Override
            public void onError(int error) {
                listening = false;
                listener.onSpeechFailure();
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
        listening = true;
    }

    public void stopSpeechRecognition() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    public void destroySpeechRecognition() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        // Reset even when no recognizer exists, so the manager is never reported active after this
        // call.
        listening = false;
    }

    /**
     * A bundle with no results list, or an empty one, gives the empty string rather than null, so
     * listeners never receive null.
     */
    private static String firstResult(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    public interface SpeechRecognitionListener {
        void onSpeechResult(String result);

        void onPartialResult(String result);

        void onSpeechFailure();
    }
}
