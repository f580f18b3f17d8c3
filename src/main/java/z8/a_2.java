/*
 * Provides the resume loop for a chain of serializable frames, each holding its caller in e. d
 * runs each frame's b with the current result and stops as soon as b returns the value of
 * y8.b_2.b(). Otherwise it turns the outcome, or any thrown error, into the next result, calls f
 * on the finished frame and moves on to the caller. The first caller that is not an a_2 receives
 * the final result through its own d.
 */
package z8;

import g9.i_2;

import java.io.Serializable;

import u8.j_2;

public abstract class a_2 implements x8.d_2<Object>, d_2, Serializable {
    private x8.d_2<Object> e;

    @Override
    public d_2 a() {
        x8.d_2<Object> caller = this.e;
        // Callers that do not also implement d_2 are reported as null.
        return caller instanceof d_2 ? (d_2) caller : null;
    }

    @Override
    public StackTraceElement e() {
        return f_2.d(this);
    }

    protected abstract Object b(Object result);

    // Resumes the frames one after another up the chain until one suspends or a non-frame completion is reached
    @Override
    public final void d(Object result) {
        x8.d_2 current = this;
        do {
            g_2.a(current);
            a_2 currentContinuation = (a_2) current;
            current = currentContinuation.e;
            i_2.b(current);

            try {
                Object outcome = currentContinuation.b(result);
                if (outcome == y8.b_2.b()) {
                    return;
                }

                u8.i_2.a_2 companion = u8.i_2.e;
                result = u8.i_2.a(outcome);
            } catch (Throwable error) {
                // A throwable from b is not rethrown; it becomes the result handed to the caller.
                u8.i_2.a_2 companion = u8.i_2.e;
                result = u8.i_2.a(j_2.a(error));
            }

            currentContinuation.f();
        } while (current instanceof a_2);
        current.d(result);
    }

    protected void f() {
    }

    @Override
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("Continuation at ");
        Object element = this.e();
        if (element == null) {
            element = this.getClass().getName();
        }

        return builder.append(element).toString();
    }
}
