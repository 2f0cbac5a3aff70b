package net.ralsania.dataviewer.ui.instance;

/**
 * The lifecycle of the single-instance listener.
 */
public enum InstanceState {
    /** Not ready yet; handed-off paths are held, not opened. */
    STARTING,
    /** Paths open directly; a modal in front only queues them. */
    ACCEPTING,
    /** Closing; every held and new request answers CLOSING. */
    CLOSING
}
