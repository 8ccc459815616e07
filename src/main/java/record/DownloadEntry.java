package record;

import data.SerialItem;

/**
 * A cached item filed under packedKey() and read back by readFrom(); the same role as
 * SerialItem's getId() and copyFrom().
 */
public class DownloadEntry extends SerialItem {
    public int packedKey() {
        return this.recordId;
    }

    @Override
    public int getId() {
        return this.packedKey();
    }

    public void readFrom(DownloadEntry entry) {
        super.copyFrom(entry);
    }

    @Override
    public void copyFrom(SerialItem other) {
        if (other instanceof DownloadEntry) {
            this.readFrom((DownloadEntry) other);
            return;
        }
        DownloadEntry raw = new DownloadEntry();
        raw.recordId = other.recordId;
        raw.data = other.toBytes();
        raw.name = other.name;
        this.readFrom(raw);
    }
}
