package app.map;

/**
 * The home of the callback a {@link TransferTask} holds. Nothing in the program calls a member of
 * that callback, so it declares none.
 */
class DownloadEntry {
    interface Callback {
    }
}
