/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package pr.adcda.bilbaora.listeners;

public interface ActionListener {
}
