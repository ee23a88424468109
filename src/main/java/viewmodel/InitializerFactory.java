package viewmodel;

import androidx.lifecycle.k0_2;
import androidx.lifecycle.n0_2;
import androidx.lifecycle.q0_2;

import util.Equality;

public final class InitializerFactory implements q0_2 {
    public final Initializer[] initializers;

    /**
     * The array is kept by reference, not copied.
     */
    public InitializerFactory(Initializer... initializerArr) {
        Equality.checkParameter(initializerArr, "initializers");
        this.initializers = initializerArr;
    }

    @Override
    public final n0_2 b(Class cls, MutableExtras mutableExtras) {
        k0_2 viewModel = null;
        // Scans every initializer without stopping at the first match. A class with no matching
        // entry gets IllegalArgumentException.
        for (Initializer initializer : this.initializers) {
            if (initializer.clazz.equals(cls)) {
                viewModel = new k0_2();
            }
        }
        if (viewModel != null) {
            return viewModel;
        }
        throw new IllegalArgumentException("No initializer set for given class ".concat(cls.getName()));
    }
}
