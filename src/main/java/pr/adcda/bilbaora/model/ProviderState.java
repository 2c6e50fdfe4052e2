/*
 * Plain mutable holder of one provider's category and sort index, as stored per provider.
 */
package pr.adcda.bilbaora.model;

public final class ProviderState {
	public int providerId;
	public int categoryIndex;
	public int dateIndex;
}
