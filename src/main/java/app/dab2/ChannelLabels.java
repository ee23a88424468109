/*
 * Builds a lookup from DAB channel frequencies in kHz to channel labels when the class loads, and
 * labelFor turns an incoming frequency into that label. labelFor first brings the value into the
 * kHz key range and then looks it up in the shared map. When no label matches, it returns the
 * normalized number as decimal text, so callers always get a non-null string.
 */
package app.dab2;

/**
 * Transforms a frequency in kHz into its channel name
 *
 */
public abstract class ChannelLabels {

    /**
     * Public, shared and mutable. It is filled once by the static block below, before any call to
     * labelFor can run.
     */
    public static final ChannelLabelMap labels = new ChannelLabelMap();
    static
    {
        ChannelLabelMap channelLabelMap = labels;
        // The keys are appended in ascending order. SparseArray.append can then add each pair at
        // the end instead of searching for its slot.
        channelLabelMap.append(174928, "5A");
        channelLabelMap.append(176640, "5B");
        channelLabelMap.append(178352, "5C");
        channelLabelMap.append(180064, "5D");
        channelLabelMap.append(181936, "6A");
        channelLabelMap.append(183648, "6B");
        channelLabelMap.append(185360, "6C");
        channelLabelMap.append(187072, "6D");
        channelLabelMap.append(188928, "7A");
        channelLabelMap.append(190640, "7B");
        channelLabelMap.append(192352, "7C");
        channelLabelMap.append(194064, "7D");
        channelLabelMap.append(195936, "8A");
        channelLabelMap.append(197648, "8B");
        channelLabelMap.append(199360, "8C");
        channelLabelMap.append(201072, "8D");
        channelLabelMap.append(202928, "9A");
        channelLabelMap.append(204640, "9B");
        channelLabelMap.append(206352, "9C");
        channelLabelMap.append(208064, "9D");
        channelLabelMap.append(209936, "10A");
        // The "N" channels sit 160 kHz above their "A" channel and below the "B" one, so ascending
        // order still holds.
        channelLabelMap.append(210096, "10N");
        channelLabelMap.append(211648, "10B");
        channelLabelMap.append(213360, "10C");
        channelLabelMap.append(215072, "10D");
        channelLabelMap.append(216928, "11A");
        channelLabelMap.append(217088, "11N");
        channelLabelMap.append(218640, "11B");
        channelLabelMap.append(220352, "11C");
        channelLabelMap.append(222064, "11D");
        channelLabelMap.append(223936, "12A");
        channelLabelMap.append(224096, "12N");
        channelLabelMap.append(225648, "12B");
        channelLabelMap.append(227360, "12C");
        channelLabelMap.append(229072, "12D");
        channelLabelMap.append(230784, "13A");
        channelLabelMap.append(232496, "13B");
        channelLabelMap.append(234208, "13C");
        channelLabelMap.append(235776, "13D");
        channelLabelMap.append(237488, "13E");
        channelLabelMap.append(239200, "13F");

    }

    /**
     * Frequencies above 99999999 (Hz) are divided by 1000, and then only the low 24 bits are kept.
     * E.g. 174928000 becomes 174928 and gives "5A". An unknown frequency such as 12345 comes back
     * as "12345", and -1 as "16777215".
     */
    public static String labelFor(int frequency)
    {
        // Values up to 99999999 are taken as already in kHz and are not divided. For example,
        // 174928 passes straight through.
        if (frequency > 99999999)
        {
            frequency = frequency / 1000;
        }
        frequency = frequency & 0xFFFFFF;
        // No stored label is null, so a null here means the key is absent.
        String label = (String) labels.get(frequency, null);
        if (label != null)
        {
            return label;
        }
        // Formats the masked value, not the caller's original argument.
        return String.format("%d", frequency);
    }

}
