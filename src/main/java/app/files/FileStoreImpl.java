/*
 * An instance is registered with the system event dispatcher when NameRegistry is first loaded.
 */
package app.files;

import events.SystemEventListener;

class FileStoreImpl implements SystemEventListener {
}
