// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radioservice;

/**
 * One service-following linkage: service serviceId is also carried, as serviceIdAlt (0 = the same
 * SID), by ensemble (ecc, ensembleId) on frequency. Link type 0 implicit, 1 hard, 2 soft.
 */
public final class SfDataDab {
    private final int serviceId;
    private final int serviceIdAlt;
    private final int linkType;
    private final byte ecc;
    private final short ensembleId;
    private final int frequency;

    public SfDataDab(int serviceId, int serviceIdAlt, int linkType, byte ecc, short ensembleId, int frequency) {
        this.serviceId = serviceId;
        this.serviceIdAlt = serviceIdAlt;
        this.linkType = linkType;
        this.ecc = ecc;
        this.ensembleId = ensembleId;
        this.frequency = frequency;
    }

    /** The linked (source) service ID. */
    public int getServiceId() {
        return serviceId;
    }

    /** The alternative service ID, 0 when it is the same as getServiceId. */
    public int getServiceIdAlt() {
        return serviceIdAlt;
    }

    /** 0 implicit, 1 hard, 2 soft. */
    public int getLinkType() {
        return linkType;
    }

    /** The ensemble ID of the ensemble that carries the alternative. */
    public short getEnsembleId() {
        return ensembleId;
    }

    /** The alternative's ECC as 0..255, for printing. */
    public int getEccInt() {
        return ecc & 0xFF;
    }

    /** The frequency of the alternative's ensemble in kHz. */
    public int getFrequency() {
        return frequency;
    }

    /** The alternative's ECC. */
    public byte getEcc() {
        return ecc;
    }
}
