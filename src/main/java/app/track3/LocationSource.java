package app.track3;

/**
 * A source of position samples handed to the GPS manager (PanelHost.applyState): the phone's
 * location provider or a Bluetooth receiver. The manager tells them apart by identity.
 */
public interface LocationSource {
}
