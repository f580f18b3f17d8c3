/*
 * Adds a context and a lazily built, cached wrapper of this frame to the resume loop of a_2.
 */
package z8;

import g9.i_2;

public abstract class c_2 extends a_2 {
    private x8.f_2 f;
    private transient x8.d_2<Object> g;

    @Override
    public x8.f_2 c() {
        x8.f_2 ctx = this.f;
        i_2.b(ctx);
        return ctx;
    }


    @Override
    protected void f() {
        x8.d_2<Object> cached = this.g;
        // Only a cached wrapper distinct from this frame is handed to the context's x8.e_2.d
        // element through j.
        if (cached != null && cached != this) {
            x8.f_2.b_2 element = this.c().get(x8.e_2.d);
            i_2.b(element);
            x8.e_2 interceptor = (x8.e_2) element;
            interceptor.j(cached);
        }

        // Set even when nothing was cached, so a later g() returns b_2.e instead of wrapping
        // again.
        this.g = b_2.e;
    }

    // Lazily wraps this continuation through the context's interceptor, falling back to itself
    public final x8.d_2<Object> g() {
        x8.d_2 cached = this.g;
        if (cached == null) {
            x8.e_2 interceptor = c().get(x8.e_2.d);
            // When there is no interceptor, or F gives null, the frame caches itself.
            if (interceptor == null || (cached = interceptor.F(this)) == null) {
                cached = this;
            }
            this.g = cached;
        }
        return cached;
    }
}
