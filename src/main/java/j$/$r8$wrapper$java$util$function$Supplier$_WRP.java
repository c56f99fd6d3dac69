/*
 * Adapts a j$.util.function.Supplier to the platform java.util.function.Supplier by holding it and
 * forwarding each get call, and objects are only built through convert because the constructor is
 * private.
 */
package j$;

import java.util.function.Supplier;

public final class $r8$wrapper$java$util$function$Supplier$_WRP implements Supplier {

    final j$.util.function.Supplier a;

    private $r8$wrapper$java$util$function$Supplier$_WRP(j$.util.function.Supplier delegate) {
        this.a = delegate;
    }

    public static Supplier convert(j$.util.function.Supplier delegate) {
        // A null input yields null rather than an adapter around null.
        if (delegate == null) {
            return null;
        }
        // Unwrap a supplier that already wraps a platform supplier.
        if (delegate instanceof x0) {
            return ((x0) delegate).a;
        }
        return new $r8$wrapper$java$util$function$Supplier$_WRP(delegate);
    }

    @Override // java.util.function.Supplier
    public Object get() {
        // Whatever the held supplier returns or throws passes through unchanged.
        return this.a.get();
    }
}
