package app.speech;

/**
 * Queued by Speaker. In mode 0 the text is a resource path, and in mode 1 it is text to speak.
 */
public class SpeechRequest {
    String text;
    int mode;  // 0 = play audio resource, 1 = speak text

    SpeechRequest(int mode, String text) {
        this.mode = mode;
        this.text = text;
    }
}
