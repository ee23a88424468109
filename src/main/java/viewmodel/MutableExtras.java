package viewmodel;

import util.Equality;

public final class MutableExtras extends ExtrasBag {
    /**
     * The int argument is ignored. The bag starts from EmptyExtras.INSTANCE.
     */
    public MutableExtras(int i2) {
        this(EmptyExtras.INSTANCE);
    }

    public MutableExtras(ExtrasBag extrasBag) {
        Equality.checkParameter(extrasBag, "initialExtras");
        this.map.putAll(extrasBag.map);
    }
}
