// Part of the USB tuner stand-in (org.omri.*): the DAB tuner library cannot be had, so the
// stand-in in stubs/ plays the stick from an ensemble file.
package org.omri.radioservice;

/**
 * One service-following entry the tuner reports for the ensemble it receives: service
 * getServiceId() is carried by ensemble getEnsembleId() (ECC getEcc()) on getFrequency() kHz and
 * is linked to service getServiceIdAlt() (0 for the implicit link of a service to itself) by a
 * link of getLinkType(): 0 implicit, 1 hard, 2 soft.
 */
public class SfDataDab {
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

    public int getServiceId() {
        return serviceId;
    }

    public int getServiceIdAlt() {
        return serviceIdAlt;
    }

    public int getLinkType() {
        return linkType;
    }

    public byte getEcc() {
        return ecc;
    }

    /** The ECC as 0..255. */
    public int getEccInt() {
        return ecc & 0xFF;
    }

    public short getEnsembleId() {
        return ensembleId;
    }

    /** Frequency in kHz. */
    public int getFrequency() {
        return frequency;
    }
}
