/*
 * Declares one release hook; RouteLayer implements it to drop animation and navigation state.
 */
package app.chart;

interface Releasable {
    void release();
}
