package me.welretor.api.impl.base;

/**
 * Specialization of Reponse<V> for use with responses that require a supplementaary data element.
 *
 * @param <V> The type of the value property.
 * @param <S> The type of the supplemental property.
 */
public class SupplementalResponse<V, S> extends Response<V> {

    /**
     * This stays null until it is set. The v2 Gson fills it from a JSON field named "Supplement".
     */
    private S supplement;

    /**
     * Gets the supplemental data associated with the response.
     *
     * @return The supplemental data.
     */
    public S getSupplement() {
        return supplement;
    }

    /**
     * Sets the supplemental data associated with the response.
     *
     * @param supplement The supplemenatal data.
     */
    public void setSupplement(S supplement) {
        this.supplement = supplement;
    }
}
