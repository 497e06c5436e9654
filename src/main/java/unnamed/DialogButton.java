package unnamed;

/**
 * The button of an AppDialog that was pressed.
 */
public enum DialogButton {
    POSITIVE,
    NEGATIVE
}
