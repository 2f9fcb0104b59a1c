package lanvodor.takberat.al3ed;

/**
 * Which player plays audio; the app has only the streaming player ({@link AudioService}).
 */
public enum PlayerPreference {
    STREAM
}
