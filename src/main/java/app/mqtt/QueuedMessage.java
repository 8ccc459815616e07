package app.mqtt;

/**
 * Gönderim/alım kuyruğuna eklenen tek bir mesaj kaydı.
 * topic + payload + retained bayrağı.
 */
class QueuedMessage {

    String  topic;
    byte[]  payload;
    boolean retained;

    QueuedMessage(String topic, byte[] payload, boolean retained) {
        this.topic = topic;
        // The array is kept by reference, so later changes by the caller show up in the queued
        // message.
        this.payload = payload;
        this.retained = retained;
    }
}
