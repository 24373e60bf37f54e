package uk.co.braratra.android.sdk.api.object;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An object representing a single item on a chart.
 *
 * @param <T> the type of the item the chart represents.
 */
public class SDIChartItem<T> {

    /**
     * The position of the item on the chart.
     */
    @JsonProperty("position")
    private int mPosition;

    /**
     * The movement that the item has made on the chart.
     */
    @JsonProperty("change")
    private String mChange;

    /**
     * The item displayed in this chart.
     */
    @JsonProperty("item")
    public T mItem;

    /*
     * JSON deserialisation constructor.
     */
    public SDIChartItem() {

    }

    /**
     * Inflate a new {@link SDIChartItem} instance by copying an implementation of
     * {@link Composition} into it.
     *
     * @param composition the object from which to copy data.
     */
    public SDIChartItem(Composition composition) {

        // Check valid
        if (composition == null) {

            // Rejects null up front so the failure happens here rather than as a later
            // NullPointerException inside a getter call.
            throw new NullPointerException("composition cannot be null");
        }

        // Copy variables.
        mPosition = composition.getPosition();
        mChange = composition.getChange();
        // This cast is unchecked. If getItem() returns something other than T, the error only
        // appears later, as a ClassCastException wherever getItem() is read as T.
        mItem = (T)composition.getItem();
    }

    /**
     * Get the movement of the item on the chart.
     *
     * @return See {@link #mChange}.
     */
    public String getChange() {

        return mChange;
    }

    /**
     * Get the item held within this chart item.
     *
     * @return See {@link #mItem}.
     */
    public T getItem() {

        return mItem;
    }

    /**
     * Get the position of the item on the chart.
     *
     * @return See {@link #mPosition}.
     */
    public int getPosition() {

        // The value copied from Composition, or the value bound from the "position" JSON field. It
        // is 0 when neither supplied one.
        return mPosition;
    }

    /**
     * Something that can be copied to a {@link SDIChartItem} object.
     */
    public interface Composition {

        /**
         * Get the movement that the item has made on the chart.
         *
         * @return the movement that the item has made on the chart.
         */
        public String getChange();

        /**
         * Get the item that occupies this position on the chart.
         *
         * @return the item at this position on the chart.
         */
        public Object getItem();

        /**
         * Get the position of this item on the chart.
         *
         * @return the position of this item on the chart.
         */
        public int getPosition();
    }
}
