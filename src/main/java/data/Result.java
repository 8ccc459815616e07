package data;

import app.store.CodedException;
import app.store.Record;

/**
 * What a store task produced: its record, or the error that ended it.
 */
public class Result {
    private Record record;
    private CodedException error;

    public Record getRecord() {
        return this.record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public CodedException getError() {
        return this.error;
    }

    public void setError(CodedException error) {
        this.error = error;
    }

    public boolean isComplete() {
        return this.record != null || this.error != null;
    }
}
